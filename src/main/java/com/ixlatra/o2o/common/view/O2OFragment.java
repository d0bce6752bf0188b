/*
 * Provides a base Fragment with shared UI helpers: swapping itself for a network-error tip
 * fragment and back, a modal loading dialog, a confirm-then-dial flow for phone numbers, and
 * setters for child views. The tip fragment and the loading dialog are each kept in a field so
 * that the matching restore or stop call can find and remove them. restoreOriginFragment and
 * stopLoadingProgress do nothing when nothing was shown. The view helpers need mRootView to be
 * assigned first, because each one resolves its id against that tree.
 */
package com.ixlatra.o2o.common.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.R;

public class O2OFragment extends Fragment {

    /**
     * Assigned by subclasses; the view helpers below search only inside this tree, and an id not
     * found there yields null.
     */
    public View mRootView;
    /**
     * Null means the tip has never been added or has been removed by restoreOriginFragment.
     */
    private NetworkTipFragment mNetworkTipFragment;

    private ProgressDialog mLoadingDialog;

    protected void showNetworkExceptionFragment(View.OnClickListener listener) {
        // An existing tip is only shown again, and the listener passed on this call is not handed
        // to it, so it keeps the one from its creation.
        if (mNetworkTipFragment != null) {
            this.getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .hide(this)
                    .show(mNetworkTipFragment)
                    .commit();
        } else {
            // First call: build the tip and add it into R.id.container, hiding this fragment in
            // the same transaction.
            mNetworkTipFragment = new NetworkTipFragment();
            mNetworkTipFragment.setReloadButton("", listener);
            this.getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .hide(this)
                    .add(R.id.container, mNetworkTipFragment)
                    .commit();
        }
    }

    public void restoreOriginFragment() {
        if (mNetworkTipFragment != null) {
            this.getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .remove(mNetworkTipFragment)
                    .show(this)
                    .commit();
            // Dropping the reference makes the next showNetworkExceptionFragment build a fresh tip
            // with its new listener.
            mNetworkTipFragment = null;
        }
    }

    public void startLoadingProgress(String hint) {
        // Indeterminate dialog with an empty title; the reference is kept so stopLoadingProgress
        // can dismiss it.
        mLoadingDialog = ProgressDialog.show(getActivity(), "", hint, true);
    }

    public void stopLoadingProgress() {
        // Does nothing when no dialog was started or it is no longer showing.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    public void promptCallConfirmDialog(final String phone) {
        // TextUtils.isEmpty covers both null and the empty string, so neither reaches the dialer.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), R.string.cannot_call_to_empty_phone, Toast.LENGTH_SHORT)
                    .show();
        } else {
            PopDialConfirmFragmentDialog dialDialog = new PopDialConfirmFragmentDialog(
                    new PopDialConfirmFragmentDialog.OnDialSelResultListener() {

                        @Override
                        public void onUserDialSelect(boolean result) {
                            if (result) {
                                // The call is placed only on a positive answer in the confirm
                                // dialog, through ACTION_CALL with a tel: URI.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                                        + phone));
                                startActivity(intent);
                            }
                        }
                    });
            dialDialog.setPhoneNumber(phone);
            // The dialog is tagged with the host activity's simple class name.
            dialDialog.show(getActivity().getSupportFragmentManager(), getActivity().getClass()
                    .getSimpleName());
        }
    }

    public void setTextView(int textViewId, String text) {
        TextView textView = (TextView) mRootView.findViewById(textViewId);
        textView.setText(text);
    }

    protected void setImageView(int imageViewId, int resId) {
        ImageView imageView = (ImageView) mRootView.findViewById(imageViewId);
        imageView.setImageResource(resId);
    }

    protected void setImageView(int imageViewId, String imageUrl, int defaultResId) {
        ImageView imageView = (ImageView) mRootView.findViewById(imageViewId);

        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // Volley shows defaultResId both while the request is pending and when it fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, defaultResId,
                defaultResId);
        imageLoader.get(imageUrl, listener);
    }

    protected void setViewVisible(int viewId, boolean visible) {
        View view = mRootView.findViewById(viewId);
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden view takes no layout space.
            view.setVisibility(View.GONE);
        }
    }
}
