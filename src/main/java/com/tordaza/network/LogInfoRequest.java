/*
 * Posts a JSON string to a fixed status endpoint, encoding it as UTF-8 each time the body is
 * requested.
 */
package com.tordaza.network;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

public final class LogInfoRequest extends StringRequest {
    public final String payload;

    public LogInfoRequest(
            final ErrorListener errorListener,
            final Listener<String> listener,
            final String payload
    ) {
        super(Method.POST, "https://status.example/status/api/log-info", listener, errorListener);
        this.payload = payload;
    }

    @Override
    public byte[] getBody() {
        // Encoding happens here rather than in the constructor, so a null payload only fails with
        // NullPointerException when Volley asks for the body.
        return payload.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
