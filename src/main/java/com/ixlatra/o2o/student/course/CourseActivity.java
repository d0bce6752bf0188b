/*
 * A screen that shows the student's course calendar through a nested fragment. The fragment
 * extends the shared calendar fragment and supplies the layout, a student-specific entry parser, a
 * click handler that opens course details by entry id, and a set of sample entries. The activity
 * forwards touch events to that fragment.
 */
package com.ixlatra.o2o.student.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixlatra.o2o.common.entity.CourseEntry;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.CourseCalendarFragment;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class CourseActivity extends ActionBarActivityUMengAnalytics {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);

		O2OActionBar actionBar = new O2OActionBar(this);
		actionBar.setTitle(R.string.title_activity_course);

		// The fragment is added only on a fresh start, because on recreation the fragment manager
		// restores the existing one. Adding it again would stack a second calendar.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container,
					new PlaceholderFragment()).commit();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Records the page in the analytics library under the fully qualified class name.
        MobclickAgent.onPageStart(getClass().getName());
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Assumes the first managed fragment is the PlaceholderFragment. Any other fragment at
		// index 0 would throw ClassCastException, and an empty list would throw
		// IndexOutOfBoundsException.
		PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager()
				.getFragments().get(0);
		return fragment.onTouchEvent(event);
	}

	public static class PlaceholderFragment extends CourseCalendarFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		protected View createRootView(ViewGroup container) {
			return mInflater.inflate(R.layout.fragment_course, container, false);
		}

		@Override
		protected CourseEntry parseCourseEntry(JSONObject courseObject) {
			return new StudentCourseEntry(courseObject);
		}

		@Override
		protected void onCourseEntryClick(CourseEntry courseEntry) {
			Intent intent = new Intent(getActivity(), CourseDetailActivity.class);
			// Only the entry id travels to the detail screen, under the "entryId" extra.
			intent.putExtra("entryId", courseEntry.getEntryId());
			startActivity(intent);
		}

		@Override
		protected ArrayList<CourseEntry> mockFetchCourses() {
			ArrayList<CourseEntry> courseEntryList = new ArrayList<CourseEntry>();
			CourseEntry entry;
			// Cloned so that adding three days does not move the calendar's own start date.
			Calendar date = (Calendar) mCourseCalendar.getStartDate().clone();
			date.add(Calendar.DATE, 3);
			int y = date.get(Calendar.YEAR);
			int m = date.get(Calendar.MONTH);
			int d = date.get(Calendar.DATE);

			// The first entry reuses the cloned calendar, so its milliseconds come from the start
			// date. The later ones come from Calendar.getInstance, and set does not clear the
			// milliseconds.
			date.set(y, m, d, 8, 0, 0);
			entry = new StudentCourseEntry(1, "语文", date, 120, 1,
					"待上课", "normal", false);
			courseEntryList.add(entry);

			date = Calendar.getInstance();
			date.set(y, m, d, 12, 0, 0);
			entry = new StudentCourseEntry(1, "数学", date, 120, 1, "待上课",
					"normal", false);
			courseEntryList.add(entry);

			date = Calendar.getInstance();
			// Uses the day before the shifted date. If d is 1, a lenient Calendar rolls day 0 to
			// the last day of the previous month.
			date.set(y, m, d - 1, 11, 0, 0);
			entry = new StudentCourseEntry(1, "英语", date, 120, 2, "已上课",
					"normal", false);
			courseEntryList.add(entry);

			date = Calendar.getInstance();
			date.set(y, m, d - 1, 16, 0, 0);
			// Unlike the earlier entries, the last two pass true for isTeacherCommentSet, which
			// StudentCourseEntry reports as isCommentSet.
			entry = new StudentCourseEntry(1, "物理", date, 120, 2, "已上课",
					"normal", true);
			courseEntryList.add(entry);

			date = Calendar.getInstance();
			date.set(y, m, d - 1, 20, 0, 0);
			entry = new StudentCourseEntry(1, "化学", date, 120, 2, "已上课",
					"normal", true);
			courseEntryList.add(entry);

			return courseEntryList;
		}
	}
}
