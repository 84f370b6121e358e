/** Stand-in for React Native's WritableNativeArray: a plain Java list underneath. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Only pushMap exists, unlike React Native's array, which has push methods for every value type.
 */
public class WritableNativeArray {
    private final List<Object> values = new ArrayList<>();

    public void pushMap(WritableMap value) {
        values.add(value);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(JsHost.plain(value));
        }
        return list;
    }

    List<Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return JsHost.toJson(this);
    }
}
