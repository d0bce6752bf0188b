package com.avos.avoscloud;

import android.util.Log;

/**
 * Stand-in for the LeanCloud SDK's LogUtil, called as LogUtil.log.i(text).
 */
public class LogUtil {

    public static class log {
        public static void i(String text) {
            Log.i("LeanCloud", String.valueOf(text));
        }
    }
}
