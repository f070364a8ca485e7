/*
 * Builds a multipart upload of one crash or ANR log. The constructor only stores its inputs. The
 * file part, form fields and headers are assembled when the base request asks for them, so the
 * session id, upload time, client public key and bearer token reflect that moment. The log travels
 * as a text/plain file part. The form fields combine device and version data from the crash
 * request with the app's package name, the stored app session id and a key read from the database.
 */
package com.tordaza.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.tordaza.database.DatabaseHelper;
import com.tordaza.networkmodels.upload.UploadCrashOrAnrRequest;
import com.tordaza.utilities.SessionHolder;
import com.tordaza.utilities.SettingsUtils;

import java.util.HashMap;
import java.util.Map;

public final class CrashLogMultipartRequest extends MultipartRequest {
    public final Context appContext;
    public final byte[] fileBytes;
    public final String fileName;
    public final DatabaseHelper database;
    public final UploadCrashOrAnrRequest crashRequest;
    public final String sessionKey;
    public final boolean onDemandSession;

    public CrashLogMultipartRequest(
            String url,
            Listener<NetworkResponse> responseListener,
            ErrorListener errorListener,
            String fileName,
            byte[] fileBytes,
            UploadCrashOrAnrRequest crashRequest,
            Context context,
            DatabaseHelper database,
            String sessionKey,
            boolean onDemandSession
    ) {
        // The base constructor takes the error listener first, then the response listener, then
        // the URL, which is not the order this constructor receives them.
        super(errorListener, responseListener, url);
        this.fileName = fileName;
        this.fileBytes = fileBytes;
        this.crashRequest = crashRequest;
        this.appContext = context;
        this.database = database;
        this.sessionKey = sessionKey;
        this.onDemandSession = onDemandSession;
    }

    @Override
    public HashMap<String, DataPart> getByteData() {
        HashMap<String, DataPart> params = new HashMap<>();

        // The map holds exactly one part, keyed crashLogMultipartFile, with the caller's file name
        // and bytes and a text/plain type.
        params.put("crashLogMultipartFile", new DataPart(fileName, fileBytes, "text/plain"));

        return params;
    }

    /**
     * Rebuilt on every call, so uploadTime is the moment the body is built rather than when the
     * request was created. The client public key is looked up in the database under the session
     * key its payload's encryption info was stored with.
     */
    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("deviceId", crashRequest.getDeviceId());
        params.put("appSessionId", SettingsUtils.getAppSessionId(appContext));
        params.put("appPackage", appContext.getPackageName());
        // platform is always sent as "1" and crashOrAnr as "true", so these two fields never vary
        // between uploads.
        params.put("platform", "1");
        params.put("uploadTime", String.valueOf(System.currentTimeMillis()));
        params.put("versionKey", crashRequest.getVersionKey());
        params.put("crashOrAnr", "true");
        params.put("clientPublicKey",database.getClientPublicKey(sessionKey));
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("ue-vk", crashRequest.getVersionKey());
        // The on-demand flag is sent as the literal string "true" or "false".
        headers.put("X-DevRev-OnDemandSession", onDemandSession ? "true" : "false");
        // Lazily create the shared session holder before reading its token
        if (SessionHolder.instance == null) {
            SessionHolder.instance = new SessionHolder();
        }
        // The token is read from the shared holder each time headers are built, so a value stored
        // there after the request was created is still picked up.
        headers.put("Authorization", "Bearer " + SessionHolder.instance.value);
        return headers;
    }
}
