/*
 * Runs the parent app's process-wide setup and keeps the current user's lesson-lock state.
 * onCreate prepares the request manager, loads basic information locally and then from the server,
 * starts push and IM messaging, and registers a receiver. Incoming IM messages are rebroadcast as
 * local intents. The receiver reacts to those intents and to login and logout broadcasts by
 * updating mArrangementId and mCanFindTeacher, opening or closing messaging, or fetching the lock
 * state again. Volley callbacks in fetchLockArrangement write the same two fields, and screens
 * read them through canFindTeacher and getArrangementId.
 */
package com.ixlatra.o2o.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentAppController extends AppController {

	/**
	 * Broadcast action for IM messages whose JSON type is "locked"; the message handler prefixes
	 * each type with "avim_", so this matches only that type.
	 */
	private static final String AVIM_MSG_TYPE_LOCKED = "avim_locked";

	/**
	 * The cast succeeds only when the running application object is this class; otherwise it
	 * throws ClassCastException.
	 */
	public static StudentAppController getInstance() {
		return (StudentAppController) AppController.getInstance();
	}

	/**
	 * Highest locked arrangement id from the last successful lock fetch, or 0 when nothing is
	 * locked, after logout, or after an unlock message.
	 */
	private int mArrangementId = 0;
	/**
	 * Set true after a lock fetch parses or an unlock message arrives; cleared on a fetch failure,
	 * a lock message or logout.
	 */
	private boolean mCanFindTeacher;

    private boolean isStartMainActivity;
    private BroadcastReceiver mReceiver;
	private AVIMClient mImClient;
	/**
	 * Personal push channel, equal to the message key; it is non-null only while subscribed, and
	 * releaseAVIMClient unsubscribes only when it is set.
	 */
	private String mUserChannel;

	public static interface OnLockArrangementsFetchListener {
		public void onSucceeded(int arrangementId);

		public void onFailed(String message);
	}

	@Override
	public void onCreate() {
		super.onCreate();

        mAppType = "parent";

		// The request manager is set up first because fetchBasicInformationFromServer below builds
		// its request from it.
		initializeRequestManager();

		BasicInformation.getInstance().initialize(getApplicationContext());
		// Local basic information is loaded before the server fetch whose response overwrites it.
		this.fetchBasicInformationFromServer();

		initializeLeanCloud();

		this.setBroadcastReceiver();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		// The null check and the reset keep a second call from unregistering the receiver twice.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void initializeRequestManager() {
		StudentJsonRequestManager requestManager = StudentJsonRequestManager
				.getInstance();
		requestManager
				.initialize(null);

		super.initializeRequestManager(requestManager);
	}

	private void initializeLeanCloud() {
		// Credentials are chosen by environment, and initialization must come before every push
		// and IM call below.
		if (AppController.isInSimulateEnvironment()) {
			AVOSCloud.initialize(this, "YOUR_SIMULATE_APP_ID",
					"YOUR_SIMULATE_APP_KEY");
		} else {
			AVOSCloud.initialize(this, "YOUR_APP_ID",
					"YOUR_APP_KEY");
		}

		subscribeGeneralChannels();
		
		// Saving the installation records the channel subscriptions made above for this device.
		AVInstallation.getCurrentInstallation().saveInBackground();

		// The handler turns incoming IM messages into local broadcasts, which the receiver set up
		// in setBroadcastReceiver consumes.
		AVIMMessageManager.registerDefaultMessageHandler(new StudentAVIMMessageHandler());
		this.initAVIMClient();
	}

	/**
	 * The channels every parent's app listens on. releaseAVIMClient unsubscribes them on logout, and
	 * a new login takes them back.
	 */
	private void subscribeGeneralChannels() {
		PushService.subscribe(this, "android", HandleMessageActivity.class);
		PushService.subscribe(this, "parent", HandleMessageActivity.class);
        PushService.subscribe(this, "parent_1.0", HandleMessageActivity.class);
	}

	/**
	 * Opens an IM session only for a logged-in user with a non-empty message key, and uses that
	 * key both as the client id and as the personal push channel. Without a login, nothing is
	 * opened and mUserChannel stays unchanged.
	 */
	private void initAVIMClient() {
		String messageKey = UserLocale.getInstance().getMessageKey();

		if (UserLocale.getInstance().isLogined()
				&& !TextUtils.isEmpty(messageKey)) {
			mImClient = AVIMClient.getInstance(messageKey);
			mImClient.open(new AVIMClientCallback() {
				@Override
				public void done(AVIMClient avimClient, AVException e) {

				}
			});

			mUserChannel = messageKey;
			PushService.subscribe(this, mUserChannel, HandleMessageActivity.class);
			AVInstallation.getCurrentInstallation().saveInBackground();
		}
	}

	/**
	 * Closes any IM session. Only when a personal channel was subscribed does it also drop that
	 * channel and the general channels, persist the installation and clear the field, so a second
	 * call skips the unsubscribe.
	 */
	private void releaseAVIMClient() {
		if (mImClient != null) {
			mImClient.close(new AVIMClientCallback() {
				@Override
				public void done(AVIMClient avimClient, AVException e) {

				}
			});
		}

		if (!TextUtils.isEmpty(mUserChannel)) {
			PushService.unsubscribe(this, mUserChannel);
			PushService.unsubscribe(this, "android");
			PushService.unsubscribe(this, "parent");
            PushService.unsubscribe(this, "parent_1.0");
			AVInstallation.getCurrentInstallation().saveInBackground();
			mUserChannel = null;
		}
	}

	/**
	 * The filter admits only the three actions added below, so getAction() inside onReceive is
	 * always one of them.
	 */
	private void setBroadcastReceiver(){
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null)
				{
					String action = intent.getAction();
					if(action.equals(AVIM_MSG_TYPE_LOCKED)) {
						String msgContent = intent.getStringExtra("msgContent");
						handleArrangementLockedMessage(msgContent);
					} else if (action.equals("login")) {
						// Login restores the general channels that logout removed and opens IM for
						// the new user. It then refreshes the lock state with no listener, so only
						// the fields change.
						StudentAppController.this.subscribeGeneralChannels();
                        StudentAppController.this.initAVIMClient();
						StudentAppController.this.fetchLockArrangement(null);
					} else if (action.equals("logout")) {
						// Logout resets the lock state to its initial values before it shuts down
						// IM and push.
						StudentAppController.this.mCanFindTeacher = false;
						StudentAppController.this.mArrangementId = 0;
						StudentAppController.this.releaseAVIMClient();
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AVIM_MSG_TYPE_LOCKED);
        intentFilter.addAction("login");
		intentFilter.addAction("logout");
		this.registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Empty content is ignored, and a missing or non-boolean "data" raises JSONException and
	 * leaves the state unchanged.
	 */
	private void handleArrangementLockedMessage(String msgContent){
		if(!TextUtils.isEmpty(msgContent)){
			try {
				JSONObject jsonContent = new JSONObject(msgContent);
				// "data" is false once the arrangement lock has been released
				boolean locked = jsonContent.getBoolean("data");
				if (!locked){
					mArrangementId = 0;
					mCanFindTeacher = true;
				} else {
					mCanFindTeacher = false;
					// A new lock triggers a server fetch to find out which arrangement id is now
					// locked.
					fetchLockArrangement(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example: the content {"type":"locked","data":true} becomes the action "avim_locked",
	 * carrying the whole JSON string as msgContent, and the receiver then parses "data". Content
	 * without a string "type" is dropped.
	 */
	static class StudentAVIMMessageHandler extends AVIMMessageHandler {
		@Override
		public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
			String msgContent = message.getContent();
			if (!TextUtils.isEmpty(msgContent)) {
				try {
					JSONObject jsonContent = new JSONObject(msgContent);
					String msgType = jsonContent.getString("type");
					Intent intent = new Intent();
					intent.setAction("avim_" + msgType);
					intent.putExtra("msgContent", msgContent);

					StudentAppController.getInstance().sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void fetchBasicInformationFromServer() {
		O2OJsonRequest request = StudentJsonRequestManager.getInstance()
				.createBasicInfoRequest(
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObject) {
								O2OJsonResponse response = new O2OJsonResponse(
										jsonObject);
								if (response.isSuccessful()) {
									BasicInformation.getInstance()
											.updateBasicInformation(
													response.getData());
									// Other screens learn of the new data through the
									// refreshTeacherCount broadcast.
									StudentAppController.this.refreshTeacherCount();
								} else {
									Log.d("fetch basic info",
											response.getMessage());
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
							}
						});

		request.commit();
	}

	private void refreshTeacherCount() {
		Intent intent = new Intent();
		intent.setAction("refreshTeacherCount");
    	sendBroadcast(intent);
	}

	public boolean canFindTeacher() {
		return this.mCanFindTeacher;
	}

	public int getArrangementId() {
		return mArrangementId;
	}

	/**
	 * Does nothing when logged out. On success the largest id in "arrangements" wins, so [3, 7, 5]
	 * gives 7. When "locked" is false or the array is empty, the id stays 0. A listener, if
	 * passed, hears onSucceeded before mCanFindTeacher turns true.
	 */
	public void fetchLockArrangement(
			final OnLockArrangementsFetchListener listener) {
		if (UserLocale.getInstance().isLogined()) {
			O2OJsonRequest request = O2OJsonRequestManager.getInstance()
					.createLockArrangementsRequest(
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject jsonObject) {
									O2OJsonResponse response = new O2OJsonResponse(
											jsonObject);
									if (response.isSuccessful()) {
										// The id is reset before parsing so a stale value never
										// survives a response that reports no lock or fails to
										// parse.
										mArrangementId = 0;
										try {
											JSONObject data = response.getData();
											boolean locked = data.getBoolean("locked");

											if (locked) {
												JSONArray arrangements = data.getJSONArray("arrangements");
												if (arrangements != null
														&& arrangements.length() > 0) {
													for (int i = 0; i < arrangements
															.length(); ++i) {
														int arrangementId = arrangements
																.getInt(i);
														if (arrangementId > mArrangementId) {
															mArrangementId = arrangementId;
														}
													}
												}
											}

											if (listener != null) {
												listener.onSucceeded(mArrangementId);
											}

											mCanFindTeacher = true;
										} catch (JSONException e) {
											mCanFindTeacher = false;
											e.printStackTrace();
											if (listener != null) {
												listener.onFailed(e.getMessage());
											}
										}
									} else {
										if (listener != null) {
											mCanFindTeacher = false;
											listener.onFailed(response.getMessage());
										}
									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
                                    // Network errors clear mCanFindTeacher whether or not a
                                    // listener was passed.
                                    mCanFindTeacher = false;
									if (listener != null) {
										listener.onFailed(StudentAppController.this
                                                .getResources().getString(R.string.message_not_connection));
									}
									if (error.getMessage() != null) {
										Log.d("get lock arrangements",
												error.getMessage());
									}
								}
							});

			request.commit();
		}
	}


    public boolean isStartMainActivity() {
        return isStartMainActivity;
    }

    public void setStartMainActivity(boolean isStartMainActivity) {
        this.isStartMainActivity = isStartMainActivity;
    }
    
    public String getStudentAppVersion(){
    	return super.getAppVersion();
    }
}
