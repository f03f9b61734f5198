/*
 * Converts between objects and JSON with one shared Gson instance, which is thread-safe for these
 * calls.
 */
package com.lorrato.core.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON 工具（Gson）
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    /**
     * 字符串原样返回，其他对象转为 JSON
     */
    public static String toJsonString(Object object) {
        // A String comes back unchanged rather than quoted, so toJsonString of the text ab is ab,
        // while any other object is serialised by Gson.
        if (object instanceof String) {
            return (String) object;
        }
        return GSON.toJson(object);
    }

    public static <T> T parseByClass(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T parseByType(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
