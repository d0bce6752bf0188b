package com.ixlatra.o2o.common.entity;

/**
 * A time range a lesson may be wanted in; id -2 is "不限".
 */
public class TimeRange {
    private int mId;
    private String mDescription;

    public TimeRange(int id, String description) {
        mId = id;
        mDescription = description;
    }

    public int getId() {
        return mId;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
