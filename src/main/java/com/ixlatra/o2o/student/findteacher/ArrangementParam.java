/*
 * Carries one search's conditions from RecommendTeacherActivity to the request as plain String
 * properties, filled through setters and read back through getters. Nothing here checks or
 * converts a value.
 */
package com.ixlatra.o2o.student.findteacher;

/**
 * The search conditions that ArrangementRequest posts; every value is a String, empty or null when
 * not chosen.
 */
public class ArrangementParam {
    private String grade;
    private String course;
    /**
     * Filled from the sex choice, which starts as "" rather than null, so an untouched gender is
     * empty.
     */
    private String gender;
    /**
     * Null when no level was picked, or after a course or grade change cleared it.
     */
    private String level;
    private String timeRange;
    /**
     * districtId, latitude and longitude arrive together from the area picker and stay null until
     * an area is chosen.
     */
    private String districtId;
    private String latitude;
    private String longitude;
    private String teacherId;

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    public String getDistrictId() {
        return districtId;
    }

    public void setDistrictId(String districtId) {
        this.districtId = districtId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getTeacherId() {
        return teacherId;
    }
}
