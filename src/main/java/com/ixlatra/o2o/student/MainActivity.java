/*
 * Hosts a single fragment in R.id.container and swaps it between a splash screen, the find-teacher
 * home, a course list and a network-error screen. On each resume it shows the find-teacher home
 * when the user is logged out. When logged in, it fetches recent lessons, at most once per five
 * minutes, tracked by mLastTimeToRefreshRecentLessons. A non-empty lesson list selects the course
 * list and an empty one selects the find-teacher home. Failures clear the timestamp and show a
 * retry screen. A "refreshTeacherCount" broadcast updates the count label, and exiting takes two
 * finish calls within two seconds.
 */
package com.ixlatra.o2o.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.NetworkTipFragment;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivityUMengAnalytics {
	/**
	 * Compared with whole elapsed minutes, so 4 minutes 59 seconds counts as 4 and does not
	 * trigger a fetch.
	 */
	private static final int RECENT_LESSONS_REFRESH_INTERVAL = 5; //Minute
	
	private BroadcastReceiver mRefreshReceiver;
	/**
	 * Every screen decision uses instanceof on this field. After recreation from saved state it
	 * starts null, because only a fresh start assigns the splash fragment.
	 */
	private Fragment mCurrentFragment;
	/**
	 * Starts at zero, so the first finish call always shows the toast instead of exiting.
	 */
	private long mLastExitTime;
	/**
	 * Null means the next resume fetches whatever the time. Failures, fragment switches and state
	 * saving reset it to null.
	 */
	private Date mLastTimeToRefreshRecentLessons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Cleared again in finish, only when the activity really exits.
		StudentAppController.getInstance().setStartMainActivity(true);
		getActionBar().hide();
        
        // On recreation the framework restores the previous fragment into the container, so the
        // splash is added only on a fresh start.
        if (savedInstanceState == null) {
        	mCurrentFragment = new SplashFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mCurrentFragment).commit();
        }
        
        setBroadcastReceiver();
        mLastTimeToRefreshRecentLessons = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!UserLocale.getInstance().isLogined()) {
			redirectToFindTeacherFragment();
		} else {
			fetchRecentLessonsFromServer();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(mRefreshReceiver != null) {
        	unregisterReceiver(mRefreshReceiver);
        	mRefreshReceiver = null;
        }		
		// Uses the same tag that fetchRecentLessonsFromServer passes to commit, so an in-flight
		// lessons request is dropped with the activity.
		AppController.getInstance().cancelPendingRequests(MainActivity.class.getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forces a new lessons fetch on the next resume after the state is saved.
		mLastTimeToRefreshRecentLessons = null;
	}
	
	@Override
	public void finish() {
		// The first call records the time and shows a hint. A second call within 2000 ms really
		// finishes: calls at 10000 and 11500 ms differ by 1500, so the activity exits.
		if(System.currentTimeMillis() - mLastExitTime > 2000) {
			mLastExitTime = System.currentTimeMillis();
			Toast.makeText(this, R.string.finish_again, Toast.LENGTH_SHORT).show();
		} else {
			StudentAppController.getInstance().setStartMainActivity(false);
			super.finish();
		}
	}
	
	private void setBroadcastReceiver() {
		mRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the teacher-count action is handled; it refreshes the label just when the
				// find-teacher home is showing.
				if (intent.getAction().equals("refreshTeacherCount")) {
					onTeacherCountUpdated();
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refreshTeacherCount");
		// Registered in onCreate and unregistered in onDestroy, so it is active for the whole life
		// of the activity.
		registerReceiver(mRefreshReceiver, intentFilter);  
	}
	
	private void onTeacherCountUpdated() {
		if(mCurrentFragment instanceof HomeFindTeacherFragment) {
			((HomeFindTeacherFragment)mCurrentFragment).updateTeacherCountView();
		}
	}

	public void redirectToFindTeacherFragment() {
		if(!(mCurrentFragment instanceof HomeFindTeacherFragment)) {
			// The course list stays only when it already has lessons and the user is still logged
			// in. Otherwise the find-teacher home replaces it and the timestamp is cleared so the
			// next resume fetches again.
			if((mCurrentFragment instanceof HomeCourseListFragment) 
			 && ((HomeCourseListFragment)mCurrentFragment).hasLessons()
			 && UserLocale.getInstance().isLogined()) {
				// keep showing the course list
			} else {
				mCurrentFragment = new HomeFindTeacherFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, mCurrentFragment).commitAllowingStateLoss();
				mLastTimeToRefreshRecentLessons = null;
			}
		} else {
			((HomeFindTeacherFragment)mCurrentFragment).updateStatusView();
		}
	}
	
	private void fetchRecentLessonsFromServer() {
		if(UserLocale.getInstance().isLogined()) {
			if(mLastTimeToRefreshRecentLessons != null) {
				Date currentTime = new Date();
				// Example: a last fetch at 12:00:00 and a resume at 12:04:30 give 270000 / 60000 =
				// 4 minutes, which is below 5, so no request is sent.
				long fromLastFetchMinutes = (currentTime.getTime() 
				 - mLastTimeToRefreshRecentLessons.getTime())/(1000 * 60);
				if(fromLastFetchMinutes < RECENT_LESSONS_REFRESH_INTERVAL) {
					return;
				}
			}
			
			Listener<JSONObject> listener = new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					// Responses that arrive while the activity is finishing are ignored.
					if(!isFinishing()) {
						O2OJsonResponse res = new O2OJsonResponse(json);
						if(res.isSuccessful()) {
							try {
								JSONArray lessonArray = res.getData().getJSONArray("results");		
								RecentLesson[] recentLessons = new RecentLesson[lessonArray.length()]; 
								for(int index=0; index<recentLessons.length; index++) {
									recentLessons[index] = new RecentLesson(lessonArray.getJSONObject(index));					
								}
								onRecentLessonsReceived(recentLessons);
								// Returning here skips the error screen; the JSON-error and
								// unsuccessful paths both fall through to it.
								return;
							} catch (JSONException e) {
								mLastTimeToRefreshRecentLessons = null;
								e.printStackTrace();
							}
						} else {
							mLastTimeToRefreshRecentLessons = null;
							Log.d("fetch recent lessons", res.getMessage());
						}
						showNetworkExceptionFragment();
					}
				}
			};
			
			ErrorListener errorListener = new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(!isFinishing()) {
						mLastTimeToRefreshRecentLessons = null;
						showNetworkExceptionFragment();
						if(error.getMessage() != null) {
							Log.d("fetch recent lessons", error.getMessage());
						}
					}
				}			
			};
			
			O2OJsonRequest request =  O2OJsonRequestManager.getInstance()
			 .createRecentLessonsRequest(listener, errorListener);
			request.commit(MainActivity.class.getSimpleName());
			// Stamped when the request is sent rather than answered, so resumes during an
			// in-flight request within five minutes send no duplicate.
			mLastTimeToRefreshRecentLessons = new Date();
		}
	}
	
	private void onRecentLessonsReceived(RecentLesson[] recentLessons) {
		// An empty list goes to the find-teacher home. The redirect still keeps a course list that
		// already has lessons.
		if(recentLessons == null || recentLessons.length == 0) {
			redirectToFindTeacherFragment();
		} else if(mCurrentFragment instanceof HomeCourseListFragment) {
			((HomeCourseListFragment)mCurrentFragment).updateRecentLessons(recentLessons);
		} else if(UserLocale.getInstance().isLogined()) {
			mCurrentFragment = new HomeCourseListFragment();
			((HomeCourseListFragment)mCurrentFragment).updateRecentLessons(recentLessons);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, mCurrentFragment).commitAllowingStateLoss();
		}
	}

	private void showNetworkExceptionFragment() {
		// When the error screen is already showing, nothing is replaced, so repeated failures do
		// not rebuild it.
		if(!(mCurrentFragment instanceof NetworkTipFragment)) {
			mCurrentFragment = new NetworkTipFragment();
			((NetworkTipFragment)mCurrentFragment).setReloadButton("", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The failure path cleared the timestamp, so the five-minute limit does not
					// block this retry.
					fetchRecentLessonsFromServer();
				}
			});
			
			getSupportFragmentManager().beginTransaction()
			        .replace(R.id.container, mCurrentFragment).commitAllowingStateLoss();
			}
	}
	
	/**
	 * Static nested class, so the framework can recreate it from saved state. It stays visible
	 * until the first resume swaps in the home fragment or the lessons result does.
	 */
	public static class SplashFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_home_splash, container,
					false);
		}
	}
	
}
