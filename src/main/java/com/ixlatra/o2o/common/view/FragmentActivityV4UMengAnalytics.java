/*
 * Calls MobclickAgent after each platform onResume and onPause, so every activity extending this
 * class has its sessions counted without code of its own.
 */
package com.ixlatra.o2o.common.view;

import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Support FragmentActivity that reports its sessions to UMeng.
 */
public class FragmentActivityV4UMengAnalytics extends FragmentActivity {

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
