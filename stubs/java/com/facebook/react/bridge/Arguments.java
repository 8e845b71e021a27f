// Stand-in for React Native's Arguments: creates maps and turns them into Bundles.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static Bundle toBundle(WritableMap map) {
        return new Bundle(map.values);
    }
}
