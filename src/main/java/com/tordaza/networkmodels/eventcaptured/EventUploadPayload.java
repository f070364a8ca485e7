/*
 * Builds the upload body for one recorded session and turns it into a string.
 * buildEncryptedPayload reads the session's stored events and response-time rows from the local
 * database, then copies session fields and saved settings into this object. It serializes the
 * object with a shared Gson, and when an app config is cached and either valid Android settings or
 * a per-session derived key exist, it encrypts the JSON, stores the cipher in the database and
 * returns it. The Parcel constructor and writeToParcel must keep the same field order.
 * buildEncryptedPayload appends to the lists, so a second call on one instance adds the events
 * again.
 */
package com.tordaza.networkmodels.eventcaptured;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.models.recording.RecordingSession;
import com.tordaza.models.recording.enums.EventSource;
import com.tordaza.models.recording.enums.EventType;
import com.tordaza.models.recording.enums.RecordType;
import com.tordaza.models.recording.enums.RecordingQuality;
import com.tordaza.networkmodels.tasklist.AppConfig;
import com.tordaza.networkmodels.upload.DeviceInfo;
import com.tordaza.networkmodels.upload.RecordingConfig;
import com.tordaza.utilities.EncryptionHelper;
import com.tordaza.utilities.SdkHelper;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SessionUtils;
import com.tordaza.utilities.SettingsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.spec.SecretKeySpec;

public final class EventUploadPayload implements Parcelable
{
    public static final Parcelable.Creator<EventUploadPayload> CREATOR = new EventUploadPayloadCreator();
    /**
     * Filled by buildEncryptedPayload with the session's stored events, skipping null events and
     * events without an event type.
     */
    @SerializedName("eventList")
    private final List<CapturedEvent> eventList;
    /**
     * Set from the session's isForeground flag, not from any exception event.
     */
    @SerializedName("hasExceptionOccurred")
    private boolean hasExceptionOccurred;
    @SerializedName("userDevice")
    private DeviceInfo userDevice;
    @SerializedName("recordingDetails")
    private RecordingConfig recordingDetails;
    /**
     * Holds the session's appId, or "NA", or a log file name derived from previousScreen when an
     * EXCEPTION event exists and appId is null.
     */
    @SerializedName("crashLog")
    private String crashLog;
    /**
     * Holds the session's OS version string.
     */
    @SerializedName("cr")
    private String crashReason;
    /**
     * Holds the session start time, or the database file's last-modified time when the start time
     * is zero.
     */
    @SerializedName("set")
    private long setTime;
    /**
     * Holds the session end time, or an adjusted timestamp from SessionUtils when the end time is
     * zero.
     */
    @SerializedName("sst")
    private long sessionStartTime;
    @SerializedName("tfi")
    private long firstUserInteractionTime;
    /**
     * Holds durationMs narrowed to int, so durations above Integer.MAX_VALUE milliseconds, about
     * 24.8 days, wrap around.
     */
    @SerializedName("lin")
    private int lineIndex;
    @SerializedName("asi")
    private String appSessionId;
    /**
     * Holds the session's screenName.
     */
    @SerializedName("pAsi")
    private String previousAppSessionId;
    /**
     * Set to null by buildEncryptedPayload, as is sessionBucket below.
     */
    @SerializedName("tpId")
    private String trackingPointId;
    @SerializedName("stb")
    private String sessionBucket;
    /**
     * Holds the session's error message, while anrType below holds the SDK version.
     */
    @SerializedName("crt")
    private String crashType;
    @SerializedName("anrt")
    private String anrType;
    @SerializedName("isHELA")
    private boolean hasErrorEvent;
    /**
     * Holds the session's isEnded flag.
     */
    @SerializedName("wjb")
    private boolean isPartialSession;
    @SerializedName("rageTap")
    private boolean hasRageTap;
    @SerializedName("userProperties")
    private HashMap<String, Object> userProperties;
    @SerializedName("sysAppLaunch")
    private SysAppLaunch sysAppLaunch;
    @SerializedName("revUserData")
    private RevUserData revUserData;
    @SerializedName("rulesAppliedOn")
    String rulesAppliedOn;
    /**
     * Read from flutterSti (default 0) or from nativeSti (default 200), depending on the framework
     * name.
     */
    @SerializedName("sti")
    private int sessionTimeoutInterval;
    @SerializedName("frameCapture")
    private boolean frameCaptureEnabled;
    @SerializedName("isOnDemand")
    private boolean onDemand;

    @SerializedName("validRuleIds")
    List<Integer> validRuleIds;
    @SerializedName("validBIds")
    List<Integer> validBIds;
    @SerializedName("rtl")
    private final List<RtlEvent> rtlEvents;


    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel reads are positional, so
     * adding, removing or reordering a field on one side only shifts every later value. Booleans
     * travel as one byte, with 1 meaning true.
     */
    public EventUploadPayload(final Parcel parcel) {
        this.eventList = parcel.createTypedArrayList(CapturedEvent.CREATOR);
        this.rtlEvents = parcel.createTypedArrayList(RtlEvent.CREATOR);
        this.hasExceptionOccurred = parcel.readByte() == 1;
        this.userDevice = parcel.readParcelable(DeviceInfo.class.getClassLoader());
        this.recordingDetails = parcel.readParcelable(RecordingConfig.class.getClassLoader());
        this.crashLog = parcel.readString();
        this.crashReason = parcel.readString();
        this.setTime = parcel.readLong();
        this.sessionStartTime = parcel.readLong();
        this.firstUserInteractionTime = parcel.readLong();
        this.lineIndex = parcel.readInt();
        this.appSessionId = parcel.readString();
        this.previousAppSessionId = parcel.readString();
        this.trackingPointId = parcel.readString();
        this.sessionBucket = parcel.readString();
        this.crashType = parcel.readString();
        this.anrType = parcel.readString();
        this.hasErrorEvent = parcel.readByte() == 1;
        this.isPartialSession = parcel.readByte() == 1;
        this.hasRageTap = parcel.readByte() == 1;
        // readHashMap returns a raw Map, so this cast is unchecked, and the values come back as
        // whatever types writeMap encoded.
        this.userProperties = (HashMap<String, Object>) parcel.readHashMap(HashMap.class.getClassLoader());
        this.sysAppLaunch = parcel.readParcelable(SysAppLaunch.class.getClassLoader());
        // validBIds is read before validRuleIds, matching the write order.
        this.validBIds = parcel.readArrayList(Integer.class.getClassLoader());
        this.validRuleIds = parcel.readArrayList(Integer.class.getClassLoader());
        this.rulesAppliedOn = parcel.readString();
        this.revUserData = parcel.readParcelable(RevUserData.class.getClassLoader());
        this.sessionTimeoutInterval = parcel.readInt();
        this.frameCaptureEnabled = parcel.readByte() == 1;
        this.onDemand = parcel.readByte()  == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Four strings (crashLog, crashReason, crashType and anrType) are written as "NA" when null. A
     * round trip therefore turns null into "NA" for these four, while the other strings stay null.
     */
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeTypedList(this.eventList);
        parcel.writeTypedList(this.rtlEvents);
        parcel.writeByte((byte)(this.hasExceptionOccurred ? 1 : 0));
        parcel.writeParcelable(this.userDevice, flags);
        parcel.writeParcelable(this.recordingDetails, flags);
        String crashLog;
        if ((crashLog = this.crashLog) == null) {
            crashLog = "NA";
        }
        parcel.writeString(crashLog);
        String crashReason;
        if ((crashReason = this.crashReason) == null) {
            crashReason = "NA";
        }
        parcel.writeString(crashReason);
        parcel.writeLong(this.setTime);
        parcel.writeLong(this.sessionStartTime);
        parcel.writeLong(this.firstUserInteractionTime);
        parcel.writeInt(this.lineIndex);
        parcel.writeString(this.appSessionId);
        parcel.writeString(this.previousAppSessionId);
        parcel.writeString(this.trackingPointId);
        parcel.writeString(this.sessionBucket);
        String crashType;
        if ((crashType = this.crashType) == null) {
            crashType = "NA";
        }
        parcel.writeString(crashType);
        String anrType;
        if ((anrType = this.anrType) == null) {
            anrType = "NA";
        }
        parcel.writeString(anrType);
        parcel.writeByte((byte)(this.hasErrorEvent ? 1: 0));
        parcel.writeByte((byte)(this.isPartialSession? 1: 0));
        parcel.writeByte((byte)(this.hasRageTap? 1: 0));
        parcel.writeMap(this.userProperties);
        parcel.writeParcelable(this.sysAppLaunch, flags);
        parcel.writeList(this.validBIds);
        parcel.writeList(this.validRuleIds);
        parcel.writeString(this.rulesAppliedOn);
        parcel.writeParcelable(this.revUserData, flags);
        parcel.writeInt(this.sessionTimeoutInterval);
        parcel.writeByte((byte)(frameCaptureEnabled ? 1 : 0));
        parcel.writeByte((byte)(onDemand ? 1 : 0));
    }

    public static volatile Gson gson;
    public static Gson getGson() {
        if (gson == null) {
            synchronized (EventUploadPayload.class) {
                if (gson == null) {
                    gson = new GsonBuilder().setLenient().disableHtmlEscaping().create();
                }
            }
        }
        return gson;
    }

    /**
     * Starts with empty lists, "NA" for the four crash and ANR strings, an empty appSessionId and
     * frame capture on. Other object fields stay null until buildEncryptedPayload fills them.
     */
    public EventUploadPayload() {
        this.eventList = new LinkedList<>();
        this.rtlEvents = new LinkedList<>();
        this.hasExceptionOccurred = false;
        this.userDevice = null;
        this.crashLog = "NA";
        this.crashReason = "NA";
        this.setTime = 0L;
        this.sessionStartTime = 0L;
        this.firstUserInteractionTime = 0L;
        this.lineIndex = 0;
        this.appSessionId = "";
        this.crashType = "NA";
        this.anrType = "NA";
        this.hasErrorEvent = false;
        this.isPartialSession = false;
        this.hasRageTap = false;
        this.sysAppLaunch = null;
        this.validBIds = new ArrayList<>();
        this.validRuleIds = new ArrayList<>();
        this.sessionTimeoutInterval = 0;
        this.frameCaptureEnabled = true;
        this.onDemand = false;
        // Resets the record, sync and event settings through the SDK-wide context. Constructing a
        // payload therefore changes stored state and needs SdkHelper to hold a context.
        SettingsUtils.resetRecordSettings(SdkHelper.getContext());
        SettingsUtils.resetSyncState(SdkHelper.getContext());
        SettingsUtils.resetEventState(SdkHelper.getContext());
        this.revUserData = null;
    }

    /**
     * Returns null for a null session or when the crash/ANR cleanup path applies. Returns the
     * encrypted, Base64- and URI-encoded cipher when encryption runs, and the plain JSON
     * otherwise. Only the encrypted path writes its result to the database.
     */
    public final String buildEncryptedPayload(Context context, RecordingSession recordingSession) {
        DatabaseHelper databaseHelper;
        String appId;
        boolean isAndroidValid = false;

        if (recordingSession == null) {
            return null;
        }
        databaseHelper = new DatabaseHelper(context);
        String sessionUuid = recordingSession.userId;
        List<RtlEvent> responseeventList = null;
        // Load the stored response-time events of this session
        synchronized (databaseHelper) {
            try {
                databaseHelper.openDatabase();
                // Selects the EVENT_JSON column of rows whose session key is the session's userId
                // and whose IS_RESPONSE_TIME_EVENT is "1".
                Cursor cursor = databaseHelper.database.query("EVENT", new String[]{"EVENT_JSON"},
                        "EVENT_SESSION_KEY=? AND IS_RESPONSE_TIME_EVENT=?", new String[]{sessionUuid, "1"},
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        responseeventList = new ArrayList<>();
                        do {
                            int columnIndex = cursor.getColumnIndex("EVENT_JSON");
                            if (columnIndex != -1) {
                                responseeventList.add(DatabaseHelper.gson.fromJson(cursor.getString(columnIndex), RtlEvent.class));
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                databaseHelper.closeDatabase();
            }
        }
        HashMap responseTimeEvents;
        // The rows read above only decide whether anything is added: this needs at least one
        // stored response-time row and a non-null session map, and the events added are the map's
        // values.
        if (responseeventList != null && !responseeventList.isEmpty()
                && (responseTimeEvents = recordingSession.responseTimeEvents) != null) {
            this.rtlEvents.addAll(responseTimeEvents.values());
        }
        // Session properties take precedence over the properties saved in settings.
        HashMap applicationPropertiesFromSession = recordingSession.userProperties;
        if (applicationPropertiesFromSession != null) {
            this.userProperties = applicationPropertiesFromSession;
        } else {
            this.userProperties = SettingsUtils.getUserProperties(context);
        }
        String recordingSessionNextScreen = recordingSession.nextScreen;
        // A candidate is a session that has not ended and whose nextScreen is "5" or "2".
        boolean isCrashOrAnrCandidate = !recordingSession.isEnded && recordingSessionNextScreen != null && (recordingSessionNextScreen.equals("5") || recordingSessionNextScreen.equals("2"));

        List<CapturedEvent> events;
        if (isCrashOrAnrCandidate) {
            events = databaseHelper.getEventsForSession(recordingSession.userId);
            Context appContext = SdkHelper.getContext();
            SettingsUtils.getAppConfig(appContext);
            // For "2", a session that is neither foreground nor synced has the directory named by
            // previousScreen deleted and its session data cleared, and nothing is built.
            if (recordingSessionNextScreen.equals("2") && !recordingSession.isForeground && !recordingSession.isSynced) {
                SessionUtils.deleteRecursively(new File(recordingSession.previousScreen));
                SettingsUtils.clearSessionData(appContext, recordingSession.userId);
                SdkLogger.logger.log(Level.INFO, "U for Crash/Anr condition did not match!");
                return null;
            }
            if (events != null && !events.isEmpty()) {
                for (CapturedEvent e : events) {
                    if (!(e == null || e.eventType == null)) {
                        this.eventList.add(e);
                        // Equivalent to !hasErrorEvent && eventType == ERROR, so the first ERROR
                        // event sets the flag and later ones leave it alone. The rage-tap check
                        // below works the same way.
                        if (!(this.hasErrorEvent || e.eventType != EventType.ERROR)) {
                            this.hasErrorEvent = true;
                        }
                        if (!(this.hasRageTap || e.eventType != EventType.RAGE_TAP)) {
                            this.hasRageTap = true;

                        }
                        // Takes the timestamp of the first USER event in list order. A timestamp
                        // of 0 leaves the slot open for a later user event.
                        if (e.eventSource == EventSource.USER && this.firstUserInteractionTime == 0) {
                            this.firstUserInteractionTime = e.timestamp;
                        }
                    }
                }
            }
        } else {
            // Outside the candidate case, events are collected the same way under the same flag
            // rules.
            events = databaseHelper.getEventsForSession(recordingSession.userId);
            if (events != null && !events.isEmpty()) {
                for (CapturedEvent e : events) {
                    if (!(e == null || e.eventType == null)) {
                        this.eventList.add(e);
                        if (!this.hasErrorEvent && e.eventType == EventType.ERROR) {
                            this.hasErrorEvent = true;
                        }
                        if (!this.hasRageTap && e.eventType == EventType.RAGE_TAP) {
                            this.hasRageTap = true;
                        }
                        if (e.eventSource == EventSource.USER && this.firstUserInteractionTime == 0) {
                            this.firstUserInteractionTime = e.timestamp;

                        }
                    }
                }
            }
        }
        this.hasExceptionOccurred = recordingSession.isForeground;

        this.userDevice = recordingSession.deviceInfo != null ? recordingSession.deviceInfo : new DeviceInfo().collectDeviceInfo(context);
        context.getSharedPreferences("RecordSettings", Context.MODE_PRIVATE);
        // A missing videoQuality counts as 1. The value 1 maps to LOW, 2 maps to MEDIUM, and any
        // other value, for example 0 or 5, maps to HIGH.
        int videoQuality = SettingsUtils.getPreferences(context).getInt("videoQuality", 1);
        RecordingQuality recordingQuality;
        if (videoQuality == 1) {
            recordingQuality = RecordingQuality.LOW;
        } else if (videoQuality == 2) {
            recordingQuality = RecordingQuality.MEDIUM;
        } else {
            recordingQuality = RecordingQuality.HIGH;
        }
        RecordType recordType = RecordType.SCREEN_ONLY;
        // An ordinal outside the RecordType range, such as a negative value, keeps SCREEN_ONLY.
        int recordOrdinal = context.getSharedPreferences("RecordSettings", Context.MODE_PRIVATE).getInt("record", recordType.ordinal());
        RecordType[] recordTypes = RecordType.values();
        if (recordOrdinal < recordTypes.length && recordOrdinal >= 0) {
            recordType = recordTypes[recordOrdinal];
        }
        this.recordingDetails = new RecordingConfig(recordingQuality, recordType);
        if(SettingsUtils.getFrameworkName(context).equals("fr")) {
            this.sessionTimeoutInterval = SettingsUtils.getPreferences(context).getInt("flutterSti", 0);
        } else {
            this.sessionTimeoutInterval = SettingsUtils.getPreferences(context).getInt("nativeSti", 200);
        }
        this.frameCaptureEnabled = SettingsUtils.isFrameCaptureEnabled(context);
        this.onDemand = SettingsUtils.isOnDemandEnabled(context);
        if ((appId = recordingSession.appId) != null) {
            this.crashLog = appId;
        } else {
            this.crashLog = "NA";
        }
        if (!(this.eventList == null || this.eventList.isEmpty())) {
            Iterator<CapturedEvent> it = this.eventList.iterator();
            while (it.hasNext()) {
                CapturedEvent next = it.next();
                // Equivalent to an EXCEPTION event with a null appId. The first such event
                // replaces "NA" with the last path segment of previousScreen plus ".log", so
                // "/x/abc" gives "abc.log". When appId is set, it stays in crashLog.
                if (!(next.eventType != EventType.EXCEPTION || appId != null)) {
                    File lastLogFile = new File(recordingSession.previousScreen);
                    this.crashLog = lastLogFile.getName() + ".log";
                    break;
                }
            }
        }
        this.crashReason = recordingSession.osVersion;
        long recordingSessionStartTime = recordingSession.startTime;
        // File.lastModified gives 0 when the database file does not exist, so setTime can still
        // end up 0.
        if (recordingSessionStartTime == 0) {
            File dbFile = context.getDatabasePath("UE_DB.db");
            SdkLogger.logger.log(Level.INFO, "db path ===== " + dbFile);
            recordingSessionStartTime = dbFile.lastModified();
        }
        this.setTime = recordingSessionStartTime;
        long recordingSessionEndTime = recordingSession.endTime;
        if (recordingSessionEndTime == 0) {
            // The adjusted timestamp is derived from setTime, so setTime must be assigned first.
            recordingSessionEndTime = SessionUtils.getAdjustedTimestamp(context, recordingSession, this.setTime);
        }
        this.sessionStartTime = recordingSessionEndTime;
        this.lineIndex = (int) recordingSession.durationMs;
        this.appSessionId = recordingSession.sessionId;
        this.previousAppSessionId = recordingSession.screenName;
        this.trackingPointId = null;
        this.sessionBucket = null;
        this.isPartialSession = recordingSession.isEnded;
        this.crashType = recordingSession.errorMessage;
        this.anrType = recordingSession.sdkVersion;
        this.sysAppLaunch = recordingSession.appLaunch;
        this.revUserData = recordingSession.revUserData != null ? recordingSession.revUserData: SettingsUtils.getRevUserData(context);
        // Sent as serialized: a backslash stays escaped as \\, as JSON needs.
        String json = getGson().toJson(this, EventUploadPayload.class);
        AppConfig cachedAppConfig = SettingsUtils.getAppConfig(context);
        if (cachedAppConfig != null) {
            SecretKeySpec sessionKey = databaseHelper.getDerivedKey(recordingSession.userId);
            // Encryption runs when the cached config carries valid Android settings or a derived
            // key exists for this session. Without a cached config, the JSON is returned as is.
            if (cachedAppConfig.isValidAndroidSettingsPresent() || sessionKey != null) {
                isAndroidValid = true;
            }
            if (isAndroidValid) {

                byte[] encrypted;
                // Without a session key, the JSON is encrypted for the server public key from the
                // config. With a session key, it is AES-GCM encrypted under that key.
                if (sessionKey == null) {
                    encrypted = EncryptionHelper.getInstance().encryptForRecipient(cachedAppConfig.getPlugSettings().getObservability().getServerPublicKey(), json.getBytes(StandardCharsets.UTF_8));
                } else {
                    encrypted = EncryptionHelper.getInstance().encryptAesGcm(sessionKey, json.getBytes(StandardCharsets.UTF_8));
                }
                // NO_WRAP keeps the Base64 on one line, and Uri.encode then percent-encodes
                // characters such as +, / and =.
                String cipher = Uri.encode(Base64.encodeToString(encrypted, Base64.NO_WRAP));

                // A triggered on-demand upload appends the cipher, and so does the case with
                // on-demand disabled. With on-demand enabled, the session row is upserted under a
                // key chosen by state: userId "abc" gives "abc_ar" when synced, "abc_cr" when
                // foreground but not synced, and "abc" otherwise.
                if (SettingsUtils.getPreferences(context).getBoolean("onDemandTriggered", false)) {
                    databaseHelper.insertEventsJson(cipher, recordingSession.userId);
                } else if (SettingsUtils.isOnDemandEnabled(context)) {
                    if (recordingSession.isSynced) {
                        databaseHelper.upsertSession(cipher, recordingSession.userId + "_ar");
                    } else if (recordingSession.isForeground) {
                        databaseHelper.upsertSession(cipher, recordingSession.userId + "_cr");
                    } else {
                        databaseHelper.upsertSession(cipher, recordingSession.userId);
                    }
                } else {
                    databaseHelper.insertEventsJson(cipher, recordingSession.userId);
                }
                // Without a session key, the helper's encryptedKey field, read after the
                // encryption above, is stored Base64- and URI-encoded against this session.
                if (sessionKey == null) {
                    databaseHelper.insertEncryptionInfo(recordingSession.userId, Uri.encode(Base64.encodeToString(EncryptionHelper.getInstance().encryptedKey, Base64.NO_WRAP)), null);
                }
                return cipher;
            }
        }
        // Reached when no config is cached or neither encryption condition holds. Nothing is
        // stored in this case.
        return json;
    }
}
