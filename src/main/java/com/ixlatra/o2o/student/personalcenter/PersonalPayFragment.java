/*
 * Shows the recharge amount form and checks the typed amount before handing it to the host
 * activity through OnRechargeListener. The check runs when the recharge button is clicked: the
 * trimmed text must parse as an int from 1 to 50000. Each rejected input shows a centred hint
 * toast and clears the field.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.R;

public class PersonalPayFragment extends FragmentV4UMengAnalytics{
	private EditText  mSumedit;
	
	/**
	 * The framework needs a public no-argument constructor so it can re-create the fragment after
	 * a configuration change or a process restart.
	 */
	public PersonalPayFragment() {
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("PersonalPayFragment", "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PersonalPayFragment", "onCreate");
    }

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal_pay, container, false);

		Log.d("PersonalPayFragment", "onCreateView");
		mSumedit = (EditText) rootView.findViewById(R.id.editText_sum);
		setRechargeButtonListener(rootView);
		setEditTextListener(rootView);
		return rootView;
	}
	
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("PersonalPayFragment", "onViewCreated");

        getView();
    }

	private void setRechargeButtonListener(View rootView) {
		Button rechargebutton = (Button) rootView.findViewById(R.id.pay_mony_btn);
		rechargebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If the host does not implement OnRechargeListener, the click does nothing and
				// shows no hint.
				if (getActivity() instanceof OnRechargeListener) {
					String text = mSumedit.getText().toString().trim();
					if (text.isEmpty()) {
						Toast hint_toast = Toast.makeText(getActivity(), R.string.personal_sumempty_hint,
								Toast.LENGTH_SHORT);
						hint_toast.setGravity(Gravity.CENTER, 0, 0);
						hint_toast.show();
						mSumedit.setText("");
					} else {
						int sum_count = 0;
						try {
							// Parsing fails for decimals such as "12.5" and for values beyond the
							// int range such as "3000000000"; both get the same hint as a
							// non-positive amount.
							sum_count = Integer.valueOf(text);
						} catch (Exception e) {
							Toast hint_toast = Toast.makeText(getActivity(), R.string.personal_sumcount_hint,
									Toast.LENGTH_SHORT);
							hint_toast.setGravity(Gravity.CENTER, 0, 0);
							hint_toast.show();
							mSumedit.setText("");
							return;
						}

						if (sum_count <= 0) {
							Toast hint_toast = Toast.makeText(getActivity(), R.string.personal_sumcount_hint,
									Toast.LENGTH_SHORT);
							hint_toast.setGravity(Gravity.CENTER, 0, 0);
							hint_toast.show();
							mSumedit.setText("");
						} else if (sum_count > 50000) {
							Toast hint_toast = Toast.makeText(getActivity(), R.string.personal_sumcountex_hint,
									Toast.LENGTH_SHORT);
							hint_toast.setGravity(Gravity.CENTER, 0, 0);
							hint_toast.show();
							mSumedit.setText("");
						} else {
							((OnRechargeListener) getActivity()).onRecharge(sum_count);
						}

					}

				}

			}
		});
	}
	
	private void setEditTextListener(View rootView) {
		if (mSumedit != null) {
			mSumedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View view, boolean isfocus) {
					EditText clickEditText = (EditText)view;
					String text = clickEditText.getText().toString().trim();
					if (!isfocus) {
						if ((text.length()==0)|| text.equals("请输入您的名字")) {
						}
					}
					
				}
			});
		}
	}
	
	/**
	 * The host activity implements this, and the fragment calls it only with an amount from 1 to
	 * 50000.
	 */
	public interface OnRechargeListener {
		void onRecharge(int sum);

	}

	
}
