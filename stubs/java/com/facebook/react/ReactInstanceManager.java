// Stand-in for React Native's ReactInstanceManager: no JS engine runs here; creating the React
// context is posted to the main looper, so it is asynchronous as on a device.
package com.facebook.react;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;

public class ReactInstanceManager {
    private final Context context;
    private volatile ReactContext currentReactContext;

    ReactInstanceManager(Context context) {
        this.context = context;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void createReactContextInBackground() {
        new Handler(Looper.getMainLooper()).post(() -> currentReactContext = new ReactContext(context));
    }
}
