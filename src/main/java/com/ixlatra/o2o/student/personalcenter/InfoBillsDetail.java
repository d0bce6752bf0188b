/*
 * Parses one bill entry (id, type, grade, course, date, teacher and integer price) from JSON. It
 * formats the price with a sign that depends on the bill type.
 */
package com.ixlatra.o2o.student.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONObject;

public class InfoBillsDetail {
	
	private int mId = 0;
	private String mTeacherName = "";
	private String mBillsDate = "";
	private String mGrade = "";
	private String mCourse = "";
	private String mBillType = "";
	private int mPriceInt = 0;

	/**
	 * With null data every string stays "" and both numbers stay 0, so getPrice then returns "".
	 */
	public InfoBillsDetail(JSONObject data) {
        if (data != null) {
            try {
                if (data.has("id")) {
                    mId = data.optInt("id");
                }
                mBillType = CommonUtils.getJSONString(data, "type");
                mGrade = CommonUtils.getJSONString(data, "gradeName");
                mCourse = CommonUtils.getJSONString(data, "courseName");
                mBillsDate = CommonUtils.getJSONString(data, "createAt");
                mTeacherName = CommonUtils.getJSONString(data, "teacherName");
                if (data.has("price")) {
                    mPriceInt = data.optInt("price");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	public int getId() {
		return mId;
	}

	public String getBillType() {
		return mBillType;
	}

	public void setBillType(String billType) {
		this.mBillType = billType;
	}

	/**
	 * Joins grade and course with no separator; "G3" and "Math" give "G3Math".
	 */
	public String getGradeCourse() {
		return "" + mGrade + mCourse;
	}

	public String getTeacherName() {
		return mTeacherName;
	}
	
	public void setTeacherName(String teacherName) {
		this.mTeacherName = teacherName;
	}

	public String getBillsDate() {
		return mBillsDate;
	}
	
	public void setBillsDate(String date) {
		this.mBillsDate = date;
	}
	
	/**
	 * The types "lesson" and the withdrawal label give a minus sign, and the recharge and
	 * appeal-refund labels give a plus sign. For a "lesson" bill with price 120 the result is
	 * "-120", and any other type gives "".
	 */
	public String getPrice() {
		String strPrice = "";
		if (mBillType.equals("lesson") || mBillType.equals("提现")) {
			strPrice = String.format("-%d", mPriceInt);
		}
		if (mBillType.equals("充值") || mBillType.equals("申诉退费")) {
			strPrice = String.format("+%d", mPriceInt);
		}
		return strPrice;
	}
}
