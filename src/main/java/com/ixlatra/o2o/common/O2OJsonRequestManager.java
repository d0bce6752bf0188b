/*
 * Factory for every request to the app's server. initialize sets the base URL and service version,
 * and each create method formats a path as base/version/path, picks GET or POST and names the
 * request, which also serves as its default cancel tag. The factories return the request
 * uncommitted, so callers can add form fields and must call commit to send it. The single instance
 * is stored by AppController.initializeRequestManager, and initialize has to run before any URL is
 * built.
 */
package com.ixlatra.o2o.common;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Builds the requests to the app's server. The base URL comes from the string resource
 * server_address unless the config object passed to initialize overrides it.
 */
public class O2OJsonRequestManager {

    /**
     * Assigned through AppController.initializeRequestManager; null until then.
     */
    protected static O2OJsonRequestManager sInstance;

    protected String mBaseUrl;
    protected int mServiceVersion;
    /**
     * Sent as the appName header of every O2OJsonRequest.
     */
    protected String mAppName;

    public static O2OJsonRequestManager getInstance() {
        return sInstance;
    }

    /**
     * Protected, so instances come from this package or from subclasses.
     */
    protected O2OJsonRequestManager() {
    }

    /**
     * Resource values first, then any key present in the config replaces them; for example
     * {"serviceVersion":2} keeps the resource address and makes paths start with "/2/". A null
     * config keeps the defaults.
     */
    public void initialize(JSONObject configObject) {
        mBaseUrl = AppController.getInstance().getString(R.string.server_address);
        mServiceVersion = 1;

        if (configObject != null) {
            mBaseUrl = configObject.optString("serverAddress", mBaseUrl);
            mServiceVersion = configObject.optInt("serviceVersion", mServiceVersion);
        }
    }

    public O2OJsonRequest createBasicInfoRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // With version 1 this gives "<base>/1/basicInfo".
        String url = String.format("%s/%d/basicInfo", mBaseUrl, mServiceVersion);

        // The name "basicInfo" is also the tag used by commit(), so
        // cancelPendingRequests("basicInfo") cancels it.
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "basicInfo", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createLoginRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            String phone, String password) {
        String url = String.format("%s/%d/auth/login", mBaseUrl, mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "login", listener, errorListener);
        // Credentials go as form fields in the POST body, not in the URL.
        request.putPostString("phone", phone);
        request.putPostString("password", password);
        return request;
    }

    public O2OJsonRequest createLogoutRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/%d/auth/logout", mBaseUrl, mServiceVersion);

        // No form fields; the server sees the user only through the token header.
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "logout", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createLockArrangementsRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/%d/arrangement/lock", mBaseUrl, mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "lockArrangements", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createRecentLessonsRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/%d/lesson/recent", mBaseUrl, mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "recentLessons", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createArrangementRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            int arrangementId) {
        // The id is placed in the path, so id 12 gives "<base>/1/arrangement/12".
        String url = String.format("%s/%d/arrangement/%d", mBaseUrl, mServiceVersion,
                arrangementId);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "arrangement", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createTeacherInfoRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            String phone) {
        // The phone sits in the query string and is URL-encoded; for example "+86 138" becomes
        // "%2B86+138".
        String url = String.format("%s/%d/teacher?phone=%s", mBaseUrl, mServiceVersion,
                CommonUtils.URLEncode(phone));

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "teacherInfo", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createApplyCourseRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/%d/arrangement", mBaseUrl, mServiceVersion);

        // No form fields are set here; any must be put on the request before commit.
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "applyCourse", listener, errorListener);
        return request;
    }

    public O2OJsonRequest cancelApplyCourseRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            int arrangementId) {
        // POST to ".../arrangement/{id}/cancel", a different path and method from the GET of
        // createArrangementRequest.
        String url = String.format("%s/%d/arrangement/%d/cancel", mBaseUrl, mServiceVersion,
                arrangementId);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "cancelApplyCourse", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createLessonDetailRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            int lessonId) {
        String url = String.format("%s/%d/lesson/%d", mBaseUrl, mServiceVersion, lessonId);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "lessonDetail", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createLessonFeedbackRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            int lessonId) {
        String url = String.format("%s/%d/lesson/%d/feedback", mBaseUrl, mServiceVersion,
                lessonId);

        // Sets no form fields; the lesson id is carried only in the path.
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "lessonFeedback", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createLessonAppealRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            int lessonId) {
        String url = String.format("%s/%d/lesson/%d/appeal", mBaseUrl, mServiceVersion,
                lessonId);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "lessonAppeal", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createUserProfileRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/%d/parent/profile", mBaseUrl, mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "userProfile", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createRechargeRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            int sum) {
        String url = String.format("%s/%d/parentAccount/recharge", mBaseUrl, mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "recharge", listener, errorListener);
        // Sent as decimal text, so 100 becomes "100".
        request.putPostInteger("sum", sum);
        return request;
    }

    public O2OJsonRequest createCourseCalendarRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            long startMillis, long endMillis) {
        // Both bounds are epoch milliseconds written as plain numbers, for example
        // "?start=1000&end=2000".
        String url = String.format("%s/%d/lesson?start=%d&end=%d", mBaseUrl, mServiceVersion,
                startMillis, endMillis);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "courseCalendar", listener, errorListener);
        return request;
    }
}
