/*
 * Plain holder for the lesson side of an appeal: grade, course, teacher, start date and time,
 * duration, address and price. It is filled through setters, and InfoAppealsSet does this from
 * JSON.
 */
package com.ixlatra.o2o.student.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONObject;

public class InfoAppealDetail {
	
	private String mGrade;
	private String mCourse;
	private String mTeacherName; 
	private String mStartDate;
	private String mStartTime;
	private String mDuration;
	private String mAddress;
	private int mPrice = 0;
    /**
     * The start instant in milliseconds. setCourseStartTime also derives the date and time strings
     * from it.
     */
    private long mCourseStartTime = 0;

	public InfoAppealDetail() {
			
	}

	public InfoAppealDetail(JSONObject jsonData) {

		
	};

	public String getGrade() {
		return mGrade;
	}
	public void setGrade(String grade) {
		mGrade = grade;
	}
	public String getCourse() {
		return mCourse;
	}
	public void setCourse(String course) {
		mCourse = course;
	}
	public String getTeacherName() {
		return mTeacherName;
	}
	
	public void setTeacherName(String teacherName) {
		this.mTeacherName = teacherName;
	}
	
	public String getStartDate() {
		return mStartDate;
	}
	
	public void setStartDate(String startDate) {
		this.mStartDate = startDate;
	}
	
	public String getStartTime() {
		return mStartTime;
	}
	
	public void setStartTime(String startTime) {
		this.mStartTime = startTime;
	}
	
	public String getDuration() {
		return mDuration;
	}
	
	public void setDuration(String duration) {
		this.mDuration = duration;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public void setAddress(String address) {
		this.mAddress = address;
	}

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int price) {
		this.mPrice = price;
	}

    public long getCourseStartTime() {
        return mCourseStartTime;
    }

    /**
     * Overwrites the date and time strings with "yyyy-MM-dd" and "HH:mm" forms of the same
     * instant. A later call therefore replaces values given to setStartDate or setStartTime, and
     * setting those afterwards leaves them out of step with mCourseStartTime.
     */
    public void setCourseStartTime(long timeInMillis) {
        mCourseStartTime = timeInMillis;
        mStartDate = CommonUtils.utcMillisecondFormat(timeInMillis, "yyyy-MM-dd");
        mStartTime = CommonUtils.utcMillisecondFormat(timeInMillis, "HH:mm");
    }

}
