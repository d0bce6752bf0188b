/*
 * Shows the about-us screen. It sets the action-bar title and hosts a PersonalAboutUsFragment in
 * the container view.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.os.Bundle;
import android.view.Menu;

import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.PopTipFragmentDialog;
import com.ixlatra.o2o.student.R;

public class PersonalAboutUsActivity extends ActionBarActivityUMengAnalytics implements PopTipFragmentDialog.OnUserClickListener {

	private PersonalAboutUsFragment mAboutUsFragment;
	private O2OJsonRequest userRefundRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_aboutus);
		
		new O2OActionBar(this).setTitle(R.string.personal_title_about_us);
		
		// On recreation the fragment manager restores the fragment, so adding it again would stack
		// a duplicate. In that case mAboutUsFragment stays null.
		if (savedInstanceState == null) {
			mAboutUsFragment = new PersonalAboutUsFragment();   
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mAboutUsFragment).commit();  
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu be displayed, but no items are added to it.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels userRefundRequest on destroy, but only when one has been created.
		if (userRefundRequest != null) {
			userRefundRequest.cancel();
		}
	}

	@Override
	public void onUserClickTipButton() {
	}
}
