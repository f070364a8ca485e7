package com.tordaza.models.recording;

import com.tordaza.models.recording.enums.SessionState;
import com.tordaza.networkmodels.eventcaptured.RevUserData;
import com.tordaza.networkmodels.eventcaptured.RtlEvent;
import com.tordaza.networkmodels.eventcaptured.SysAppLaunch;
import com.tordaza.networkmodels.upload.DeviceInfo;

import java.util.HashMap;

/**
 * Plain holder of one session's fields; state starts as INITIAL_STATE and nothing here validates
 * the values.
 */
public final class RecordingSession {
    public String sessionId;
    public String userId;
    public SessionState state = SessionState.INITIAL_STATE;
    public String currentScreen;
    public String previousScreen;
    public long startTime;
    public long endTime;
    public long duration;
    public String appId;
    public boolean isFirstSession;
    public boolean isCrashed;
    public String sdkVersion;
    public String osVersion;
    public String deviceModel;
    public String appVersion;
    public boolean isRecordingEnabled;
    public DeviceInfo deviceInfo;
    public HashMap userProperties;
    public HashMap sessionProperties;
    public SysAppLaunch appLaunch;
    public RevUserData revUserData;
    public HashMap<String, RtlEvent> responseTimeEvents;
    /**
     * "5" marks a session ended by a crash and "2" one ended by an ANR.
     */
    public String nextScreen;
    public boolean isEnded;
    /**
     * True for a crash session; isSynced is true for an ANR session.
     */
    public boolean isForeground;
    public boolean isSynced;
    public long durationMs;
    public String screenName;
    public String errorMessage;
    public long lastTimestamp;
    public long screenshotCount;
    /**
     * The session's folder; its frames are in the "uesc" folder inside it.
     */
    public String directoryPath;
}
