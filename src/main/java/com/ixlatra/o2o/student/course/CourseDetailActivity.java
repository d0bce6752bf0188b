/*
 * Shows one course entry's details and lets the student rate it, comment on it and appeal it. The
 * activity reads the entry id from its launching intent and hands it to an inner fragment, which
 * loads the detail over the network (or from fixed mock values) and fills the layout through
 * bindModel. The fragment keeps the loaded entry in mCourseDetailEntry, and the click listeners
 * wired in onCreateView read it. Detail, feedback and appeal requests are all committed under the
 * activity's simple class name, and onDestroyView passes the same name to cancelPendingRequests.
 * Each response callback stops the loading progress, and most check that the fragment is still
 * attached before changing views.
 */
package com.ixlatra.o2o.student.course;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.entity.Teacher;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.EditStarLevelView;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.StarLevelView;
import com.ixlatra.o2o.student.R;

import org.json.JSONObject;

import java.util.Calendar;

public class CourseDetailActivity extends ActionBarActivityUMengAnalytics {
    /**
     * Intent extra key for the course entry id; callers must put an int under it, because onCreate
     * reads it with getIntExtra.
     */
    public static final String EXTRA_NAME_COURSE_ENTRY_ID = "entryId";
    /**
     * Created in onCreate and exposed through getO2OActionBar so the fragment can add or clear the
     * appeal button.
     */
    private O2OActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail);

        mActionBar = new O2OActionBar(this);
        mActionBar.setTitle(R.string.title_activity_course_detail);

        // Get the courseEntryId from intent.
        Intent intent = getIntent();
        // A missing extra yields 0, and that id is then sent with every request the fragment
        // makes.
        int courseEntryId = intent.getIntExtra(CourseDetailActivity.EXTRA_NAME_COURSE_ENTRY_ID, 0);

        // On recreation the fragment manager restores the existing fragment itself, so adding a
        // new one here would stack a second fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new PlaceholderFragment(courseEntryId))
                    .commit();
        }
    }

    public O2OActionBar getO2OActionBar() {
        return mActionBar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu is allowed to show but stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Home/Up button closes this activity.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            result = true;
        } else {
            // Any other item goes to the superclass, whose return value is passed back unchanged.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends FragmentV4UMengAnalytics {
        /**
         * Bundle key used to carry mCourseEntryId across recreation, since the no-argument
         * constructor leaves the id at 0.
         */
        private static final String KEY_COURSE_ENTRY_ID = "courseEntryId";
        
        /**
         * Null until a detail load or the mock succeeds; the call-teacher listener checks for
         * null, while the submit success path uses it directly.
         */
        StudentCourseDetailEntry mCourseDetailEntry;
        int mCourseEntryId;
        
        public PlaceholderFragment() {
        }
        
        /**
         * Used only from the activity's first onCreate; a recreated fragment gets its id back from
         * the saved bundle in onCreateView.
         */
        public PlaceholderFragment(int courseEntryId) {
            mCourseEntryId = courseEntryId;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            
            // Restores the id before fetchCourseDetail runs, so a rebuilt view asks for the same
            // entry as before.
            if (savedInstanceState != null) {
                mCourseEntryId = savedInstanceState.getInt(KEY_COURSE_ENTRY_ID, 0);
            }
            
            // mRootView must be set before setupListeners and fetchCourseDetail, because both look
            // up child views through it.
            this.mRootView = inflater.inflate(R.layout.fragment_course_detail, container, false);
            
            this.setupListeners();
            
            this.fetchCourseDetail();
            
            return this.mRootView;
        }
        
        @Override  
        public void onDestroyView() {  
            super.onDestroyView();
            
            // As soon as the view of fragment is destroyed, we should stop the loading progress.
            this.stopLoadingProgress();
            
            // Cancels pending requests carrying the activity's simple class name, the tag used
            // when the detail, feedback and appeal requests are committed.
            AppController.getInstance().cancelPendingRequests(CourseDetailActivity.class.getSimpleName());
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            
            outState.putInt(KEY_COURSE_ENTRY_ID, mCourseEntryId);
        }
        
        /**
         * Wires all four listeners before any data arrives; each listener reads the fragment's
         * state only when it fires.
         */
        private void setupListeners() {
            this.setCallTeacherListener();
            this.setStarLevelChangeListener();
            this.setSubmitCommentListener();
            this.setEditUserCommentListener();
        }
        
        private void setCallTeacherListener() {
            View callTeacherView = this.mRootView.findViewById(R.id.call_teacher);
            callTeacherView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Until the detail loads, or if it has no teacher, a tap does nothing.
                    if ((mCourseDetailEntry != null)
                        && (mCourseDetailEntry.getTeacher() != null)) {
                        promptCallConfirmDialog(mCourseDetailEntry.getTeacher().getPhone());
                    }
                }
                
            });
        }
        
        private void setStarLevelChangeListener() {
            EditStarLevelView starLevelView = (EditStarLevelView)this.mRootView.findViewById(R.id.user_rating);
            starLevelView.setOnStarLevelChangeListener(new EditStarLevelView.OnStarLevelChangeListener() {
                @Override
                public void onChange(int oldLevel, int newLevel) {
                    // Only the change from 0 to a positive level opens the board; for example 0→3
                    // shows it, but 3→5 or 5→2 leaves the views as they are.
                    if (oldLevel == 0 && newLevel > 0) {
                        // When user select a star level > 0, show him the board for him to write down comment.
                        View boardView = mRootView.findViewById(R.id.comment_edit_board);
                        boardView.setVisibility(View.VISIBLE);
                        setTextView(R.id.separator_title, getResources().getString(R.string.comment_teacher));
                    }
                }
            });
        }
        
        // Submits the user rating and comment as a json request.
        private void setSubmitCommentListener() {
            // The submit flow disables the button, posts the rating and comment, and on success
            // copies them into the entry and switches to the read-only view.
            Button submitButton = (Button)this.mRootView.findViewById(R.id.submit_user_comment);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View button) {
                    // Disabled at once so repeated taps cannot post duplicate feedback; the
                    // callbacks enable it again only if the fragment is still attached.
                    button.setEnabled(false);
                    final StarLevelView starLevelView = (StarLevelView)mRootView.findViewById(R.id.user_rating);
                    final EditText commentEditText = (EditText)mRootView.findViewById(R.id.user_comment);
                    // Rating and comment are captured as finals here, so the success callback
                    // stores exactly what was sent even if the user edits the fields while the
                    // request is running.
                    final int userRating = starLevelView.getStarLevel();
                    final String userComment = commentEditText.getText().toString();
                    
                    O2OJsonRequest feedbackRequest = O2OJsonRequestManager.getInstance()
                            .createLessonFeedbackRequest(new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject json) {
                                    stopLoadingProgress();
                                    // The response can arrive after the fragment has left its
                                    // activity, so the UI is touched only while the activity
                                    // exists, is not finishing, and the fragment is added.
                                    if ((getActivity() != null) && (!getActivity().isFinishing()) && isAdded()) {
                                        O2OJsonResponse res = new O2OJsonResponse(json);
                                        if (res.isSuccessful()) {
                                            // submit user comment success
                                            mCourseDetailEntry.setUserRating(userRating);
                                            mCourseDetailEntry.setUserComment(userComment);
                                            onUserCommentSubmitted();
                                            Toast.makeText(getActivity(), R.string.message_submit_user_comment_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                                        }                                        
                                        button.setEnabled(true);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    stopLoadingProgress();
                                    if ((getActivity() != null) && (!getActivity().isFinishing()) && isAdded()) {
                                        // Show network exception.
                                        Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
                                        if (error.getMessage() != null) {
                                            Log.d("submit user comment", error.getMessage());
                                        }
                                        button.setEnabled(true);
                                    }
                                }
                            }, mCourseEntryId);
                    // The rating is always posted, whatever level the star view holds.
                    feedbackRequest.putPostInteger("userRating", userRating);
                    // The comment is URL-encoded first, and the field is left out whenever the
                    // encoded text is empty.
                    String encodedUserComment = CommonUtils.URLEncode(userComment);
                    if (! TextUtils.isEmpty(encodedUserComment)) {
                        feedbackRequest.putPostString("userComment", encodedUserComment);
                    }
                    feedbackRequest.commit(CourseDetailActivity.class.getSimpleName());
                    // Progress starts after the commit and is stopped by whichever callback fires
                    // first, or by onDestroyView.
                    startLoadingProgress(getResources().getString(R.string.user_feedbacking_hint));
                }
            });
        }
        
        private void setEditUserCommentListener() {
            View editUserCommentButton = this.mRootView.findViewById(R.id.edit_user_rating);
            editUserCommentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reverses onUserCommentSubmitted: the edit sub-section comes back, still
                    // holding the values bindModel or the last submit put there, and the separator
                    // switches to the comment_teacher text.
                    mRootView.findViewById(R.id.comment_edit_sub_section).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.comment_show_sub_section).setVisibility(View.GONE);
                    setTextView(R.id.separator_title, getResources().getString(R.string.comment_teacher));
                }
                
            });
        }
        
        /**
         * Called after a successful submit, and it reads the rating and comment that were just
         * copied into mCourseDetailEntry.
         */
        final void onUserCommentSubmitted() {
            this.mRootView.findViewById(R.id.comment_edit_sub_section).setVisibility(View.GONE);
            this.mRootView.findViewById(R.id.comment_show_sub_section).setVisibility(View.VISIBLE);
            StarLevelView roStarLevelView = (StarLevelView)this.mRootView.findViewById(R.id.ro_user_rating);
            roStarLevelView.setStarLevel(this.mCourseDetailEntry.getUserRating());
            setTextView(R.id.user_comment_text, this.mCourseDetailEntry.getUserComment());
            // The separator uses title_comment_teacher in show mode and comment_teacher in edit
            // mode.
            setTextView(R.id.separator_title, getResources().getString(R.string.title_comment_teacher));
        }
        
        /**
         * Fills every view from the entry and decides which sections are visible; it runs on the
         * main thread from the detail response or directly from the mock.
         */
        final void bindModel(StudentCourseDetailEntry detailEntry) {
            // Stored first so listeners that fire later, such as the call-teacher tap, can read
            // the entry.
            this.mCourseDetailEntry = detailEntry;
            TextView courseNameView = (TextView)this.mRootView.findViewById(R.id.course_name);
            courseNameView.setText(detailEntry.getCourseFullName());
            
            ImageView courseStatusView = (ImageView)this.mRootView.findViewById(R.id.course_status);
            // Status ids 1 to 4 each get their own drawable; any other value, including 0 or a
            // negative id, falls to the invalid image.
            switch(detailEntry.getStatusId()) {
                case 1:
                    courseStatusView.setImageResource(R.drawable.waiting_course);
                    break;
                case 2:
                    courseStatusView.setImageResource(R.drawable.active_course);
                    break;
                case 3:
                    courseStatusView.setImageResource(R.drawable.finished_course);
                    break;
                case 4:
                    courseStatusView.setImageResource(R.drawable.cancelled_course);
                    break;
                default:
                    courseStatusView.setImageResource(R.drawable.invalid_course);
                    break;                    
            }
            
            this.setTextView(R.id.teacher_name, detailEntry.getTeacher().getName());
            this.setTextView(R.id.course_duration, detailEntry.getCourseDurationString());
            this.setTextView(R.id.course_time, detailEntry.getCourseStartTimeString());
            this.setTextView(R.id.course_location, detailEntry.getLocation());
            
            View cancelReasonRowView = this.mRootView.findViewById(R.id.cancel_reason_row);
            // Status 4 is the only case that shows the cancel-reason row; for every other status
            // it is hidden, so a rebind after a status change does not leave it showing.
            if (detailEntry.getStatusId() == 4) {
                // The course is cancelled, show the teacher's cancel reason.
                cancelReasonRowView.setVisibility(View.VISIBLE);
                this.setTextView(R.id.cancel_reason, detailEntry.getCancelReason());
            } else {
                cancelReasonRowView.setVisibility(View.GONE);
            }
            
            // Status 3 is the only case that unlocks appeal and comments; for other statuses the
            // comment section keeps its layout visibility.
            if (detailEntry.getStatusId() == 3) {
                // The course has been finished, user can provide appeal.
                if (detailEntry.canAppeal() && (! "first".equals(detailEntry.getType()))) {
                    this.setAppealListener();
                }
                
                // The course has been finished, user can write down comment
                this.mRootView.findViewById(R.id.comment_section).setVisibility(View.VISIBLE);
                
                // A positive rating means feedback already exists, so the read-only sub-section is
                // shown along with the edit board; a rating of 0 opens the edit sub-section
                // instead.
                if (detailEntry.getUserRating() > 0) {
                    // This course has received user comment, so just show the other two sub-section
                    this.mRootView.findViewById(R.id.comment_show_sub_section).setVisibility(View.VISIBLE);
                    this.mRootView.findViewById(R.id.comment_edit_board).setVisibility(View.VISIBLE);
                } else {
                    // No user comment for this course
                    this.mRootView.findViewById(R.id.comment_edit_sub_section).setVisibility(View.VISIBLE);
                }

                this.setTextView(R.id.separator_title, getResources().getString(R.string.title_comment_teacher));
                
                // Both the editable and read-only star views and both comment views get the same
                // values, so switching modes with the edit button shows the current feedback
                // either way.
                StarLevelView starLevelView = (StarLevelView)this.mRootView.findViewById(R.id.user_rating);
                starLevelView.setStarLevel(detailEntry.getUserRating());
                StarLevelView roStarLevelView = (StarLevelView)this.mRootView.findViewById(R.id.ro_user_rating);
                roStarLevelView.setStarLevel(detailEntry.getUserRating());
                this.setTextView(R.id.user_comment_text, detailEntry.getUserComment());
                EditText userCommentEditText = (EditText)this.mRootView.findViewById(R.id.user_comment);
                userCommentEditText.setText(detailEntry.getUserComment());
                
                // The teacher-comment sub-section is shown only for non-empty text; otherwise it
                // keeps its layout visibility.
                if (detailEntry.getTeacherComment().length() > 0) {
                    this.mRootView.findViewById(R.id.teacher_comment_sub_section).setVisibility(View.VISIBLE);
                    TextView teacherCommentView = (TextView)this.mRootView.findViewById(R.id.teacher_comment_text);
                    teacherCommentView.setText(detailEntry.getTeacherComment());
                }
            }
        }
        
        private void setAppealListener() {
            // The cast requires the fragment to be hosted by CourseDetailActivity, since only that
            // class provides getO2OActionBar.
            O2OActionBar actionBar = ((CourseDetailActivity)this.getActivity()).getO2OActionBar();
            actionBar.setRightButton(getResources().getString(R.string.command_appeal), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appeal(view);
                }});
        }
        
        /**
         * Clears the right button by passing empty text and null for both other arguments, so it
         * shows nothing and has no click action.
         */
        final void disableAppeal() {
            ((CourseDetailActivity)this.getActivity()).getO2OActionBar().setRightButton("", null, null);
        }
        
        final void fetchCourseDetail() {
            // In mock mode no request is sent and no progress is shown; fixed values are bound at
            // once.
            if (UserLocale.getInstance().isMockTest()) {
                this.mockFetchCourseDetail();
            } else {
                O2OJsonRequest courseDetailRequest = O2OJsonRequestManager.getInstance()
                        .createLessonDetailRequest(new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject json) {
                                stopLoadingProgress();
                                if ((getActivity() != null) && (!getActivity().isFinishing()) && isAdded()) {
                                    O2OJsonResponse res = new O2OJsonResponse(json);
                                    if (res.isSuccessful()) {
                                        // Fetch course detail success.
                                        restoreOriginFragment();
                                        StudentCourseDetailEntry courseDetailEntry = new StudentCourseDetailEntry(res.getData());
                                        bindModel(courseDetailEntry);
                                    } else {
                                        // A response that reports failure is shown the same way as
                                        // a transport error, with the retry view.
                                        showNetworkExceptionFragment();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                stopLoadingProgress();
                                // Unlike the other callbacks, this path shows the retry view
                                // without checking that the fragment is still attached.
                                showNetworkExceptionFragment();
                                if (error.getMessage() != null) {
                                    Log.d("fetch course detail", error.getMessage());
                                }
                            }
                        }, this.mCourseEntryId);
                courseDetailRequest.commit(CourseDetailActivity.class.getSimpleName());
                startLoadingProgress(getResources().getString(R.string.loading_course_detail_hint));
            }
        }
        
        /**
         * Wraps the superclass's exception view with a retry action that runs the whole fetch
         * again, including the loading progress.
         */
        final void showNetworkExceptionFragment() {
            super.showNetworkExceptionFragment(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchCourseDetail();
                }});
        }
        
        /**
         * Asks for confirmation before posting an appeal; view is the action-bar button, disabled
         * while the request runs.
         */
        final void appeal(final View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.message_appeal_confirm);
            builder.setPositiveButton(this.getResources().getString(R.string.command_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Disabling the button before sending stops a second appeal from starting
                    // while the first is pending.
                    view.setEnabled(false);
                    O2OJsonRequest appealRequest = O2OJsonRequestManager.getInstance()
                            .createLessonAppealRequest(new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject json) {
                                    stopLoadingProgress();
                                    if ((getActivity() != null) && (!getActivity().isFinishing()) && isAdded()) {
                                        O2OJsonResponse res = new O2OJsonResponse(json);
                                        if (res.isSuccessful()) {
                                            // Appeal course success.
                                            disableAppeal();
                                            Toast.makeText(getActivity(), R.string.message_appeal_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                                            // On failure the button is enabled again so the user
                                            // can retry.
                                            view.setEnabled(true);
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    stopLoadingProgress();
                                    if ((getActivity() != null) && (!getActivity().isFinishing()) && isAdded()) {
                                        Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
                                        if (error.getMessage() != null) {
                                            Log.d("lesson appeal", error.getMessage());
                                        }
                                        view.setEnabled(true);
                                    }
                                }
                            }, mCourseEntryId);
                    // The appeal always sends the same fixed reason text, because the dialog has
                    // no input field.
                    appealRequest.putPostString("reason", "无");
                    appealRequest.commit(CourseDetailActivity.class.getSimpleName());
                    startLoadingProgress(getResources().getString(R.string.appealing_hint));
                }});
            // A null listener means Cancel just dismisses the dialog and sends nothing.
            builder.setNegativeButton(this.getResources().getString(R.string.command_cancel), null);
            builder.create().show();
        }
        
        /**
         * Builds an entry from constants and binds it synchronously, keeping the current
         * mCourseEntryId so the rest of the screen behaves as it would for a loaded entry.
         */
        private void mockFetchCourseDetail() {
            Teacher teacher = new Teacher(1, "王小明", "13800000000", "", "", "");
            StudentCourseDetailEntry detailEntry = new StudentCourseDetailEntry(this.mCourseEntryId,
                    "初中", "语文", "示例市示例区示例路1号示例大厦1层", Calendar.getInstance(), 120, 4, "已结束", "first", teacher, "老师生病了", 3, "老师上课很生动，通俗易懂，知识点讲解很到位，非常感谢，我会介绍给其它家长的", "学生理解能力很强，下次课提前准备，多总结，成绩在接下来会提高很快的", true);
            this.bindModel(detailEntry);
        }
    }
}
