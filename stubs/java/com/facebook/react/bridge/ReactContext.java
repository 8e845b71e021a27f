// Stand-in for React Native's ReactContext: its JS modules hand each call on by writing it to the
// log under the tag ReactNativeJS.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    public ReactContext(Context base) {
        super(base);
    }

    public boolean hasActiveReactInstance() {
        return true;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> Log.d("ReactNativeJS", eventName + ": " + data);
        return jsInterface.cast(emitter);
    }
}
