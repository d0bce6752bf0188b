/*
 * Holds one teacher's id, name, phone, gender, avatar URL and type. They come either from separate
 * values or from a server JSON object read with opt getters, so a missing key yields 0 or an empty
 * string rather than an exception.
 */
package com.ixlatra.o2o.common.entity;

import org.json.JSONObject;

/**
 * The teacher of a lesson; a null object gives id 0 and empty strings.
 */
public class Teacher {
    private int mId;
    private String mName = "";
    private String mPhone = "";
    private String mGender = "";
    private String mAvatarUrl = "";
    private String mTeacherType = "";

    /**
     * Stores the arguments as given, so a null here replaces the empty-string default.
     */
    public Teacher(int id, String name, String phone, String gender, String avatarUrl,
            String teacherType) {
        mId = id;
        mName = name;
        mPhone = phone;
        mGender = gender;
        mAvatarUrl = avatarUrl;
        mTeacherType = teacherType;
    }

    public Teacher(JSONObject jsonData) {
        if (jsonData != null) {
            mId = jsonData.optInt("id");
            mName = jsonData.optString("name");
            mPhone = jsonData.optString("phone");
            mGender = jsonData.optString("gender");
            // The server keys differ from the field names here: "avatar" feeds the URL and, below,
            // "type" feeds the teacher type.
            mAvatarUrl = jsonData.optString("avatar");
            mTeacherType = jsonData.optString("type");
        }
    }

    public String getName() {
        return mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public String getTeacherType() {
        return mTeacherType;
    }
}
