/*
 * Holds the outcome of an appeal: its id, the creation instant with derived date and time strings,
 * state and result text, numeric state and status ids, and the appeal code, all set through
 * setters. Text fields start as "" and numbers as 0.
 */
package com.ixlatra.o2o.student.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONObject;

public class InfoAppealResult {
	
	private long mAppealID = 0;
	/**
	 * mDate and mTime have no setters of their own and stay "" until setIntTime is called.
	 */
	private String mDate = "";
	private String mTime = "";
	private long mIntTime = 0;
	private String mAppealState = "";
	private String mAppealResult = "";
	private int mState;
	private int mStatusId;
	private String mAppealCode = "";

	public InfoAppealResult() {
			
	}

	public InfoAppealResult(JSONObject jsonData) {

		
	};

	public long getAppealID() {
		return mAppealID;
	}
	
	public void setAppealID(long appealID) {
		this.mAppealID = appealID;
	}
	
	public String getDate() {
		return mDate;
	}
	
	public String getTime() {
		return mTime;
	}
	
	public int getState() {
		return mState;
	}
	
	public void setState(int state) {
		this.mState = state;
	}
	public long getIntTime() {
		return mIntTime;
	}
	
	public void setIntTime(long intTime) {
		// Keeps the raw milliseconds and formats the same instant into a "yyyy-MM-dd" date and an
		// "HH:mm" time.
		mIntTime = intTime;
		
		mDate = CommonUtils.utcMillisecondFormat(intTime, "yyyy-MM-dd");
		mTime = CommonUtils.utcMillisecondFormat(intTime, "HH:mm");
	}
	
	public String getAppealState() {
		return mAppealState;
	}
	
	public void setAppealState(String appealState) {
		this.mAppealState = appealState;
	}
	
	public String getAppealResult() {
		return mAppealResult;
	}
	
	public void setAppealResult(String appealResult) {
		this.mAppealResult = appealResult;
	}

	public int getStatusId() {
		return mStatusId;
	}

	public void setStatusId(int id) {
		this.mStatusId = id;
	}

	public String getAppealCode() {
		return mAppealCode;
	}

	public void setAppealCode(String appealCode) {
		this.mAppealCode = appealCode;
	}
}
