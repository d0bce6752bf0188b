/*
 * Lists the levels for one grade and course and reports the tapped one to the hosting activity.
 * Grade and course arrive as numeric strings, are kept in the arguments and read back in onCreate,
 * then parsed in initView to fetch levels from BasicInformation. An extra first entry with id -1
 * comes before the fetched levels. A tap both marks the row in OptionLevelListAdapter and sends a
 * Bundle with the level's id and name to the OnArticleSelectedListener stored in onAttach.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlatra.o2o.common.entity.GradeCourseLevel;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.BasicInformation;
import com.ixlatra.o2o.student.R;

import java.util.ArrayList;
import java.util.List;

public class OptionLevelFragment extends FragmentV4UMengAnalytics {
	private OnArticleSelectedListener mListener;
	private ListView listView;
	private String paramCourse;
	private String paramGrade;

	/**
	 * Both values must be numeric strings, because initView parses them with Integer.valueOf and
	 * has no fallback. They are kept in the arguments too, for the no-arg form that the system uses
	 * when it re-creates the fragment.
	 */
	public OptionLevelFragment(String paramCourse, String paramGrade) {
		this.paramCourse = paramCourse;
		this.paramGrade = paramGrade;
		Bundle args = new Bundle();
		args.putString("paramCourse", paramCourse);
		args.putString("paramGrade", paramGrade);
		setArguments(args);
	}

	public OptionLevelFragment() {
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
			// Restores both values, so a fragment re-created through the no-arg constructor uses
			// the same grade and course.
			paramCourse = getArguments().getString("paramCourse");
			paramGrade = getArguments().getString("paramGrade");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mListener
				.setTitle(getResources().getString(R.string.title_activity_option_level));

		return inflater.inflate(R.layout.fragment_option_level,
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
		listView = (ListView) getView().findViewById(R.id.list_id);
		// Grade comes first in this call, then course; levels must not be null, since the loop
		// below reads its length.
		GradeCourseLevel[] levels =  BasicInformation.getInstance().getGradeCourseLevels(
				Integer.valueOf(paramGrade),
				Integer.valueOf(paramCourse));
		
		// This id -1 entry always sits at position 0; OptionLevelListAdapter draws id -1 rows with
		// a fixed label and no price or description.
		GradeCourseLevel levelNone = new GradeCourseLevel(-1, "不限", "", "", "");
		
		List<GradeCourseLevel> levelList = new ArrayList<GradeCourseLevel>();
		levelList.add(levelNone);
		for (int i = 0; i < levels.length; i++) {
			levelList.add(levels[i]);
		}
		
		// levelList holds at least the id -1 entry, so this branch always sets the adapter.
		if (levelList != null && levelList.size() != 0) {
			listView.setAdapter(new OptionLevelListAdapter(levelList));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				OptionLevelListAdapter adapter = (OptionLevelListAdapter) listView.getAdapter();
				GradeCourseLevel level = (GradeCourseLevel) adapter.getItem(position);
				if (level != null) {
					// Marks the tapped id and redraws so the check icon moves to this row; tapping
					// the first row sends id "-1".
					adapter.setData(level.getId());
					adapter.notifyDataSetChanged();
					
					Bundle args = new Bundle();
					args.putString("level", "");
					args.putString("id", level.getId()+"");
					args.putString("name", level.getName());

					mListener.onArticleSelected(args);
				}
			}
		});
	}

}
