/*
 * Abstract home fragment whose subclasses supply the layout. It wires three buttons, and each one
 * requires a login first. If the user is not logged in, it opens the login screen for a result and
 * passes a return-target string; onActivityResult reads that string to resume the action the user
 * picked. Finding a teacher depends on StudentAppController: when searching is not yet allowed, it
 * fetches the lock arrangement and retries. When an arrangement id already exists, it loads that
 * arrangement and opens the teacher's profile instead of the search screen.
 */
package com.ixlatra.o2o.student;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.login.LoginActivity;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.StudentAppController.OnLockArrangementsFetchListener;
import com.ixlatra.o2o.student.findteacher.FindTeacherActivity;
import com.ixlatra.o2o.student.personalcenter.PersonalActivity;

import org.json.JSONObject;

public abstract class HomeFragment extends FragmentV4UMengAnalytics {
	/**
	 * These strings travel as the "return_target" extra and must match the comparisons in
	 * onActivityResult, or the chosen action is silently dropped after login.
	 */
	public static final String RETURN_TARGET_FIND_TEACHER = "find_teacher";
	public static final String RETURN_TARGET_PERSONAL_CENTER = "personal";
	public static final String RETURN_TARGET_QUERY_TEACHER = "query_teacher";
	
	private View mRootView;
	/**
	 * Holds the latest arrangement request so that onDestroyView can cancel it.
	 */
	private O2OJsonRequest mArrangementRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	Bundle savedInstanceState) {
		mRootView = createRootView(inflater, container);
		setRootView();
		return mRootView;
	}

	/**
	 * The returned view must contain home_find_teacher, personal_center and query_teacher, because
	 * setRootView looks them up and uses them without null checks.
	 */
	protected abstract View createRootView(LayoutInflater inflater, ViewGroup container);
	
	private void setRootView() {
		View findTeacherButton = mRootView.findViewById(R.id.home_find_teacher);
		findTeacherButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(verifyLogin(RETURN_TARGET_FIND_TEACHER)) {
					startFindTeacherActivity();
				}
			}
		});
		
		View personalButton = mRootView.findViewById(R.id.personal_center);
		personalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(verifyLogin(RETURN_TARGET_PERSONAL_CENTER)) {
					startPersonalCenterActivity();
				}
			}
		});
		
		View queryTeacherButton = mRootView.findViewById(R.id.query_teacher);
		queryTeacherButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(verifyLogin(RETURN_TARGET_QUERY_TEACHER)) {
					startQueryTeacherActivity();
				}
			}
		});	
	}	
	
	/**
	 * Returns true when already logged in. Otherwise it starts the login screen with the stored
	 * phone prefilled and an empty password, and returns false so the caller does nothing now; the
	 * action resumes in onActivityResult.
	 */
	private boolean verifyLogin(String returnTarget) {
		if(!UserLocale.getInstance().isLogined()) {
			Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			loginIntent.putExtra("return_target", returnTarget);
			loginIntent.putExtra("phone", UserLocale.getInstance().getPhone());
			loginIntent.putExtra("password", "");
			// Request code 1 is the value onActivityResult tests for.
			startActivityForResult(loginIntent, 1);
			return false;
		}
		return true;
	}
	
	private void startPersonalCenterActivity() {
		Intent personalIntent = new Intent(getActivity(), PersonalActivity.class);
		startActivity(personalIntent);
	}

	private void startFindTeacherActivity() {		
		if(getActivity() != null) {
			// When searching is not allowed yet, the lock arrangement is fetched, and on success
			// this method runs again and re-checks the controller.
			if(StudentAppController.getInstance().canFindTeacher()) {
				int arrangementId = StudentAppController.getInstance().getArrangementId();
				// An id of zero or below means there is no pending arrangement, so the search
				// screen opens. A positive id, such as 42, loads that arrangement and shows its
				// teacher instead.
				if(arrangementId <= 0) {
					try {
						Intent findTeacherIntent = new Intent(getActivity(), FindTeacherActivity.class);
						startActivity(findTeacherIntent);
					} catch(Exception e) {
						
					}
				} else {
					fetchArrangement(arrangementId);
				}
			} else {
				StudentAppController.getInstance().fetchLockArrangement(new OnLockArrangementsFetchListener() {
					@Override
					public void onSucceeded(int arrangementId) {
						startFindTeacherActivity();
					}

					@Override
					public void onFailed(String errMessage) {
						// The fragment may have been detached while the fetch was pending.
						if(getActivity() != null) {
							Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
						}
					}			
				});
			}
		}
	}

	private void startQueryTeacherActivity() {
		Intent queryTeacherIntent = new Intent(getActivity(), QueryTeacherActivity.class);
		startActivity(queryTeacherIntent);
	}
	
	private void fetchArrangement(int arrangementId) {
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The response can arrive after the fragment is detached or the activity is
				// finishing; in those cases it is dropped, so nothing is started from a dead
				// context.
				if(getActivity() != null && 
				 !getActivity().isFinishing()
				 && isAdded()) {
					O2OJsonResponse res = new O2OJsonResponse(json);
					if(res.isSuccessful()) {
						JSONObject teacherObject = res.getData().optJSONObject("teacher");
						// A successful response without a "teacher" object does nothing and shows
						// no message.
						if(teacherObject != null) {
							String teacherProfileJsonString = teacherObject.toString();
							Intent intent = new Intent(getActivity(), TeacherProfileActivity.class);
							// The profile opens read-only ("applyable" false), and the teacher is
							// passed as a serialized JSON string.
							intent.putExtra("applyable", false);
							intent.putExtra("profileJson", teacherProfileJsonString);
							startActivity(intent);							
						}
					} else {
						Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}			
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(getActivity() != null && 
				  !getActivity().isFinishing()
				  && isAdded()) {
					Toast.makeText(getActivity(), R.string.message_network_exception, 
					 Toast.LENGTH_SHORT).show();
				}
			}			
		};
		
		// The request is kept in a field so onDestroyView can cancel it.
		mArrangementRequest =  O2OJsonRequestManager.getInstance()
		 .createArrangementRequest(listener, errorListener, arrangementId);
		mArrangementRequest.commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three conditions must hold: request code 1, RESULT_OK, and a result intent that
		// carries "return_target" back. A cancelled login or an unknown target does nothing.
		if(requestCode == 1
		 && resultCode == Activity.RESULT_OK
		 && data != null) {
			String returnTarget = data.getStringExtra("return_target");
			if(returnTarget != null) {
				if(returnTarget.equals(RETURN_TARGET_FIND_TEACHER)) {
					startFindTeacherActivity();
				} else if(returnTarget.equals(RETURN_TARGET_PERSONAL_CENTER)) {
					startPersonalCenterActivity();
				} else if(returnTarget.equals(RETURN_TARGET_QUERY_TEACHER)) {
					startQueryTeacherActivity();
				}
			}
		}
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		// Cancelling stops the listeners from opening a profile or showing a toast after the view
		// is gone.
		if(mArrangementRequest != null) {
			mArrangementRequest.cancel();		
		}
	}

}
