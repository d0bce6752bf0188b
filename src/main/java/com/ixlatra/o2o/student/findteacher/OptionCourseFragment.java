/*
 * Shows a course picker grid. Courses come from the BasicInformation cache, either for all grades
 * or for the single grade in paramGrade. When the cache yields none, it shows a progress dialog
 * and requests basic information from the server. On success it updates the cache, reloads and
 * rebuilds the adapter; on a network error it shows a NetworkTipFragment whose reload button
 * retries. A tapped course goes to the host as a bundle with a "course" key, id and name.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.GradeCourse;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.NetworkTipFragment;
import com.ixlatra.o2o.common.view.O2ODialogManager;
import com.ixlatra.o2o.student.BasicInformation;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;

import org.json.JSONObject;

public class OptionCourseFragment extends FragmentV4UMengAnalytics {
    
    private GridView gridView;
    private GradeCourse[] courses;//课程数组，每个项目是Grade+Course对应的一个实例
    private OnArticleSelectedListener mListener;
    private View containerView;//网络错误提示所在的容器
    /**
     * Kept so that onDestroy can cancel it; it stays null when the cache already had courses.
     */
    private O2OJsonRequest basicInfoRequest;
    private String paramGrade;
    /**
     * Created on the first network error and reused on later ones.
     */
    private NetworkTipFragment tip;
    
    /**
     * The no-arg form leaves paramGrade null, which means courses of all grades are listed. The
     * system also uses it when it re-creates the fragment; onCreate then reads paramGrade back from
     * the arguments.
     */
    public OptionCourseFragment(){
        
    }
    
    /**
     * Stored in the arguments too, so the value survives when the system re-creates the fragment
     * through the no-arg constructor.
     */
    public OptionCourseFragment(String paramGrade) {
        this.paramGrade = paramGrade;
        Bundle args = new Bundle();
        args.putString("paramGrade", paramGrade);
        setArguments(args);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnArticleSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnArticleSelectedListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramGrade = getArguments().getString("paramGrade");
        }
        loadCourses();
        // onCreate runs before onCreateView, so courses are in place for the updateView call made
        // by initView.
        if (courses == null || courses.length == 0){
            O2ODialogManager.show(getActivity());//本地没有课程数据时从服务器获取
            fetchBasicInformationFromServer();
        }
    }
    
    private void loadCourses() {
        if(TextUtils.isEmpty(paramGrade)) {//未指定年级时取全部课程
            courses = BasicInformation.getInstance().getCoursesOfAllGrades();
        }else {
            // paramGrade must be decimal integer text; for example, "7" selects grade 7, while
            // other text throws NumberFormatException.
            courses = BasicInformation.getInstance()
                    .getGradeCourses(Integer.valueOf(paramGrade));
        }
    }
    
    private void fetchBasicInformationFromServer() {
        basicInfoRequest = StudentJsonRequestManager.getInstance().createBasicInfoRequest(
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        // The reply can arrive after the fragment has left its activity; in that
                        // case it is ignored.
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()){
                            return;
                        }
                        O2ODialogManager.dismiss();
                        
                        final O2OJsonResponse res = new O2OJsonResponse(response);
                        if(res.isSuccessful()) {
                            // A tip left over from an earlier failure is removed once a retry
                            // succeeds. commitAllowingStateLoss is used because the callback can
                            // run after the state has been saved.
                            if(containerView.getVisibility() == View.VISIBLE) {
                                containerView.setVisibility(View.GONE);
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction().remove(tip).commitAllowingStateLoss();
                            }
                            // The cache must be updated before loadCourses, which reads from it.
                            BasicInformation.getInstance().updateBasicInformation(res.getData());
                            loadCourses();
                            updateView();
                        }else {
                            // An unsuccessful reply is only logged: no tip is shown and the grid
                            // stays as it was.
                            Log.d("fetch basic info", res.getMessage());
                        }
                    }
                }, 
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()){
                            return;
                        }
                        O2ODialogManager.dismiss();
                        containerView.setVisibility(View.VISIBLE);
                        if(tip == null) {
                            tip = new NetworkTipFragment();
                            // Retry shows the dialog again and creates a new request, which
                            // replaces basicInfoRequest.
                            tip.setReloadButton("", new View.OnClickListener() {
                                public void onClick(View v) {
                                    O2ODialogManager.show(getActivity());
                                    fetchBasicInformationFromServer();
                                }
                            });
                        }
                        
                        // The check keeps repeated failures from adding the same tip fragment
                        // twice.
                        if (!tip.isAdded()) {
                            getActivity().getSupportFragmentManager()
                                 .beginTransaction()
                                 .add(R.id.container, tip).commitAllowingStateLoss();
                        }
                    }
        });
        basicInfoRequest.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mListener.setTitle(this.getResources().getString(R.string.title_activity_option_course));
        return inflater.inflate(R.layout.fragment_find_teacher, container,
                false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null){
            initView();
        }
    }
    
    private void initView() {
        containerView = getView().findViewById(R.id.container);
        // Hidden until a load fails.
        containerView.setVisibility(View.GONE);
        
        gridView = (GridView) getView().findViewById(R.id.grid_id);//展示所有课程
        // A transparent selector removes the grid's default press highlight.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        
        // Does nothing while courses is empty; the grid is filled later from the server reply.
        updateView();
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                FindTeacherGridAdapter adapter = (FindTeacherGridAdapter) gridView.getAdapter();
                GradeCourse gradeCourse = (GradeCourse) adapter.getItem(position);
                Bundle bundle = new Bundle();
                // The empty value is enough, because the host checks only that the "course" key is
                // present.
                bundle.putString("course", "");
                bundle.putString("id", String.valueOf(gradeCourse.getCourse().getId()));
                bundle.putString("name", gradeCourse.getCourse().getName());
                mListener.onArticleSelected(bundle);
            }
        });
    }
    
    private void updateView() {
        // With no courses, no adapter is set and the grid stays as it was.
        if (courses != null && courses.length != 0){
            gridView.setAdapter(new FindTeacherGridAdapter(courses));
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending request when the fragment is destroyed; there is none when the cache
        // already had courses.
        if (basicInfoRequest != null) {
            basicInfoRequest.cancel();
        }
    }
}
