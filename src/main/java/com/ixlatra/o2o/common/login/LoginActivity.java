/*
 * Collects a phone and password, checks that neither is empty, then sends one login request
 * through the shared request manager while the shared loading dialog covers the screen. The reply
 * is wrapped in O2OJsonResponse. Success hands its data to onLoginSuccess, failure toasts the
 * server message, and a network error toasts a fixed message. mLoginRequest is non-null only while
 * a request is in flight, and that is what onDestroy checks.
 */
package com.ixlatra.o2o.common.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.R;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.O2ODialogManager;

import org.json.JSONObject;

/**
 * Login with phone and password. A good login stores the user, broadcasts "login" and returns
 * RESULT_OK with the "return_target" extra it was started with.
 */
public class LoginActivity extends ActionBarActivityUMengAnalytics {

    private EditText mPhoneView;
    private EditText mPasswordView;
    private O2OJsonRequest mLoginRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        new O2OActionBar(this).setTitle(R.string.common_login_title);

        mPhoneView = (EditText) findViewById(R.id.login_phone);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        // The starter can prefill both fields with "phone" and "password" extras; an absent extra
        // leaves the field empty.
        mPhoneView.setText(getIntent().getStringExtra("phone"));
        mPasswordView.setText(getIntent().getStringExtra("password"));
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a request still in flight needs cleanup here. A cancelled Volley request delivers
        // to neither listener, so the dialog those listeners would have dismissed is closed here
        // instead.
        if (mLoginRequest != null) {
            mLoginRequest.cancel();
            O2ODialogManager.dismiss();
        }
    }

    private void attemptLogin() {
        // The phone is trimmed but the password is not, so spaces count as password characters and
        // a password of only spaces passes the check.
        String phone = mPhoneView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // The phone is checked first, so only the first empty field gets the error and the focus.
        if (TextUtils.isEmpty(phone)) {
            mPhoneView.setError(getString(R.string.common_error_phone_empty));
            mPhoneView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.common_error_password_empty));
            mPasswordView.requestFocus();
            return;
        }

        O2ODialogManager.show(this);
        mLoginRequest = O2OJsonRequestManager.getInstance().createLoginRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Cleared before anything else so that onDestroy no longer sees a pending
                        // request.
                        mLoginRequest = null;
                        O2ODialogManager.dismiss();
                        O2OJsonResponse response = new O2OJsonResponse(json);
                        if (response.isSuccessful()) {
                            onLoginSuccess(response.getData());
                        } else {
                            Toast.makeText(LoginActivity.this, response.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mLoginRequest = null;
                        O2ODialogManager.dismiss();
                        Toast.makeText(LoginActivity.this, R.string.message_network_exception,
                                Toast.LENGTH_SHORT).show();
                    }
                },
                phone, password);
        mLoginRequest.commit();
    }

    private void onLoginSuccess(JSONObject data) {
        // The user is stored before the broadcast, so receivers of "login" already see the
        // logged-in state.
        UserLocale.getInstance().login(data);
        sendBroadcast(new Intent("login"));
        Intent result = new Intent();
        // Echoes the starter's return target, or null if none was given, so the caller can tell
        // where to go next.
        result.putExtra("return_target", getIntent().getStringExtra("return_target"));
        setResult(RESULT_OK, result);
        finish();
    }
}
