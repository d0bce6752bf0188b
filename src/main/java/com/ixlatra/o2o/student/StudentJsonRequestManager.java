/*
 * Builds the parent app's Volley JSON requests. Each factory method formats a URL from the
 * inherited base URL and service version, picks GET or POST, attaches any posted fields, and
 * returns the request without sending it, so the caller must call commit(). One eagerly created
 * instance also installs itself as the base class's shared instance, so code calling
 * O2OJsonRequestManager.getInstance() receives this subclass.
 */
package com.ixlatra.o2o.student;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.student.personalcenter.setting.StudentInfoParam;

import org.json.JSONObject;

public class StudentJsonRequestManager extends O2OJsonRequestManager {
    /**
     * Posted field name for the amount in the overload of createParentRefundRequest that takes a
     * sum.
     */
    public static final String FIELD_KEY_REFUND_AMOUNT = "refundAmount";
    private static final StudentJsonRequestManager sSoleInstance = new StudentJsonRequestManager();

    public static StudentJsonRequestManager getInstance() {
        return sSoleInstance;
    }

    /**
     * Assigning sInstance here makes the base class's getInstance return this object once the
     * static instance exists.
     */
    protected StudentJsonRequestManager() {
        sInstance = this;
    }

    @Override
    public void initialize(JSONObject configObject) {
        super.initialize(configObject);

        // Set after super.initialize so it overrides any value the base class sets.
        mAppName = "parent";
    }

    /**
     * Posts to <base>/<version>/parentAccount/refund with no body fields; the overload below posts
     * to the same URL with refundAmount added.
     */
    public O2OJsonRequest createParentRefundRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/%d/parentAccount/refund", mBaseUrl,
                mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "refundReq", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createCanAppointmentRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // With service version 2, the URL is <base>/2/parentAccount/valid, fetched with GET.
        String url = String.format("%s/%d/parentAccount/valid", mBaseUrl,
                mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "canAppointmentReq", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createParentRefundRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int sum) {
        String url = String.format("%s/%d/parentAccount/refund", mBaseUrl,
                mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "parentRefund", listener, errorListener);
        request.putPostInteger(FIELD_KEY_REFUND_AMOUNT, sum);
        return request;
    }

    public O2OJsonRequest createAppealsRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = String.format("%s/%d/lesson/appeals", mBaseUrl,
                mServiceVersion);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "myAppreals", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createBillsHistoryRequest(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            int pageSize, int pageIndex) {
        // Example: pageSize 20 and pageIndex 3 append ?pageSize=20&pageIndex=3 to the path.
        String url = String.format("%s/%d/parentAccountLog?pageSize=%d&pageIndex=%d", mBaseUrl,
                mServiceVersion, pageSize, pageIndex);

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url,
                "myAppreals", listener, errorListener);
        return request;
    }

    /**
     * Only non-empty strings and a non-null grade id are posted, so fields the caller leaves unset
     * are left out of the body rather than sent blank.
     */
    public O2OJsonRequest createSettingPersonalInfo(
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, StudentInfoParam studentInfoParam) {
        // The student id goes into the path, so id 42 gives <base>/<version>/student/42/.
        String url = String.format("%s/%d/student/%d/", mBaseUrl, mServiceVersion, studentInfoParam.getId());

        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url,
                "createSettingPersonalInfo", listener, errorListener);

        if (!TextUtils.isEmpty(studentInfoParam.getStudentAvatar())) {
            request.putPostString("studentAvatar",
                    studentInfoParam.getStudentAvatar());
        }

        if (!TextUtils.isEmpty(studentInfoParam.getParentAvatar())) {
            request.putPostString("parentAvatar",
                    studentInfoParam.getParentAvatar());
        }

        if (!TextUtils.isEmpty(studentInfoParam.getStudentGender())) {
            request.putPostString("studentGender",
                    studentInfoParam.getStudentGender());
        }

        if (!TextUtils.isEmpty(studentInfoParam.getStudentHomeLocation())) {
            request.putPostString("studentHomeLocation",
                    studentInfoParam.getStudentHomeLocation());
        }

        if (!TextUtils.isEmpty(studentInfoParam.getStudentName())) {
            request.putPostString("studentName",
                    studentInfoParam.getStudentName());
        }

        if (studentInfoParam.getStudentGradeId() != null) {
            request.putPostInteger("studentGradeId",
                    studentInfoParam.getStudentGradeId());
        }

        return request;
    }

}
