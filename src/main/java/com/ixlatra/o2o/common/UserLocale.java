package com.ixlatra.o2o.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The logged-in user, kept in the SharedPreferences "userLocale". A user is logged in while a
 * token is stored.
 */
public class UserLocale {

    private static final String PREFERENCES_NAME = "userLocale";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_MESSAGE_KEY = "messageKey";
    private static final String KEY_MOCK_TEST = "mockTest";
    private static final String KEY_USER_ID = "userId";

    private static UserLocale sInstance;

    private final SharedPreferences mPreferences;

    public static synchronized UserLocale getInstance() {
        if (sInstance == null) {
            sInstance = new UserLocale(AppController.getInstance());
        }
        return sInstance;
    }

    private UserLocale(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLogined() {
        return getToken().length() > 0;
    }

    public String getToken() {
        return mPreferences.getString(KEY_TOKEN, "");
    }

    public String getPhone() {
        return mPreferences.getString(KEY_PHONE, "");
    }

    public String getMessageKey() {
        return mPreferences.getString(KEY_MESSAGE_KEY, "");
    }

    public boolean isMockTest() {
        return mPreferences.getBoolean(KEY_MOCK_TEST, false);
    }

    public void login(JSONObject loginData) {
        mPreferences.edit()
                .putString(KEY_TOKEN, loginData.optString(KEY_TOKEN))
                .putString(KEY_PHONE, loginData.optString(KEY_PHONE))
                .putString(KEY_MESSAGE_KEY, loginData.optString(KEY_MESSAGE_KEY))
                .putBoolean(KEY_MOCK_TEST, loginData.optBoolean(KEY_MOCK_TEST))
                .putInt(KEY_USER_ID, loginData.optInt(KEY_USER_ID))
                .commit();
    }

    public void logout() {
        mPreferences.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PHONE)
                .remove(KEY_MESSAGE_KEY)
                .remove(KEY_MOCK_TEST)
                .remove(KEY_USER_ID)
                .commit();
    }
}
