/*
 * Home screen variant that, besides the shared home buttons wired by the superclass, fills in a
 * teacher-count label and a status hint. The two public update methods let the hosting activity
 * refresh those labels later, and they do nothing until the view exists.
 */
package com.ixlatra.o2o.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlatra.o2o.common.UserLocale;

import java.text.DecimalFormat;

public class HomeFindTeacherFragment extends HomeFragment {
	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	Bundle savedInstanceState) {
		// The superclass inflates the layout through createRootView and wires the buttons; this
		// class keeps its own reference because the superclass field is private.
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		setRootView();
		return mRootView;
	}

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}
	
	private void setRootView() {
		updateTeacherCountView();	
		updateStatusView();
	}
	
	public void updateTeacherCountView() {
		if(mRootView != null) {
			TextView teacherCountView = (TextView)mRootView.findViewById(R.id.teacher_total);
			int teacherCount = BasicInformation.getInstance().getTeacherCount();
			// A count of zero or below leaves the layout's default text. Otherwise the count is
			// grouped, so 12345 shows as "12,345".
			if(teacherCount > 0) {
				DecimalFormat df = new DecimalFormat("#,###");
				teacherCountView.setText(df.format(teacherCount));
			}			
		}
	}
	
	public void updateStatusView() {
		if(mRootView != null) {
			TextView statusHintView = (TextView)mRootView.findViewById(R.id.home_status_hint);
			// Login is checked first, so a logged-out user sees the no-login hint even if an
			// arrangement id is still set.
			if(!UserLocale.getInstance().isLogined()) {
				statusHintView.setText(R.string.home_status_hint_no_login);
			} else if(StudentAppController.getInstance().getArrangementId() > 0) {
				statusHintView.setText(R.string.apply_course_to_wait_response);
			} else {
				statusHintView.setText(R.string.home_status_hint_no_teacher);
			}
		}
	}
	
}
