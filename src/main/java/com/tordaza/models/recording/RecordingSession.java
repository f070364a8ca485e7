package com.tordaza.models.recording;

import com.tordaza.models.recording.enums.SessionState;
import com.tordaza.networkmodels.eventcaptured.RevUserData;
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
}
