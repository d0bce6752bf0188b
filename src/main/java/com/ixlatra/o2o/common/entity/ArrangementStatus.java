package com.ixlatra.o2o.common.entity;

/**
 * Status ids of an arrangement (a lesson application).
 */
public enum ArrangementStatus {
    CONTACTING(3), CHOOSING_SUCCESS(4);

    private int mId;

    ArrangementStatus(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
