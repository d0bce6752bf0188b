/*
 * Static store of the session, kept on disk in private SharedPreferences: login writes every field
 * from the server's login data, logout removes the same keys, and each getter reads the stored
 * value with an empty or false default. O2OJsonRequest reads the token from here at commit, so a
 * change is used by the next request sent.
 */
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

    /**
     * Created eagerly, but preferences are only opened once a method runs, which requires
     * AppController to be created.
     */
    private static final UserLocale sInstance = new UserLocale();

    public static UserLocale getInstance() {
        return sInstance;
    }

    /**
     * Fetched on every call rather than cached, so it works whenever AppController.getInstance is
     * set.
     */
    private SharedPreferences preferences() {
        return AppController.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing token reads as "", so logged out means no stored token or an empty one.
     */
    public boolean isLogined() {
        return getToken().length() > 0;
    }

    public String getToken() {
        return preferences().getString(KEY_TOKEN, "");
    }

    public String getPhone() {
        return preferences().getString(KEY_PHONE, "");
    }

    public String getMessageKey() {
        return preferences().getString(KEY_MESSAGE_KEY, "");
    }

    public boolean isMockTest() {
        return preferences().getBoolean(KEY_MOCK_TEST, false);
    }

    /**
     * Any absent key is stored as "", false or 0; commit writes synchronously, so the next read
     * sees the new values.
     */
    public void login(JSONObject loginData) {
        preferences().edit()
                .putString(KEY_TOKEN, loginData.optString(KEY_TOKEN))
                .putString(KEY_PHONE, loginData.optString(KEY_PHONE))
                .putString(KEY_MESSAGE_KEY, loginData.optString(KEY_MESSAGE_KEY))
                .putBoolean(KEY_MOCK_TEST, loginData.optBoolean(KEY_MOCK_TEST))
                .putInt(KEY_USER_ID, loginData.optInt(KEY_USER_ID))
                .commit();
    }

    /**
     * Removes exactly the keys that login writes, so isLogined becomes false.
     */
    public void logout() {
        preferences().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PHONE)
                .remove(KEY_MESSAGE_KEY)
                .remove(KEY_MOCK_TEST)
                .remove(KEY_USER_ID)
                .commit();
    }
}
