/*
 * Holds an assistant's id, name, gender and phone, read from a JSON object, with 0 or an empty
 * string for any field whose key is missing, whose object is null, or that was not read because
 * parsing failed first.
 */
package com.ixlatra.o2o.student.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 助教信息。
 */
public class AssistantInfo {

	private int mId;  
	private String mName;
	private String mGender;
	private String mPhone;

	public AssistantInfo(JSONObject jsonData) {
		
		// These defaults are what a null jsonData yields.
		mId = 0;
		mName = "";
		mGender = "";
		mPhone = "";
		
		if(null!=jsonData) {
			try {
				
				mId = 0;
				mName = "";
				mGender = "";
				mPhone = "";
				
				if(jsonData.has("id")) {
					// getInt throws JSONException if the value cannot be read as a number; the
					// catch then leaves this field and the fields read after it at their defaults.
					mId = jsonData.getInt("id");
				}
				
				if(jsonData.has("name"))
					mName = CommonUtils.getJSONString(jsonData, "name");
				
				if(jsonData.has("gender"))
					mGender = CommonUtils.getJSONString(jsonData, "gender");
				
				if(jsonData.has("phone"))
					mPhone = CommonUtils.getJSONString(jsonData, "phone");
				
			} catch (JSONException  e) {
				e.printStackTrace();
			}
		}
	}

	public int getID() {
		return mId;		
	}
	
	public String getName() {
		return mName;		
	}
	
	public String getGender() {
		return mGender;		
	}
	
	public String getPhone() {
		return mPhone;		
	}
}
