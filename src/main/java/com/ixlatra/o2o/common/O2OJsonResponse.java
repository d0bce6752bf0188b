/*
 * Reads the server's reply into status, message and data. A missing status becomes 0 and so fails
 * isSuccessful, and a missing message gives "".
 */
package com.ixlatra.o2o.common;

import org.json.JSONObject;

/**
 * The server's answer envelope {status, message, data}; status 1 means success.
 */
public class O2OJsonResponse {

    private final int mStatus;
    private final String mMessage;
    private final JSONObject mData;

    public O2OJsonResponse(JSONObject json) {
        mStatus = json.optInt("status", 0);
        mMessage = json.optString("message");
        JSONObject data = json.optJSONObject("data");
        // A missing or non-object "data" becomes an empty object, so getData does not return null.
        mData = data != null ? data : new JSONObject();
    }

    public boolean isSuccessful() {
        return mStatus == 1;
    }

    public JSONObject getData() {
        return mData;
    }

    public String getMessage() {
        return mMessage;
    }
}
