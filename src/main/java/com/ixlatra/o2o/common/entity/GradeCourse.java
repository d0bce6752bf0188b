package com.ixlatra.o2o.common.entity;

/**
 * A course offered for a grade, with the teacher levels and their prices.
 */
public class GradeCourse {
    private Grade mGrade;
    private Course mCourse;
    private GradeCourseLevel[] mLevels;

    public GradeCourse(Grade grade, Course course, GradeCourseLevel[] levels) {
        mGrade = grade;
        mCourse = course;
        mLevels = levels;
    }

    public Grade getGrade() {
        return mGrade;
    }

    public Course getCourse() {
        return mCourse;
    }

    public GradeCourseLevel[] getLevels() {
        return mLevels;
    }
}
