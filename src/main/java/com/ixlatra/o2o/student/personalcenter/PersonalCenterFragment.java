/*
 * Runs the student's personal-center screen. It shows name, phone, wallet balance, gender and
 * avatar, and opens the wallet, settings, contact, about and appeal screens. All display reads
 * only from the shared PersonalLocalData cache. onCreate asks the server for the profile only when
 * that cache is unfilled and no fetch is running: a success fills the cache and redraws, and a
 * failure shows a retry view. The loading dialog and the in-progress flag are always set and
 * cleared together through setUpdateDataStart and setUpdateDataEnd. Logout clears local state,
 * broadcasts "logout" and finishes the host activity.
 */
package com.ixlatra.o2o.student.personalcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.O2OUMengDefine;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.RoundImageView;
import com.ixlatra.o2o.student.R;

import org.json.JSONObject;

/**
 * 填充个人中心界面
 */
public class PersonalCenterFragment extends FragmentV4UMengAnalytics {
    private LinearLayout mMymoney_layout;
    private LinearLayout mInfoset_layout;
    private LinearLayout mContact_layout;
    private LinearLayout mAboutUs_layout;
    private LinearLayout mAppeal_layout;
    private View mRootView;
    /**
     * Both requests are held so onDestroy can cancel whichever is still outstanding.
     */
    private O2OJsonRequest userLogOutReq;
    private O2OJsonRequest userProfileRequest;
    //点击事件
    private  View.OnClickListener onclicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves all five rows and dispatches on the clicked view id; ids not
            // listed fall to default and are ignored.
            switch (v.getId()){
                case R.id.list_mymoney_layout: {

                    Intent intent = new Intent(getActivity(), PersonalWalletActivity.class);
                    // Request code 0 is shared by every started screen; onActivityResult ignores
                    // it and redraws from the cache whichever screen returns.
                    startActivityForResult(intent, 0);
                }break;
                case R.id.list_infoset_layout:{

                    ChildInfo child_info = PersonalLocalData.getInstance().getChildInfo();
                    // child_info is null only while the cache has never been filled or reset,
                    // because both upDateData and resetData assign it; after that this tap always
                    // opens settings.
                    if(child_info != null){
                        Intent intent = new Intent(getActivity(), PersonalSettingActivity.class);
                        // Settings is started without a result, so its edits reach this screen
                        // only through the redraw in onResume.
                        startActivity(intent);
                    }
                }break;
                case R.id.list_contact_layout: {
                    // Contact handling is delegated to the host activity with null data; a host
                    // that does not implement OnContactListener makes this row do nothing.
                    if (getActivity() instanceof OnContactListener) {
                        ((OnContactListener)getActivity()).onContactAT(null);
                    }
                }break;
                case R.id.list_aboutus_layout:{
                    Intent intent = new Intent(getActivity(), PersonalAboutUsActivity.class);
                    startActivityForResult(intent, 0);
                }break;
                case R.id.list_appeal_layout:{
                    Intent intent = new Intent(getActivity(), PersonalAppealActivity.class);
                    startActivityForResult(intent, 0);
                }break;
                default:
                    break;
            }
        }
    };




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetching in onCreate rather than onCreateView means a recreated view does not refetch;
        // the guard inside skips the call entirely once the cache is filled.
        upDateDataFromNet();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on every resume picks up cache changes made by other screens, such as a new
        // name or avatar from settings.
        upDateDisplayContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("PersonalCenterFragment", "onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_personal, container, false);
        // The redraw touches only mRootView, so it may run before the rows are bound; it does
        // nothing until the cache is filled.
        upDateDisplayContent();

        mMymoney_layout = (LinearLayout)mRootView.findViewById(R.id.list_mymoney_layout);
        mInfoset_layout = (LinearLayout)mRootView.findViewById(R.id.list_infoset_layout);
        mContact_layout = (LinearLayout)mRootView.findViewById(R.id.list_contact_layout);
        mAboutUs_layout = (LinearLayout)mRootView.findViewById(R.id.list_aboutus_layout);
        mAppeal_layout = (LinearLayout)mRootView.findViewById(R.id.list_appeal_layout);


       mMymoney_layout.setOnClickListener(onclicklistener);
       mInfoset_layout.setOnClickListener(onclicklistener);
       mContact_layout.setOnClickListener(onclicklistener);
       mAppeal_layout.setOnClickListener(onclicklistener);
       mAboutUs_layout.setOnClickListener(onclicklistener);


       // Must run after inflation, since the logout button is looked up in mRootView.
       setLogOutListener();

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        upDateDisplayContent();
    }

    private void setLogOutListener(){
        View reqLogOutButton = mRootView.findViewById(R.id.log_out_btn);
        reqLogOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The server logout is not awaited; local logout proceeds at once. The analytics
                // event reads the phone from UserLocale, so it is sent before logout is called on
                // it.
                sendLogOutReq();
                reportLogoutUMEvent();

                UserLocale userLocale = UserLocale.getInstance();
                userLocale.logout();

                // Clearing the cache and its flag lets the next instance of this fragment pass the
                // fetch guard and load the next user's profile.
                PersonalLocalData.getInstance().setUpdateState(false);
                Intent intent = new Intent();
                intent.setAction("logout");
                // Receivers registered for the "logout" action are told before the host activity
                // closes.
                getActivity().sendBroadcast(intent);
                getActivity().finish();
            }
        });
    }

    private void reportLogoutUMEvent() {
        final O2OUMengDefine.LogoutUMEvent umEvent = new O2OUMengDefine.LogoutUMEvent();
        umEvent.phoneNumber = UserLocale.getInstance().getPhone();
        // The event always reports success with an empty reason, whatever the server later
        // replies.
        umEvent.result = "success";
        umEvent.reason = "";

        umEvent.send(getActivity());
    }

    private void upDateDataFromNet(){

        // This guard stops repeated onCreate calls or retry taps from stacking requests. If the
        // server returned no phone, the cache stays unfilled, so the next onCreate fetches again.
        if(!PersonalLocalData.getInstance().isUpdate() && !isDataUpdateInProcess()){
            userProfileRequest = O2OJsonRequestManager.getInstance().createUserProfileRequest(new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    // The reply can arrive after the fragment is detached or its activity is
                    // finishing; returning early avoids touching views or the activity.
                    if(getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }

                    final O2OJsonResponse res = new O2OJsonResponse(json);
                    if(res.isSuccessful()){
                        restoreOriginFragment();
                        // The cache is filled before the redraw because upDateDisplayContent reads
                        // nothing else.
                        PersonalLocalData.getInstance().upDateData(res.getData());
                        upDateDisplayContent();
                        // Each completed path clears the flag and dialog so that a later retry can
                        // pass the guard.
                        setUpdateDataEnd();
                    }else{
                        setUpdateDataEnd();
                        showNetworkExceptionFragment();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if(getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }
                    setUpdateDataEnd();
                    showNetworkExceptionFragment();
                }
            });

            userProfileRequest.commit();
            // The dialog and flag are set only after the request is committed, and only when the
            // guard let the fetch through.
            setUpdateDataStart();
        }
    }

    private void showNetworkExceptionFragment() {
        super.showNetworkExceptionFragment(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Retry reruns the full fetch; the guard lets it through because setUpdateDataEnd
                // cleared the in-progress flag.
                upDateDataFromNet();
            }
        });
    }

    private void upDateDisplayContent(){
        // Views stay as laid out until the cache is filled.
        if(PersonalLocalData.getInstance().isUpdate()){
            //更新学生头像
            updateHeadPic();
            //设置学生姓名
            TextView child_name = (TextView)mRootView.findViewById(R.id.my_name);
            if(child_name != null){
                String child_name_str = PersonalLocalData.getInstance().getChildName();
                if(TextUtils.isEmpty(child_name_str)) {
                    // An empty or null student name is shown as "匿名".
                    child_name_str = "匿名";
                }
                child_name.setText(child_name_str);
            }
            //联系电话
            TextView parent_phone = (TextView)mRootView.findViewById(R.id.my_phone);
            if(parent_phone != null){
                String phone_str = PersonalLocalData.getInstance().getPhone();
                // The phone is wrapped in parentheses, e.g. "123" becomes "(123)".
                String phone_dis = String.format("(%s)", phone_str);
                parent_phone.setText(phone_dis);
            }
            //余额
            int balance_int = PersonalLocalData.getInstance().getWalletAccount();
            if(balance_int < 0){
                // A negative balance is clamped, e.g. -5 shows "余额0元" while 30 shows "余额30元".
                balance_int = 0;
            }
            String balance_str = String.format("余额%d元", balance_int);
            TextView balance_tv = (TextView)mRootView.findViewById(R.id.text_monysum);
            if(balance_tv != null){
                balance_tv.setText(balance_str);
            }
            //性别
            ImageView gender_tag = (ImageView)mRootView.findViewById(R.id.my_pic_tag);
            String gender = PersonalLocalData.getInstance().getChildGender();
            // The tag is made visible first so that a tag hidden on an earlier redraw reappears
            // once a known gender arrives; only the formatted values "男" and "女" get an icon.
            gender_tag.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(gender)){
                gender_tag.setVisibility(View.GONE);
            }else if(gender.equals("男")){
                gender_tag.setImageResource(R.drawable.mal_sex);
            }else if(gender.equals("女")){
                gender_tag.setImageResource(R.drawable.female_sex);
            }else{
                gender_tag.setVisibility(View.GONE);
            }
        }
    }

    private void updateHeadPic(){
        RoundImageView head_image = (RoundImageView)mRootView.findViewById(R.id.my_pic_head);

        // A bitmap held in the cache takes precedence. Otherwise a non-empty URL is loaded through
        // Volley's ImageLoader, with the default head drawable as both placeholder and error
        // image. With neither, the image is left as it was.
        Bitmap headBitmap = PersonalLocalData.getInstance().getStudentHeadBitmap();
        if(headBitmap == null) {
            String pic_url = PersonalLocalData.getInstance().getStudentPicUrl();
            if (head_image != null && !TextUtils.isEmpty(pic_url)) {
                ImageLoader loader = AppController.getInstance().getImageLoader();
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(head_image, R.drawable.center_my_head, R.drawable.center_my_head);
                loader.get(pic_url, listener);
            }
        }else{
            head_image.setImageBitmap(headBitmap);
        }
    }

    private void sendLogOutReq(){
        // Sends the logout request without blocking; errors are not reported to the user.
        userLogOutReq = O2OJsonRequestManager.getInstance().createLogoutRequest(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                if(getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }

                final O2OJsonResponse res = new O2OJsonResponse(json);
                res.isSuccessful();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        userLogOutReq.commit();
    }

    private ProgressDialog mLoadingDialog = null;
    /**
     * True from setUpdateDataStart until setUpdateDataEnd; read by the fetch guard to allow only
     * one profile fetch at a time.
     */
    private boolean mIsUpdateDataInProcess = false;
    private void setUpdateDataStart(){
        // Needs an attached activity; it is called from onCreate, which runs after onAttach.
        String msg_hint = getActivity().getString(R.string.personal_netreq_inprocess);
        // The dialog has no cancel path; only setUpdateDataEnd closes it.
        mLoadingDialog = ProgressDialog.show(getActivity(), "", msg_hint, true);
        mIsUpdateDataInProcess = true;
    }

    private boolean isDataUpdateInProcess(){
        return mIsUpdateDataInProcess;
    }

    private void setUpdateDataEnd(){
        mIsUpdateDataInProcess = false;
        // Safe to call repeatedly, since callbacks and onDestroy can both reach it; it dismisses
        // only a dialog that is still showing.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(userLogOutReq != null){
            userLogOutReq.cancel();
        }
        if(userProfileRequest != null){
            userProfileRequest.cancel();
        }
        // A cancelled request calls back no more, so its dialog is closed here.
        setUpdateDataEnd();
    }

    /**
     * The host activity implements this to handle the contact row; this fragment always passes
     * null.
     */
    public interface OnContactListener {
        public void onContactAT(Bundle data);
    }
}
