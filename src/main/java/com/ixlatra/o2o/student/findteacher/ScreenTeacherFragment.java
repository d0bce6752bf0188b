/*
 * Shows the waiting state while a teacher is matched. A background thread posts one message per
 * second, and the handler turns these into an elapsed-seconds display. handleAVIMMessage maps
 * long-connection messages either to tip text or to bundles sent to the host through
 * OnArticleSelectedListener. onAttach requires the host to implement that interface. cancel() or
 * onDetach sets isClose, which freezes the display and ends the thread loop; onDestroyView also
 * interrupts the thread.
 */
package com.ixlatra.o2o.student.findteacher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.student.R;

public class ScreenTeacherFragment extends FragmentV4UMengAnalytics {

    /**
     * The host activity, cast in onAttach. Matching results and failures are reported through it.
     */
    private OnArticleSelectedListener mListener;

    private TextView countdownTime;

    private TextView screenTipInfoView;

    /**
     * Once true, the counter thread stops posting and the handler stops updating the text.
     */
    private boolean isClose;

    // 刷新等待时间的线程，随视图销毁而结束
    private Thread counter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here at attach time, with a clearer
        // message than a later cast error would give.
        try {
            mListener = (OnArticleSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_screen_teacher, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null) {
            initView();

            // 启动线程每次刷新等待时间
            counter = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isClose) {
                        try {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);

                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            counter.start();
        }
    }

    private void initView() {
        countdownTime = (TextView) getView().findViewById(R.id.countdown_time);
        screenTipInfoView = (TextView) getView().findViewById(R.id.screen_tip_info);
    }

    public void cancel() {
        isClose = true;
    }

    Handler handler = new Handler() {
        // Belongs to this handler, so each fragment instance counts from zero. Every message here
        // has what=1, so after three ticks num is 3 and the text reads "3s".
        private int num;

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                num += msg.what;
                if (!isClose) {
                    countdownTime.setText(new StringBuilder(String.valueOf(num)).append("s").toString());
                }
            }
        }
    };

    /**
     * 处理监听消息数据
     *
     * @param msgContent
     */
    public void handleAVIMMessage(String msgContent) {
        if (!TextUtils.isEmpty(msgContent)) {
            // Only the type and, for some types, the data or id fields are used. A null parse
            // result is ignored.
            LongConnResponse longConnResponse = JSON.parseObject(msgContent, LongConnResponse.class);
            if (longConnResponse != null) {
                if ("dispatching".equals(longConnResponse.getType())) {
                    // The data field is inserted into the HTML as the number of teachers being
                    // matched.
                    screenTipInfoView.setText(Html.fromHtml("系统为您匹配 <font color=\"#ff9c27\">"
                            + longConnResponse.getData() + "</font> 名老师"));
                    Bundle bundle = new Bundle();
                    bundle.putString("dispatching", "");
                    // Tells the host that dispatch has started, which changes its later failure
                    // dialog.
                    mListener.onArticleSelected(bundle);
                } else if ("choosing".equals(longConnResponse.getType())) {
                    screenTipInfoView.setText("系统正在为您优选老师");
                } else if ("contacting".equals(longConnResponse.getType())) {
                    screenTipInfoView.setText("老师即将与您联系，请稍候...");
                } else if ("negotiation_failed".equals(longConnResponse.getType())) {
                    screenTipInfoView.setText("");
                } else if ("success".equals(longConnResponse.getType())
                        || "choosing_success".equals(longConnResponse.getType())) { // 匹配成功
                    // The id is passed on, and the host requests details only if it matches the
                    // tracked arrangement.
                    Bundle bundle = new Bundle();
                    bundle.putString("arrangementId", longConnResponse.getId());
                    mListener.onArticleSelected(bundle);
                } else { // 匹配失败
                    // Any type not handled above, including a null type, is reported to the host
                    // as a failure.
                    Bundle bundle = new Bundle();
                    bundle.putString("fail", "");
                    mListener.onArticleSelected(bundle);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupting ends the thread's sleep and makes run() return, so the thread does not
        // outlive this view.
        if (counter != null) {
            counter.interrupt();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isClose = true;
    }
}
