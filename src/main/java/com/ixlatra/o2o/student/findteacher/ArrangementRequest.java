/*
 * Builds and sends the teacher-arrangement application from an ArrangementParam. It keeps a single
 * pending request and cancels it before each new call. Grade and course are mandatory, while the
 * other filters are added only when non-empty.
 */
package com.ixlatra.o2o.student.findteacher;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;

import org.json.JSONObject;

public class ArrangementRequest {
	private static ArrangementRequest instance;

	public static synchronized ArrangementRequest getInstance() {
		if (instance == null)
			instance = new ArrangementRequest();
		return instance;
	}

	private O2OJsonRequest jsonObjectRequest;

	private ArrangementRequest() {
	}

	public void request(ArrangementParam param, final ResponseListener listener) {
		cancel();
		// If param is null or grade or course is empty, nothing is sent and the listener is never
		// called. Any earlier request has still been cancelled.
		if (param != null && !TextUtils.isEmpty(param.getGrade()) && !TextUtils.isEmpty(param.getCourse())) {
			jsonObjectRequest = O2OJsonRequestManager.getInstance().createApplyCourseRequest(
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
					});
			jsonObjectRequest.putPostString("gradeId", param.getGrade());
			jsonObjectRequest.putPostString("courseId", param.getCourse());
			if (!TextUtils.isEmpty(param.getGender())) {
				jsonObjectRequest.putPostString("gender", param.getGender());
			}
			if (!TextUtils.isEmpty(param.getLevel())) {
				jsonObjectRequest.putPostString("levelId", param.getLevel());
			}else {
				// An empty level is sent as "-1" rather than omitted.
				jsonObjectRequest.putPostString("levelId", String.valueOf(-1));
			}
			if (!TextUtils.isEmpty(param.getTimeRange())) {
				jsonObjectRequest.putPostString("timeRangeId", param.getTimeRange());
			}else {
				// An empty time range is sent as "-2" rather than omitted.
				jsonObjectRequest.putPostString("timeRangeId", String.valueOf(-2));
			}
			if (!TextUtils.isEmpty(param.getDistrictId())) {
				jsonObjectRequest.putPostString("districtId", param.getDistrictId());
			}
			// Latitude and longitude are checked separately, so one can be sent without the other.
			if (!TextUtils.isEmpty(param.getLatitude())) {
				jsonObjectRequest.putPostString("latitude", param.getLatitude());
			}
			if (!TextUtils.isEmpty(param.getLongitude())) {
				jsonObjectRequest.putPostString("longitude", param.getLongitude());
			}
			
			if(!TextUtils.isEmpty(param.getTeacherId())){
				jsonObjectRequest.putPostString("teacherId", param.getTeacherId());
			}
			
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
