package com.ixlatra.o2o.common.entity;

/**
 * A course (subject) of the option lists.
 */
public class Course {
    private int mId;
    private String mName;

    public Course(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
