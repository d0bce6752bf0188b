/*
 * Shows the wallet's account total and available money. On view creation and on every resume it
 * fetches the user profile, unless the local data is already updated or a fetch is still running.
 * A successful fetch stores the data in the shared PersonalLocalData singleton and then redraws.
 * Redrawing runs a count-up: a Timer sends nine stepped values to a main-thread Handler, which
 * writes them to the total view and, after the last step, shows the available money and stops the
 * timer. The buttons open the recharge screen (its result appears in a tip dialog), the refund
 * screen and CanAppointmentActivity.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.PopTipFragmentDialog;
import com.ixlatra.o2o.student.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

//财务中心内容视图
public class PersonalWalletFragment extends FragmentV4UMengAnalytics
{
	// result codes returned by the pay screen
	private static final int PAY_RESULT_CODE_SUCCESS = 10;
	private static final int PAY_RESULT_CODE_FAILED  = 11;
	private static final int PAY_RESULT_CODE_CANCEL  = 12;

	@Override
	public void onAttach(Activity activity) { super.onAttach(activity); }

	@Override
	public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_personal_wallet, container, false);
		initView();
		upDateDataFromNet();//更新数据
		setButtonClickListener();
		upDateDisplayContent();
		return mRootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		upDateDataFromNet();
		// The flag is read and then reset, so the count-up replays once after another screen
		// changed the balance.
		if(PersonalLocalData.getInstance().isNeedRefreshAccountSum())
		{
			upDateDisplayContent();
			PersonalLocalData.getInstance().resetNeedRefreshAccountSum();
		}

	}//end onResume

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Log.d("PersonalWalletFragment", "onCreateView");
	}

	private void initView()
	{
		mMoneySumTV = (TextView) mRootView.findViewById(R.id.mony_sum);
		mMoneyAvailableTV = (TextView) mRootView.findViewById(R.id.mony_usefull);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		String msg = "";
		switch (resultCode)
		{
			// Any other result code, such as the one from a back press, leaves msg empty and no
			// dialog is shown.
			case PAY_RESULT_CODE_SUCCESS:
				msg = getString(R.string.personal_pay_success);
				break;
			case PAY_RESULT_CODE_FAILED:
				msg = getString(R.string.personal_pay_faild);
				break;
			case PAY_RESULT_CODE_CANCEL:
				msg = getString(R.string.personal_pay_cancel);
				break;
		}

		if (!msg.isEmpty()) {
			PopTipFragmentDialog dialog = new PopTipFragmentDialog();
			dialog.setHintText(msg);
			// The dialog is shown through the activity's framework fragment manager, not the
			// support one.
			dialog.show(getActivity().getFragmentManager(), "TipPayResultDialog");
		}
	}

	public void upDateDisplayContent()
	{
		if (PersonalLocalData.getInstance().isUpdate())
		{
			startDisplayAccountAnimation();
			setRefundButtonDisplayState();
		}
	}

	private void setButtonClickListener()
	{
		if (mRootView != null)
		{
			Button rechargebutton = (Button) mRootView.findViewById(R.id.add_mony_btn);
			rechargebutton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					// The request code is 0. onActivityResult ignores it and switches on
					// resultCode only.
					int requestCode = 0;
					Intent payIntent = new Intent(getActivity(), PersonalPayActivity.class);
					startActivityForResult(payIntent, requestCode);
				}//end onClick
			});

			Button refundButton = (Button) mRootView.findViewById(R.id.mony_back_btn);
			refundButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					Intent refundIntent = new Intent(getActivity(), PersonalRefundActivity.class);
					PersonalWalletFragment.this.startActivity(refundIntent);
				}//end onClick
			});
			LinearLayout availableMoneyLayout = (LinearLayout) mRootView.findViewById(R.id.available_mony_layout);
			availableMoneyLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					Intent canAppointmentIntent = new Intent(getActivity(), CanAppointmentActivity.class);
					PersonalWalletFragment.this.startActivity(canAppointmentIntent);
				}//end onClick
			});
		}
	}

	private void updateSumDisplay(int sum_int)
	{
		// Values below 1, including negatives, display as 0.
		if (sum_int < 1) sum_int = 0;
		final String sum_text = String.format("%d", sum_int);

		if (mMoneySumTV != null) mMoneySumTV.setText(sum_text);
		
	}
	private void updateAvailableMoneyDisplay(int sum)
	{
		// The available money gets a yen sign, while the total is shown as plain digits.
		final String sum_text = String.format("￥%d", sum);
		if (mMoneyAvailableTV != null)
		{
			mMoneyAvailableTV.setText(sum_text);
		}
	}

	public void startDisplayAccountAnimation()
	{
		// Resetting both fields makes each call restart from step 1 and show the available money
		// once per run.
		timer_count = 1;
		updateSumDisplay(0);

		mIsAvailableMoneyDisplayed = false;
		final int period = 100;
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// This runs on the Timer's background thread, so it only computes values and
				// leaves view updates to handler.
				if (PersonalLocalData.getInstance().isUpdate() && (timer_count <= total_count))
				{
					int account_sum = PersonalLocalData.getInstance().getWalletAccount();
					// Example with total_count 9 and an account of 100: integer steps send 11, 22,
					// …, 88, then 900/9 = 100. After the ninth send, timer_count is 10. An account
					// of 9 or less, such as 5, is sent once as is, and timer_count jumps to 10 to
					// end the run.
					if (account_sum > total_count)
					{
						Message msg = new Message();
						msg.what = (timer_count * account_sum) / total_count;
						// Counted before sending, so the handler sees the new count even if it runs first.
						timer_count++;
						handler.sendMessage(msg);
					} else
					{
						Message msg = new Message();
						msg.what = account_sum;
						timer_count = total_count + 1;
						handler.sendMessage(msg);
					}
				}
			}
		};
		// Any earlier run is cancelled so two timers never write the same view.
		if (mTimer != null) mTimer.cancel();
		mTimer = new Timer();
		// The first tick is immediate and later ticks come every 100 ms, so nine steps take about
		// 0.8 s.
		mTimer.schedule(task, 0, period);
	}

	public void setRefundButtonDisplayState()
	{
		// The condition reduces to this: hide the button when the data is not updated or less than
		// 1 is available. INVISIBLE keeps its layout space.
		if (!PersonalLocalData.getInstance().isUpdate() || (PersonalLocalData.getInstance().isUpdate() && (PersonalLocalData.getInstance().getAvailableMoney() < 1)))
		{
			mRootView.findViewById(R.id.mony_back_btn).setVisibility(View.INVISIBLE);
		} else
		{
			mRootView.findViewById(R.id.mony_back_btn).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, the
	 * main thread, so handleMessage may touch views.
	 */
	Handler handler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			updateSumDisplay(msg.what);
			// timer_count is past total_count only after the final value was sent.
			if (timer_count > total_count)
			{
				if (!mIsAvailableMoneyDisplayed)
				{
					int availableSum = PersonalLocalData.getInstance().getAvailableMoney();
					updateAvailableMoneyDisplay(availableSum);
					mIsAvailableMoneyDisplayed = true;
				}
				mTimer.cancel();
			}
		}
	};

	/**
	 * timer_count is shared by the timer thread and the handler. total_count is the number of
	 * count-up steps.
	 */
	private int    timer_count     = 1;
	private final  int total_count = 9;
	private        Timer    mTimer;
	private View     mRootView;
	private TextView mMoneySumTV;
	private TextView mMoneyAvailableTV;
	private boolean mIsAvailableMoneyDisplayed = false;

	private O2OJsonRequest userRefundRequest;
	private O2OJsonRequest userProfileRequest;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (userRefundRequest != null) userRefundRequest.cancel();
		if (userProfileRequest != null) userProfileRequest.cancel();
		// Ending the update state here dismisses a loading dialog whose callback was dropped by
		// the guards below.
		setUpdateDataEnd();
		if (mTimer != null) mTimer.cancel();
	}

	private void upDateDataFromNet()
	{
		// The in-process check stops onResume, which follows onCreateView, from issuing a second
		// request while the first is pending.
		if (!PersonalLocalData.getInstance().isUpdate() && !isDataUpdateInProcess())
		{
			// 获取数据。
			userProfileRequest = O2OJsonRequestManager.getInstance().createUserProfileRequest(new Response.Listener<org.json.JSONObject>()
			{
				@Override public void onResponse(JSONObject json)
				{
					// Callbacks can arrive after the fragment has left its activity; these checks
					// drop the response in that case.
					if (getActivity() == null) return;
					if (getActivity().isFinishing()) return;
					if (!isAdded()) return;

					O2OJsonResponse res = new O2OJsonResponse(json);
					if (res.isSuccessful())
					{
						restoreOriginFragment();
						PersonalLocalData.getInstance().upDateData(res.getData());
						upDateDisplayContent();
					}else
					{
						Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
					}
					// Success and server-side failure both clear the in-process flag, so a later
					// resume can fetch again.
					setUpdateDataEnd();
				}
			}, new Response.ErrorListener()
			{
				@Override public void onErrorResponse(VolleyError error)
				{
					if (getActivity() == null) return;
					if (getActivity().isFinishing()) return;
					if (!isAdded()) return;
					setUpdateDataEnd();
					// The base class shows its network-error view, with a retry that calls
					// upDateDataFromNet again.
					showNetworkExceptionFragment();
				}
			});

			userProfileRequest.commit();
			// Volley delivers callbacks later on the main thread, so the flag and dialog are set
			// before either callback runs.
			setUpdateDataStart();
		}
	}

	private void showNetworkExceptionFragment()
	{
		super.showNetworkExceptionFragment(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				upDateDataFromNet();
			}
		});
	}

	private boolean           mIsUpdateDataInProcess = false;
	private ProgressDialog    mLoadingDialog         = null;

	private void setUpdateDataStart()
	{
		String msg_hint = getActivity().getString(R.string.personal_netreq_inprocess);
		// Indeterminate dialog that stays up until setUpdateDataEnd. It needs an attached
		// activity.
		mLoadingDialog = ProgressDialog.show(getActivity(), "", msg_hint, true);
		mIsUpdateDataInProcess = true;
	}

	private boolean isDataUpdateInProcess()
	{
		return mIsUpdateDataInProcess;
	}

	private void setUpdateDataEnd()
	{
		// If no dialog was shown or it is already gone, only the flag changes.
		mIsUpdateDataInProcess = false;
		if (mLoadingDialog != null)
			if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
	}
}
