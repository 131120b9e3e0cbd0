package com.bravano.vvportal.tools.volleytool;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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

    /**
     * Volley throws on a null value, and some values (such as a device token not made yet) can
     * be null: those are sent as empty strings.
     */
    @Override
    protected Map<String, String> getParams() {
        if (mParams == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            params.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
