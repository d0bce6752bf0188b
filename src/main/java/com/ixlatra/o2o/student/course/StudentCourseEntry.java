/*
 * A course entry for the student calendar. It renames the entry from the JSON "courseName" field
 * and treats an entry as commented only when the teacher has commented.
 */
package com.ixlatra.o2o.student.course;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.CourseEntry;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentCourseEntry extends CourseEntry {

	public StudentCourseEntry(int id, String name, Calendar startTime,
			int duration, int statusId, String statusName, String type,
			boolean isTeacherCommentSet) {
		super(id, name, startTime, duration, statusId, statusName, type,
				isTeacherCommentSet);
	}

	public StudentCourseEntry(JSONObject jsonData) {
		super(jsonData);
		try {
			// Overwrites the name the base constructor set. On a JSONException, the base value
			// remains.
			mEntryName = CommonUtils.getJSONString(jsonData, "courseName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isCommentSet() {
		return isTeacherCommentSet();
	}
}
