/*
 * Volley StringRequest with two changes. getParams returns the map given to the constructor, so
 * Volley sends it as the form body of a POST or PUT, and parseNetworkResponse decodes the body as
 * UTF-8.
 */
package com.bravano.vvportal.tools.volleytool;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A string request that posts the given form parameters and reads the reply as UTF-8 whatever
 * charset the server names.
 */
public class MyRequestString extends StringRequest {
    private final Map<String, String> mParams;

    public MyRequestString(int method, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = new String(response.data, StandardCharsets.UTF_8);
        // The cache headers are still parsed, so Volley's cache follows the server's caching rules
        // for this reply.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
