/*
 * Builds an alert titled as a dial confirmation, with the phone number as its message. The dial
 * button reports true and the cancel button reports false to the listener passed in.
 */
package com.ixlatra.o2o.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlatra.o2o.common.R;

/**
 * Asks whether to call a phone number; the answer goes to the listener.
 */
public class PopDialConfirmFragmentDialog extends DialogFragment {

    public interface OnDialSelResultListener {
        void onUserDialSelect(boolean result);
    }

    private OnDialSelResultListener mListener;
    private String mPhoneNumber;

    /**
     * Both buttons call the listener without a null check, so it must not be null.
     */
    public PopDialConfirmFragmentDialog(OnDialSelResultListener listener) {
        mListener = listener;
    }

    /**
     * Call this before the dialog is shown, because onCreateDialog reads the number when it builds
     * the dialog.
     */
    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_dial_confirm_title)
                .setMessage(mPhoneNumber)
                .setPositiveButton(R.string.common_dial, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the choice is reported; placing the call is left to the listener.
                        mListener.onUserDialSelect(true);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onUserDialSelect(false);
                    }
                })
                .create();
    }
}
