package com.ixlatra.o2o.common;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The UMeng events the app reports: each is filled in by its caller, then sent with its fields as
 * the event's attributes.
 */
public class O2OUMengDefine {

    public static class PhoneSearchUMEvent {
        public String phoneNumber;
        public String result;
        public String reason;

        public void send(Context context) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("phoneNumber", phoneNumber);
            map.put("result", result);
            map.put("reason", reason);
            MobclickAgent.onEvent(context, "phoneSearch", map);
        }
    }

    public static class RechargeUMEvent {
        public String money;
        public String result;
        public String reason;

        public void send(Context context) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("money", money);
            map.put("result", result);
            map.put("reason", reason);
            MobclickAgent.onEvent(context, "recharge", map);
        }
    }

    public static class LogoutUMEvent {
        public String phoneNumber;
        public String result;
        public String reason;

        public void send(Context context) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("phoneNumber", phoneNumber);
            map.put("result", result);
            map.put("reason", reason);
            MobclickAgent.onEvent(context, "logout", map);
        }
    }
}
