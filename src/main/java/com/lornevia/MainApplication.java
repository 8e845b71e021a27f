package com.lornevia;

import android.app.Application;

import com.dorbero.foregroundservice.WakeupReceiver;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

/**
 * The app: holds the React Native host and arms the first wakeup alarm when it starts.
 */
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this);

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WakeupReceiver.schedule(this);
    }
}
