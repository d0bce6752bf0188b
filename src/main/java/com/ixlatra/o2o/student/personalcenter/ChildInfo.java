/*
 * Holds one child's profile parsed from a JSON object: id, name, avatar, grade name and id, home
 * address and gender. All of these are read through getters, and only the grade, avatar and gender
 * can change afterwards. The class is Serializable, so its fields can be written with Java
 * serialization.
 */
package com.ixlatra.o2o.student.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.Grade;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildInfo implements Serializable {

	private int mChildId = 0;
	private String mName = null;
	private String mGender = null;
	private String mGrade = null;
	private int mGradeId = 0;
	private String mHomeAdress = null;
	private String mAvatar = null;
	
	/**
	 * A null object sets every string to "" and every id to 0. A non-null object leaves any absent
	 * key's field at null or 0.
	 */
	public ChildInfo(JSONObject jsonData, int useDescription) {
		
		try {
			if (jsonData != null) {
				mChildId = 0;
				mName = null;
				mGrade = null;
				mHomeAdress = null;

				if (jsonData.has("id")) {
					// getInt throws JSONException when "id" is not numeric. The catch then ends
					// parsing, so the later fields keep the values they were reset to.
					mChildId = jsonData.getInt("id");
				}

				if (jsonData.has("name")) {
					mName = CommonUtils.getJSONString(jsonData, "name");
				}

                if (jsonData.has("avatar")) {
                    mAvatar = CommonUtils.getJSONString(jsonData, "avatar");
                }

				// With useDescription != 0 a grade "description" overrides its "name". For example,
				// {"id":3,"name":"G3","description":"Grade 3"} gives "Grade 3" and id 3, while
				// useDescription == 0 gives "G3".
				if (jsonData.has("grade")) {
					// optJSONObject returns null when "grade" is not an object, which is why both
					// checks below test for null.
					JSONObject grade = jsonData.optJSONObject("grade");
					if (grade != null && grade.has("name")) {
						mGrade = CommonUtils.getJSONString(grade, "name");
						mGradeId = grade.optInt("id");
					}
					if (grade != null && grade.has("description") && useDescription != 0) {
						mGrade = CommonUtils.getJSONString(grade, "description");
						mGradeId = grade.optInt("id");
					}
				}

				if (jsonData.has("homeAddress")) {
					mHomeAdress = CommonUtils
							.getJSONString(jsonData, "homeAddress");
				}

				if (jsonData.has("gender")) {
					mGender = CommonUtils.getJSONString(jsonData, "gender");	
				}
			} else {
				mChildId = 0;
				mName = "";
                mGender = "";
                mGrade = "";
                mGradeId = 0;
                mHomeAdress = "";
                mAvatar = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getChildId() {
		return mChildId;
	}

	public String getName() {
		return mName;
	}

	public String getGrade() {
		return mGrade;
	}

	public String getGender() {
		return mGender;
	}

	public String getAddress() {
		return mHomeAdress;
	}

	public int getGradeId() {
		return mGradeId;
	}

	public String getAvatar() {
		return mAvatar;
	}

	/**
	 * Takes the grade's name, never a description, together with its id.
	 */
	public void updateGrade(Grade grade) {
		mGrade = grade.getName();
		mGradeId = grade.getId();
	}

	public void updateAvatar(String avatar) {
		mAvatar = avatar;
	}

	public void updateGender(String gender) {
		mGender = gender;
	}
}
