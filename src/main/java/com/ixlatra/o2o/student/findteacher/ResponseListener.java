package com.ixlatra.o2o.student.findteacher;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Success and error callbacks of one request, passed whole to ArrangementRequest,
 * ArrangementDetailsRequest and CancelArrangementRequest.
 */
public interface ResponseListener extends Response.Listener<JSONObject>, Response.ErrorListener {
}
