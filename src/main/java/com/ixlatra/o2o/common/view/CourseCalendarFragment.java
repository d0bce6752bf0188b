/*
 * Shows one period of lessons at a time, driven by a CourseCalendar that the arrow buttons and
 * swipes move before calling fetchCourses. Each fetch updates the title and drops the old list and
 * any pending request. It then either takes the subclass's mock list or asks the server for
 * lessons between the period's start and end times. Both paths end in showCourses, which sorts by
 * start time and refills the list the adapter reads. Subclasses may replace the root layout, the
 * lesson parser, the tap handler and the mock data.
 */
package com.ixlatra.o2o.common.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.R;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.entity.CourseCalendar;
import com.ixlatra.o2o.common.entity.CourseEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * The lessons of one week, fetched from the server (or made up by mockFetchCourses for a
 * mock-test account), one tappable row each. The previous/next buttons and a horizontal swipe
 * (touches forwarded to onTouchEvent) move to another week. Subclasses parse the lessons and
 * handle the taps.
 */
public class CourseCalendarFragment extends Fragment {

    protected LayoutInflater mInflater;
    /**
     * Starts from the current moment; the navigation methods move it, and fetchCourses reads its
     * start and end dates.
     */
    protected CourseCalendar mCourseCalendar = new CourseCalendar(Calendar.getInstance());

    /**
     * Backing list for both the adapter and the item-click handler, so list positions map straight
     * to entries.
     */
    private ArrayList<CourseEntry> mCourseEntries = new ArrayList<CourseEntry>();
    private BaseAdapter mAdapter;
    private TextView mPeriodTitleView;
    private TextView mHintView;
    /**
     * The lessons request in flight, or null. The callbacks reset it, and a new fetch or
     * onDestroyView cancels it.
     */
    private O2OJsonRequest mRequest;
    /**
     * Where the last ACTION_DOWN landed, kept until ACTION_UP to measure the swipe.
     */
    private float mTouchDownX;
    private float mTouchDownY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        // A layout supplied by createRootView must still contain every id looked up below, or
        // these lookups return null.
        View rootView = createRootView(container);
        mPeriodTitleView = (TextView) rootView.findViewById(R.id.course_period_title);
        mHintView = (TextView) rootView.findViewById(R.id.course_hint);
        rootView.findViewById(R.id.course_prev_period).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPreviousPeriod();
                    }
                });
        rootView.findViewById(R.id.course_next_period).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNextPeriod();
                    }
                });

        mAdapter = createCourseListAdapter();
        ListView listView = (ListView) rootView.findViewById(R.id.course_entry_list);
        // The hint view doubles as the empty view, so its loading, error or no-lesson text shows
        // only while the list is empty.
        listView.setEmptyView(mHintView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCourseEntryClick(mCourseEntries.get(position));
            }
        });

        // Fetching here means each recreated view loads its period again.
        fetchCourses();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a late response from writing into views that are gone, since Volley
        // delivers nothing for a cancelled request.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    protected View createRootView(ViewGroup container) {
        return mInflater.inflate(R.layout.fragment_course, container, false);
    }

    protected CourseEntry parseCourseEntry(JSONObject courseObject) {
        return new CourseEntry(courseObject);
    }

    protected void onCourseEntryClick(CourseEntry courseEntry) {
    }

    /**
     * Supplies the lessons used in place of the server's for a mock-test account. The default is
     * none, which shows the no-lesson hint.
     */
    protected ArrayList<CourseEntry> mockFetchCourses() {
        return new ArrayList<CourseEntry>();
    }

    /**
     * A horizontal swipe to the left shows the next week, to the right the previous one.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Must be given every touch of the gesture, but only DOWN and UP are used, and returning
        // true claims each event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchDownX = event.getX();
            mTouchDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mTouchDownX;
            float dy = event.getY() - mTouchDownY;
            // Sixty density-independent pixels, for example 120px at density 2; a shorter move, or
            // one more vertical than horizontal, does nothing.
            float minDistance = 60 * getResources().getDisplayMetrics().density;
            if (Math.abs(dx) > minDistance && Math.abs(dx) > Math.abs(dy)) {
                // A finger moving left gives a negative dx, which advances to the next period.
                if (dx < 0) {
                    showNextPeriod();
                } else {
                    showPreviousPeriod();
                }
            }
        }
        return true;
    }

    private void showNextPeriod() {
        mCourseCalendar.moveToNextPeriod();
        fetchCourses();
    }

    private void showPreviousPeriod() {
        mCourseCalendar.moveToPreviousPeriod();
        fetchCourses();
    }

    private void fetchCourses() {
        Calendar startDate = mCourseCalendar.getStartDate();
        Calendar lastDate = mCourseCalendar.getEndDate();
        // Steps back one day so the title names the day before the end date; an end on the 10th
        // shows as the 9th.
        lastDate.add(Calendar.DATE, -1);
        mPeriodTitleView.setText(getString(R.string.common_course_period_template,
                startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1,
                startDate.get(Calendar.DATE), lastDate.get(Calendar.MONTH) + 1,
                lastDate.get(Calendar.DATE)));
        // Cancelling the previous period's request keeps its late answer from replacing this
        // period's list.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        // Clearing before the fetch empties the list at once, so the hint view shows while
        // loading.
        mCourseEntries.clear();
        mAdapter.notifyDataSetChanged();

        // The mock path skips the loading text and goes straight to showCourses.
        if (UserLocale.getInstance().isMockTest()) {
            showCourses(mockFetchCourses());
            return;
        }

        mHintView.setText(R.string.common_loading);
        mRequest = O2OJsonRequestManager.getInstance().createCourseCalendarRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        mRequest = null;
                        O2OJsonResponse response = new O2OJsonResponse(json);
                        if (response.isSuccessful()) {
                            ArrayList<CourseEntry> entries = new ArrayList<CourseEntry>();
                            // A missing "lessons" array gives an empty list, and so the no-lesson
                            // hint.
                            JSONArray lessons = response.getData().optJSONArray("lessons");
                            if (lessons != null) {
                                for (int i = 0; i < lessons.length(); i++) {
                                    entries.add(parseCourseEntry(lessons.optJSONObject(i)));
                                }
                            }
                            showCourses(entries);
                        } else {
                            // On a server failure the list stays empty, so this message shows in
                            // the hint view.
                            mHintView.setText(response.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequest = null;
                        mHintView.setText(R.string.message_network_exception);
                    }
                },
                startDate.getTimeInMillis(), mCourseCalendar.getEndDate().getTimeInMillis());
        mRequest.commit();
    }

    private void showCourses(ArrayList<CourseEntry> entries) {
        // Sorts in place by start time, so the rows run earliest first whichever source the list
        // came from.
        Collections.sort(entries, new Comparator<CourseEntry>() {
            @Override
            public int compare(CourseEntry lhs, CourseEntry rhs) {
                return lhs.getStartTime().compareTo(rhs.getStartTime());
            }
        });
        mCourseEntries.clear();
        mCourseEntries.addAll(entries);
        // Set even when lessons arrive, because the empty view shows this text only when the list
        // is empty.
        mHintView.setText(R.string.common_no_course);
        mAdapter.notifyDataSetChanged();
    }

    private BaseAdapter createCourseListAdapter() {
        return new BaseAdapter() {

            @Override
            public int getCount() {
                return mCourseEntries.size();
            }

            @Override
            public Object getItem(int position) {
                return mCourseEntries.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Reuses a recycled row when one is given; every text field is reset below, so no
                // old values remain.
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_item_calendar_course, parent, false);
                }
                CourseEntry entry = mCourseEntries.get(position);
                Calendar startTime = entry.getStartTime();
                Calendar endTime = entry.getEndTime();
                ((TextView) view.findViewById(R.id.course_day)).setText(getString(
                        R.string.common_course_day_template,
                        CourseCalendar.getDayOfWeekTitle(CourseCalendar.getDayOfWeek(startTime)),
                        startTime.get(Calendar.MONTH) + 1, startTime.get(Calendar.DATE)));
                ((TextView) view.findViewById(R.id.course_time)).setText(getString(
                        R.string.common_course_time_template,
                        startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE),
                        endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE)));
                ((TextView) view.findViewById(R.id.course_name)).setText(entry.getEntryName());
                ((TextView) view.findViewById(R.id.course_status)).setText(entry.getStatusName());
                return view;
            }
        };
    }
}
