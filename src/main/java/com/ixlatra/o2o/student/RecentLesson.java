/*
 * Holds one recent-lesson entry: a teacher, a lesson and an action code telling which follow-up
 * applies, either opening the course detail or calling the teacher. Entries are built directly or
 * from a JSON object with "teacher", "lesson" and "action" keys, and failures while parsing leave
 * fields at their defaults.
 */
package com.ixlatra.o2o.student;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.Teacher;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentLesson {

    /**
     * Codes compared against getAction(); a JSON entry with no "action" yields 0, which matches
     * neither.
     */
    public final static int ACTION_TO_COURSE_DETAIL = 1;
    public final static int ACTION_CALL_TEACHER = 2;

    public static class Lesson {
        private int mId;
        private String mType;
        private String mDescription;

        public Lesson(int id, String type, String description) {
            this.mId = id;
            this.mType = type;
            this.mDescription = description;
        }

        /**
         * A missing "id" gives 0 through optInt; the description is URL-decoded. If a helper
         * throws JSONException, fields not yet set stay null.
         */
        public Lesson(JSONObject jsonData) {
            try {
                this.mId = jsonData.optInt("id");
                this.mType = CommonUtils.getJSONString(jsonData, "type");
                this.mDescription = CommonUtils.URLDecode(CommonUtils.getJSONString(jsonData, "description"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getId() {
            return mId;
        }

        public String getType() {
            return mType;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    private Lesson mLesson;

    public Lesson getLesson() {
        return mLesson;
    }

    private Teacher mTeacher;

    public Teacher getTeacher() {
        return mTeacher;
    }

    private int mAction;

    public int getAction() {
        return mAction;
    }

    public RecentLesson(Teacher teacher, Lesson lesson, int action) {
        this.mTeacher = teacher;
        this.mLesson = lesson;
        this.mAction = action;
    }

    /**
     * Catches every Exception. For example, a missing "lesson" makes optJSONObject return null,
     * and Lesson's constructor then throws NullPointerException, which it does not catch. The
     * exception lands here, leaving mLesson null and mAction 0.
     */
    public RecentLesson(JSONObject jsonData) {
        try {
            JSONObject teacherJsonObject = jsonData.optJSONObject("teacher");
            this.mTeacher = new Teacher(teacherJsonObject);
            JSONObject lessonJsonObject = jsonData.optJSONObject("lesson");
            this.mLesson = new Lesson(lessonJsonObject);
            this.mAction = jsonData.optInt("action");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
