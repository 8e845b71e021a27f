// Stand-in for React Native's WritableMap: JS values by key; numbers are kept as doubles, as in JS.
package com.facebook.react.bridge;

import android.os.Bundle;

public class WritableMap {
    final Bundle values = new Bundle();

    public void putInt(String key, int value) {
        values.putDouble(key, value);
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.putBoolean(key, value);
    }
}
