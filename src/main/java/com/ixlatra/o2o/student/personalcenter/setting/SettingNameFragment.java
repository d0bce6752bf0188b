/*
 * Edits the child's name in one text field and sends it to the server when the host activity's
 * Save button calls request(). The initial name comes from the constructor or, after re-creation,
 * from the fragment arguments. request() checks for empty text, then a byte-length limit, then
 * whether the name differs from the cached child name, and only then sends a StudentInfoParam. A
 * successful reply refreshes PersonalLocalData and finishes the activity. A pending request is
 * cancelled in onDestroy.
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
import com.ixlatra.o2o.student.personalcenter.ChildInfo;
import com.ixlatra.o2o.student.personalcenter.PersonalLocalData;

import org.json.JSONObject;

/**
 * @Description: 设置孩子姓名
 */

public class SettingNameFragment extends FragmentV4UMengAnalytics {

    private View mRootView;
    /**
     * The name shown when the field is first filled. Typing does not change it; request() reads
     * the field instead.
     */
    private String name;
    private int id;
    private ClearEditText editName;
    /**
     * The last request sent, kept so onDestroy can cancel it.
     */
    private O2OJsonRequest o2oJsonRequest;
    private Handler handler;
    private String studentName;

    /**
     * Used by the system when it re-creates the fragment; name then comes from the arguments in
     * onCreate.
     */
    public SettingNameFragment() {
        super();
    }

    public SettingNameFragment(String name, Handler handler) {
        this(name);
        this.handler = handler;
    }

    public SettingNameFragment(String name) {
        this.name = name;
        // Kept in the arguments too, since a fragment re-created by the system gets only these.
        Bundle args = new Bundle();
        args.putString(PersonalSettingInfoActivity.EXTRA_NAME, name);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores name from the arguments only when no constructor set it.
        if (name == null && getArguments() != null) {
            name = getArguments().getString(PersonalSettingInfoActivity.EXTRA_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_setting_info_name, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getView() != null) {
            editName = (ClearEditText) getView().findViewById(R.id.edit_name);
            editName.setText(name);
            // Puts the cursor at the end of the text; name must be non-null here.
            editName.setSelection(name.length());
            //设置禁止输入emoji表情
            editName.setFilters(CommonUtils.getFilterByEmoji());
        }
    }

    public void request() {
        // The empty check comes first, so the byte check below only ever measures non-empty text.
        if (TextUtils.isEmpty(editName.getText())) {
            Toast.makeText(getActivity(), "姓名不可以为空", Toast.LENGTH_SHORT).show();
        } else if (editName.getText().toString().getBytes().length > 18) {
            Toast.makeText(getActivity(), "输入的姓名过长", Toast.LENGTH_SHORT).show();
        } else {

            // Cached child info must be present; it is read here and again below without a null
            // check.
            ChildInfo childInfo = PersonalLocalData.getInstance().getChildInfo();
            final String currentName = childInfo.getName();
            final String newName = editName.getText().toString();

            // Exact comparison, so a change in case or whitespace alone is still sent to the
            // server.
            if (!currentName.equals(newName)) {
                StudentInfoParam studentInfoParam = new StudentInfoParam();
                studentInfoParam.setStudentName(newName);
                studentInfoParam.setId(PersonalLocalData.getInstance().getChildInfo().getChildId());

                o2oJsonRequest = StudentJsonRequestManager.getInstance().createSettingPersonalInfo(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Skips a reply that arrives after the fragment was detached or the
                        // activity began finishing.
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                            return;
                        }
                        O2OJsonResponse res = new O2OJsonResponse(json);
                        if (res.isSuccessful()) {
                            //更新成功后销毁当前Activity
                            PersonalLocalData.getInstance().upDateChildInfo(res.getData().optJSONObject("student"));
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every transport failure gives the same generic toast, and the field
                        // keeps the user's text.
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
        // Cancels an unanswered request when the fragment is destroyed.
        if (o2oJsonRequest != null) {
            o2oJsonRequest.cancel();
        }
    }

    /**
     * Returns the name the fragment was given, not the current text in the field.
     */
    public String getName() {
        return name;
    }

    /**
     * Changes only the field. The text box is filled from it in onViewCreated, so a later call
     * does not update a view that is already shown.
     */
    public void setName(String name) {
        this.name = name;
    }
}
