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
            O2OUMengDefine.send(context, "phoneSearch", "phoneNumber", phoneNumber, "result", result, "reason", reason);
        }
    }

    public static class RechargeUMEvent {
        public String money;
        public String result;
        public String reason;

        public void send(Context context) {
            O2OUMengDefine.send(context, "recharge", "money", money, "result", result, "reason", reason);
        }
    }

    public static class LogoutUMEvent {
        public String phoneNumber;
        public String result;
        public String reason;

        public void send(Context context) {
            O2OUMengDefine.send(context, "logout", "phoneNumber", phoneNumber, "result", result, "reason", reason);
        }
    }

    /** Sends the event with its attributes, given as name, value, name, value... */
    private static void send(Context context, String eventId, String... attributes) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < attributes.length; i += 2) {
            map.put(attributes[i], attributes[i + 1]);
        }
        MobclickAgent.onEvent(context, eventId, map);
    }
}
