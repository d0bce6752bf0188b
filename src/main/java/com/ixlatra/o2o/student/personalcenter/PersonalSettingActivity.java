/*
 * Hosts the personal settings screen. It sets the layout and the action bar title, and adds
 * PersonalSettingFragment to the container only on first creation, because the fragment manager
 * restores it after a re-creation. The home item closes the screen. Results from activities the
 * fragment starts come through onActivityResult here.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;

public class PersonalSettingActivity extends ActionBarActivityUMengAnalytics {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting);

		// ActionBar
		O2OActionBar o2OActionBar = new O2OActionBar(this);
		o2OActionBar.setTitle(R.string.personal_settings);
		o2OActionBar.setRightButton("", null, null);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PersonalSettingFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The support library's super call passes results for requests the fragment started to
		// that fragment, so removing it would stop the fragment seeing gallery and camera results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
