/*
 * Shows the matched teacher. In onViewCreated it reads the details bean that the host stored in
 * ArrangementDetailsModel, binds the views and fills avatar, name, course info, teaching age,
 * price and confidence. setData supplies the teacher's raw JSON, which a tap on the result layout
 * passes to TeacherProfileActivity. The host must fill the model and call setData before this
 * fragment's view is created.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.RoundImageView;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.TeacherProfileActivity;

public class ScreenTeacherResultFragment extends FragmentV4UMengAnalytics {

    private TextView nameView;
    private TextView baseInfoView;
    private TextView priceView;
    private ArrangementDetailsBean arrangementDetailBean;
    private ArrangementDetailsBean.Data.TeacherDetailsBean teacher;
    private RoundImageView roundImageView;
    private TextView confidenceRateTextView;
    private TextView bottomTipTextView;
    private View resultLayout;
    /**
     * The teacher object as a JSON string. It stays null until setData is called, and a tap does
     * nothing while it is null.
     */
    private String jsonData;
    
 
    public void setData(String jsonData) {
        this.jsonData = jsonData;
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

        return inflater.inflate(R.layout.fragment_screen_teacher_result, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Depends on the host having stored the bean before the fragment transaction ran.
        arrangementDetailBean = ArrangementDetailsModel.getInstance().getDetailsBean();
        if (arrangementDetailBean.getData() != null) {
            teacher = arrangementDetailBean.getData().getTeacher();
            // Views are bound only when a teacher exists. Otherwise the view fields stay null,
            // which is why handleAVIMMessage checks bottomTipTextView.
            if (teacher != null && getView() != null) {
                initView();
                updateView();
            }
        }
    }

    public void handleAVIMMessage(String msgContent) {
        if (!TextUtils.isEmpty(msgContent)) {
            LongConnResponse longConnResponse = JSON.parseObject(msgContent, LongConnResponse.class);
            if (longConnResponse != null) {
                // Only a negotiation_failed message changes anything here: it rewrites the bottom
                // tip. Every other type is ignored.
                if ("negotiation_failed".equals(longConnResponse.getType())) {
                    if (bottomTipTextView != null) {
                        bottomTipTextView.setText("老师已与您联系，约课失败...");
                    }
                }
            }
        }
    }

    private void initView() {
        resultLayout = getView().findViewById(R.id.result_layout);
        resultLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (jsonData != null) {
                    Intent intent = new Intent(getActivity(), TeacherProfileActivity.class);  
                    intent.putExtra("profileJson", jsonData);
                    // Passed as false, so the profile screen opens with application disabled.
                    intent.putExtra("applyable", false);
                    startActivity(intent);
                }
            }
        });
        roundImageView = (RoundImageView) getView().findViewById(R.id.head_icon);
        nameView = (TextView) getView().findViewById(R.id.name);
        baseInfoView = (TextView) getView().findViewById(R.id.base_info);
        priceView = (TextView) getView().findViewById(R.id.price);
        confidenceRateTextView = (TextView) getView().findViewById(R.id.confidence_rate);
        bottomTipTextView = (TextView) getView().findViewById(R.id.bottom_tip);
    }

    private void updateView() {
        if (teacher != null) {
            roundImageView.loadImage(teacher.getAvatar());
            nameView.setText(teacher.getName());
            String teachAge = teacher.getTeachAge();
            // A null or empty teaching age is shown as the fixed "1年".
            if (teachAge == null || teachAge.length() <= 0) {
                teachAge = "1年";
            }
            // String.valueOf keeps a null course info from throwing. For example, course info X
            // with age "3年" gives "X 教龄3年".
            String baseInfo = new StringBuilder(String.valueOf(teacher.getCourseInfo())).append(" 教龄")
                    .append(teachAge).toString();
            baseInfoView.setText(baseInfo);
            priceView.setText(new StringBuilder(String.valueOf(teacher.getTeacherMoney())).append("元/小时").toString());
            // A confidence below 50 is displayed as a fixed "98%". Any value of 50 or more is
            // shown as is, so 87 becomes "87%".
            if (arrangementDetailBean.getData().getConfidence() < 50) {
                confidenceRateTextView.setText("98%");
            } else {
                confidenceRateTextView.setText(new StringBuilder(Integer.toString(arrangementDetailBean.getData().getConfidence())).append("%").toString
                        ());
            }
        }
    }

}
