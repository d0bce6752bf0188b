/*
 * Shows each time range as a row with a CheckBox and keeps the checked ranges in timeMap, keyed by
 * range id. setParamTime seeds timeMap from a comma-separated id string, getView sets each box
 * from the map, and each box's listener updates the map as the user taps. Checking the range whose
 * description is 不限 clears every other choice. OptionTimeFragment reads the same map object
 * through getTimeMap when its button is pressed.
 */
package com.ixlatra.o2o.student.findteacher;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.entity.TimeRange;
import com.ixlatra.o2o.student.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OptionTimeListAdapter extends BaseAdapter {
	private TimeRange[] timeRanges;
	private Map<Integer, TimeRange> timeMap = new HashMap<Integer, TimeRange>();

	public OptionTimeListAdapter(TimeRange[] timeRanges) {
		this.timeRanges = timeRanges;
	}

	/**
	 * Returns the live map, not a copy, so the caller also sees later taps.
	 */
	public Map<Integer, TimeRange> getTimeMap() {
		return timeMap;
	}

	@Override
	public int getCount() {

		return timeRanges.length;
	}

	@Override
	public Object getItem(int position) {
		return timeRanges[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(AppController.getInstance(),
					R.layout.option_time_list_item, null);
			holder.timeText = (TextView) convertView.findViewById(R.id.time);
			holder.choseIconView = (CheckBox) convertView
					.findViewById(R.id.chose_icon);
			holder.bottomLineView = convertView.findViewById(R.id.bottom_line);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Hides the divider under the last row only; set both ways because row views are recycled.
		if (position == timeRanges.length - 1) {
			holder.bottomLineView.setVisibility(View.INVISIBLE);
		} else {
			holder.bottomLineView.setVisibility(View.VISIBLE);
		}

		TimeRange timeRange = timeRanges[position];
		if (timeRange != null) {

			// The tag is set before setChecked below, so a listener call that setChecked triggers
			// reads this row's range rather than the one a recycled view held.
			holder.choseIconView.setTag(timeRange);
			holder.choseIconView
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							TimeRange timeRange = (TimeRange) buttonView
									.getTag();
							if (isChecked) {
								// Picking 不限 leaves it as the only entry and redraws so the other
								// boxes uncheck.
								if (timeRange.getDescription().equals("不限")) {
									timeMap.clear();
									timeMap.put(timeRange.getId(), timeRange);
									notifyDataSetChanged();
								} else {
									// Checking any other range removes the entry under id -2, if
									// present, and redraws so its box unchecks.
									if (timeMap.containsKey(-2)) {
										timeMap.remove(-2);
										notifyDataSetChanged();
									}
									if (!timeMap.containsKey(timeRange.getId())) {
										timeMap.put(timeRange.getId(),
												timeRange);
									}
								}

							} else {
								if (timeMap.containsKey(timeRange.getId())) {
									timeMap.remove(timeRange.getId());
								}
							}

						}
					});
			// Boxes are set from timeMap on every bind, so checks survive recycling.
			if (timeMap.containsKey(timeRange.getId())) {
				holder.choseIconView.setChecked(true);
			} else {
				holder.choseIconView.setChecked(false);
			}
			holder.timeText.setText(timeRange.getDescription());
		}
		return convertView;
	}

	public void setParamTime(String paramTime) {
		if (!TextUtils.isEmpty(paramTime)) {
			Set<String> timeSet = new HashSet<String>();
			// For "1,3" the set is {"1","3"}, and ranges 1 and 3 are preselected; parts are not
			// trimmed, so "1, 3" matches only 1, and ids with no range are ignored.
			String[] paramTimes = paramTime.split(",");
			for (String param : paramTimes) {
				timeSet.add(param);
			}
			for (TimeRange timeRange : timeRanges) {
				if (timeSet != null ) {
					 if (timeSet.contains(String.valueOf(timeRange.getId()))) {
						 if (!timeMap.containsKey(timeRange.getId())) {
							 timeMap.put(timeRange.getId(), timeRange);
						 }
						 
					 }
				}
			}
		}
	}

	static class ViewHolder {
		TextView timeText;
		CheckBox choseIconView;
		View bottomLineView;
	}
}
