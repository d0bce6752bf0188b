package com.ixlatra.o2o.common.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixlatra.o2o.common.R;

/**
 * Shown in place of a screen whose data could not be fetched: a tip text and a reload button.
 */
public class NetworkTipFragment extends Fragment {

    private String mReloadText;
    private View.OnClickListener mReloadListener;

    /**
     * An empty text keeps the default label.
     */
    public void setReloadButton(String text, View.OnClickListener listener) {
        mReloadText = text;
        mReloadListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_network_tip, container, false);
        Button reloadButton = (Button) rootView.findViewById(R.id.network_tip_reload);
        if (!TextUtils.isEmpty(mReloadText)) {
            reloadButton.setText(mReloadText);
        }
        reloadButton.setOnClickListener(mReloadListener);
        return rootView;
    }
}
