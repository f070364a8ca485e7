/*
 * Lazily builds one lenient Gson shared by every caller, and uses it for serialization. A string
 * counts as valid JSON only when it parses to an object or an array.
 */
package com.tordaza.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Shared utility for serializing any Java object to a JSON string via a lazy,
 * thread-safe static Gson singleton.
 */
public abstract class GsonUtils {
    /**
     * This field must stay volatile so the double-checked locking in getGson publishes a fully
     * built Gson to other threads.
     */
    public static volatile Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            synchronized (GsonUtils.class) {
                if (gson == null) {
                    gson = new GsonBuilder().setLenient().create();
                }
            }
        }
        return gson;
    }

    /**
     * Top-level primitives such as 42 or "x" return false, as does any input that makes the parser
     * throw.
     */
    public static boolean isValidJson(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject()) return true;
            if (element.isJsonArray()) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when serialization fails.
     */
    public static String toJson(Object object) {
        try {
            return getGson().toJson(object);
        } catch (Exception e) {
            return null;
        }
    }
}
