/*
 * Shows the student's appeal records in a list, filled from the shared PersonalAppealsData
 * singleton, which is loaded by one network request. onCreate resets that store, and onCreateView
 * starts a fetch when the store is not marked updated and no fetch is pending. It then builds the
 * list from whatever the store currently yields and switches between the empty hint and the list.
 * On success the response handler refills the store, rereads it and refreshes the adapter; on
 * failure a network-error view is shown whose retry runs the same fetch. A busy flag and a
 * progress dialog mark a pending fetch and are cleared on pause.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;

import org.json.JSONObject;

public class AppealsFragment extends FragmentV4UMengAnalytics {
	
	private RelativeLayout mAppealListLayout;
	private ListView mAppealListView;
	private AppealsListAdapter mAppealListAdapter;
	private RelativeLayout mEmptyHintLayout;
	/**
	 * Starts as an empty array in getAppealsDisplayData and is only ever replaced, so the length
	 * checks in this class can read it; the adapter keeps its own reference to it.
	 */
	private InfoAppealsSet[]  mAppealListArray;
	/**
	 * Set by setUpdateDataStart and cleared by setUpdateDataEnd; upAppealsInfoFromNet checks it so
	 * a second request is not sent while one is pending.
	 */
	private boolean mIsUpdateDataInProcess = false;
	private  ProgressDialog mLoadingDialog =null;
	
	public AppealsFragment() {
		
	}
	
	public void setAppealListArray(InfoAppealsSet[] dataArray) {
		mAppealListArray = dataArray;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view is built; upAppealsInfoFromNet fetches only when the store reports
		// it is not updated.
		PersonalAppealsData.getInstance().resetAppealsInfo();
	}

	LayoutInflater mInflater;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		
		mInflater = inflater;
		
		// Only queues the request; its callbacks arrive later on the main thread, after mRootView
		// below has been inflated, so they can safely look up views.
		upAppealsInfoFromNet();
		
		// Must precede the adapter and the length check below, because it is what gives
		// mAppealListArray a value (at least an empty array).
		getAppealsDisplayData();
		
		mRootView = inflater.inflate(R.layout.fragment_personal_appeals, container, false);
		 
		mAppealListView = (ListView)mRootView.findViewById(R.id.appeals_list);
		mAppealListAdapter = new AppealsListAdapter(getActivity(), mInflater, mAppealListArray);
		mAppealListView.setAdapter(mAppealListAdapter);
		
		//空提示初始显示，待更新状态
		if(mAppealListArray.length>0) {
			setEmptyHintDisplay(false);
		} else {
			setEmptyHintDisplay(true);
		}
		 
		return mRootView;
	}
	
	@Override  
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {  
	  super.onViewCreated(view, savedInstanceState);  
	  getView();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
    	// Uses the same tag that upAppealsInfoFromNet passes to commit, so a pending appeal
    	// request is cancelled together with the view.
    	AppController.getInstance().cancelPendingRequests(
    			AppealsFragment.class.getSimpleName());	

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void  onPause() {
		super.onPause();
		// Clears the busy flag and dismisses the dialog, so a request still pending when the user
		// leaves does not block a later fetch.
		setUpdateDataEnd();
	}

	

	private void setEmptyHintDisplay(boolean display) {
		
		// Looked up on every call, so mRootView must already be inflated; if either layout is
		// missing, visibility is left unchanged.
		mEmptyHintLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_no_appeal);
		mAppealListLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_appeals);

        if ((mEmptyHintLayout!=null) && (mAppealListLayout!=null)) {
        	if(!display) {
        		mEmptyHintLayout.setVisibility(View.GONE);
        		mAppealListLayout.setVisibility(View.VISIBLE);
        	} else {
        		mEmptyHintLayout.setVisibility(View.VISIBLE);
        		mAppealListLayout.setVisibility(View.GONE);
        	}
        }
	}
	
	private void upDateDisplayContent() {
		
		if(mAppealListArray.length > 0) {
			setEmptyHintDisplay(false);
			// The adapter holds the old array reference, so it must be given the new one before
			// notifyDataSetChanged, or the list would keep the old rows.
			mAppealListAdapter.resetDataSource(mAppealListArray);
			mAppealListAdapter.notifyDataSetChanged();
		} else {
			setEmptyHintDisplay(true);
		}
	}
	
	private void getAppealsDisplayData() {
		
		// Starts empty so that an exception thrown by getAppealsInfo still leaves a usable empty
		// array.
		mAppealListArray = new InfoAppealsSet[0];
		
		if(!PersonalAppealsData.getInstance().isAppealsInfoUpdate()) {
			//更新尚未成功
			mAppealListArray = new InfoAppealsSet[0];
		} else { 
			try {
				//获取订单时显示全部状态，不做过滤
				 mAppealListArray = PersonalAppealsData.getInstance().getAppealsInfo();
				 
			 } catch (Exception e) {
				 e.printStackTrace();
			}
		}
	}
	
	private void upAppealsInfoFromNet() {
		
		// For example, a retry tap while the progress dialog is still up finds the busy flag set
		// and sends nothing.
		if(!PersonalAppealsData.getInstance().isAppealsInfoUpdate()
				&& !isDataUpdateInProcess()) {
			
			
			O2OJsonRequest appealsRequest = 
				 StudentJsonRequestManager.getInstance().createAppealsRequest(
						 new Response.Listener<JSONObject>() {
		
						@Override
						public void onResponse(JSONObject json) {
							// The callback may fire after the activity finished or the fragment
							// was detached; the response is then dropped instead of touching
							// views.
							if (getActivity() != null && !getActivity().isFinishing() 
							          && isAdded()) {
								O2OJsonResponse res = new O2OJsonResponse(json);
								if (res.isSuccessful()) {
									restoreOriginFragment();
									PersonalAppealsData.getInstance().updateAppealsInfo(res.getData());
									setUpdateDataEnd();
									// Rereads the array from the store, so this must come after
									// updateAppealsInfo; upDateDisplayContent then shows the new
									// rows or the empty hint.
									getAppealsDisplayData();
									upDateDisplayContent();
								} else {
									showNetworkExceptionFragment();
								}
								// Calling setUpdateDataEnd twice on the success path is harmless,
								// because it only clears the flag and dismisses a dialog that is
								// showing.
								setUpdateDataEnd();
							}
						}
					},
					new Response.ErrorListener() {
		
						@Override
						public void onErrorResponse(VolleyError error) {
							if (getActivity() != null && !getActivity().isFinishing() 
							          && isAdded()) {
								setUpdateDataEnd();
								showNetworkExceptionFragment();
							}
						}
						  							  
					});
			 
			  appealsRequest.commit(
					   AppealsFragment.class.getSimpleName());
			  setUpdateDataStart();
		}
	}
	
	private void showNetworkExceptionFragment() {
		super.showNetworkExceptionFragment(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The retry goes through the same guards, so it fetches only if the store is still
				// not updated and nothing is pending.
				upAppealsInfoFromNet();
				
			}
		});
	}
	
	private void setUpdateDataStart() {
		String msg_hint = getActivity().getString(R.string.personal_netreq_inprocess);
		mLoadingDialog = ProgressDialog.show(getActivity(), 
				"",  msg_hint, true);
		mIsUpdateDataInProcess = true;
	}
	
	private boolean  isDataUpdateInProcess() {
		return mIsUpdateDataInProcess;
	}
	
	private void setUpdateDataEnd() {
		mIsUpdateDataInProcess = false;	
		if(mLoadingDialog!=null) {
			if(mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}
}
