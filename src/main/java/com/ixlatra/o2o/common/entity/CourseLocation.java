/*
 * Holds the id, school name and location of a lesson place, each set once by the constructor and
 * only read afterwards, with no setters.
 */
package com.ixlatra.o2o.common.entity;

/**
 * A place (school) where lessons can be held.
 */
public class CourseLocation {
    private int mId;
    private String mSchoolName;
    private String mSchoolLocation;

    public CourseLocation(int id, String schoolName, String schoolLocation) {
        mId = id;
        mSchoolName = schoolName;
        mSchoolLocation = schoolLocation;
    }

    public int getId() {
        return mId;
    }

    public String getSchoolName() {
        return mSchoolName;
    }

    public String getSchoolLocation() {
        return mSchoolLocation;
    }
}
