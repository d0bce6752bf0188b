/*
 * Groups the student, the appeal detail and the appeal result of one appeal. The JSON constructor
 * splits a single flat object across the three parts key by key, so an absent key leaves that
 * part's default in place. The getters return the held objects themselves, so changes made through
 * them show up in this set.
 */
package com.ixlatra.o2o.student.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONObject;

public class InfoAppealsSet {

	private InfoMyStudent mStudent;
	private InfoAppealDetail mAppealDetail;
	private InfoAppealResult mAppealResult;

	public InfoAppealsSet() {
		init();
	}
	
	public InfoAppealsSet(JSONObject jsonData) {

		// init must run before parsing because every setter call below goes through the three
		// parts. It also means a null object yields empty parts rather than null ones.
		init();

		try {
			if (jsonData != null) {
				if (jsonData.has("studentName"))
					mStudent.setName(jsonData.optString("studentName"));
				if (jsonData.has("phone"))
					mStudent.setPhone(jsonData.optString("phone"));
				if (jsonData.has("arrangementLocation"))
					mStudent.setAddress(jsonData.optString("arrangementLocation"));
				if (jsonData.has("gradeName"))
					mAppealDetail.setGrade(jsonData.optString("gradeName"));
				if (jsonData.has("courseName"))
					mAppealDetail.setCourse(jsonData.optString("courseName"));
				if (jsonData.has("teacherName"))
					mAppealDetail.setTeacherName(jsonData.optString("teacherName"));
				if (jsonData.has("actualStartTime"))
					mAppealDetail.setCourseStartTime(jsonData.optLong("actualStartTime"));
				if (jsonData.has("hours"))
					mAppealDetail.setDuration(jsonData.optString("hours"));
				if (jsonData.has("lessonLocation"))
					mAppealDetail.setAddress(jsonData.optString("lessonLocation"));
				if (jsonData.has("price"))
					mAppealDetail.setPrice(jsonData.optInt("price"));
				// getLong throws when "id" or "createdTime" is not numeric. The broad catch then
				// stops parsing, so the later result fields keep their defaults while the earlier
				// keys are already applied.
				if (jsonData.has("id"))
					mAppealResult.setAppealID(jsonData.getLong("id"));
				if (jsonData.has("createdTime"))
					mAppealResult.setIntTime(jsonData.getLong("createdTime"));
				if (jsonData.has("lessonAppealStatus"))
					mAppealResult.setAppealState(jsonData.optString("lessonAppealStatus"));
				if (jsonData.has("lessonAppealResult"))
					mAppealResult.setAppealResult(jsonData.optString("lessonAppealResult"));
				if (jsonData.has("lessonAppealStatusId"))
					mAppealResult.setStatusId(jsonData.optInt("lessonAppealStatusId"));
				// Unlike the optString reads above, the appeal code is read through
				// CommonUtils.getJSONString.
				if (jsonData.has("appealCode")) {
					mAppealResult.setAppealCode(CommonUtils.getJSONString(jsonData, "appealCode"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public InfoMyStudent getStudent() {
		return mStudent;
	}

	public void setStudent(InfoMyStudent student) {
		this.mStudent = student;
	}
	
	public InfoAppealDetail getAppealDetail() {
		return mAppealDetail;
	}

	public void setAppealDetail(InfoAppealDetail detail) {
		this.mAppealDetail = detail;
	}

	public InfoAppealResult getAppealResult() {
		return mAppealResult;
	}

	public void setAppealResult(InfoAppealResult result) {
		this.mAppealResult = result;
	}

	/**
	 * Creates new empty parts, replacing any parts already held.
	 */
	private void init() {
		mStudent = new InfoMyStudent();
		mAppealDetail = new InfoAppealDetail();
		mAppealResult = new InfoAppealResult();
	}
}
