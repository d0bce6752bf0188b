/*
 * Sends a request to cancel an arrangement, keeping at most one such request pending across the
 * process. Results go unchanged to the caller's listener.
 */
package com.ixlatra.o2o.student.findteacher;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;

import org.json.JSONObject;

public class CancelArrangementRequest {
    private static CancelArrangementRequest instance;

    public static synchronized CancelArrangementRequest getInstance() {
        if (instance == null)
            instance = new CancelArrangementRequest();
        return instance;
    }

    private O2OJsonRequest jsonObjectRequest;

    private CancelArrangementRequest() {
    }

    /**
     * There is no check on the id here. Any int, including 0 or a negative value, is sent as is.
     */
    public void request(int arrangementId, final ResponseListener listener) {
        cancel();
        
        jsonObjectRequest = O2OJsonRequestManager.getInstance().cancelApplyCourseRequest(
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
                },arrangementId);
        // The id goes both into the factory call and into the "arrangementId" POST field, as its
        // decimal string.
        jsonObjectRequest.putPostString("arrangementId", String.valueOf(arrangementId));
        
        jsonObjectRequest.commit();
    }

    public void cancel() {
        if (jsonObjectRequest != null) {
            jsonObjectRequest.cancel();
            jsonObjectRequest = null;
        }
    }

}
