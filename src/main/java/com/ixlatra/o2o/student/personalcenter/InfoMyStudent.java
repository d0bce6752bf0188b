/*
 * Holds a student's id, name, gender, phone, picture URL, grade, school, address and new-student
 * flag. Instances are built either empty and filled through setters, as InfoAppealsSet does, or
 * from a JSON object. getGender turns the stored gender code into a display label.
 */
package com.ixlatra.o2o.student.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoMyStudent {
	
	private String mName;
	private int mId;
	private String mGender;
	private String mPhone;
	private String mPicUrl;
	private String mGrade;
	private String mSchool;
	private String mAddress;
	private boolean mNewStudent;
		
	public InfoMyStudent() {
			
	}

	/**
	 * Reads only id, name, phone, gender, gradeDetails and schoolName. The address, picture URL
	 * and new-student flag stay at their defaults until set. A JSONException stops parsing, and
	 * the fields read so far are kept.
	 */
	public InfoMyStudent(JSONObject jsonData) {
		
		if (jsonData != null) {
			try {
				if (jsonData.has("id"))
					mId = jsonData.optInt("id");
				if (jsonData.has("name"))
					mName = CommonUtils.getJSONString(jsonData, "name");
				if (jsonData.has("phone"))
					mPhone = CommonUtils.getJSONString(jsonData, "phone");
				if (jsonData.has("gender"))
					mGender = CommonUtils.getJSONString(jsonData, "gender");
				if (jsonData.has("gradeDetails"))
					mGrade = CommonUtils.getJSONString(jsonData, "gradeDetails");
				if (jsonData.has("schoolName"))
					mSchool = CommonUtils.getJSONString(jsonData, "schoolName");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		this.mId = id;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getGender() {
		// Maps "female" and "male" to fixed display labels. Any other value is returned as stored,
		// which is null if the gender was never set.
		if ("female".equals(mGender)) {
			return "女";
		} else if ("male".equals(mGender)) {
			return "男";
		} else {
			return mGender;
		}
	}
	
	public void setGender(String gender) {
		this.mGender = gender;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setPhone(String phone) {
		this.mPhone = phone;
	}
	
	public String getPicUrl() {
		return mPicUrl;
	}
	
	public void setPicUrl(String picUrl) {
		this.mPicUrl = picUrl;
	}
	
	public String getGrade() {
		return mGrade;
	}
	
	public void setGrade(String grade) {
		this.mGrade = grade;
	}
	
	public String getSchool() {
		return mSchool;
	}
	
	public void setSchool(String school) {
		this.mSchool = school;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public boolean isNewStudent() {
		return mNewStudent;
	}

	public void setNewStudent(boolean newStudent) {
		this.mNewStudent = newStudent;
	}
}
