/*
 * Lets the user withdraw money from the available balance and offers a way to phone a contact. The
 * activity only sets up the action bar and hosts PlaceholderFragment, which does the work. When
 * its view is created, the fragment reads the available amount from PersonalLocalData once, shows
 * it as the field hint, validates the typed amount against it and sends a refund request. On
 * success it lowers the local available balance, flags the account sum for refresh, and opens
 * PersonalRefundResultActivity with the amount before finishing this screen.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.PopDialConfirmFragmentDialog;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;

import org.json.JSONObject;

public class PersonalRefundActivity extends ActionBarActivityUMengAnalytics {
	/**
	 * A value for int refundAmount passed from PersonalRefundActivity to
	 * PersonalRefundResultActivity
	 */
	public static final String FIELD_KEY_REFUND_AMOUNT = "refundAmount";

	private O2OActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_container);
		mActionBar = new O2OActionBar(this);
		mActionBar.setTitle(R.string.personal_btn_monyback);
		mActionBar.setRightButton("", null, null);

		// The fragment is added only on first creation; on re-creation the fragment manager
		// restores the existing one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public static class PlaceholderFragment extends FragmentV4UMengAnalytics
			implements PopDialConfirmFragmentDialog.OnDialSelResultListener {
		private EditText mRefundSumET;
		private TextView mContactTATV;
		Button mNextButton;
		O2OJsonRequest mRefundRequest;
		/**
		 * The available balance is read once in onCreateView, and checkUserInput compares the
		 * requested amount against this snapshot.
		 */
		private int mRefundSum=0;
		/**
		 * Holds the amount that passed checkUserInput; it is sent in the request and, on success,
		 * subtracted locally and passed to the result screen.
		 */
		int mRefundReal=0;
		private View mRootView;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mRootView = inflater.inflate(R.layout.fragment_personal_refund, container, false);
			initView();
			mRefundSum = PersonalLocalData.getInstance().getAvailableMoney();
			updateRefundSumHintDisplay(mRefundSum);
			setNextBtnClickListener();
			setContactTAClickListener();
			return mRootView;
		}

		private void initView() {
			mRefundSumET = (EditText) mRootView.findViewById(R.id.editText_refund_sum);
			mNextButton = (Button) mRootView.findViewById(R.id.refund_confirm_btn);
			mContactTATV = (TextView) mRootView.findViewById(R.id.connect_ta);	
		}
		
		private void updateRefundSumHintDisplay(int sum) {
			if (mRefundSumET != null) {
				// Shows the balance as the field hint in yuan; a balance of 120 reads 当前可提现金额120元.
				String sumText = String.format("当前可提现金额%d元",sum);
				mRefundSumET.setHint(sumText);
			}
		}

		private void setNextBtnClickListener() {
			mNextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (!checkUserInput()) {
						return;
					}

					// The request is built only after the input checks pass, so mRefundReal holds
					// the validated amount.
					mRefundRequest = StudentJsonRequestManager.getInstance()
							.createParentRefundRequest(new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject json) {
									// A response that arrives after the fragment has left its
									// activity is dropped, since getActivity() and the views can
									// no longer be used.
									if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
										return;
									}

									O2OJsonResponse response = new O2OJsonResponse(json);
									if (response.isSuccessful()) {
										// The local available balance is lowered by the refunded
										// amount before the result screen opens.
										PersonalLocalData.getInstance()
												.subAvailableAccount(mRefundReal);

										PersonalLocalData.getInstance()
												.setNeedRefreshAccountSum();
										Intent refundIntent = new Intent(getActivity(),
												PersonalRefundResultActivity.class);
										refundIntent.putExtra(FIELD_KEY_REFUND_AMOUNT, mRefundReal);
										startActivity(refundIntent);
										getActivity().finish();
									} else {
										// The button is re-enabled on any failure so the user can
										// try again; it was disabled when the request was sent.
										mNextButton.setEnabled(true);
										Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT)
												.show();
									}

								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
										return;
									}

									mNextButton.setEnabled(true);
									Toast.makeText(getActivity(), R.string.personal_net_hint, Toast.LENGTH_SHORT)
											.show();

								}
							}, mRefundReal);
					mRefundRequest.commit();
					// Disabled while the request is pending, which blocks a second refund from
					// repeated taps.
					mNextButton.setEnabled(false);
				}

			});
		}

		private void setContactTAClickListener() {
			mContactTATV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					String atPhone = PersonalLocalData.getInstance().getATPhone();

					// With no contact number, a hint is shown instead of the dial dialog.
					if (TextUtils.isEmpty(atPhone)) {
						Toast hint_toast = Toast.makeText(getActivity(), R.string.personal_taphoneempty_hint,
								Toast.LENGTH_SHORT);
						hint_toast.setGravity(Gravity.CENTER, 0, 0);
						hint_toast.show();
						return;
					}
					// The dialog reports the user's choice back to this fragment through
					// onUserDialSelect.
					PopDialConfirmFragmentDialog dialog = new PopDialConfirmFragmentDialog(PlaceholderFragment.this);
					dialog.setPhoneNumber(atPhone);
					dialog.show(getActivity().getSupportFragmentManager(), "ConfirmDialog");

				}
			});
		}

		/**
		 * Returns true only for a trimmed integer from 1 to mRefundSum, and each rejection shows a
		 * centred toast and clears the field. For example, with 100 available, "150" fails with
		 * the not-enough hint and "100" passes.
		 */
		final boolean checkUserInput() {
			boolean ret = false;
			String text = mRefundSumET.getText().toString().trim();
			if (text.isEmpty()) {
				Toast toast = Toast.makeText(getActivity(), R.string.personal_refunsumempty_hint, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mRefundSumET.setText("");
				return ret;
			}

			// mRefundReal is overwritten on every check, even one that fails, but it is sent only
			// after a check returns true.
			mRefundReal = 0;
			try {
				mRefundReal = Integer.valueOf(text);
			} catch (Exception e) {
				Toast toast = Toast.makeText(getActivity(), R.string.personal_sumcount_hint, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mRefundSumET.setText("");
				return false;
			}

			if (mRefundReal <= 0) {
				Toast toast = Toast.makeText(getActivity(), R.string.personal_sumcount_hint, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mRefundSumET.setText("");
			} else if (mRefundReal > mRefundSum) {
				Toast toast = Toast.makeText(getActivity(), R.string.personal_notenoughmony_hint, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mRefundSumET.setText("");
			} else {
				ret = true;
			}

			return ret;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Cancelling keeps a pending refund response from reaching the listeners after the
			// fragment is destroyed.
			if (mRefundRequest != null) {
				mRefundRequest.cancel();
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onUserDialSelect(boolean confirm) {
			if (confirm) {
				// The number is read again at confirm time rather than kept from the click, and an
				// empty number places no call.
				String atPhone = PersonalLocalData.getInstance().getATPhone();

				if (!TextUtils.isEmpty(atPhone)) {
					// ACTION_CALL dials directly instead of opening the dialer, which Android
					// allows only with the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + atPhone));
					startActivity(intent);
				}

			}
		}

	}

}
