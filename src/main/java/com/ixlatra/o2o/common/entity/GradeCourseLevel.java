/*
 * Holds one teacher level of a grade course as fixed values: id, name, description, level image
 * URL and price description text.
 */
package com.ixlatra.o2o.common.entity;

/**
 * A teacher level of a grade course, with its price description.
 */
public class GradeCourseLevel {
    private int mId;
    private String mName;
    private String mDescription;
    private String mLevelImageUrl;
    private String mPriceDescription;

    /**
     * No argument is checked; nulls and empty strings are stored as given.
     */
    public GradeCourseLevel(int id, String name, String description, String levelImageUrl,
            String priceDescription) {
        mId = id;
        mName = name;
        mDescription = description;
        mLevelImageUrl = levelImageUrl;
        mPriceDescription = priceDescription;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returned as stored; this class does not load or check the image.
     */
    public String getLevelImageUrl() {
        return mLevelImageUrl;
    }

    public String getPriceDescription() {
        return mPriceDescription;
    }
}
