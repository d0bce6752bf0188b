package com.ixlatra.o2o.common.view;

import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base activity of the app's screens: a support FragmentActivity (platform action bar from the
 * theme) that reports its sessions to UMeng.
 */
public class ActionBarActivityUMengAnalytics extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
