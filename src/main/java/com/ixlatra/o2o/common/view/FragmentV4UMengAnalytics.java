package com.ixlatra.o2o.common.view;

import com.umeng.analytics.MobclickAgent;

/**
 * O2OFragment that reports itself to UMeng as a page, named by its class.
 */
public class FragmentV4UMengAnalytics extends O2OFragment {

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
