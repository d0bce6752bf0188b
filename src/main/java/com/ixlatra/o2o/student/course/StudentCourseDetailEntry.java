/*
 * Extends the shared course detail entry with the assigned teacher and whether the student can
 * appeal. The fields are filled either from explicit arguments or from a JSON object after the
 * base class has parsed the common fields.
 */
package com.ixlatra.o2o.student.course;

import com.ixlatra.o2o.common.entity.CourseDetailEntry;
import com.ixlatra.o2o.common.entity.Teacher;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentCourseDetailEntry extends CourseDetailEntry {
    private Teacher mTeacher;

    private boolean mCanAppeal;

    public StudentCourseDetailEntry(int entryId, String gradeName, String courseName, String location,
            Calendar startTime, int duration, int statusId, String statusName, String type, Teacher teacher,
            String cancelReason, int userRating, String userComment, String teacherComment, boolean canAppeal) {
        super(entryId, gradeName, courseName, location, startTime, duration, statusId, statusName, type, cancelReason,
                userRating, userComment, teacherComment);
        mTeacher = teacher;
        mCanAppeal = canAppeal;
    }

    public StudentCourseDetailEntry(JSONObject jsonData) {
        super(jsonData);
        
        // optBoolean yields false when "canAppeal" is absent or not a boolean.
        mCanAppeal = jsonData.optBoolean("canAppeal");
        try {
            // getJSONObject throws when "teacher" is absent, leaving the teacher null.
            JSONObject teacherObject = jsonData.getJSONObject("teacher");
            mTeacher = new Teacher(teacherObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Can be null for entries built from JSON without a "teacher" object, so callers must check.
     */
    public Teacher getTeacher(){
        return mTeacher;
    }
    
    public boolean canAppeal(){
        return mCanAppeal;
    }
}
