package com.ixlatra.o2o.common.view;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ixlatra.o2o.common.R;

/**
 * One shared loading dialog: show() replaces the one shown before, dismiss() closes it.
 */
public class O2ODialogManager {

    private static ProgressDialog sDialog;

    public static void show(Activity activity) {
        dismiss();
        sDialog = ProgressDialog.show(activity, "", activity.getString(R.string.common_loading),
                true);
    }

    public static void dismiss() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            sDialog = null;
        }
    }
}
