/*
 * Runs the teacher-matching screen for one arrangement. It shows a waiting fragment and requests
 * the arrangement's details on resume and then every 60 seconds, using a background thread that
 * posts to the handler. It also forwards broadcast long-connection messages to its fragments.
 * Fragments report back through onArticleSelected: an arrangement id triggers a request, "fail"
 * removes the waiting fragment and shows an error dialog, and "dispatching" sets a flag. A details
 * response that carries a teacher swaps in the result fragment and stops polling. The shared flags
 * isRequestDetails, isSuccess and isDispatching gate polling, the back key and the dialog wording.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.view.FragmentActivityV4UMengAnalytics;
import com.ixlatra.o2o.student.MainActivity;
import com.ixlatra.o2o.student.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenTeacherActivity extends FragmentActivityV4UMengAnalytics implements OnArticleSelectedListener {

    /**
     * Made visible only when a teacher is found. Its click returns to MainActivity and finishes
     * this screen.
     */
    private View startHomeView;
    private View cancelView;
    // 匹配老师Fragment
    private ScreenTeacherFragment screenTeacherFragment;
    // 匹配老师结果Fragment
    private ScreenTeacherResultFragment resultFragment;
    /**
     * Set true once a details response carries a teacher. From then on the back key no longer
     * opens the cancel prompt.
     */
    private boolean isSuccess;
    /**
     * 定时请求订单状态
     */
    private boolean isRequestDetails = true;
    /**
     * Both dialogs are kept in fields so the dismiss helpers can close them from inside their own
     * click handlers.
     */
    private Dialog promptDialog;
    private Dialog errorDialog;
    /**
     * The arrangement being matched, read from the "curr_arrangementId" extra. When the extra is
     * absent it stays empty, which skips the request in onResume. cancelArrangement parses it with
     * Integer.valueOf, so it must hold an integer by then.
     */
    private String currArrangementId = "";
    /**
     * Set when the waiting fragment reports a dispatching message. It chooses the error dialog's
     * wording and whether its button also opens MainActivity.
     */
    private boolean isDispatching;
    private BroadcastReceiver mReceiver;
    // 定时请求订单状态的线程，销毁时中断
    private Thread detailsThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_teacher);

        // Every extra is optional. A missing bundle or key leaves the id empty rather than null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("curr_arrangementId")) {
                currArrangementId = bundle.getString("curr_arrangementId");
            }
        }
        initView();

        // On a first launch, add a new waiting fragment. On recreation, the system has already
        // re-added the fragment to the container.
        if (savedInstanceState == null) {
            if (screenTeacherFragment == null) {
                screenTeacherFragment = new ScreenTeacherFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, screenTeacherFragment).commitAllowingStateLoss();
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScreenTeacherFragment) {
            // 重建时沿用系统恢复的Fragment，不再叠加新的
            screenTeacherFragment = (ScreenTeacherFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // Sleeps 60 seconds, then posts what=1 so that detailsRequest runs on the main thread
        // through the handler. The loop exits after isRequestDetails becomes false. An interrupt
        // only cuts the current sleep short before the flag is re-checked.
        detailsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRequestDetails) {

                    try {
                        Thread.sleep(60 * 1000);
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        detailsThread.start();

        // Registered last, so any message it forwards finds the views and the waiting fragment
        // already set.
        setBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests at once on every resume, so a result that arrived while the screen was paused
        // shows without waiting for the next 60-second tick.
        if (isRequestDetails && currArrangementId.length() > 0) {
            detailsRequest(currArrangementId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setBroadcastReceiver() {

        // Does not look at the action. Each non-empty msgContent goes to every fragment field that
        // is set, and each fragment picks what to do from the message's type.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null) {
                    String msgContent = intent.getStringExtra("msgContent");

                    if (!TextUtils.isEmpty(msgContent) && screenTeacherFragment != null) {
                        screenTeacherFragment.handleAVIMMessage(msgContent);
                    }
                    if (!TextUtils.isEmpty(msgContent) && resultFragment != null) {
                        resultFragment.handleAVIMMessage(msgContent);
                    }
                }
            }
        };
        // Only these eight action names reach the receiver. The receiver is unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("avim_dispatching");
        intentFilter.addAction("avim_choosing");
        intentFilter.addAction("avim_contacting");
        intentFilter.addAction("avim_choosing_success");
        intentFilter.addAction("avim_picking_failed");
        intentFilter.addAction("avim_success");

        intentFilter.addAction("avim_negotiation_failed");
        intentFilter.addAction("avim_contact_timeout");
        registerReceiver(mReceiver, intentFilter);
    }

    private void initView() {

        cancelView = findViewById(R.id.cancel);
        // Cancelling does not end the search directly. It opens the three-choice prompt.
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPromptDialog();
            }
        });

        startHomeView = findViewById(R.id.start_home);
        startHomeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity on the back stack
                // instead of stacking a new one. This screen then finishes.
                Intent intent = new Intent(ScreenTeacherActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Builds a fresh prompt on every call; the positions follow PromptListAdapter's order.
     * Positions 0 and 1 send a cancel request, and the screen only closes once that request
     * reports success. Position 2 just closes the dialog.
     */
    private void startPromptDialog() {

        View view = View.inflate(this, R.layout.dialog_prompt_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.list_id);
        listView.setAdapter(new PromptListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                if (position == 0) { // 重新设置
                    dismissPromptDialog();
                    cancelArrangement(position);
                } else if (position == 1) { // 我不想找老师了
                    dismissPromptDialog();
                    cancelArrangement(position);
                } else if (position == 2) { // 继续等待
                    dismissPromptDialog();
                }

            }
        });
        // Not cancelable, so the user has to pick one of the three items to close it.
        promptDialog = new Dialog(this, R.style.PromptTheme);
        promptDialog.setContentView(view);
        promptDialog.setCancelable(false);
        promptDialog.show();
    }

    /**
     * Shows a failure message with one button. Both branches stop the waiting fragment's counter
     * display and finish. When dispatch had started, the button also opens MainActivity. Otherwise
     * finishing simply returns to the previous screen.
     */
    private void startErrorDialog(String text1, String text2, String resetText) {

        View view = View.inflate(this, R.layout.dialog_error_layout, null);
        TextView text1View = (TextView) view.findViewById(R.id.text_1);
        text1View.setText(text1);
        TextView text2View = (TextView) view.findViewById(R.id.text_2);
        text2View.setText(text2);
        TextView resetView = (TextView) view.findViewById(R.id.reset);
        resetView.setText(resetText);
        resetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isDispatching) {
                    // 重新设置
                    if (screenTeacherFragment != null) {
                        screenTeacherFragment.cancel();
                    }

                    dismissErrorDialog();

                    finish();

                } else {
                    if (screenTeacherFragment != null) {
                        screenTeacherFragment.cancel();
                    }
                    dismissErrorDialog();
                    startMainActivity();
                    finish();
                }
            }
        });

        // Not cancelable, so the only way out is the reset button.
        errorDialog = new Dialog(this, R.style.PromptTheme);
        errorDialog.setContentView(view);
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * Does not finish this activity; each caller calls finish() itself afterwards.
     */
    private void startMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    private void dismissPromptDialog() {
        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulled after unregistering, so a second onDestroy pass would not unregister twice.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // The flag is cleared before the interrupt, so the woken polling loop sees false and ends
        // instead of sleeping again.
        isRequestDetails = false;
        detailsThread.interrupt();


        // Cancels any details request still in flight, so its callback does not touch this
        // destroyed screen.
        ArrangementDetailsRequest.getInstance().cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press of a held back key is handled. Returning true means back never
        // closes this screen: before success it opens the prompt, after success it does nothing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            if (!isSuccess) startPromptDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 处理Fragment之间数据传递
     */
    @Override
    public void onArticleSelected(Bundle bundle) {
        // A null bundle is ignored. Each message carries exactly one of the three keys, checked in
        // this order.
        if (bundle != null) {
            if (bundle.containsKey("arrangementId")) {
                String arrangementId = bundle.getString("arrangementId");
                // Requests details only for the arrangement this screen tracks. An id from any
                // other arrangement is ignored.
                if (currArrangementId.equals(arrangementId)) {
                    detailsRequest(arrangementId);
                }
            } else if (bundle.containsKey("fail")) {
                bundle.putString("result_fail", "");
                isSuccess = false;
                if (screenTeacherFragment != null) {
                    // 强制后台线程停止
                    getSupportFragmentManager().beginTransaction().remove(screenTeacherFragment).commitAllowingStateLoss();
                }
                // Stops future polls. The thread itself ends after its current sleep.
                isRequestDetails = false;
                // For example, a "fail" after a "dispatching" message shows the
                // no-teacher-can-contact-you wording, and its button leads home.
                if (isDispatching) {
                    startErrorDialog("对不起\n\n暂时没有老师可以和您联系", "请稍候再试哦", "知道了");
                } else {
                    startErrorDialog("对不起", "目前暂时没有找到合适的老师", "重新设置搜索条件");
                }
            } else if (bundle.containsKey("dispatching")) {
                isDispatching = true;
            }
        }
    }

    /**
     * Listener callbacks this screen has no use for, so they are left empty.
     */
    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setRightButtonOnClickListener(String text,
                                              android.view.View.OnClickListener onClickListener) {
    }

    /**
     * Parses the response with fastjson. Statuses 11 and 6 end the search with an error dialog. A
     * response with a teacher shows the result fragment. Anything else changes nothing, and
     * polling continues.
     */
    private void detailsRequest(String arrangementId) {
        ArrangementDetailsRequest.getInstance().request(arrangementId, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                ArrangementDetailsBean detailsBean = JSON.parseObject(response.toString(), ArrangementDetailsBean.class);

                if (detailsBean.getData() != null) {
                    int arrangementStatus = detailsBean.getData().getArrangementStatus();
                    // Returns before the teacher check, so a failed status never shows a result
                    // even if a teacher is present.
                    switch (arrangementStatus) {
                        case 11:
                        case 6:
                            isSuccess = false;
                            isRequestDetails = false;
                            // 强制停止onDetach
                            if (screenTeacherFragment != null) {
                                getSupportFragmentManager().beginTransaction().remove(screenTeacherFragment).commitAllowingStateLoss();
                            }
                            startErrorDialog("对不起", "目前暂时没有找到合适的老师", "重新设置搜索条件");
                            return;
                        default:
                            break;
                    }
                }

                Bundle bundle = new Bundle();
                // The model singleton must be filled before the replace below, because the result
                // fragment reads it in onViewCreated.
                if (detailsBean.getData() != null && detailsBean.getData().getTeacher() != null) {
                    ArrangementDetailsModel.getInstance().setDetailsBean(detailsBean);

                    bundle.putString("result_success", "");
                    if (cancelView != null) {
                        cancelView.setVisibility(View.GONE);
                    }
                    isSuccess = true;
                    isRequestDetails = false;

                    // The same result fragment instance is reused if another successful response
                    // arrives.
                    if (resultFragment == null) {
                        resultFragment = new ScreenTeacherResultFragment();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        if (jsonObject != null && jsonObject.optJSONObject("data") != null) {
                            // The teacher object is passed again as its raw JSON string, which the
                            // result fragment hands to the profile screen when tapped.
                            resultFragment.setData(jsonObject.optJSONObject("data").optJSONObject("teacher").toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startHomeView.setVisibility(View.VISIBLE);
                    // Replacing removes the waiting fragment, which interrupts its counter thread
                    // in onDestroyView.
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, resultFragment).commitAllowingStateLoss();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only shows a toast. Polling continues on the next tick.
                Toast.makeText(ScreenTeacherActivity.this, getString(R.string.message_network_exception), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * 定时请求订单状态
     */
    Handler handler = new Handler() {

        // Runs on the main thread that created the handler. Only what=1 triggers a request.
        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {
                switch (msg.what) {
                    case 1:

                        // Re-checked here because a success or failure may have stopped polling
                        // after the message was posted.
                        if (isRequestDetails) {
                            detailsRequest(currArrangementId);
                        }
                        break;

                    default:
                        break;
                }
            }

        }
    };

    /**
     * 判断当前时间是否大于晚上8点
     *
     * @return 晚于20点时为true
     */
    private boolean isBeyondEight() {

        boolean result = false;
        Calendar curr = Calendar.getInstance();
        Calendar eight = Calendar.getInstance();
        eight.set(Calendar.HOUR_OF_DAY, 20);
        eight.set(Calendar.MINUTE, 0);
        eight.set(Calendar.SECOND, 0);
        int compareTo = curr.compareTo(eight);
        if (compareTo > 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Item order must match the position checks in startPromptDialog: 0 resets the conditions, 1
     * stops the search, 2 keeps waiting.
     */
    class PromptListAdapter extends BaseAdapter {

        private String[] data = {"重新设置条件", "我不想找老师了", "继续等待"};

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated for every call; the list holds only three items.
            View view = View.inflate(AppController.getInstance(), R.layout.dialog_prompt_list_item, null);
            TextView text = (TextView) view.findViewById(R.id.text_id);
            // The keep-waiting item is given a different colour from the other two.
            if ("继续等待".equals(data[position])) {
                text.setTextColor(Color.parseColor("#0193e7"));
            } else {
                text.setTextColor(Color.parseColor("#333333"));
            }
            text.setText(data[position]);
            return view;
        }
    }

    /**
     * 取消生成订单
     */
    private void cancelArrangement(final int pos) {
        // Sends the cancel request for the current arrangement. Only status 1 closes the screen:
        // position 0 just finishes, and position 1 also opens MainActivity first. Any other status
        // shows the server's message and the screen stays open.
        CancelArrangementRequest.getInstance().request(Integer.valueOf(currArrangementId), new ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    int status = response.optInt("status");
                    if (status == 1) {
                        if (pos == 0) {
                            if (screenTeacherFragment != null) {
                                screenTeacherFragment.cancel();
                            }
                            finish();
                        } else if (pos == 1) {
                            if (screenTeacherFragment != null) {
                                screenTeacherFragment.cancel();
                            }
                            startMainActivity();
                            finish();
                        }
                    } else {
                        Toast.makeText(ScreenTeacherActivity.this, response.optString("message"), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network error, the screen and the search both stay as they were.
                Toast.makeText(ScreenTeacherActivity.this, getString(R.string.message_network_exception),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

}
