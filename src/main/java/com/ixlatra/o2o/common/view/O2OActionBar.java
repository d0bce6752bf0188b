package com.ixlatra.o2o.common.view;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlatra.o2o.common.R;

/**
 * The app's own bar: a custom view (layout o2o_action_bar) put into the activity's platform
 * action bar, with a back button (finishes the activity unless given another listener), a title
 * and optional left and right text buttons.
 */
public class O2OActionBar {

    private Activity mActivity;
    private TextView mBackButton;
    private TextView mLeftButton;
    private TextView mTitleView;
    private TextView mRightButton;

    public O2OActionBar(Activity activity) {
        mActivity = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(
                R.color.o2o_theme)));
        View view = LayoutInflater.from(activity).inflate(R.layout.o2o_action_bar, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mBackButton = (TextView) view.findViewById(R.id.o2o_action_bar_back);
        mLeftButton = (TextView) view.findViewById(R.id.o2o_action_bar_left);
        mTitleView = (TextView) view.findViewById(R.id.o2o_action_bar_title);
        mRightButton = (TextView) view.findViewById(R.id.o2o_action_bar_right);
        setBackButtonOnClickListener(null);
    }

    /**
     * A null listener restores the default: finish the activity.
     */
    public void setBackButtonOnClickListener(View.OnClickListener listener) {
        mBackButton.setOnClickListener(listener != null ? listener : createFinishListener());
    }

    public void setDisplayBackButton(boolean display) {
        mBackButton.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    public void setTitle(int resId) {
        mTitleView.setText(resId);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    /**
     * An empty text with no icon hides the button.
     */
    public void setRightButton(String text, Drawable icon, View.OnClickListener listener) {
        setButton(mRightButton, text, icon, listener);
    }

    /**
     * The left button stands beside (or, with displayBackButton false, instead of) the back
     * button; a null listener finishes the activity.
     */
    public void setLeftButton(String text, Drawable icon, View.OnClickListener listener,
            boolean displayBackButton, int textColor) {
        setButton(mLeftButton, text, icon, listener != null ? listener : createFinishListener());
        mLeftButton.setTextColor(textColor);
        setDisplayBackButton(displayBackButton);
    }

    private void setButton(TextView button, String text, Drawable icon,
            View.OnClickListener listener) {
        if (TextUtils.isEmpty(text) && icon == null) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        } else {
            button.setText(text);
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener createFinishListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        };
    }
}
