/*
 * Lets the user pick a child's gender from a two-row list and save it to the server. Tapping a row
 * stores the picked entry and sends an update request only when its id differs from the gender in
 * the locally cached child info. On success the cache is refreshed from the response's "student"
 * object and the host activity is finished; otherwise a toast shows the server message or a
 * network hint. A request still pending is cancelled when the fragment is destroyed.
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
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;
import com.ixlatra.o2o.student.personalcenter.ChildInfo;
import com.ixlatra.o2o.student.personalcenter.PersonalLocalData;

import org.json.JSONObject;

/**
 * @info:设置性别
 */
public class SettingSexFragment extends FragmentV4UMengAnalytics {
    private SettingSexListAdapter adapter;//适配器
    private View mRootView;
    private ListView listView;
    private SettingSexListAdapter.Sex selectedSex;
    private String sex;
    private Handler handler;

    /**
     * The last request sent, kept so onDestroy can cancel it if the reply has not come yet.
     */
    private O2OJsonRequest o2oJsonRequest;

    /**
     * When the system re-creates the fragment it uses this constructor, so sex stays null until
     * onCreate reads it back from the arguments.
     */
    public SettingSexFragment() {
        super();
    }

    /**
     * sex is the current selection, passed to the adapter to place the check icon. It is kept in
     * the arguments too, since a fragment re-created by the system gets only these.
     */
    public SettingSexFragment(String sex, Handler handler) {
        this(sex);
        this.handler = handler;
    }

    public SettingSexFragment(String sex) {
        this.sex = sex;
        Bundle args = new Bundle();
        args.putString(PersonalSettingInfoActivity.EXTRA_SEX, sex);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the value that the one-argument constructor wrote into the arguments; sex stays
        // null if no arguments were set.
        if (sex == null && getArguments() != null) {
            sex = getArguments().getString(PersonalSettingInfoActivity.EXTRA_SEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_setting_info_scx, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built again each time the view is created, using the current sex to place
        // the check icon.
        adapter = new SettingSexListAdapter(sex);
        if (getView() != null) {
            listView = (ListView) getView().findViewById(R.id.list_sex_id);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // selectedSex must be set before request(), which reads its id.
                    selectedSex = (SettingSexListAdapter.Sex) adapter.getItem(position);
                    request();
                }
            });
        }
    }

    // 请求数据
    public void request() {
        // The cached gender is dereferenced directly, so it must be non-null here.
        ChildInfo childInfo = PersonalLocalData.getInstance().getChildInfo();
        String oldSex = childInfo.getGender();
        String newSex = selectedSex.id;
        // Compares ids. If the cache holds "male" and the male row is tapped, no request is sent
        // and the "no changes" toast shows. Tapping female sends an update with "female".
        if (!oldSex.equals(newSex)) {
            StudentInfoParam param = new StudentInfoParam();
            param.setStudentGender(selectedSex.id);
            // The child id is read again from the same cached ChildInfo.
            param.setId(PersonalLocalData.getInstance().getChildInfo().getChildId());
            o2oJsonRequest = StudentJsonRequestManager.getInstance()
                    .createSettingPersonalInfo(new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The reply can arrive after the user has left; this skips all
                                    // UI work if the activity is gone or finishing, or the
                                    // fragment is detached.
                                    if (!(getActivity() == null || getActivity().isFinishing()) && isAdded()) {
                                        O2OJsonResponse o2OJsonResponse = new O2OJsonResponse(response);
                                        if (o2OJsonResponse.isSuccessful()) {
                                            // The cache is updated from the response's "student"
                                            // object before the activity is closed.
                                            PersonalLocalData.getInstance().upDateChildInfo(
                                                    o2OJsonResponse.getData().optJSONObject("student"));
                                            getActivity().finish();
                                        } else {
                                            Toast.makeText(getActivity(),
                                                    o2OJsonResponse.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }

                            ,
                            new Response.ErrorListener() {
                                // Network errors show a hint and leave the screen open, so the
                                // user can pick again.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                                }
                            },
                            param
                    );
            // Sends the request; its result arrives only through the two listeners above.
            o2oJsonRequest.commit();
        } else {
            Toast.makeText(getActivity(), "没有任何修改", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when nothing was ever sent, for example when the user never tapped a row or picked
        // the unchanged value.
        if (o2oJsonRequest != null) {
            o2oJsonRequest.cancel();
        }
    }

}
