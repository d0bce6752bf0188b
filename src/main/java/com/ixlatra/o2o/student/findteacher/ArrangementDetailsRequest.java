/*
 * Sends at most one arrangement-details request at a time for the whole process. Each call drops
 * the previous request before starting a new one, and the response or error goes straight to the
 * caller's listener.
 */
package com.ixlatra.o2o.student.findteacher;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;

import org.json.JSONObject;

public class ArrangementDetailsRequest {
    private static ArrangementDetailsRequest instance;
    public static synchronized ArrangementDetailsRequest getInstance() {
        if (instance == null)
            instance = new ArrangementDetailsRequest();
        return instance;
    }
    private O2OJsonRequest jsonObjectRequest;

    private ArrangementDetailsRequest() {
    }
    
    public void request(String arrangementId, final ResponseListener listener) {
        // Runs even when the id is empty. So an empty id still cancels the earlier request, while
        // the new listener is never called.
        cancel();
        if(!TextUtils.isEmpty(arrangementId)) {
            jsonObjectRequest = O2OJsonRequestManager.getInstance().createArrangementRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            listener.onResponse(response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onErrorResponse(error);
                        }
                    },Integer.valueOf(arrangementId));
            jsonObjectRequest.commit();
        }
    }

    public void cancel() {
        if (jsonObjectRequest != null) {
            jsonObjectRequest.cancel();
            jsonObjectRequest = null;
        }
    }


}
