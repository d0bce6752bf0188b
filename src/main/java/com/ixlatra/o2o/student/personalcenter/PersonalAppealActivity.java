/*
 * Hosts AppealsFragment under an action bar titled for the user's appeals, and places confirmed
 * phone calls for it. onDialPhone shows PopDialConfirmFragmentDialog and saves the number in
 * mCurDialPhone. The dialog later calls onUserDialSelect, which dials that saved number if the
 * user agreed. The home button finishes the activity.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.PopDialConfirmFragmentDialog;
import com.ixlatra.o2o.student.R;

public class PersonalAppealActivity
        extends ActionBarActivityUMengAnalytics
        implements PopDialConfirmFragmentDialog.OnDialSelResultListener  {

    private O2OActionBar mActionBar;
    /**
     * Last number passed to onDialPhone; it is null until the first request and is overwritten by
     * each later one.
     */
    private String mCurDialPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_container);
        mActionBar = new O2OActionBar(this);
        mActionBar.setTitle(R.string.personal_item_myappeal);
        mActionBar.setRightButton("", null, null);
        // The fragment is added only on first creation so that a recreated activity keeps its
        // restored fragment instead of adding a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new AppealsFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            handled = true;
            finish();
            return handled;
        }

        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null or empty number only shows a toast. Otherwise it asks for confirmation and remembers
     * the number for onUserDialSelect.
     */
    public void onDialPhone(String phoneNumber) {
        if(TextUtils.isEmpty(phoneNumber)) {
            // The toast tells the user that the number to dial is empty, and no dialog opens.
            Toast.makeText(PersonalAppealActivity.this,"您要拨打的电话号码为空！", Toast.LENGTH_SHORT).show();
        } else {
            PopDialConfirmFragmentDialog dialog = new PopDialConfirmFragmentDialog(this);
            dialog.setPhoneNumber(phoneNumber);
            dialog.show(getSupportFragmentManager(), "ConfirmDialog");
            // The number is saved here because the dialog's callback carries only the yes/no
            // result.
            mCurDialPhone = phoneNumber;
        }
    }

    @Override
    public void onUserDialSelect(boolean result) {
        // Nothing is dialed if no number was ever requested or the user declined.
        if (mCurDialPhone != null && result) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + mCurDialPhone));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
