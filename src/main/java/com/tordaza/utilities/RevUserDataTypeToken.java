/*
 * Captures the RevUserData type for Gson deserialization.
 */
package com.tordaza.utilities;

import com.google.gson.reflect.TypeToken;
import com.tordaza.networkmodels.eventcaptured.RevUserData;

class RevUserDataTypeToken extends TypeToken<RevUserData> {
    public RevUserDataTypeToken() {}
}
