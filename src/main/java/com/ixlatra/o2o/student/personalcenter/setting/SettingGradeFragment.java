/*
 * Shows the grade list and saves the grade the user taps. onViewCreated binds a
 * SettingGradeAdapter built from the current grade name so that row is checked, and a row tap
 * passes that row's Grade to request(). request() sends a StudentInfoParam only when the tapped
 * grade's id differs from the cached child's grade id. A successful reply updates both the child
 * info and the stored grade in PersonalLocalData, then finishes the activity. onDestroy cancels
 * any request still pending.
 */
package com.ixlatra.o2o.student.personalcenter.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.Grade;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;
import com.ixlatra.o2o.student.personalcenter.ChildInfo;
import com.ixlatra.o2o.student.personalcenter.PersonalLocalData;

import org.json.JSONObject;

/**
 * @Description: 设置孩子年级
 */

public class SettingGradeFragment extends FragmentV4UMengAnalytics {

    private View mRootView;
    private SettingGradeAdapter adapter;
    private ListView listView;
    /**
     * The grade most recently tapped; set just before request() is called.
     */
    private Grade grade;
    private O2OJsonRequest o2oJsonRequest;
    /**
     * Passed to the adapter to mark the checked row. The no-argument constructor leaves it null,
     * so no row is checked.
     */
    private String gradeName;
    private Handler handler;

    public SettingGradeFragment() {
        super();
    }

    public SettingGradeFragment(String gradeName, Handler handler) {
        this.gradeName = gradeName;
        this.handler = handler;
    }

    public SettingGradeFragment(String gradeName) {
        this.gradeName = gradeName;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_setting_info_grade, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() here returns the view created in onCreateView.
        listView = (ListView) getView().findViewById(R.id.list_grade_id);

        adapter = new SettingGradeAdapter(gradeName);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the array element at that position, so the null check below
                // skips only a null entry in the grade array.
                grade = (Grade) adapter.getItem(position);
                if (grade != null) {
                    request(grade);
                }
            }
        });
    }

    public void request(final Grade grade) {

        // Cached child info is required here; its grade id is read without a null check.
        ChildInfo childInfo = PersonalLocalData.getInstance().getChildInfo();

        // Example: the child's grade id is 3 and the tapped grade's id is 3, so the no-change
        // toast shows and nothing is sent.
        if (childInfo.getGradeId() != grade.getId()) {
            StudentInfoParam studentInfoParam = new StudentInfoParam();
            studentInfoParam.setStudentGradeId(grade.getId());
            studentInfoParam.setId(PersonalLocalData.getInstance().getChildInfo().getChildId());

            o2oJsonRequest = StudentJsonRequestManager.getInstance().createSettingPersonalInfo(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    // Skips a reply that arrives after the fragment was detached or the activity
                    // began finishing.
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }
                    O2OJsonResponse res = new O2OJsonResponse(json);

                    if (res.isSuccessful()) {
                        //更新本地孩子信息
                        PersonalLocalData.getInstance().upDateChildInfo(res.getData().optJSONObject("student"));
                        // Besides the server's student object, the tapped Grade itself is stored
                        // locally, so both views of the grade agree.
                        PersonalLocalData.getInstance().updateGrade(grade);
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any transport failure gives the same generic toast; the list stays open for
                    // another tap.
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                }
            }, studentInfoParam);

            o2oJsonRequest.commit();
        } else {
            Toast.makeText(getActivity(), "没有任何修改", Toast.LENGTH_SHORT).show();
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
}
