/*
 * Shows a message with an OK button. It uses the platform DialogFragment, so it needs the platform
 * FragmentManager rather than the support one.
 */
package com.ixlatra.o2o.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixlatra.o2o.common.R;

/**
 * A tip with one button (a platform DialogFragment); the button tells the hosting activity if it
 * implements OnUserClickListener.
 */
public class PopTipFragmentDialog extends DialogFragment {

    public interface OnUserClickListener {
        void onUserClickTipButton();
    }

    private String mHintText;

    /**
     * Must be set before the dialog is created, because onCreateDialog reads it then.
     */
    public void setHintText(String hintText) {
        mHintText = hintText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(mHintText)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host is checked at click time; a host without the interface just
                        // sees the dialog close.
                        if (getActivity() instanceof OnUserClickListener) {
                            ((OnUserClickListener) getActivity()).onUserClickTipButton();
                        }
                    }
                })
                .create();
    }
}
