/*
 * Runs the recharge flow, starting when the hosted PersonalPayFragment validates an amount and
 * calls onRecharge. onRecharge records the amount, shows a progress dialog and sends a recharge
 * request to the server. A successful reply that carries a trade number "tn" starts the UnionPay
 * payment screen through startUnionPay, and that screen's outcome comes back in onActivityResult.
 * There the pay_result extra decides the analytics event, whether the amount is credited to
 * PersonalLocalData's wallet and available balances, and the result code handed to the caller
 * before the activity finishes. charge_count is the state shared across these steps, and it
 * survives re-creation through onSaveInstanceState.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.O2OUMengDefine;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;

public class PersonalPayActivity extends ActionBarActivityUMengAnalytics
    implements PersonalPayFragment.OnRechargeListener {
    private Context mContext = null;
    /**
     * Created in onRecharge and dismissed by whichever request listener runs, or by onDestroy if a
     * listener returns early because the activity is finishing.
     */
    private ProgressDialog mLoadingDialog = null;
	/**
	 * Amount of the recharge in progress. It is set in onRecharge, kept across re-creation, and read
	 * in onActivityResult to credit local balances and report the event, then reset to 0.
	 */
	private int charge_count =0;
	/**
	 * Kept so that onDestroy can cancel a request that is still in flight.
	 */
	private O2OJsonRequest userRechargeRequest;
    /**
     * Only read in startUnionPay, which overwrites it first, so the initial value is never passed
     * to the payment SDK.
     */
    private String mMode = "01";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_pay);

        Log.d("PersonalPayActivity", "onCreate");
        mContext = this;
        // A re-created screen (e.g. while the payment screen is open) keeps the amount in progress.
        charge_count = savedInstanceState == null ? 0 : savedInstanceState.getInt("charge_count");

        O2OActionBar actionBar = new O2OActionBar(this);
        actionBar.setTitle(R.string.personal_btn_recharge);
        actionBar.setRightButton("", null, null);

        // The fragment is added only on first creation; after re-creation the fragment manager
        // restores the existing one, and adding another would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            Log.d("PersonalPayActivity", "创建PersonalPayFragment");
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, new PersonalPayFragment())
                .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate, so the amount is still known when the payment result
        // reaches a re-created instance.
        outState.putInt("charge_count", charge_count);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        // The action bar's home button closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

	/**
	 * Sends charge_count as text, so it must run before onActivityResult resets charge_count to 0;
	 * for example, an amount of 200 goes out as money "200".
	 */
	private void reportRechargeUMEvent(String result, String reason) {
		O2OUMengDefine.RechargeUMEvent umEvent = new O2OUMengDefine.RechargeUMEvent();
		umEvent.money = Integer.toString(charge_count);
		umEvent.result = result;
		umEvent.reason = reason;
		umEvent.send(this);
	}

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // If the payment screen closes without returning data, charge_count and the result stay
        // untouched and the activity stays open.
        if (data == null) {
            return;
        }

        // pay_result的值分别代表
        // success : 支付成功
        // fail :支付失败
        // cancel : 取消支付
        int pay_result = 1;
        // An unrecognised value leaves pay_result at 1 and sends no analytics event, but the
        // activity still finishes with that code.
        String str = data.getExtras().getString("pay_result");

        if (str.equalsIgnoreCase("success")) {
            pay_result = 10;

			reportRechargeUMEvent("success", "");
            // Only a successful payment credits the amount locally, to both the wallet balance and
            // the available balance.
            PersonalLocalData.getInstance().addWalletAccount(charge_count);
            PersonalLocalData.getInstance().addAvailableAccount(charge_count);

        } else if (str.equalsIgnoreCase("fail")) {
			reportRechargeUMEvent("fail", "fail");
            pay_result = 11;
        } else if (str.equalsIgnoreCase("cancel")) {
			reportRechargeUMEvent("fail", "cancel");
            pay_result = 12;
        }

        setResult(pay_result, null);
		// Cleared once the result is delivered, so a stale amount cannot be credited or reported
		// again.
		charge_count = 0;
        finish();
    }

   	@Override
    public void onRecharge(int sum_count) {
        // Stored before the request is sent because the amount is needed again only after the
        // payment screen returns.
        charge_count = sum_count;

        String msg_hint = mContext.getString(R.string.personal_recharge_hint);
        mLoadingDialog = ProgressDialog.show(
            mContext, "", msg_hint, true);

        userRechargeRequest = O2OJsonRequestManager.getInstance().createRechargeRequest(
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    // A response that arrives after finish() is dropped; onDestroy dismisses the
                    // dialog in that case.
                    if (isFinishing()) {
                        return;
                    }

                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }

                    O2OJsonResponse res = new O2OJsonResponse(json);
                    // A successful reply also needs a non-empty trade number before the payment
                    // screen can start; otherwise a hint is shown and the user stays on this
                    // screen.
                    if (res.isSuccessful()) {
                        final String tradeNumber = getResponseTN(res.getData());
                        if (tradeNumber.isEmpty() == false) {
                            ((PersonalPayActivity)mContext).startUnionPay(tradeNumber);
                        } else {
                            Toast.makeText(mContext, R.string.personal_tnfaild_hint,
                           	    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                       Toast.makeText(mContext, res.getMessage(),
                       	    Toast.LENGTH_SHORT).show();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isFinishing()) {
                        return;
                    }

                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }

                    Toast.makeText(mContext, R.string.personal_paynetfaile_hint,
                       Toast.LENGTH_SHORT).show();
                }
            },
            sum_count);
        // Sends the request; whichever listener fires then dismisses the loading dialog.
        userRechargeRequest.commit();
   	}

    public void startUnionPay( final String tn) {
        // The mode passed to the payment SDK is "01" in the simulate environment and "00"
        // otherwise.
        if(AppController.isInSimulateEnvironment()) {
            mMode = "01";
        } else {
            mMode = "00";
        }

	    // Opens the payment screen for the given trade number; its outcome returns through
	    // onActivityResult.
	    UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, tn,
            mMode);
    }

    /**
     * Returns the "tn" string, or "" when data is null or has no "tn" key; the response listener
     * treats "" as a failure.
     */
    private String getResponseTN(JSONObject data) {
        String tradeNumber = "";

        if (data != null) {
            if (data.has("tn")) {
                tradeNumber = data.optString("tn");
            }
        }

        return tradeNumber;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a late response from reaching the listeners after the activity is gone,
        // and dismissing the dialog keeps its window from outliving the activity.
        if (userRechargeRequest != null) {
            userRechargeRequest.cancel();
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

}
