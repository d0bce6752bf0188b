/*
 * Volley request whose body is parsed into a JSONObject and handed to the listener on success.
 * Callers build it, add form fields with putPostString or putPostInteger, then call commit, which
 * reads the current token from UserLocale and adds the request to AppController's queue under a
 * tag. Volley then asks for headers and params while it sends the request, so the token and the
 * manager's app name go out as headers. A body that is not UTF-8 JSON reaches the error listener
 * as a ParseError.
 */
package com.ixlatra.o2o.common;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the app's server: form POST fields, the user's token (taken at commit) and
 * the app name as headers, sent through AppController's queue under a tag (the request's name by
 * default).
 */
public class O2OJsonRequest extends Request<JSONObject> {

    private final String mName;
    private final Response.Listener<JSONObject> mListener;
    /**
     * Sent as the form body by Volley for POST requests; values are all stored as text.
     */
    private final Map<String, String> mPostParams = new HashMap<String, String>();
    /**
     * Read at commit rather than in the constructor, so the token current at send time is used.
     */
    private String mToken;

    public O2OJsonRequest(int method, String url, String name,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mName = name;
        mListener = listener;
    }

    public void putPostString(String key, String value) {
        mPostParams.put(key, value);
    }

    public void putPostInteger(String key, int value) {
        mPostParams.put(key, String.valueOf(value));
    }

    public void commit() {
        commit(mName);
    }

    /**
     * The tag is what AppController.cancelPendingRequests matches on.
     */
    public void commit(String tag) {
        mToken = UserLocale.getInstance().getToken();
        AppController.getInstance().addToRequestQueue(this, tag);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // mToken is only set by commit; when no user is logged in it is "".
        headers.put("token", mToken);
        // Needs O2OJsonRequestManager to have been installed through AppController first.
        headers.put("appName", O2OJsonRequestManager.getInstance().mAppName);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded as UTF-8 whatever charset the response headers name.
            String jsonString = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            // Malformed JSON is passed to the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
