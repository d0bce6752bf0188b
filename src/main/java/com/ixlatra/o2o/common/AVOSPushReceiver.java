package com.ixlatra.o2o.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base receiver of LeanCloud push intents; the app's subclass shows the notifications.
 */
public class AVOSPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
