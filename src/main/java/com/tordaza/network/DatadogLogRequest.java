/*
 * Posts an already gzip-compressed JSON body to a log intake endpoint through Volley's
 * StringRequest. The URL is fixed at construction: the system property when it is set, otherwise
 * the default. Each call to getHeaders decodes the logging secret from Base64 into the API key
 * header and declares gzip content encoding.
 */
package com.tordaza.network;

import android.util.Base64;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;
import com.tordaza.utilities.LoggingUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class DatadogLogRequest extends StringRequest {
    public final byte[] gzipBody;

    public DatadogLogRequest(final Listener<String> listener, final ErrorListener errorListener, final byte[] body) {
        // The system property "tordaza.log.url" points the intake elsewhere, e.g. at the stand-in in stubs/.
        super(Method.POST, System.getProperty("tordaza.log.url", "https://http-intake.logs.datadoghq.com/api/v2/logs"), listener, errorListener);
        this.gzipBody = body;
    }

    @Override
    public byte[] getBody() {
        // The bytes are returned as given, so the caller must compress them beforehand; nothing
        // here checks that they match the gzip encoding header.
        return gzipBody;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public Map<String, String> getHeaders(){
        final HashMap<String, String> params = new HashMap<>();
        byte[] decoded = Base64.decode(LoggingUtils.getInstance().getLoggingSecret().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String decodedString = new String(decoded);
        params.put("DD-API-KEY", decodedString);
        params.put("Content-Encoding", "gzip");
        return params;
    }
}
