/*
 * Shows the student's bill history as a paged list that loads further pages on demand. On a fresh
 * start, the activity sets up the action bar, clears the shared PersonalBillsLogData singleton and
 * adds PlaceholderFragment. The fragment requests one page at a time through
 * StudentJsonRequestManager and merges each successful reply into the singleton. It then copies
 * the merged records into mBillsArray and refreshes the adapter and the list footer. A busy flag
 * and a modal loading dialog stop requests from overlapping, and the callbacks clear them. A
 * network error brings up an inherited error view whose click restarts loading from the first
 * page.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.RefreshListView;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;

import org.json.JSONObject;

public class PersonalBillsDetailsActivity extends ActionBarActivityUMengAnalytics {

    private O2OActionBar     mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_container);
        mActionBar = new O2OActionBar(this);
        // The title uses the order-list string resource, although the list below shows bill
        // records.
        mActionBar.setTitle(R.string.personal_order_List);
        mActionBar.setRightButton("",null,null);
		// A null bundle means a fresh start. Only then is the singleton cleared and the fragment
		// added; on recreation the fragment manager restores the fragment and the records gathered
		// so far are kept.
		if (savedInstanceState == null) {
			//向页面展示控件对象
            PersonalBillsLogData.getInstance().resetBillsInfo();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without inflating any items, so no menu entries are added.
		return true;
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();
        // The home id belongs to the action bar's up button, which closes this screen instead of
        // navigating elsewhere.
        if (itemId == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart(){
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
	public static class PlaceholderFragment extends FragmentV4UMengAnalytics
                                                implements RefreshListView.RefreshListener {

        /**
         * Fields shared between onCreateView, the network callbacks and the adapter; mInflater and
         * mContext are saved for building rows later.
         */
        private View mRootView;
        private RefreshListView mOrderListView;
        private BaseAdapter     mBillsAdapter;
        LayoutInflater mInflater;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

            mInflater = inflater;

            mRootView = inflater.inflate(R.layout.fragment_billsdetail_list, container, false);

            // The holders use this activity context to look up string and colour resources for
            // each row.
            mContext = getActivity();

            // Starts fetching the next page right away. The reply arrives later through a
            // callback, so the list is built from whatever the singleton already holds.
            upBillsLogInfoFromNet();

            // Fills mBillsArray before the adapter exists, so getCount has an array to read.
            // getBillsInfo never returns null, and after a reset the array is empty.
            updateDisplayData();

            mBillsAdapter = createBillListAdapter();
            mOrderListView = (RefreshListView)mRootView.findViewById(R.id.bills_list);
            mOrderListView.setAdapter(mBillsAdapter);
            // Makes this fragment the list's RefreshListener, so loadMore fetches the next page.
            mOrderListView.setOnRefreshListener(this);

			return mRootView;
		}

        Context mContext;

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A callback after this returns early, so the loading dialog is closed here.
            setUpdateDataEnd();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

        }

        private void updateDisplayData() {
            // Takes a fresh copy of the merged records. The adapter reads only this copy, so later
            // adds to the singleton show up only after this runs again.
            mBillsArray = PersonalBillsLogData.getInstance().getBillsInfo();
        }

        /**
         * Called after each successful page. It refreshes the snapshot and, once the adapter
         * exists, sets the footer to its more-data or no-more-data state from the singleton's flag
         * before notifying the adapter.
         */
        final void updateListDisplay() {
            updateDisplayData();
            if (mBillsAdapter != null) {
                if (PersonalBillsLogData.getInstance().hasMoreData()) {
                    mOrderListView.addFootView();
                    mOrderListView.moreDataFootView();
                } else {
                    mOrderListView.noMoreDataFootView();
                }
                mBillsAdapter.notifyDataSetChanged();
            }

        }

        @Override
        public void loadMore() {
            upBillsLogInfoFromNet();
        }


        /**
         * Sends at most one page request at a time, and only while the singleton says more pages
         * remain. Otherwise it does nothing and shows no dialog.
         */
        final void upBillsLogInfoFromNet() {

            // While a request is in flight, further calls from loadMore or retry are ignored until
            // setUpdateDataEnd clears the flag.
            if (!isDataUpdateInProcess()) {

                int pageSize = PersonalBillsLogData.getInstance().getPageSize();
                int pageCurIndex = PersonalBillsLogData.getInstance().getCurpage();

                if (PersonalBillsLogData.getInstance().hasMoreData()) {
                    // The page sent is mCurpage + 1 because mCurpage counts completed pages from
                    // 0. After a reset it is 0, so page 1 is requested; after one successful page
                    // with more remaining, addCurPageIndex makes it 1, so page 2 is next.
                    O2OJsonRequest myBillsLogRequest = StudentJsonRequestManager.getInstance()
                            .createBillsHistoryRequest(new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject json) {
                                            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                                                // 页面已经退出或者不可见则不需要继续渲染
                                                return;
                                            }

                                            O2OJsonResponse res = new O2OJsonResponse(json);
                                            // On success any error view is removed first. The
                                            // order matters: addBillsInfo recomputes hasMoreData,
                                            // addCurPageIndex relies on that new flag, and
                                            // updateListDisplay reads it for the footer.
                                            if (res.isSuccessful()) {
                                                restoreOriginFragment();    // 移除错误页
                                                PersonalBillsLogData.getInstance().addBillsInfo(res.getData());
                                                PersonalBillsLogData.getInstance().addCurPageIndex();
                                                updateListDisplay();
                                            } else {
                                                // On a failed reply only the server message is
                                                // shown. The records and page index stay unchanged,
                                                // so the next loadMore asks for the same page again.
                                                Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                                            }

                                            setUpdateDataEnd();
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                                                // 页面已经退出或者不可见则不需要继续渲染
                                                return;
                                            }
                                            // Clears the busy state before showing the error view,
                                            // so its retry click can start a new request.
                                            setUpdateDataEnd();
                                            showNetworkExceptionFragment();
                                        }

                                    }, pageSize, pageCurIndex + 1);
                    myBillsLogRequest.commit();

                    // The busy flag is set right after commit. The callbacks run later and clear
                    // it through setUpdateDataEnd.
                    setUpdateDataStart();
                }
            }
        }

        /**
         * Both fields are set together in setUpdateDataStart and cleared in setUpdateDataEnd,
         * which the callbacks and onDestroy call.
         */
        private ProgressDialog      mLoadingDialog              = null;
        private boolean             mIsUpdateDataInProcess      = false;

        private void setUpdateDataStart() {
            // getActivity() must be non-null here, since the dialog and string need an attached
            // activity.
            String msg_hint = getActivity().getString(R.string.personal_netreq_inprocess);
            // This overload shows an indeterminate dialog that the user cannot cancel, so it stays
            // up until setUpdateDataEnd dismisses it.
            mLoadingDialog = ProgressDialog.show(getActivity(), "", msg_hint, true);
            mIsUpdateDataInProcess = true;
        }

        private boolean isDataUpdateInProcess() {
            return mIsUpdateDataInProcess;
        }

        /**
         * Dismisses the dialog only if it is showing, so a second call, such as from onDestroy
         * after a callback, finds nothing to dismiss.
         */
        final void setUpdateDataEnd() {
            mIsUpdateDataInProcess = false;
            if (mLoadingDialog != null && mLoadingDialog.isShowing())
                mLoadingDialog.dismiss();
        }


        /**
         * 网络异常
         */
        final void showNetworkExceptionFragment() {
            // The click handler empties the singleton before reloading. That resets the page index
            // to 0 and hasMoreData to true, so the retry always asks for page 1 again.
            super.showNetworkExceptionFragment(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PersonalBillsLogData.getInstance().resetBillsInfo();
                    upBillsLogInfoFromNet();
                }
            });
        }

        @SuppressLint("InflateParams")
        private BaseAdapter createBillListAdapter() {

            BaseAdapter adapter = null;

            adapter = new BaseAdapter() {

                @Override
                public int getCount() {

                    // Counts the snapshot, not the singleton, so the row count changes only when
                    // updateDisplayData or updateBillsList replaces the array.
                    return mBillsArray.length;
                }

                @Override
                public Object getItem(int position) {

                    // A position past the end yields null, not an exception.
                    return position < mBillsArray.length ? mBillsArray[position] : null;
                }

                @Override
                public long getItemId(int position) {

                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = null;

                    if (position < mBillsArray.length) {

                        // A new row is inflated for every call, and the holder is built fresh to
                        // match this position's bill type.
                        view = mInflater.inflate(R.layout.list_item_billshistory,null);

                        // The type string chooses the labels and colours that BillsUnitViewHolder
                        // applies.
                        String billType = mBillsArray[position].getBillType();

                        TextView payPos01TV = (TextView) view.findViewById(R.id.pay_info_1);
                        TextView payPos02TV = (TextView) view.findViewById(R.id.pay_info_2);
                        TextView billsDateTV = (TextView) view.findViewById(R.id.bill_date);
                        TextView priceTV = (TextView) view.findViewById(R.id.sum_count);

                        // 构建视图对象
                        BillsUnitViewHolder holder = new BillsUnitViewHolder(mContext,
                                billType,
                                payPos01TV, payPos02TV,
                                billsDateTV,
                                priceTV);
                        view.setTag(holder);
                        // 构建数据对象
                        InfoBillsDetail singleBill = mBillsArray[position];
                        holder.setBillsUnitDetail(singleBill);

                        if (position == mBillsArray.length - 1) {
                            TextView divider_line = (TextView)view.findViewById(R.id.dive_line);
                            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                            layoutParam.leftMargin = 0;
                            layoutParam.rightMargin = 0;
                            divider_line.setLayoutParams(layoutParam);
                        }
                    }


                    return view;
                }
            };


            return adapter;
        }


        /**
         * Swaps in a caller-supplied array and refreshes the rows. Unlike updateListDisplay, it
         * leaves the footer unchanged and does not read the singleton.
         */
        public void updateBillsList(InfoBillsDetail[] billsArray) {
            mBillsArray = billsArray;

            if (mBillsAdapter != null) {
                mBillsAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The snapshot read by the adapter; it is replaced by updateDisplayData and
         * updateBillsList.
         */
        InfoBillsDetail[] mBillsArray;


        /**
         * Keeps one row's text views and its bill type together, so setBillsUnitDetail can fill
         * them. Any null view is skipped.
         */
        static class BillsUnitViewHolder {

            private Context mContext;
            private String mBillType;
            private TextView mPayPos01TV;
            private TextView mPayPos02TV;
            private TextView mBillsDateTV;
            private TextView mPriceTV;

            public BillsUnitViewHolder(Context context,
                                       String         billType,
                                       TextView payPos01TV,
                                       TextView payPos02TV,
                                       TextView billsDate,
                                       TextView priceTV) {

                mContext = context;
                mBillType = billType;
                mPayPos01TV = payPos01TV;
                mPayPos02TV = payPos02TV;
                mBillsDateTV = billsDate;
                mPriceTV = priceTV;
            }

            public void setBillsUnitDetail(InfoBillsDetail billsUnit) {

                // Four types are recognised: "lesson" and "申诉退费" show the teacher line, while "充值"
                // and "提现" hide it and use a fixed label. For any other type only the date is set,
                // and the other views keep their layout defaults.
                if (mBillType.equals("lesson")) {

                    if (mPayPos01TV != null) {
                        mPayPos01TV.setText(billsUnit.getGradeCourse());
                        mPayPos01TV.setTextColor(mContext.getResources().getColor(R.color.normal_text_black));   // 黑色
                    }

                    if (mPayPos02TV != null) {
                        mPayPos02TV.setVisibility(View.VISIBLE);
                        // Appends 老师 to the teacher name, so a name "Li" becomes "Li老师".
                        String str_teacher = String.format("%s老师", billsUnit.getTeacherName());
                        mPayPos02TV.setText(str_teacher);
                    }

                    if (mPriceTV != null) {
                        mPriceTV.setText(billsUnit.getPrice());
                        // The price colour depends on the type: open_item_back for "lesson" and
                        // "提现", blue_green_text for "充值" and "申诉退费".
                        mPriceTV.setTextColor(mContext.getResources().getColor(R.color.open_item_back));
                    }

                } else if (mBillType.equals("充值")) {

                    if (mPayPos01TV != null) {
                        String str_Recharge = mContext.getResources().getString(R.string.personal_btn_recharge);
                        mPayPos01TV.setText(str_Recharge);
                        mPayPos01TV.setTextColor(mContext.getResources().getColor(R.color.normal_text_black));   // 黑色
                    }

                    if (mPayPos02TV != null) {
                        mPayPos02TV.setVisibility(View.GONE);
                    }

                    if (mPriceTV != null) {
                        mPriceTV.setText(billsUnit.getPrice());
                        mPriceTV.setTextColor(mContext.getResources().getColor(R.color.blue_green_text));
                    }

                } else if (mBillType.equals("提现")) {

                    if (mPayPos01TV != null) {
                        String str_moneyback = mContext.getResources().getString(R.string.personal_btn_monyback);
                        mPayPos01TV.setText(str_moneyback);
                        mPayPos01TV.setTextColor(mContext.getResources().getColor(R.color.normal_text_black));   // 黑色
                    }

                    if (mPayPos02TV != null) {
                        mPayPos02TV.setVisibility(View.GONE);
                    }

                    if (mPriceTV != null) {
                        mPriceTV.setText(billsUnit.getPrice());
                        mPriceTV.setTextColor(mContext.getResources().getColor(R.color.open_item_back));
                    }

                } else if (mBillType.equals("申诉退费")) {

                    if (mPayPos01TV != null) {
                        String str_appealback = mContext.getResources().getString(R.string.personal_appealback_hint);
                        mPayPos01TV.setText(str_appealback);
                        mPayPos01TV.setTextColor(mContext.getResources().getColor(R.color.open_item_back));
                    }

                    if (mPayPos02TV != null) {
                        mPayPos02TV.setVisibility(View.VISIBLE);
                        String str_teacher = String.format("%s老师", billsUnit.getTeacherName());
                        mPayPos02TV.setText(str_teacher);
                    }

                    if (mPriceTV != null) {
                        mPriceTV.setText(billsUnit.getPrice());
                        mPriceTV.setTextColor(mContext.getResources().getColor(R.color.blue_green_text));
                    }
                }

                // The date is set for every type, including unrecognised ones.
                if (mBillsDateTV != null) {
                    mBillsDateTV.setText(billsUnit.getBillsDate());
                }
            }
        }

	}


}
