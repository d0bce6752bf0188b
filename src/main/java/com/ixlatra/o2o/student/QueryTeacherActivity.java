/*
 * Looks up a teacher by phone number and shows a tappable summary card, inside a single fragment
 * hosted by the activity. The query button validates the phone field and skips a repeat of the
 * last number queried. It then sends a tagged network request whose callbacks stop the progress
 * indicator, fill or hide the card, and report an analytics event. The raw profile JSON from the
 * last success is kept in a field, handed to TeacherProfileActivity when the card is tapped, and
 * patched with an arrangement when that screen returns one. Requests still pending under the
 * activity's simple name are cancelled when the fragment's view is destroyed.
 */
package com.ixlatra.o2o.student;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.O2OUMengDefine;
import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTeacherActivity extends ActionBarActivityUMengAnalytics {
    public final static int REQUEST_CODE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_teacher);

        new O2OActionBar(this)
                .setTitle(R.string.title_activity_query_teacher);


        // Add the fragment only on a fresh start; after recreation the fragment manager restores
        // the existing one, and adding again would stack a second copy in the container.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu has no entries.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = true;
        int id = item.getItemId();
        // The action bar's home button simply closes this screen.
        if (id == android.R.id.home) {
            finish();
        } else {
            isProcessed = super.onOptionsItemSelected(item);
        }
        return isProcessed;
    }


    public static class PlaceholderFragment extends FragmentV4UMengAnalytics {

        /**
         * JSON text of the last successful profile response; passed to the profile screen on a
         * card tap and rewritten by markTeacherAsArranged.
         */
        String mTeacherProfileJsonString;
        /**
         * Phone of the request in flight or of the last success, and the value the request sends;
         * it is cleared on any failure so the same number can be retried.
         */
        String mLastQueryPhone;
        /**
         * One event object is reused across queries: the click sets phoneNumber, and each response
         * fills result and reason before sending.
         */
        O2OUMengDefine.PhoneSearchUMEvent umEvent = new O2OUMengDefine.PhoneSearchUMEvent();

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // mRootView comes from the base fragment and is read by every view helper below, so it
            // must be set before the listener and the hide call run.
            mRootView = inflater.inflate(R.layout.fragment_query_teacher, container, false);
            setQueryButtonListener();
            hideTeacherSimpleInfoView();
            return mRootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            stopLoadingProgress();
            // The tag matches the one passed to request.commit; a response that still arrives
            // later is dropped by the isAdded checks in the callbacks.
            AppController.getInstance().cancelPendingRequests(QueryTeacherActivity.class.getSimpleName());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Reacts only to an OK result from the profile screen; a missing arrangementId
            // defaults to 0 and is ignored.
            if((requestCode == TeacherProfileActivity.REQUEST_CODE)
                    && (resultCode == RESULT_OK)
                    && (data != null)) {
                int arrangementId = data.getIntExtra("arrangementId", 0);
                if(arrangementId > 0)
                    markTeacherAsArranged(arrangementId);
            }
        }

        /**
         * Parses the stored profile and adds or replaces its "arrangement" with {id, status: {id:
         * CONTACTING}}, then serializes it back, so the next card tap opens the profile already
         * marked as contacting. On a JSONException the stored string is left unchanged.
         */
        private void markTeacherAsArranged(int arrangementId) {
            try {
                JSONObject teacherProfileJsonObject = new JSONObject(mTeacherProfileJsonString);

                JSONObject arrangementJsonObject = new JSONObject();

                arrangementJsonObject.put("id", arrangementId);

                JSONObject statusJsonObject = new JSONObject();
                // The status object is attached before its id is filled; this works because put
                // keeps the reference, and the content is only read at toString.
                arrangementJsonObject.put("status", statusJsonObject);

                statusJsonObject.put("id", ArrangementStatus.CONTACTING.getId());

                teacherProfileJsonObject.put("arrangement", arrangementJsonObject);

                mTeacherProfileJsonString = teacherProfileJsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final void reportPhoneSearchUMEvent(O2OUMengDefine.PhoneSearchUMEvent umEvent, String result, String reason) {
            umEvent.result = result;
            umEvent.reason = reason;
            umEvent.send(getActivity());
        }

        private void setQueryButtonListener() {
            View queryButton = mRootView.findViewById(R.id.query_button);
            queryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phone = getQueryPhone();
                    // getQueryPhone returns null for invalid input. Because mLastQueryPhone starts
                    // null, the first valid number always queries, while clicking again with the
                    // same number does nothing until a failure clears it.
                    if((phone != null) && (!phone.equals( mLastQueryPhone))) {
                        mLastQueryPhone = phone;
                        umEvent.phoneNumber = mLastQueryPhone;
                        requestTeacherProfileByPhone();
                    }
                }
            });
        }

        /**
         * The request sends mLastQueryPhone; the progress indicator starts only after the request
         * is committed.
         */
        final void requestTeacherProfileByPhone() {
            O2OJsonRequest request = O2OJsonRequestManager.getInstance().createTeacherInfoRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            stopLoadingProgress();

                            // Progress is stopped first in every case, but the UI is touched only
                            // while the fragment is still attached to a live activity.
                            if ((getActivity() == null) || getActivity().isFinishing() || (!isAdded())) {
                                return;
                            }

                            O2OJsonResponse res = new O2OJsonResponse(response);
                            if (res.isSuccessful()) {
                                mTeacherProfileJsonString = res.getData().toString();
                                TeacherSimpleProfile teacherSimpleProfile = new TeacherSimpleProfile(res.getData());
                                showTeacherSimpleInfoView(teacherSimpleProfile);
                                reportPhoneSearchUMEvent(umEvent, "success", "");
                            } else {
                                // Clearing the last phone lets the user resend the same number
                                // after a failed lookup.
                                mLastQueryPhone = null;
                                hideTeacherSimpleInfoView();
                                Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                                reportPhoneSearchUMEvent(umEvent, "fail", "response");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            stopLoadingProgress();

                            if ((getActivity() == null) || getActivity().isFinishing() || (!isAdded()))
                                return;

                            mLastQueryPhone = null;
                            Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();

                            // The analytics reason is the error message when there is one,
                            // otherwise "network".
                            if (error.getMessage() != null) {
                                Log.d("query teacher info", error.getMessage());
                                reportPhoneSearchUMEvent(umEvent, "fail", error.getMessage());
                            } else {
                                reportPhoneSearchUMEvent(umEvent, "fail", "network");
                            }
                        }
                    },
                    mLastQueryPhone);
            request.commit(QueryTeacherActivity.class.getSimpleName());
            startLoadingProgress(getResources().getString(R.string.querying_teacher_hint));
        }

        /**
         * Clears any earlier field error, then returns the raw text, or null with an error shown
         * when it is empty or shorter than 11 characters. For example, "1380013" has length 7, so
         * the "short" error is set and null is returned. Longer text and non-digit characters pass
         * unchecked.
         */
        final String getQueryPhone() {
            EditText queryPhone = (EditText) (mRootView.findViewById(R.id.query_phone));
            queryPhone.setError(null);

            String phone = queryPhone.getText().toString();

            if (TextUtils.isEmpty(phone)) {
                queryPhone.setError(getResources().getString(R.string.error_phone_number_is_empty));
                phone = null;
            } else if (phone.length() < 11) {
                queryPhone.setError(getResources().getString(R.string.error_phone_number_is_short));
                phone = null;
            }

            return phone;
        }

        final void hideTeacherSimpleInfoView() {
            mRootView.findViewById(R.id.teacher_info_section).setVisibility(View.GONE);
        }

        final void showTeacherSimpleInfoView(final TeacherSimpleProfile teacherSimpleProfile) {
            final View teacherInfoSectionView = mRootView.findViewById(R.id.teacher_info_section);
            teacherInfoSectionView.setVisibility(View.VISIBLE);
            // Both images fall back to the same default_head drawable.
            setImageView(R.id.teacher_avatar, teacherSimpleProfile.getAvatarUrl(), R.drawable.default_head);
            setImageView(R.id.teacher_level_image, teacherSimpleProfile.getLevelImageUrl(), R.drawable.default_head);
            setTextView(R.id.teacher_name, teacherSimpleProfile.getName());
            setTextView(R.id.teacher_course, teacherSimpleProfile.getCourseFullName());
            setTextView(R.id.teach_age, String.format(getResources().getString(R.string.tech_age_template),
                    teacherSimpleProfile.getTeachAge()));
            setTextView(R.id.course_price, String.format(getResources().getString(R.string.course_price_template),
                    teacherSimpleProfile.getPriceStr()));

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_left_in);
            teacherInfoSectionView.setAnimation(anim);

            // The listener reads mTeacherProfileJsonString at click time, so it passes any
            // arrangement patch made after the card was shown.
            teacherInfoSectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), TeacherProfileActivity.class);
                    intent.putExtra("profileJson", mTeacherProfileJsonString);
                    intent.putExtra("applyable", true);
                    // Started from the fragment so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, TeacherProfileActivity.REQUEST_CODE);
                }
            });
        }
    }

}
