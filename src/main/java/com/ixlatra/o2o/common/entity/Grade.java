package com.ixlatra.o2o.common.entity;

/**
 * A school grade with the group (小学, 初中, 高中) it belongs to.
 */
public class Grade {
    private int mId;
    private String mName;
    private String mGroup;

    public Grade(int id, String name, String group) {
        mId = id;
        mName = name;
        mGroup = group;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

}
