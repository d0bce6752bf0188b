/*
 * Shows the grades offered for one course as a grid and reports the tapped grade to the hosting
 * activity. The course id arrives as a string, is kept in the fragment arguments and is read back
 * in onCreate; onViewCreated then parses it and asks BasicInformation for that course's grades.
 * The activity must implement OnArticleSelectedListener: onAttach stores it, onCreateView uses it
 * to set the title, and each tap sends it a Bundle with the grade's id and name.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixlatra.o2o.common.entity.GradeCourse;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.BasicInformation;
import com.ixlatra.o2o.student.R;

public class OptionGradeFragment extends FragmentV4UMengAnalytics {
	private OnArticleSelectedListener mListener;
	private GridView gridView;
	private String paramCourseId = "";

	/**
	 * The literal string "null" and an empty or null value all leave paramCourseId as "", which
	 * initView then reads as course id 0. The value is kept in the arguments too, for the no-arg
	 * form that the system uses when it re-creates the fragment.
	 */
	public OptionGradeFragment(String paramCourseId) {
		if (!"null".equals(paramCourseId) && !TextUtils.isEmpty(paramCourseId)) {
			this.paramCourseId = paramCourseId;
		}
		Bundle args = new Bundle();
		args.putString("paramCourseId", this.paramCourseId);
		setArguments(args);
	}

	public OptionGradeFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails for any host that is not an OnArticleSelectedListener; the rethrown
			// exception keeps that type but adds the activity to the message.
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
			// Reads back the value the one-arg constructor stored, so a fragment re-created
			// through the no-arg constructor gets the same course id; without arguments the field
			// keeps its initial empty string.
			paramCourseId = getArguments().getString("paramCourseId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mListener
				.setTitle(getResources().getString(R.string.title_activity_coach_course));

		return inflater.inflate(R.layout.fragment_option_grade,
				container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getView() != null) {
			initView();
		}
	}

	private void initView() {
		gridView = (GridView) getView().findViewById(R.id.grid_id);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		int courseId = 0;
		try {
			// Parses the course id, so "5" gives 5; an empty string throws NumberFormatException,
			// which is caught, and courseId stays 0.
			courseId = Integer.valueOf(paramCourseId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		GradeCourse[] grades = BasicInformation.getInstance().getCourseGrades(
				courseId);

		// With no grades the grid gets no adapter, so it shows no cells and takes no taps.
		if (grades != null && grades.length != 0) {
			gridView.setAdapter(new OptionGradeGridAdapter(grades));
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				GradeCourse gradeCourse = (GradeCourse) gridView
						.getAdapter().getItem(position);
				if (gradeCourse != null) {
					Bundle args = new Bundle();
					// The Bundle has the same shape as in the level and time pickers: a key with
					// an empty value, here "grade", plus the chosen id as a string and its name.
					args.putString("grade", "");
					args.putString("id", gradeCourse.getGrade().getId() + "");
					args.putString("name", gradeCourse.getGrade().getName());

					mListener.onArticleSelected(args);
				}
			}
		});
	}

}
