/*
 * Binds an array of GradeCourse entries to grid cells and gives each cell an icon chosen by its
 * grade id. The array is used as given for count, items and views, and item ids are plain
 * positions. OptionGradeFragment calls getItem on a tap to find the chosen grade.
 */
package com.ixlatra.o2o.student.findteacher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.entity.Grade;
import com.ixlatra.o2o.common.entity.GradeCourse;
import com.ixlatra.o2o.student.R;

import java.util.HashMap;

public class OptionGradeGridAdapter extends BaseAdapter {
	private GradeCourse[] grades;
	private HashMap<Integer, Integer> icons;

	public OptionGradeGridAdapter(GradeCourse[] grades) {
		this.grades = grades;
		initIcons();
	}
	
	private void initIcons() {
		// Built per adapter; keys are grade ids and values are drawable resource ids.
		icons = new HashMap<Integer, Integer>();
		icons.put(1, R.drawable.grade_primary_one);
		icons.put(2, R.drawable.grade_primary_two);
		icons.put(3, R.drawable.grade_primary_three);
		icons.put(4, R.drawable.grade_primary_four);
		icons.put(5, R.drawable.grade_primary_five);
		icons.put(6, R.drawable.grade_primary_six);
		icons.put(7, R.drawable.grade_junior_one);
		icons.put(8, R.drawable.grade_junior_two);
		icons.put(9, R.drawable.grade_junior_three);
		icons.put(10, R.drawable.grade_high_one);
		icons.put(11, R.drawable.grade_high_two);
		icons.put(12, R.drawable.grade_high_three);
	}


	@Override
	public int getCount() {
		
		return grades.length;
	}

	@Override
	public Object getItem(int position) {
		
		return grades[position];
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
			// Inflated with the application context and no parent; the holder caches the TextView
			// so recycled cells skip findViewById.
			convertView = View.inflate(AppController.getInstance(), R.layout.option_grade_grid_item, null);
			holder.gradeText = (TextView)convertView.findViewById(R.id.course);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The icon goes in the top slot of the TextView's compound drawables, which is the second
		// argument; a resource id of 0 there clears it.
		Grade grade = grades[position].getGrade();
		// Grade ids 1-12 have an icon; a cell of any other grade shows none.
		holder.gradeText.setCompoundDrawablesWithIntrinsicBounds(0,
				icons.containsKey(grade.getId()) ? icons.get(grade.getId()) : 0, 0, 0);
		
		return convertView;
	}

	static class ViewHolder {
		TextView gradeText;
	}
}
