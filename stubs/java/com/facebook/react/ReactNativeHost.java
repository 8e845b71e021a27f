// Stand-in for React Native's ReactNativeHost: holds the application's one ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

public class ReactNativeHost {
    private final ReactInstanceManager reactInstanceManager;

    public ReactNativeHost(Application application) {
        reactInstanceManager = new ReactInstanceManager(application);
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }
}
