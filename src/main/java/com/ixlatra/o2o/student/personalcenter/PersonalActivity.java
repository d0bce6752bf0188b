/*
 * Hosts the personal center screen: it sets the action bar title, clears the update flag in
 * PersonalLocalData and adds PersonalCenterFragment on first creation. When the fragment reports a
 * contact request through onContactAT, the activity checks that the local data has been updated
 * and holds an AT phone. If either check fails it shows a centered hint toast; otherwise it opens
 * the confirm dialog. onUserDialSelect then reads the phone from PersonalLocalData again and dials
 * it. setTextViewContent is a static helper that writes empty text for null or empty strings.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.PopDialConfirmFragmentDialog;
import com.ixlatra.o2o.student.R;

public class PersonalActivity extends ActionBarActivityUMengAnalytics implements
        PersonalCenterFragment.OnContactListener, PopDialConfirmFragmentDialog.OnDialSelResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        O2OActionBar actionBar = new O2OActionBar(this);
        actionBar.setTitle(R.string.personal_center);
        actionBar.setRightButton("", null, null);

        // Clearing the flag here makes onContactAT show the hint until something marks the local
        // data as updated again.
        PersonalLocalData.getInstance().setUpdateState(false);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PersonalCenterFragment()).commit();

            Log.d("PersonalActivity","创建PersonalCenterFragment");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("PersonalActivity","onOptionsItemSelected");

        boolean handled = false;
        int id = item.getItemId();
        // The up/home button closes this activity and reports the item as handled.
        if (id == android.R.id.home) {
            Log.d("PersonalActivity","onOptionsItemSelected-home");
            handled = true;
            finish();
            return handled;
        }

        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onContactAT(Bundle bundle) {
        String atPhone = PersonalLocalData.getInstance().getATPhone();

        // Both a not-yet-updated state and an empty AT phone lead to the same hint toast.
        if (!PersonalLocalData.getInstance().isUpdate() || PersonalLocalData.isStringEmpty(atPhone)) {
            Toast hint_toast = Toast.makeText(this, R.string.personal_atphone_empty_hint, Toast.LENGTH_SHORT);
            hint_toast.setGravity(Gravity.CENTER, 0, 0);
            hint_toast.show();
        } else {
            PopDialConfirmFragmentDialog dialog = new PopDialConfirmFragmentDialog(this);
            dialog.setPhoneNumber(PersonalLocalData.getInstance().getATPhone());
            dialog.show(getSupportFragmentManager(), "ConfirmDialog");
        }

    }

    @Override
    public void onUserDialSelect(boolean result) {
        // The number is read again at confirm time rather than taken from the dialog, and unlike
        // the about screen its dashes are kept.
        String number = PersonalLocalData.getInstance().getATPhone();
        if (!number.isEmpty() && result) {
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

    public static void setTextViewContent(TextView textView, String contStr) {
        if (textView != null) {
            try {
                String tmpContStr = contStr;

                // Null and empty input both become an empty string, so setText never receives
                // null.
                if (TextUtils.isEmpty(tmpContStr)) {
                    tmpContStr = "";
                }
                textView.setText(tmpContStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
