/*
 * Builds remote log messages and holds the data they need. A lazily created singleton carries the
 * app session id and a user identifier, and createMessage stamps each message with the current
 * time, the SDK version key, the session id as trace id and, when available, a Base64 user
 * identifier. Static helpers gzip byte arrays, format timestamps and render stack traces, and the
 * logging secret is saved and read through preferences.
 */
package com.tordaza.utilities;

import android.content.Context;
import android.util.Base64;

import com.tordaza.TordaZa;
import com.tordaza.networkmodels.logging.DataDogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class LoggingUtils {
    private static LoggingUtils instance;
    private String appSessionId;
    private String userIdentifier;
    public static String UE_LOG_TAG = "DevRevLogs";


    /**
     * Each thread gets its own formatter because SimpleDateFormat keeps mutable state while
     * formatting.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                }
            };

    private LoggingUtils() {
    }

    public static synchronized LoggingUtils getInstance() {
        if (instance == null) {
            instance = new LoggingUtils();
        }
        return instance;
    }

    public static byte[] gzip(byte[] data) throws IOException {
        // The input length is only the starting buffer capacity; closing the gzip stream in
        // try-with-resources writes the trailer before the bytes are read.
        ByteArrayOutputStream results = new ByteArrayOutputStream(data.length);
        try (OutputStream zip = new GZIPOutputStream(results)) {
            zip.write(data);
        }
        return results.toByteArray();
    }

    public static String getCurrentTimestamp() {
        try {
            SimpleDateFormat sdf = DATE_FORMAT.get();
            if (sdf == null) {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            }
            return sdf.format(new Date());
        } catch (Exception e) {
            // If formatting throws, epoch milliseconds are returned as text instead.
            return String.valueOf(System.currentTimeMillis());
        }
    }

    private String getUserIdentifier() {
        // The identifier is read from preferences lazily; a null result is looked up again on the
        // next call, and setUserIdentifier replaces it.
        if (userIdentifier == null) {
            Context context = SdkHelper.getContext();
            this.userIdentifier = context == null ? null : SettingsUtils.getPreferences(context).getString("userDeviceIdOnMainProcess", null);
        }
        return userIdentifier;
    }

    public void setAppSessionId(String appSessionId) {
        this.appSessionId = appSessionId;
    }

    public void setUserIdentifier(String userId) {
        this.userIdentifier = userId;
    }

    public DataDogMessage createMessage(String className, String message) {
        DataDogMessage.Builder builder = new DataDogMessage.Builder()
                .timestamp(getCurrentTimestamp())
                .versionKey(TordaZa.getUeSdkAppVersionKey())
                .traceId(this.appSessionId)
                .className(className)
                .message(message);

        // Missing or empty identifiers are left out; NO_PADDING drops the trailing '=' characters
        // of the encoding.
        if (getUserIdentifier() != null && !getUserIdentifier().isEmpty()) {
            String base64UserIdentifier = Base64.encodeToString(getUserIdentifier().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
            builder.base64UserIdentifier(base64UserIdentifier);
        }

        return builder.build();
    }

    public void setLoggingSecret(String secret) {
        SettingsUtils.saveLoggingSecret(SdkHelper.getContext(), secret);
    }

    public String getLoggingSecret() {
        Context context = SdkHelper.getContext();
        // The secret is stored under "ddk"; a missing context, missing key or empty value all
        // yield null.
        String secret = context == null ? null : SettingsUtils.getPreferences(context).getString("ddk", "");
        return (secret == null || secret.isEmpty()) ? null : secret;
    }

    public String getStackTrace(Exception e) {
        // Captures the exception's full printed stack trace as a string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
