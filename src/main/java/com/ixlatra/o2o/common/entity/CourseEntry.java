/*
 * One lesson with its id, name, start time, duration in minutes, status and type. It is built from
 * explicit values or from server JSON where a missing key gives 0, "" or false. The start time is
 * copied on the way in and on the way out, so no caller can change it, and the end time is derived
 * from start and duration.
 */
package com.ixlatra.o2o.common.entity;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * A lesson as listed in the lesson calendar.
 */
public class CourseEntry {
    private int mEntryId;
    protected String mEntryName;
    private Calendar mStartTime;
    private int mDuration;
    private int mStatusId;
    private String mStatusName;
    private String mType;
    private boolean mTeacherCommentSet;

    public CourseEntry(int id, String name, Calendar startTime, int duration, int statusId,
            String statusName, String type, boolean isTeacherCommentSet) {
        mEntryId = id;
        mEntryName = name;
        // Copied so later changes to the caller's Calendar do not move this entry.
        mStartTime = (Calendar) startTime.clone();
        mDuration = duration;
        mStatusId = statusId;
        mStatusName = statusName;
        mType = type;
        mTeacherCommentSet = isTeacherCommentSet;
    }

    public CourseEntry(JSONObject jsonData) {
        mEntryId = jsonData.optInt("id");
        mEntryName = jsonData.optString("name");
        mStartTime = Calendar.getInstance();
        // Epoch milliseconds; a missing key gives 0, the start of 1970.
        mStartTime.setTimeInMillis(jsonData.optLong("startTime"));
        mDuration = jsonData.optInt("duration");
        mStatusId = jsonData.optInt("statusId");
        mStatusName = jsonData.optString("statusName");
        mType = jsonData.optString("type");
        mTeacherCommentSet = jsonData.optBoolean("teacherCommentSet");
    }

    public int getEntryId() {
        return mEntryId;
    }

    public String getEntryName() {
        return mEntryName;
    }

    public Calendar getStartTime() {
        // Returns a copy; changing it leaves this entry alone.
        return (Calendar) mStartTime.clone();
    }

    /**
     * Start plus duration minutes, for example 09:00 with 90 gives 10:30, rolling over into the
     * next day if needed.
     */
    public Calendar getEndTime() {
        Calendar endTime = getStartTime();
        endTime.add(Calendar.MINUTE, mDuration);
        return endTime;
    }

    /** Minutes. */
    public int getDuration() {
        return mDuration;
    }

    public int getStatusId() {
        return mStatusId;
    }

    public String getStatusName() {
        return mStatusName;
    }

    public String getType() {
        return mType;
    }

    public boolean isTeacherCommentSet() {
        return mTeacherCommentSet;
    }

    /**
     * Reports the same teacher-comment flag as isTeacherCommentSet.
     */
    public boolean isCommentSet() {
        return mTeacherCommentSet;
    }
}
