package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the LeanCloud SDK's PushService. It records the subscribed channels, each with the
 * activity a push on it opens; getSubscribedChannels returns a copy of them.
 */
public class PushService {

    private static final Map<String, Class<? extends Activity>> sChannels =
            new LinkedHashMap<String, Class<? extends Activity>>();

    public static synchronized void subscribe(Context context, String channel,
            Class<? extends Activity> cls) {
        sChannels.put(channel, cls);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        sChannels.remove(channel);
    }

    public static synchronized Map<String, Class<? extends Activity>> getSubscribedChannels() {
        return new LinkedHashMap<String, Class<? extends Activity>>(sChannels);
    }
}
