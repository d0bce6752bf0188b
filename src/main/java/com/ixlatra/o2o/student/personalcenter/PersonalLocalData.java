/*
 * Caches, process-wide, the parent profile, the first student's details, assistant contact and
 * wallet amounts, and is read and edited by the personal-center screens. upDateData resets the
 * cache and then copies fields from the response's "profile" object. already_update becomes true
 * only when a non-empty phone arrives, and that flag gates both fetching and display in the
 * fragment. setUpdateState(false) wipes the data at logout. Student fields delegate to a ChildInfo
 * that every reset replaces with an empty one.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.Grade;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存个人中心数据
 */
public class PersonalLocalData {
    private boolean already_update = false;
    private String parent_name = null;
    private String phonenumber = null;
    private String parent_gender = null;
    private int mWalletAmount = 0;
    private int mAvailableMoney = 0;
    private String student_pic_url = null;
    private String parent_pic_url = null;
    private Bitmap studentHeadBitmap;
    private Bitmap parentHeadBitmap;
    private ChildInfo child_info = null;
    private AssistantInfo at_info = null;
    private String mServicePhone = null;
    /**
     * Set by subAvailableAccount or setNeedRefreshAccountSum, and cleared only by
     * resetNeedRefreshAccountSum.
     */
    private boolean mNeedRefreshAccountSum = false;

    private PersonalLocalData(){}

    /**
     * Replaces only the student record and leaves parent and wallet fields untouched;
     * student_pic_url changes only when the new avatar is non-empty.
     */
    public void upDateChildInfo(JSONObject data){
        child_info = new ChildInfo(data, 1);
        if(!TextUtils.isEmpty(child_info.getAvatar())){
            student_pic_url = child_info.getAvatar();
        }
    }

    public void upDateData(JSONObject data){
        // Clears earlier values so fields missing from the response do not keep stale data.
        // mServicePhone and the refresh flag are not cleared and keep earlier values.
        resetData();
        if(data != null) {
            try {
                JSONObject profile_obj = data.optJSONObject("profile");
                // With no "profile" object, everything stays reset and already_update stays false.
                if (profile_obj != null) {
                    if (profile_obj.has("name")) {
                        parent_name = CommonUtils.getJSONString(profile_obj, "name");
                    }
                    if (profile_obj.has("phone")) {
                        phonenumber = CommonUtils.getJSONString(profile_obj, "phone");
                    }
                    if (profile_obj.has("gender")) {
                        parent_gender = CommonUtils.getJSONString(profile_obj, "gender");
                    }
                    if (profile_obj.has("avatar")) {
                        parent_pic_url = CommonUtils.getJSONString(profile_obj, "avatar");
                    }
                    if (profile_obj.has("walletAmount")) {
                        // getInt throws JSONException for a non-numeric value, while a numeric
                        // string such as "12" is coerced to 12; a throw lands in the catch below
                        // with later fields still reset.
                        mWalletAmount = profile_obj.getInt("walletAmount");
                    } else {
                        mWalletAmount = 0;
                    }
                    if (profile_obj.has("validAmount")) {
                        mAvailableMoney = profile_obj.getInt("validAmount");
                    } else {
                        // resetData does not clear mAvailableMoney, so it is zeroed here when
                        // absent.
                        mAvailableMoney = 0;
                    }
                    JSONArray child_array = profile_obj.optJSONArray("students");
                    if (child_array != null && child_array.length() > 0) {
                        // Only the first student is kept; a missing or empty array yields an empty
                        // ChildInfo.
                        JSONObject child_obj = child_array.getJSONObject(0);
                        child_info = new ChildInfo(child_obj, 0);
                    } else {
                        child_info = new ChildInfo(null, 0);
                    }
                    JSONObject at_obj = profile_obj.optJSONObject("assistant");
                    if (at_obj != null) {
                        // The nested "user" object may be null and is passed on as is; without
                        // "assistant", at_info stays null from the reset.
                        JSONObject at_info_obj = at_obj.optJSONObject("user");
                        at_info = new AssistantInfo(at_info_obj);
                    }
                    if(profile_obj.has("customerServicePhone")) {
                        mServicePhone = CommonUtils.getJSONString(profile_obj, "customerServicePhone");
                    }

                    // Checked last, so the flag turns true only after every field parsed. A
                    // profile with phone "" leaves it false, so the fragment shows nothing and
                    // fetches again on its next onCreate.
                    if (!TextUtils.isEmpty(phonenumber)) {
                        already_update = true;
                    }
                }
            } catch (JSONException e) {
                // On a parse failure already_update stays false, because it is set only after
                // every field parsed.
                e.printStackTrace();
            }
        }
    }

    public boolean isUpdate(){
        return already_update;
    }

    public void setUpdateState(boolean state){
        already_update = state;
        // Passing true only sets the flag and leaves the data untouched; false wipes the data
        // through resetData.
        if(!already_update){
            resetData();
        }
    }

    /**
     * Created when the class loads; this one instance is shared by every caller of getInstance.
     */
    private static final PersonalLocalData sInstance = new PersonalLocalData();
    public static PersonalLocalData getInstance(){
        return sInstance;
    }

    public String getParentName(){
        return parent_name;
    }

    public void setParentName(String name){
        parent_name = name;
    }

    public String getPhone(){
        return phonenumber;
    }

    public void setPhone(String phone){
        phonenumber = phone;
    }

    public int getWalletAccount(){
        return mWalletAmount;
    }

    public void setWalletAccount(int amount){
        mWalletAmount = amount;
    }

    public void addWalletAccount(int amount){
        mWalletAmount += amount;
    }

    public void addAvailableAccount(int amount){
        mAvailableMoney += amount;
    }

    /**
     * Unlike addAvailableAccount, this also flags a refresh, e.g. 100 minus 30 leaves 70 with the
     * flag set.
     */
    public void subAvailableAccount(int amount){
        mAvailableMoney -= amount;
        mNeedRefreshAccountSum = true;
    }

    public void setNeedRefreshAccountSum(){
        mNeedRefreshAccountSum = true;
    }

    public boolean isNeedRefreshAccountSum(){
        return mNeedRefreshAccountSum;
    }

    public void resetNeedRefreshAccountSum(){
        mNeedRefreshAccountSum = false;
    }

    public String getParentGender(){
        return CommonUtils.formatGender(parent_gender);
    }

    public void setParentGender(String gender){
        parent_gender = gender;
    }

    public String getChildName(){
        // Returns "" rather than null when no student record exists.
        return child_info != null ? child_info.getName() : "";
    }

    public ChildInfo getChildInfo() {
        return child_info;
    }

    public String getChildGender(){
        return child_info != null ? CommonUtils.formatGender(child_info.getGender()) : "";
    }

    public void setChildGender(String gender){
        if(child_info != null) {
            child_info.updateGender(gender);
        }
    }

    public String getChildGrade() {
        String result = null;
        // Returns null, not "", when there is no grade, unlike the other child getters.
        if (child_info != null && ! TextUtils.isEmpty(child_info.getGrade())) {
            result = child_info.getGrade();
        }
        return result;
    }

    public String getChildAddress(){
        return child_info != null ? child_info.getAddress() : "";
    }

    public String getParentPicUrl(){
        return parent_pic_url;
    }

    public void setParentPicUrl(String url){
        parent_pic_url = url;
    }

    public String getStudentPicUrl(){
        return child_info != null ? child_info.getAvatar() : "";
    }

    public void setStudentPicUrl(String url){
        if(child_info != null) {
            child_info.updateAvatar(url);
        }
    }

    public String getATPhone(){
        // The fallback order is assistant phone, then service phone, then "". isStringEmpty also
        // treats the text "null" as empty: an assistant phone of "null" with service phone "100"
        // returns "100".
        String phone = null;
        if(at_info != null){
            phone = at_info.getPhone();
            if(isStringEmpty(phone)){
                if(!isStringEmpty(mServicePhone)){
                    phone = mServicePhone;
                }else {
                    phone = "";
                }
            }
        }else if(!isStringEmpty(mServicePhone)){
            phone = mServicePhone;
        }else {
            phone = "";
        }
        return phone;
    }

    public String getATName(){
        return at_info != null ? at_info.getName() : "";
    }

    private void resetData(){
        already_update = false;
        parent_name = null;
        phonenumber = null;
        parent_gender = null;
        mWalletAmount = 0;
        student_pic_url = null;
        parent_pic_url = null;
        studentHeadBitmap = null;
        parentHeadBitmap = null;
        // An empty ChildInfo rather than null keeps the child getters and setters working after a
        // reset.
        child_info = new ChildInfo(null, 0);
        at_info = null;
    }

    public int getAvailableMoney() {
        return mAvailableMoney;
    }

    public void setAvailableMoney(int availableMoney) {
        this.mAvailableMoney = availableMoney;
    }

    public static boolean isStringEmpty(String str){
        // Treats null, "" and the literal text "null" as empty.
        return str == null || str.isEmpty() || str.equals("null");
    }

    public void updateGrade(Grade grade){
        if(child_info != null){
            child_info.updateGrade(grade);
        }
    }

    /**
     * Held only in memory and dropped by resetData; the fragment shows this bitmap in preference
     * to loading the avatar URL.
     */
    public void setStudentHeadBitmap(Bitmap headBitmap){
        studentHeadBitmap = headBitmap;
    }

    public Bitmap getStudentHeadBitmap(){
        return studentHeadBitmap;
    }

    public void setParentHeadBitmap(Bitmap headBitmap){
        parentHeadBitmap = headBitmap;
    }

    public Bitmap getParentHeadBitmap(){
        return parentHeadBitmap;
    }

}
