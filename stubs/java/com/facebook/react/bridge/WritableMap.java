/** Stand-in for React Native's WritableMap: a map handed to JS (read back with the getters). */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putMap(String key, WritableMap value);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    WritableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
