package com.ixlatra.o2o.common.view;

/**
 * Base activity of the app's screens: a support FragmentActivity (platform action bar from the
 * theme) that reports its sessions to UMeng.
 */
public class ActionBarActivityUMengAnalytics extends FragmentActivityV4UMengAnalytics {
}
