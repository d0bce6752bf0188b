package com.ixlatra.o2o.common.entity;

/**
 * A district and the course locations (schools) in it.
 */
public class District {
    private String mName;
    private CourseLocation[] mChildren;

    public District(String name, CourseLocation[] children) {
        mName = name;
        mChildren = children;
    }

    public String getName() {
        return mName;
    }

    public CourseLocation[] getChildren() {
        return mChildren;
    }
}
