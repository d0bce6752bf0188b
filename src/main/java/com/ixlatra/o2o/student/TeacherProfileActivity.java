/*
 * Shows one teacher's profile, given as a JSON string in the launching intent, and lets the
 * student send a course application for that teacher. The activity hosts a single fragment, passes
 * "avim_negotiation_failed" broadcasts on to it, and when it finishes returns the fragment's
 * arrangement id as its result. The fragment parses the JSON into a TeacherProfile and fills the
 * header, lists and time grid from it, so the profile must exist before setRootView runs. It then
 * sends the apply request and updates the button and status bar from the reply. mArrangementId is
 * the shared state: it decides whether the button is enabled, whether the status hint shows, and
 * what finish reports.
 */
package com.ixlatra.o2o.student;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.CourseCalendar;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.O2OScrollView;
import com.ixlatra.o2o.common.view.ReadOnlyStarLevelView;
import com.ixlatra.o2o.student.TeacherProfile.BasicInfoItem;
import com.ixlatra.o2o.student.TeacherProfile.Comment;
import com.ixlatra.o2o.student.findteacher.LongConnResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the profile fragment in R.id.container and uses the fragment's own header bar in place of
 * the system action bar.
 */
public class TeacherProfileActivity extends ActionBarActivityUMengAnalytics {

    /**
     * Intent extra keys read in onCreate. A missing applyable extra counts as true, and a missing
     * profile extra leaves the JSON string null.
     */
    public final static String EXTRA_NAME_APPLYABLE = "applyable";
    public final static String EXTRA_NAME_PROFILE_JSON = "profileJson";
    public final static int REQUEST_CODE = 3;
    
    /**
     * Scroll offset reported by O2OScrollView above which the header bar gets the theme
     * background; crossing it in either direction starts a 500 ms fade.
     */
    private static final int SCROLL_Y_TO_SHOW_ACTION_BAR = 150;
    /**
     * Registered in onCreate and unregistered in onDestroy, so each instance of the activity owns
     * one registration.
     */
    private BroadcastReceiver mReceiver;
    
    /**
     * Either the fragment just added or the one the fragment manager restored; finish and the
     * broadcast receiver both read it.
     */
    private PlaceholderFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_profile);
        // The fragment's layout draws its own bar (R.id.action_bar) and fades it in and out with
        // scrolling, so the system bar is hidden.
        getActionBar().hide();
        Intent intent = getIntent();
        boolean isApplyable = intent.getBooleanExtra(EXTRA_NAME_APPLYABLE, true);
        String jsonString = intent.getStringExtra(EXTRA_NAME_PROFILE_JSON);
        // On recreation the fragment manager restores the fragment it already has. Adding a new
        // one here would stack a second copy in R.id.container, so the restored one is used.
        if (savedInstanceState == null) {
            mFragment = new PlaceholderFragment(isApplyable, jsonString);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mFragment)
                    .commit();
        } else {
            mFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // Registered after mFragment is set, so a broadcast that arrives right away already has a
        // fragment to forward to.
        setBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * The up button and the fragment's back view both come through here, so the arrangement id is
     * reported however the screen is closed.
     */
    @Override
    public void finish() {
        // Only a positive id is returned. With 0, meaning no successful application, no result is
        // set and the caller gets the default canceled result.
        if (mFragment != null && mFragment.getArrangementId() > 0) {
            Intent intent = new Intent();
            intent.putExtra("arrangementId", mFragment.getArrangementId());
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Listens only for "avim_negotiation_failed". The raw message in the "msgContent" extra is
     * passed to the fragment, which decides from its type whether to show the failure hint.
     */
    private void setBroadcastReceiver() {
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String msg = intent.getStringExtra("msgContent");
                    // Empty or missing messages are dropped, as are any that arrive while no
                    // fragment is attached to this activity.
                    if (!TextUtils.isEmpty(msg) && mFragment != null) {
                        mFragment.handleAVIMMessage(msg);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("avim_negotiation_failed");
        registerReceiver(mReceiver, intentFilter);
    }
    
    /**
     * Shows one teacher profile from a JSON string and lets the student apply for a course with
     * that teacher. The profile JSON, the applyable flag and the arrangement id are saved in
     * onSaveInstanceState because the framework recreates fragments through the no-argument
     * constructor.
     */
    public static class PlaceholderFragment extends FragmentV4UMengAnalytics {

        /**
         * Bundle keys for the state that onSaveInstanceState writes and onCreateView reads back.
         */
        private static final String KEY_PROFILE_JSON = "profileJson";
        private static final String KEY_APPLYABLE = "applyable";
        private static final String KEY_ARRANGEMENT_ID = "arrangementId";
        
        /**
         * Parsed profile. It is null if the JSON failed to parse, and every view setup method
         * reads from it.
         */
        TeacherProfile mTeacherProfile;
        private boolean mApplyable;
        private String mTeacherProfileJson; 
        
        /**
         * Header bar found in setProfileHeadView; the scroll listener changes its background.
         */
        ViewGroup mActionBar;
        /**
         * Last offset seen by the scroll listener. Comparing it with the new offset detects when
         * the threshold is crossed.
         */
        int mLastScrollY;
        /**
         * Id from a successful apply reply, or 0 if there has been none. Kept across recreation
         * through the saved state.
         */
        int mArrangementId;
        
        /**
         * Used when the framework recreates the fragment. The fields stay at their defaults until
         * onCreateView restores them from the saved bundle.
         */
        public PlaceholderFragment() {
        	
        }
        /**
         * Parses the profile at once, so it is ready before onCreateView builds the views.
         */
        public PlaceholderFragment(boolean isApplyable, String jsonString) {
	    	this.mApplyable = isApplyable;
	    	this.mTeacherProfileJson = jsonString;
	        this.mTeacherProfile = buildProfileFromJson(jsonString);
        }
        
        /**
         * Read by the activity's finish to decide whether to return a result.
         */
        public int getArrangementId() {
    		return mArrangementId;
    	}
        

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	
        	// A restored fragment has no constructor arguments, so its state comes from the
        	// bundle, with the same defaults as the intent: applyable true and arrangement id 0.
        	if (savedInstanceState != null) {
        		mApplyable = savedInstanceState.getBoolean(KEY_APPLYABLE, true);
        		mTeacherProfileJson = savedInstanceState.getString(KEY_PROFILE_JSON);
        		mArrangementId = savedInstanceState.getInt(KEY_ARRANGEMENT_ID, 0);
        		// With empty saved JSON the profile is left as it was and is not rebuilt.
        		if (!TextUtils.isEmpty(mTeacherProfileJson)) {
        			mTeacherProfile = buildProfileFromJson(mTeacherProfileJson);
        		}
        	}
            mRootView = inflater.inflate(R.layout.fragment_teacher_profile, container, false);
            // The root view must be assigned first, because each setup step looks up its views
            // from mRootView.
            setRootView();
            return mRootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            stopLoadingProgress();
            // Uses the same tag that applyCourse commits with, so an unfinished apply request is
            // dropped and its callbacks do not run against a destroyed view.
            AppController.getInstance().cancelPendingRequests(TeacherProfileActivity.class.getSimpleName());
        }
        
        /**
         * Changes only the text of the status hint. Whether it is visible is still decided by
         * showApplyCourseStatusBar.
         */
        public void handleAVIMMessage(String msg) {
        	if (!TextUtils.isEmpty(msg)) {
        		// Parsed with fastjson into LongConnResponse. Only the type "negotiation_failed"
        		// has any effect; other types are ignored.
        		LongConnResponse resp = JSON.parseObject(msg, LongConnResponse.class);
        		if (resp != null 
        				&& "negotiation_failed".equals(resp.getType())) {
        			setTextView(R.id.status_hint, 
        					getResources().getString(R.string.apply_course_negotiation_failed));
        		}
        	}
        }
        /**
         * Saves the raw JSON rather than the parsed object, and the profile is rebuilt from it on
         * restore.
         */
        @Override
        public void onSaveInstanceState(Bundle out) {
        	super.onSaveInstanceState(out);
        	out.putString(KEY_PROFILE_JSON, mTeacherProfileJson);
        	out.putBoolean(KEY_APPLYABLE, mApplyable);
        	out.putInt(KEY_ARRANGEMENT_ID, mArrangementId);
        }
        
        /**
         * Returns null and prints the stack trace if the string is not valid JSON; a JSONException
         * raised inside the TeacherProfile constructor is handled the same way.
         */
        private TeacherProfile buildProfileFromJson(String jsonString) {
            TeacherProfile teacherProfile = null;
            try {
                JSONObject json = new JSONObject(jsonString);
                teacherProfile = new TeacherProfile(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return teacherProfile;
        }

        /**
         * Fills the header, the three lists and the time grid from mTeacherProfile, then wires the
         * listeners. It ends with the status bar so a restored arrangement id shows at once; the
         * button state is set inside setProfileHeadView.
         */
        private void setRootView() {
            setProfileHeadView();
            setTeacherBasicInfoListView();
            setTeachingCaseListView();
            setTimeRangeGridView();
            setStudentCommentListView();
            setScrollListener();
            setNavBackListener();
            setApplyCourseListener();
            showApplyCourseStatusBar();
        }

        private void setProfileHeadView() {
            // Both the avatar and the level image use the default head drawable as their
            // placeholder.
            setImageView(R.id.teacher_avatar, mTeacherProfile.getAvatarUrl(), R.drawable.default_head);
            setImageView(R.id.teacher_level_image, mTeacherProfile.getLevelImageUrl(), R.drawable.default_head);
            setTextView(R.id.teacher_name, mTeacherProfile.getName());
            // The price string is followed by a per-hour unit suffix.
            setTextView(R.id.course_price, String.format("%s元/小时", mTeacherProfile.getPriceStr()));
            
            // Cached here for the scroll listener, which changes its background on every threshold
            // crossing.
            mActionBar = (ViewGroup)mRootView.findViewById(R.id.action_bar);
            setTextView(R.id.title, getResources().getString(R.string.title_activity_teacher_profile));
            // Called here so the button's visibility and enabled state match mApplyable and
            // mArrangementId as soon as the header is built.
            showApplyCourseButton();
        }
        
        /**
         * The height is half the screen width because the grid has four rows, each one eighth of
         * the width tall: 4 × width/8 = width/2.
         */
        private void setTimeRangeGridView() {
            GridView grid = (GridView) mRootView.findViewById(R.id.time_range_grid);
            grid.setAdapter(createTimeRangeGridAdapter());
            int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenWidth/2);
            grid.setLayoutParams(lp);
        }
        
        private void setTeachingCaseListView() {
            ListView listView = (ListView) mRootView.findViewById(R.id.teaching_case_list);
            listView.setAdapter(createTeachingCaseListAdapter());
        }
        
        private void setStudentCommentListView() {
            ListView listView = (ListView) mRootView.findViewById(R.id.student_comment_list);
            listView.setAdapter(createStudentCommentListAdapter());
        }
        
        private void setTeacherBasicInfoListView() {
            ListView listView = (ListView) mRootView.findViewById(R.id.basic_info_list);
            listView.setAdapter(createBasicInfoListAdapter());
        }
        
        /**
         * Builds a table of 8 columns by 4 rows. Cell 0 is an empty corner, cells 1 to 7 are day
         * titles, cells 8, 16 and 24 are section labels, and the rest show whether the teacher is
         * free in that day and section.
         */
        private BaseAdapter createTimeRangeGridAdapter() {
            final String[] daySectionLabels = getResources().getStringArray(R.array.day_section_labels);
            int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // One label column plus seven day columns
            final int itemWidth = screenWidth / 8;
            final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemWidth-1, itemWidth-1);
            return new BaseAdapter() {

                @Override
                public int getCount() {
                    // 4 rows × 8 columns; the count is fixed and does not depend on the profile.
                    return 32;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    View result;
                    // First row, columns 1 to 7: the position is used directly as the day number
                    // for the title.
                    if (position >= 1 && position <= 7) {
                        TextView textView = createTextView();
                        textView.setText(CourseCalendar.getDayOfWeekTitle(position));
                        result = textView;
                    } else if (position > 0 && position % 8 == 0) {
                        TextView textView = createTextView();
                        textView.setText(daySectionLabels[position / 8 - 1]);
                        result = textView;
                    } else if (position != 0) {
                        ImageView imageView = createImageView();
                        // The column gives the day and the row gives the section. Position 13, for
                        // example, gives day 13 % 8 = 5 and section 13 / 8 = 1, and sections run
                        // from 1 to 3 here.
                        int dayOfWeek = position % 8;
                        int segmentIndex = position / 8;
                        if (mTeacherProfile.hasAvailableTime(dayOfWeek, segmentIndex)) { 
                            imageView.setImageResource(R.drawable.time_range_valid);
                        } else {
                            imageView.setImageResource(R.drawable.time_range_invalid);
                        }
                        result = imageView;
                    } else {
                        // Blank corner cell, styled like the labels so the first row and column
                        // line up.
                        result = createTextView();
                    }
                    return result;
                }
                
                // Every cell shares the same layout params, so all cells are the same square size.
                private TextView createTextView() {
                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(getResources().getColor(R.color.course_detail_item_text));
                    textView.setLayoutParams(lp);
                    textView.setBackgroundColor(getResources().getColor(R.color.o2o_back_ground));
                    return textView;
                }
                
                private ImageView createImageView() {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setLayoutParams(lp);
                    imageView.setBackgroundColor(getResources().getColor(R.color.o2o_back_ground));
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    return imageView;
                }

            };
        }
        
        /**
         * One row per teaching case. The array is fetched from the profile on every call rather
         * than held by the adapter.
         */
        private BaseAdapter createTeachingCaseListAdapter() {
            return new BaseAdapter() {

                @Override
                public int getCount() {
                    return mTeacherProfile.getTeachingCases().length;
                }

                @Override
                public Object getItem(int position) {
                    return mTeacherProfile.getTeachingCases()[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    TeachingCaseViewHolder holder;
                    // Standard view-holder reuse: a new row is inflated and tagged with its
                    // holder, and a recycled row gets its holder back from the tag, so
                    // findViewById runs only once per row.
                    if (view == null) {
                        view = View.inflate(getActivity(), R.layout.list_item_teaching_case, null);
                        holder = new TeachingCaseViewHolder((TextView)view.findViewById(R.id.teaching_case));
                        view.setTag(holder);
                    } else {
                        holder = (TeachingCaseViewHolder) view.getTag();
                    }
                    // The item is shown through its toString value.
                    String teachingCase  = getItem(position).toString();
                    holder.setTeachingCase(teachingCase);
                    return view;
                }

            };
        }

        /**
         * One row per student comment, with the holder filling the name, star rating, date and
         * text.
         */
        private BaseAdapter createStudentCommentListAdapter() {
            return new BaseAdapter() {

                @Override
                public int getCount() {
                    return mTeacherProfile.getComments().length;
                }

                @Override
                public Object getItem(int position) {
                    return mTeacherProfile.getComments()[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup viewGroup) {
                    CommentViewHolder holder;
                    if (convertView == null) {
                        convertView = View.inflate(getActivity(), R.layout.list_item_student_comment, null);
                        holder = new CommentViewHolder(
                                (TextView)convertView.findViewById(R.id.student_name),
                                (ReadOnlyStarLevelView)convertView.findViewById(R.id.teacher_rating),
                                (TextView)convertView.findViewById(R.id.comment_date),
                                (TextView)convertView.findViewById(R.id.comment_detail));
                        convertView.setTag(holder);
                    } else {
                        holder = (CommentViewHolder) convertView.getTag();
                    }

                    // Read straight from the profile rather than through getItem, which gives the
                    // same element.
                    TeacherProfile.Comment comment = mTeacherProfile.getComments()[position];
                    holder.setComment(comment);
                    return convertView;
                }

            };
        }
        
        /**
         * Unlike the other two list adapters, this one holds the item array fetched when the
         * adapter was created.
         */
        private BaseAdapter createBasicInfoListAdapter() {
            return new BaseAdapter() {
                private BasicInfoItem[] mItems = mTeacherProfile.getBasicInfoItems();
                @Override
                public int getCount() {
                    return mItems.length;
                }

                @Override
                public Object getItem(int position) {
                    return mItems[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    BasicInfoViewHolder holder;
                    if (convertView == null) {
                        convertView = View.inflate(getActivity(), R.layout.list_item_teacher_basic_info, null);
                        holder = new BasicInfoViewHolder(
                                (TextView)convertView.findViewById(R.id.item_name),
                                (TextView)convertView.findViewById(R.id.item_value));
                        convertView.setTag(holder);
                    } else {
                        holder = (BasicInfoViewHolder) convertView.getTag();
                    }
                    holder.setBasicInfoItem(mItems[position]);
                    return convertView;
                }

            };
        }

        /**
         * Shows the header bar's background only once the page is scrolled past the threshold. The
         * offset is compared with mLastScrollY so the fade runs once per crossing and not on every
         * scroll event.
         */
        private void setScrollListener() {
            O2OScrollView scrollView = (O2OScrollView)mRootView.findViewById(R.id.profile_scroll_view);
            scrollView.setOnScrollListener(new O2OScrollView.OnScrollListener() {

                @Override
                public void onScroll(int scrollY) {
                    // Example: with a last offset of 140 and a new one of 160, the bar fades in;
                    // going on to 170 only updates mLastScrollY.
                    if (scrollY > SCROLL_Y_TO_SHOW_ACTION_BAR) {
                        if (mLastScrollY <= SCROLL_Y_TO_SHOW_ACTION_BAR) {
                            AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
                            fadeIn.setDuration(500);
                            mActionBar.setAnimation(fadeIn);
                            mActionBar.setBackgroundColor(getResources().getColor(R.color.o2o_theme));
                        }
                        mLastScrollY = scrollY;
                    } else {
                        // Example: with a last offset of 160 and a new one of 150, the bar fades
                        // out. The threshold value itself counts as below.
                        if (mLastScrollY > SCROLL_Y_TO_SHOW_ACTION_BAR) {
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.1f);
                            fadeOut.setDuration(500);
                            mActionBar.setAnimation(fadeOut);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The background is cleared only when the fade-out ends.
                                    // Clearing it at once would hide the bar before the animation
                                    // could be seen.
                                    mActionBar.setBackgroundColor(getResources().getColor(R.color.clear_color));
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                            });
                        }
                        mLastScrollY = scrollY;
                    }
                }

            });
        }
        
        /**
         * Calls the activity's finish, so the arrangement id result is also returned on this path.
         */
        private void setNavBackListener() {
            View view = mRootView.findViewById(R.id.nav_back);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        
        /**
         * Asks for confirmation before sending anything. Only the positive button calls
         * applyCourse; the negative button has no listener and just closes the dialog.
         */
        private void setApplyCourseListener() {
            View applyCourseView = mRootView.findViewById(R.id.apply_course);
            applyCourseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.apply_course_confirm_message);
                    builder.setPositiveButton(getResources().getString(R.string.command_ok), 
                    		new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							applyCourse();
						}
					});
                    builder.setNegativeButton(getResources().getString(R.string.command_cancel), null);
                    builder.create().show();
                }
            });
        }
        
        /**
         * Sends an apply request carrying the teacher id, tagged with the activity's simple name
         * so onDestroyView can cancel it, and shows a loading indicator until either callback
         * runs.
         */
        final void applyCourse() {
            final View applyCourseView = mRootView.findViewById(R.id.apply_course);
            O2OJsonRequest req = O2OJsonRequestManager.getInstance().createApplyCourseRequest(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    // The progress is stopped before the attachment check, so it is cleared even
                    // if the reply arrives after the screen is closing.
                    stopLoadingProgress();
                    // The reply may come after the fragment has been detached or the activity has
                    // started finishing; in that case the views and resources are not touched.
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) { 
                    	return;
                    }
                    O2OJsonResponse resp = new O2OJsonResponse(json);
                    if (resp.isSuccessful()) {
                    	// optInt gives 0 if "id" is missing, which leaves the screen in its
                    	// not-applied state.
                    	mArrangementId = resp.getData().optInt("id");
                    	String assistantStatus = resp.getData().optString("assistantStatus");
                    	// The hint text changes only for the status "off-work"; other values keep
                    	// the existing text.
                    	if ("off-work".equals(assistantStatus)) {
	            			setTextView(R.id.status_hint, 
	            					getResources().getString(R.string.apply_course_on_ta_off_work));
                    	}
	                	// The id is stored first because both refresh methods read mArrangementId.
	                	// With a positive id the hint becomes visible and the button is disabled.
	                	showApplyCourseStatusBar();
	                	showApplyCourseButton();
	                } else {
	                    // Make the apply course button can be clicked again
	                    applyCourseView.setEnabled(true);
	                    Toast.makeText(getActivity(), resp.getMessage(), Toast.LENGTH_SHORT).show();
	                }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    stopLoadingProgress();
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) { 
                    	return;
                    }
                    // Make the apply course button can be clicked again
                    applyCourseView.setEnabled(true);
                    // A network error shows a generic message to the user; the error's own
                    // message, if any, goes only to the debug log.
                    Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
                    if (error.getMessage() != null) {
                        Log.d("apply course", error.getMessage());
                    } 
                }
            });

            // The teacher id comes from the parsed profile.
            req.putPostInteger("teacherId", mTeacherProfile.getId());
            req.commit(TeacherProfileActivity.class.getSimpleName());
            // Started after the request is committed; each callback stops it as its first step.
            startLoadingProgress(getResources().getString(R.string.applying_course_hint));
        }
     
        /**
         * The button is hidden when the screen was opened as not applyable. Otherwise it is shown,
         * and enabled only while the profile allows applying and no arrangement exists.
         */
        final void showApplyCourseButton() {
        	TextView view = (TextView) mRootView.findViewById(R.id.apply_course);
        	if (mApplyable) {
        		view.setVisibility(View.VISIBLE);
		    	// For example, an applyable profile with mArrangementId 42 after a successful
		    	// apply gets a disabled button with the disabled background.
		    	if (mTeacherProfile.canApplyCourse() && mArrangementId == 0) {
		    		view.setEnabled(true);
		    		view.setBackgroundResource(R.drawable.apply_course);
		    	} else {
		    		view.setEnabled(false);
		    		view.setBackgroundResource(R.drawable.disabled_apply_course);
		    	}
        	} else {
        		view.setVisibility(View.GONE);
        	}
        }
        
        /**
         * Shows the status hint when there is an arrangement to report. A non-applyable screen
         * checks the arrangement id held by StudentAppController; an applyable one checks the id
         * from its own apply reply.
         */
        final void showApplyCourseStatusBar() {
        	TextView view = (TextView) mRootView.findViewById(R.id.status_hint);
        	if (!mApplyable && StudentAppController.getInstance().getArrangementId() > 0) {
        		view.setVisibility(View.VISIBLE);
        	} else if (mApplyable && mArrangementId > 0) {
        		view.setVisibility(View.VISIBLE);
        	} else {
        		view.setVisibility(View.GONE);
        	}
        }

        /**
         * Holds a basic-info row's name and value views so that recycled rows skip the view
         * lookups.
         */
        static class BasicInfoViewHolder {
            private TextView mNameView;
            private TextView mValueView;
            public BasicInfoViewHolder(TextView nameView, TextView valueView) {
                mNameView = nameView;
                mValueView = valueView;
            }

            public void setBasicInfoItem(BasicInfoItem item) {
                mNameView.setText(item.getName());
                mValueView.setText(item.getValue());
            }
        }
        /**
         * Holds a comment row's views; setComment fills all four from one Comment.
         */
        static class CommentViewHolder {
            private TextView mTeacherNameView;
            private ReadOnlyStarLevelView mRatingView;
            private TextView mCommentDateView;
            private TextView mDetailView;

            public CommentViewHolder(TextView teacherNameView,
                    ReadOnlyStarLevelView ratingView, TextView commentDateView,
                    TextView detailView) {
                mTeacherNameView = teacherNameView;
                mRatingView = ratingView;
                mCommentDateView = commentDateView;
                mDetailView = detailView;
            }

            public void setComment(Comment comment) {
                mTeacherNameView.setText(comment.getName());
                mRatingView.setStarLevel(comment.getRating());
                mCommentDateView.setText(comment.getCommentDate());
                mDetailView.setText(comment.getDetail());
            }
        }

        /**
         * Holds the single text view of a teaching-case row.
         */
        static class TeachingCaseViewHolder {
            private TextView mTeachingCaseTextView;
            public TeachingCaseViewHolder(TextView view) {
                mTeachingCaseTextView = view;
            }

            public void setTeachingCase (String teachingCase) {
                mTeachingCaseTextView.setText(teachingCase);
            }
        }
    }

}
