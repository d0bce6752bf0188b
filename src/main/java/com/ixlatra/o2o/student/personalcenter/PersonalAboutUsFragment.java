/*
 * Fills the about screen from StudentAppController resources and lets the user ring the service
 * number after confirming it. onViewCreated stores the number in callPhone and attaches a click
 * listener to the contact row. That listener opens PopDialConfirmFragmentDialog with this fragment
 * as its listener. The user's choice comes back through onUserDialSelect, which reads the same
 * field through getPhone and starts a call. callPhone is only set inside onViewCreated, so the
 * dial path relies on the view having been created first.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.PopDialConfirmFragmentDialog;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentAppController;

/**
 * Shows the app name, version and service phone, and dials that phone after the user confirms in
 * PopDialConfirmFragmentDialog.
 */
public class PersonalAboutUsFragment extends FragmentV4UMengAnalytics implements PopDialConfirmFragmentDialog.OnDialSelResultListener {

    private TextView xinxinText;
    private TextView xinxinVersion;
    private TextView servicePhone;
    private View callPhoneLayout;
    /**
     * Raw service number from resources, dashes included; it stays null until onViewCreated has
     * run.
     */
    private String callPhone;
    private View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("PersonalAboutUsFragment","onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PersonalAboutUsFragment","onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing the container still lets the layout's parameters resolve.
        mRootView = inflater.inflate(R.layout.fragment_personal_aboutus, container, false);
        Log.d("PersonalAboutUsFragment","onCreateView");
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("PersonalAboutUsFragment","onCreateView");
        // getView() returns the view produced by onCreateView, so this check skips all setup if
        // that view is missing.
        if (getView() != null) {
            xinxinText = (TextView) this.getView().findViewById(R.id.xinxin_text);
            String appName = StudentAppController.getInstance().getResources().getString(R.string.app_name);
            xinxinText.setText(appName);

            xinxinVersion = (TextView) getView().findViewById(R.id.xinxin_version);
            // A version string of 1.2.0, for example, is shown as V1.2.0.
            xinxinVersion.setText("V" + StudentAppController.getInstance().getStudentAppVersion());

            servicePhone = (TextView) getView().findViewById(R.id.service_phone);
            String servicePhoneStr = StudentAppController.getInstance().getResources()
                    .getString(R.string.personal_service_phone);
            // Kept in a field so the click handler and onUserDialSelect dial the same number the
            // label displays.
            callPhone = StudentAppController.getInstance().getResources()
                    .getString(R.string.service_phone);
            // servicePhoneStr is a format template, and String.format puts callPhone into its
            // placeholder so the label and the dialed number come from one resource.
            servicePhone.setText(String.format(servicePhoneStr, callPhone));

            callPhoneLayout = getView().findViewById(R.id.xinxin_contact_layout);
            callPhoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This fragment is passed as the listener, so the user's choice comes back to
                    // onUserDialSelect.
                    PopDialConfirmFragmentDialog dialog = new PopDialConfirmFragmentDialog(PersonalAboutUsFragment.this);
                    dialog.setPhoneNumber(callPhone);
                    // The dialog is shown through the hosting activity's support fragment manager
                    // under the tag ConfirmDialog.
                    dialog.show(getActivity().getSupportFragmentManager(), "ConfirmDialog");
                }
            });
        }
    }

    public String getPhone() {
        return callPhone;
    }

    @Override
    public void onUserDialSelect(boolean result) {
        String number = getPhone();
        // A call starts only when the user confirmed and the stored number is not empty; a refusal
        // does nothing.
        if (!number.isEmpty() && result) {
            // dial the number without its dashes
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replace("-", "")));
            // For 400-123-4567 the URI becomes tel:4001234567; ACTION_CALL places the call
            // directly instead of opening the dialer, which needs the call-phone permission.
            startActivity(intent);
        }
    }

}
