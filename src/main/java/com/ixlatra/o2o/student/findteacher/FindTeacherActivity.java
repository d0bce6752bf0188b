/*
 * Runs a two-step pick of a course and then a grade, hosting the picker fragments in
 * R.id.container and receiving each pick through onArticleSelected. A launch extra under "course"
 * or "grade" chooses the first picker, and its value becomes mark. When mark is MARK_RECOMMEND, a
 * pick is returned to the caller with setResult and the activity finishes. Otherwise a course pick
 * swaps in the grade picker on the back stack, and a grade pick starts RecommendTeacherActivity
 * with both picks. mark, courseId and courseName survive recreation through the instance state.
 */
package com.ixlatra.o2o.student.findteacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;

public class FindTeacherActivity extends ActionBarActivityUMengAnalytics implements OnArticleSelectedListener{
    
    private O2OActionBar actionBar;
    /**
     * Result codes handed to setResult in recommend mode, one for each kind of pick.
     */
    public static final int CODE_COURSE = 4;
    public static final int CODE_GRADE = 5;
    /**
     * Each key is used twice: as a launch extra whose value becomes mark, and as a marker key in
     * the bundles the fragments report, where only its presence is checked.
     */
    public static final String COURSE = "course";
    public static final String GRADE = "grade";
    public static final String MARK_RECOMMEND = "recommend";
    /**
     * Starts as "" so that equals in onArticleSelected works when the activity was launched
     * without extras.
     */
    private String mark = "";
    /**
     * Set by a course pick and kept until the grade pick, which forwards both the course and the
     * grade.
     */
    private String courseId;
    private String courseName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_teacher);
        actionBar = new O2OActionBar(this);
        actionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the grade step this pops back to the course picker; the activity finishes
                // only when nothing is left to pop.
                if (!getSupportFragmentManager().popBackStackImmediate()) {
                    finish();
                }
            }
        });
        
        // A recreated activity keeps the fragments the system restored, and the picks made so far.
        if (savedInstanceState == null) {
            handleIntent();
        } else {
            mark = savedInstanceState.getString("mark");
            courseId = savedInstanceState.getString("courseId");
            courseName = savedInstanceState.getString("courseName");
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mark", mark);
        outState.putString("courseId", courseId);
        outState.putString("courseName", courseName);
    }
    
    /**
     * Adds the first fragment. With no extras it shows courses of all grades. With "course" it
     * shows courses limited to the grade in "paramGrade". With "grade" it shows grades for the
     * course in "paramCourse". COURSE is checked first, so it wins when both keys are present.
     */
    private void handleIntent() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            new OptionCourseFragment()).commit();
            return;
        }
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(COURSE)) {
                mark = bundle.getString(COURSE);
                String paramGrade = bundle.getString("paramGrade");
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container,
                                new OptionCourseFragment(paramGrade)).commit();
            }else if (bundle.containsKey(GRADE)) {
                mark = bundle.getString(GRADE);
                String paramCourse = bundle.getString("paramCourse");
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container,
                                new OptionGradeFragment(paramCourse)).commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the activity adds no menu items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Home finishes at once, without popping the back stack the way the action-bar back button
        // does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }else {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Left empty: right-button requests from the fragments have no effect here.
     */
    @Override
    public void setRightButtonOnClickListener(String text,
            android.view.View.OnClickListener listener) {
    }

    @Override
    public void onArticleSelected(Bundle bundle) {
        // Example: in recommend mode, a course pick bundle {course:"", id, name} goes back as
        // result code 4 with those extras.
        if (mark.equals(MARK_RECOMMEND)) {
            if (bundle != null) {
                if (bundle.containsKey(COURSE)) {
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    FindTeacherActivity.this.setResult(CODE_COURSE, intent);
                    finish();
                }else if (bundle.containsKey(GRADE)) {
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    FindTeacherActivity.this.setResult(CODE_GRADE, intent);
                    finish();
                }
            }
        }else {
            if (bundle != null) {
                if (bundle.containsKey(COURSE)) {
                    // Only the course is recorded here; RecommendTeacherActivity is started later,
                    // once the grade step completes.
                    courseId = bundle.getString("id");
                    courseName = bundle.getString("name");
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_slide_right_enter, 
                            R.anim.fragment_slide_right_exit,
                            R.anim.fragment_slide_left_enter, 
                            R.anim.fragment_slide_left_exit);
                    // 加入回退栈，按返回键时回到课程选择页面
                    transaction.replace(R.id.container, new OptionGradeFragment(courseId)).addToBackStack(null).commit();
                }else if (bundle.containsKey(GRADE)) {
                    // courseId and courseName come from the earlier course step. The activity
                    // stays open, so Back from the started activity returns to the grade picker.
                    String gradeId = bundle.getString("id");
                    String gradeName = bundle.getString("name");
                    Intent intent = new Intent(FindTeacherActivity.this,
                            RecommendTeacherActivity.class);
                    Bundle data = new Bundle();
                    data.putString("courseId", courseId);
                    data.putString("courseName", courseName);
                    data.putString("gradeId", gradeId);
                    data.putString("gradeName", gradeName);
                    intent.putExtras(data);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void setTitle(String title) {
        // A title set while actionBar is still unassigned is dropped.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

}
