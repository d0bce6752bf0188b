/*
 * Lets the user edit the child's usual address in one text field and send it to the server. The
 * text comes from the constructor or, after system re-creation, from the fragment arguments, and
 * is put into the field in onViewCreated. The host activity's Save button calls request().
 * request() rejects empty text, skips text that equals the locally cached address, and otherwise
 * sends a StudentInfoParam; a successful reply refreshes PersonalLocalData and finishes the
 * activity. A request still in flight is cancelled in onDestroy.
 */
package com.ixlatra.o2o.student.personalcenter.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.ClearEditText;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;
import com.ixlatra.o2o.student.personalcenter.PersonalLocalData;

import org.json.JSONObject;

/**
 * @Description: 设置孩子常用地址
 */

public class SettingAddressFragment extends FragmentV4UMengAnalytics {

    private View mRootView;
    /**
     * Initial text for the field. It is never updated from what the user types; request() reads
     * the field directly.
     */
    private String address;
    private ClearEditText editAddress;
    /**
     * The last request sent, held so onDestroy can cancel it; null until request() sends one.
     */
    private O2OJsonRequest o2oJsonRequest;
    private Handler handler;

    /**
     * Used by the system when it re-creates the fragment; address is then filled from the
     * arguments in onCreate.
     */
    public SettingAddressFragment() {
        super();
    }

    public SettingAddressFragment(String address, Handler handler) {
        this(address);
        this.handler = handler;
    }

    public SettingAddressFragment(String address) {
        this.address = address;
        // Kept in the arguments too, since a fragment re-created by the system gets only these.
        Bundle args = new Bundle();
        args.putString(PersonalSettingInfoActivity.EXTRA_ADDRESS, address);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills address only when no constructor set it, which is the case after the system used
        // the no-argument constructor.
        if (address == null && getArguments() != null) {
            address = getArguments().getString(PersonalSettingInfoActivity.EXTRA_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_setting_info_address, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getView() != null) {
            editAddress = (ClearEditText) getView().findViewById(R.id.edit_address);
            editAddress.setText(address);
            // Puts the cursor after the last character so typing appends. address must be non-null
            // here.
            editAddress.setSelection(address.length());
            //设置禁止输入emoji表情
            editAddress.setFilters(CommonUtils.getFilterByEmoji());
        }
    }

    public void request() {
        // An empty field stops here with a toast, and no request is built.
        if (TextUtils.isEmpty(editAddress.getText())) {
            Toast.makeText(getActivity(), "常用地址不可以为空", Toast.LENGTH_SHORT).show();
        } else {

            // Compares against the cached address, not the one passed in. Example: cached "A Road"
            // and typed "A Road" gives the no-change toast with no network call. The match is
            // exact, so a trailing space counts as a change.
            String currentAddress = PersonalLocalData.getInstance().getChildAddress();
            final String newAddress = editAddress.getText().toString();
            if (!currentAddress.equals(newAddress)) {
                StudentInfoParam studentInfoParam = new StudentInfoParam();
                studentInfoParam.setStudentHomeLocation(newAddress);
                // The child id is set only when child info is cached; otherwise the parameter
                // carries just the new address.
                if (PersonalLocalData.getInstance().getChildInfo() != null) {
                    studentInfoParam.setId(PersonalLocalData.getInstance().getChildInfo().getChildId());
                }

                o2oJsonRequest = StudentJsonRequestManager.getInstance().createSettingPersonalInfo(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // The reply can arrive after the user has left the screen; this return
                        // keeps the code below from calling methods on a null or finishing
                        // activity.
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                            return;
                        }
                        O2OJsonResponse res = new O2OJsonResponse(json);
                        if (res.isSuccessful()) {
                            //更新成功，保存到本地并关闭页面
                            PersonalLocalData.getInstance().upDateChildInfo(res.getData().optJSONObject("student"));
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every transport failure gets the same generic toast; nothing is retried
                        // and the screen stays open.
                        Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    }
                }, studentInfoParam);
                o2oJsonRequest.commit();
            } else {
                Toast.makeText(getActivity(), "没有任何修改", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops an unanswered request once the fragment is gone.
        if (o2oJsonRequest != null) {
            o2oJsonRequest.cancel();
        }
    }
}
