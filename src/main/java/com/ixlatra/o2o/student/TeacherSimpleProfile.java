/*
 * Builds a teacher summary either from explicit values or from a JSON object, and turns it into
 * display strings. The JSON constructor walks the "courses" array once, tracking the lowest and
 * highest price and collecting distinct grade names and distinct grade-plus-course names. It then
 * joins each set with a full-width slash. getPriceStr and getCourseFullName read these derived
 * fields, so they reflect whatever the constructor managed to parse before any JSONException.
 */
package com.ixlatra.o2o.student;

import android.text.TextUtils;

import com.ixlatra.o2o.common.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherSimpleProfile {

	private int mId;
	private String mName = "";
	private String mGradeName = "";
	private String mCourseName = "";
	private String mGradeGroupName = "";
	private String mTeachAge = "";
	private int mPrice;
	/**
	 * Upper end of the price range. The explicit constructor never sets it, so it stays 0 there.
	 */
	private int mMaxPrice;
	private String mLevelImageUrl = "";
	private String mAvatarUrl = "";

	public TeacherSimpleProfile(int id, String name, String gradeName,
			String courseName, String teachAge, String gradeGroupName,
			int price, String levelImageUrl, String avatarUrl) {
		mId = id;
		mName = name;
		mGradeName = gradeName;
		mCourseName = courseName;
		mGradeGroupName = gradeGroupName;
		mTeachAge = teachAge;
		mPrice = price;
		mLevelImageUrl = levelImageUrl;
		mAvatarUrl = avatarUrl;
	}

	/**
	 * If a JSONException is thrown partway through, the catch only logs it. Every field not yet
	 * assigned keeps its initializer value, for example "" or 0.
	 */
	public TeacherSimpleProfile(JSONObject jsonData) {
		try {
			mId = jsonData.optInt("id");
			mName = CommonUtils.getJSONString(jsonData, "name");
			
			JSONArray courseArray = jsonData.optJSONArray("courses");
			
			//使用map去重
			Map<String,Integer> gradeGroupNameMap = new HashMap<String, Integer>();
			Map<String,String> gradeNameMap = new HashMap<String, String>();
			
			// Both bounds start at 0. With no courses, mPrice and mMaxPrice both stay 0, and
			// getPriceStr returns "0".
			int min = 0;
			int max = 0;
			
			if (courseArray != null) {
				for (int i = 0; i < courseArray.length(); i++) {
					String gradeGroup = CommonUtils.getJSONString(courseArray.getJSONObject(i), "gradeGroup");
					String course = CommonUtils.getJSONString(courseArray.getJSONObject(i), "course");
					int price = courseArray.getJSONObject(i).optInt("price");
					// The key joins grade group and course, so two courses with the same pair
					// count once. The stored price value is never read back.
					gradeGroupNameMap.put(new StringBuilder(String.valueOf(gradeGroup)).append(course).toString(), price);
					gradeNameMap.put(gradeGroup, gradeGroup);
					// The first element seeds both bounds. For prices 80, 50 and 120, the result
					// is min 50 and max 120, which getPriceStr shows as "50-120".
					if(i==0){
						min = price;
						max = price;
					}else{
						if(min > price)
							min = price;
						if(max < price)
							max = price;
					}
				}
			}
			
			if(min==max){
				mMaxPrice = min;
				mPrice = min;
			}else{
				mPrice = min;
				mMaxPrice = max;
			}
			
			// The names come out in HashMap iteration order, not array order. For example, "A" and
			// "B" may join as "B／A".
			Iterator<String> gradeGroupIterator = gradeGroupNameMap.keySet().iterator();
			mGradeGroupName = "";
			if(gradeGroupIterator.hasNext()){
				String key = gradeGroupIterator.next();
				mGradeGroupName = key;
			}
			while (gradeGroupIterator.hasNext()) {
				String key = gradeGroupIterator.next();
				mGradeGroupName = new StringBuilder(String.valueOf(mGradeGroupName)).append("／").append(key).toString();
			}
			
			Iterator<String> gradeIterator = gradeNameMap.keySet().iterator();
			mGradeName = "";
			if(gradeIterator.hasNext()){
				String key = gradeIterator.next();
				mGradeName = key;
			}
			
			while (gradeIterator.hasNext()) {
				String key = gradeIterator.next();
				mGradeName = new StringBuilder(String.valueOf(mGradeName)).append("／").append(key).toString();
			}
			
			// These three fields are read only after the course loop. A parse failure inside the
			// loop leaves them at "".
			mTeachAge = CommonUtils.getJSONString(jsonData, "teachAge");
			mLevelImageUrl = CommonUtils.getJSONString(jsonData, "levelImageUrl");
			mAvatarUrl = CommonUtils.getJSONString(jsonData, "avatar");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getGradeName() {
		return mGradeName;
	}

	public String getCourseName() {
		return mCourseName;
	}
	
	public String getGradeGroupName() {
		return mGradeGroupName;
	}

	public String getCourseFullName() {
		String ret = "";
		if (!TextUtils.isEmpty(mGradeGroupName)) {
			ret = mGradeGroupName;
		} else if (!TextUtils.isEmpty(mCourseName)) {
			// This branch runs only when mGradeGroupName is empty, so the result is just
			// mCourseName. The JSON constructor never assigns mCourseName.
			ret = new StringBuilder(String.valueOf(mGradeGroupName)).append(mCourseName).toString();
		}

		return ret;
	}

	public String getTeachAge() {
		if (!TextUtils.isEmpty(mTeachAge)) {
			// Adds the "年" suffix, so a teach age of "5" becomes "5年". An empty or null age gives
			// "".
			return new StringBuilder(mTeachAge).append("年").toString();
		}

		return "";
	}

	public int getPrice() {
		return mPrice;
	}

	public String getLevelImageUrl() {
		return mLevelImageUrl;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	@Override
	public String toString() {
		return getName();
	}

	public int getMaxPrice() {
		return mMaxPrice;
	}
	
	/**
	 * 获取价格范围，如50-80；
	 * 如果最小值等于最大值，则只返回一个值。
	 */
	public String getPriceStr(){
		return mPrice==mMaxPrice?String.valueOf(mPrice):String.format("%d-%d", mPrice, mMaxPrice);
	}
}
