package com.ixlatra.o2o.common.entity;

import org.json.JSONObject;

/**
 * An {"id", "name"} object; a null object gives id 0 and an empty name.
 */
public class IdNamePair {
    private int mId;
    private String mName = "";

    public IdNamePair(JSONObject jsonData) {
        if (jsonData != null) {
            mId = jsonData.optInt("id");
            mName = jsonData.optString("name");
        }
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
