/*
 * Shows the result of a refund. The activity reads the refund amount from its launching intent and
 * titles the action bar. On first creation it adds a fragment that shows the amount and closes the
 * screen when its finish button is pressed. The fragment also stores the amount in its arguments,
 * so an instance the fragment manager re-creates can read it back.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;

public class PersonalRefundResultActivity extends ActionBarActivityUMengAnalytics {

    private O2OActionBar mActionBar;

    /**
     * Whole refund amount from the launching intent; it stays 0 when the extra is missing.
     */
    private int mRefundReal = 0;

    /**
     * 生命周期
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_container);
        mRefundReal = getIntent().getIntExtra(PersonalRefundActivity.FIELD_KEY_REFUND_AMOUNT, 0);
        // ActionBar
        mActionBar = new O2OActionBar(this);
        mActionBar.setTitle(R.string.personal_refundresult_title);
        mActionBar.setRightButton("", null, null);
        mActionBar.setDisplayBackButton(false);

        // After a re-creation the fragment manager restores the fragment it already had, so adding
        // here again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment(mRefundReal)).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the screen has an options menu with nothing
        // in it.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home item closes this screen; every other item is passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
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

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends FragmentV4UMengAnalytics {

        private View mRootView;

        private TextView mRefundRealTV;

        private Button mFinishBtn;

        /**
         * Filled by the one-argument constructor and read again from the arguments in
         * onCreateView, which wins when arguments exist.
         */
        private int mRefundReal;

        /**
         * The fragment manager re-creates fragments through this no-argument constructor, so such
         * an instance gets its amount only from the restored arguments.
         */
        public PlaceholderFragment() {
        }

        /**
         * The amount is passed through the constructor and also kept in the arguments, from which
         * the fragment manager's re-created instance reads it back.
         */
        public PlaceholderFragment(int refundReal) {
            mRefundReal = refundReal;
            Bundle args = new Bundle();
            args.putInt(PersonalRefundActivity.FIELD_KEY_REFUND_AMOUNT, refundReal);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getArguments() != null) {
                // getInt returns 0 when the key is absent, so an empty arguments bundle shows ￥0.
                mRefundReal = getArguments().getInt(PersonalRefundActivity.FIELD_KEY_REFUND_AMOUNT);
            }
            mRootView = inflater.inflate(R.layout.fragment_refund_result, container, false);
            initView();
            updateDisplay();
            setFinishBtnClickListener();
            return mRootView;
        }

        private void initView() {
            mRefundRealTV = (TextView) mRootView.findViewById(R.id.refund_sum_text);
            mFinishBtn = (Button) mRootView.findViewById(R.id.finish_refund_btn);
            TextView arrivalTimeTV = (TextView) mRootView.findViewById(R.id.arrival_time);
            // INVISIBLE hides the arrival time but keeps its layout space, so the other views do
            // not shift.
            arrivalTimeTV.setVisibility(View.INVISIBLE);
        }

        private void updateDisplay() {
            if (mRefundRealTV != null) {
                // %d prints the whole number with no decimals, e.g. 150 becomes "￥150".
                String refundSum = String.format("￥%d", mRefundReal);
                mRefundRealTV.setText(refundSum);
            }
        }

        private void setFinishBtnClickListener() {
            mFinishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing the host activity is the screen's exit, besides the home item.
                    getActivity().finish();
                }
            });
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }

}
