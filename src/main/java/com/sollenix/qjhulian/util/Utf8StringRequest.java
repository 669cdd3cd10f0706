/*
 * A Volley string request that builds its result by decoding the raw body bytes as UTF-8. It still
 * takes the cache entry from the response headers, so caching behaves as for a plain
 * StringRequest.
 */
package com.sollenix.qjhulian.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * StringRequest that always decodes the response body as UTF-8, whatever the Content-Type says.
 */
public class Utf8StringRequest extends StringRequest {

    public Utf8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Any charset named in Content-Type is ignored, so a body sent in another encoding comes
        // out as wrongly decoded text.
        String parsed = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
