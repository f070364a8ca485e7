/*
 * Captures the generic type HashMap<String, Object> for Gson deserialization.
 */
package com.tordaza.utilities;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class MapTypeToken extends TypeToken<HashMap<String, Object>> {
    public MapTypeToken() {}
}
