/*
 * Extends the calendar entry with place, cancel reason, rating and comments for the lesson detail
 * screen. It can be built from fields, which derive the parent's teacher-comment flag from the
 * comment text, or from the server's JSON, which reads that flag from the parent's
 * "teacherCommentSet" key. Rating and user comment can be changed later; the other fields are set
 * only at construction. The two string helpers format the duration and start time for display.
 */
package com.ixlatra.o2o.common.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The detail of one lesson: place, time, status, ratings and comments.
 */
public class CourseDetailEntry extends CourseEntry {
    private String mGradeName;
    private String mCourseName;
    private String mLocation;
    private String mCancelReason;
    private int mUserRating;
    private String mUserComment;
    private String mTeacherComment;

    public CourseDetailEntry(int entryId, String gradeName, String courseName, String location,
            Calendar startTime, int duration, int statusId, String statusName, String type,
            String cancelReason, int userRating, String userComment, String teacherComment) {
        // The parent's flag is derived here: set only when teacherComment is non-null and
        // non-empty.
        super(entryId, courseName, startTime, duration, statusId, statusName, type,
                teacherComment != null && teacherComment.length() > 0);
        mGradeName = gradeName;
        mCourseName = courseName;
        mLocation = location;
        mCancelReason = cancelReason;
        mUserRating = userRating;
        mUserComment = userComment;
        // Null is stored as "" so getTeacherComment does not return null.
        mTeacherComment = teacherComment == null ? "" : teacherComment;
    }

    public CourseDetailEntry(JSONObject jsonData) {
        super(jsonData);
        mGradeName = jsonData.optString("gradeName");
        mCourseName = jsonData.optString("courseName");
        // Replaces the name the parent read from "name", so getEntryName gives the course name
        // here.
        mEntryName = mCourseName;
        mLocation = jsonData.optString("location");
        mCancelReason = jsonData.optString("cancelReason");
        mUserRating = jsonData.optInt("userRating");
        mUserComment = jsonData.optString("userComment");
        mTeacherComment = jsonData.optString("teacherComment");
    }


    public String getCourseFullName() {
        // Joined with no separator, for example grade "初二" and course "数学" give "初二数学".
        return mGradeName + mCourseName;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getCancelReason() {
        return mCancelReason;
    }

    public int getUserRating() {
        return mUserRating;
    }

    public void setUserRating(int userRating) {
        mUserRating = userRating;
    }

    public String getUserComment() {
        return mUserComment;
    }

    public void setUserComment(String userComment) {
        mUserComment = userComment;
    }

    public String getTeacherComment() {
        return mTeacherComment;
    }

    /**
     * Splits minutes into hours and remainder: 90 gives "1小时30分钟", 45 gives "45分钟", 120 gives
     * "2小时".
     */
    public String getCourseDurationString() {
        int hours = getDuration() / 60;
        int minutes = getDuration() % 60;
        if (hours == 0) {
            return minutes + "分钟";
        }
        return minutes == 0 ? hours + "小时" : hours + "小时" + minutes + "分钟";
    }

    public String getCourseStartTimeString() {
        // Fixed pattern and locale so the text does not change with the device language, for
        // example "2016-03-01 09:30".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        return format.format(getStartTime().getTime());
    }
}
