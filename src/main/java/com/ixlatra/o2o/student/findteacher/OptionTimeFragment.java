/*
 * Lets the user pick any number of time ranges and sends them to the hosting activity when the
 * listener's right button is pressed. The preselected ids arrive as a comma-separated string,
 * which is kept in the arguments and read back in onCreate. initView hands that string to
 * OptionTimeListAdapter before setting the adapter on the list. The button handler reads the
 * adapter's live timeMap, joins its keys and values into comma-separated strings and passes them
 * in a Bundle to the OnArticleSelectedListener stored in onAttach.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlatra.o2o.common.entity.TimeRange;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.BasicInformation;
import com.ixlatra.o2o.student.R;

import java.util.Map;

public class OptionTimeFragment extends FragmentV4UMengAnalytics {
	private OnArticleSelectedListener mListener;
	private ListView listView;
	private String paramTime;
	/**
	 * paramTime is a comma-separated list of time range ids to preselect, for example "1,3". It is
	 * kept in the arguments too, for the no-arg form that the system uses when it re-creates the
	 * fragment.
	 */
	public OptionTimeFragment(String paramTime) {
		this.paramTime = paramTime;
		Bundle args = new Bundle();
		args.putString("paramTime", paramTime);
		setArguments(args);
	}
	public OptionTimeFragment() {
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
			paramTime = getArguments().getString("paramTime");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mListener
				.setTitle(getResources().getString(R.string.title_activity_option_time));
		
		// The handler runs only on a click, after onViewCreated has set listView; if no time
		// ranges were loaded, the list has no adapter and nothing is sent.
		mListener.setRightButtonOnClickListener("确定", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
              OptionTimeListAdapter adapter = (OptionTimeListAdapter) listView.getAdapter();
              if (adapter != null) {
            	  Map<Integer, TimeRange> timeMap = adapter.getTimeMap();
					// An empty selection sends no Bundle.
					if (timeMap != null && !timeMap.isEmpty()) {

						Bundle args = new Bundle();
						args.putString("time", "");
						StringBuilder ids = new StringBuilder();
						StringBuilder names = new StringBuilder();
						// Entries come in HashMap iteration order, not list order; for ids 1 and 3
						// the loop builds "1,3,", and the trailing comma is then removed to give
						// "1,3".
						for (Map.Entry<Integer, TimeRange> entry : timeMap.entrySet()) {

							ids.append(entry.getKey() + ",");
							names.append(entry.getValue() + ",");
						}
						if (ids.length() != 0 && names.length() != 0) {
							ids.deleteCharAt(ids.length() - 1);
							names.deleteCharAt(names.length() - 1);
						}
						args.putString("id", ids.toString());
						args.putString("name", names.toString());

						mListener.onArticleSelected(args);
					}
              }
			}
		});
		
		return inflater.inflate(R.layout.fragment_option_time,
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
		TimeRange[] timeRanges = BasicInformation.getInstance().getTimeRanges();

		if (timeRanges != null && timeRanges.length != 0) {
			OptionTimeListAdapter adapter = new OptionTimeListAdapter(timeRanges);
			// Preselection is applied before setAdapter so the first rows drawn already show it.
			adapter.setParamTime(paramTime);
			listView.setAdapter(adapter);
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
