/*
 * Hosts the wallet screen. It sets up an action bar with a title and a right-hand button that
 * opens the bill history screen, and calls setUpdateState(false) on the shared PersonalLocalData.
 * On a fresh start it adds the wallet fragment to the container. It also listens to the tip
 * dialog, so tapping that dialog's button asks the fragment to redraw its figures.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.PopTipFragmentDialog;
import com.ixlatra.o2o.student.R;

//个人钱包中心视图
public class PersonalWalletActivity extends ActionBarActivityUMengAnalytics implements PopTipFragmentDialog.OnUserClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_wallet);
		mActionBar = new O2OActionBar(this);
		mActionBar.setTitle(R.string.personal_title_wallet);
		PersonalLocalData.getInstance().setUpdateState(false);//允许更新本地数据的账号信息
		setHistoryBillListBtnListener();
		// After recreation the fragment manager restores the fragment, so adding it again would
		// stack a duplicate. mWalletFragment is only set on this path, so after a restore it is
		// null and onUserClickTipButton skips the refresh.
		if (savedInstanceState == null)
		{
			mWalletFragment = new PersonalWalletFragment();
			getSupportFragmentManager().
					beginTransaction().add(R.id.container, mWalletFragment).
					commit();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = true;
		int id = item.getItemId();
		// The up arrow simply finishes this screen. Any other item is left to the base class.
		if (id == android.R.id.home)
		{
			finish();
		} else
		{
			retValue = super.onOptionsItemSelected(item);
		}
		return (retValue);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}//end onResume


	/**
	 * Called by PopTipFragmentDialog when its button is tapped. The fragment redraws only if the
	 * local data already reports updated.
	 */
	@Override
	public void onUserClickTipButton() { if (mWalletFragment != null) mWalletFragment.upDateDisplayContent(); }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (userRefundRequest != null) userRefundRequest.cancel();
	}

	private void setHistoryBillListBtnListener()
	{
		String btnText = getString(R.string.personal_order_List);
		mActionBar.setRightButton(btnText, null, new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Intent billsIntent = new Intent(PersonalWalletActivity.this, PersonalBillsDetailsActivity.class);
				PersonalWalletActivity.this.startActivity(billsIntent);
			}
		});
	}

	private O2OActionBar              mActionBar;
	private PersonalWalletFragment    mWalletFragment;
	private O2OJsonRequest            userRefundRequest;
}
