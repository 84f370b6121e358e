/*
 * Thin wrappers over one shared, thread-safe Gson instance, for parsing JSON into a class or a
 * generic type and for serializing objects.
 */
package com.zentalia.lpvr.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

public class GsonCore {
    private static final Gson GSON = new Gson();

    public static <T> T fromModelJson(String json, TypeToken<T> typeToken) {
        try {
            return GSON.fromJson(json, typeToken.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
