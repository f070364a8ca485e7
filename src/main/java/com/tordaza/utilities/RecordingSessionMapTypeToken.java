/*
 * Captures the generic type HashMap<String, RecordingSession> so Gson can deserialize session
 * maps.
 */
package com.tordaza.utilities;

import com.google.gson.reflect.TypeToken;
import com.tordaza.models.recording.RecordingSession;

import java.util.HashMap;

class RecordingSessionMapTypeToken extends TypeToken<HashMap<String, RecordingSession>> {
    public RecordingSessionMapTypeToken() {}
}
