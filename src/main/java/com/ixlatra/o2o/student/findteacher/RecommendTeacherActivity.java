/*
 * Collects the search conditions for a teacher arrangement: each row starts a picker with the
 * current values as extras, and onActivityResult stores the returned id and name in fields.
 * updateView then copies the names to the screen. Every picker shares one request code and is told
 * apart by its result code. submit copies the ids into an ArrangementParam and posts it through
 * the shared ArrangementRequest; on success it opens ScreenTeacherActivity with the new
 * arrangement's id, and onDestroy cancels that shared request.
 */
package com.ixlatra.o2o.student.findteacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;

import org.json.JSONObject;

/**
 * The search conditions: course and grade (from FindTeacherActivity), area, level, time and sex.
 * Each row opens its picker for a result; submit creates the arrangement and opens
 * ScreenTeacherActivity with its id.
 */
public class RecommendTeacherActivity extends ActionBarActivityUMengAnalytics {

    /**
     * A single request code serves every picker; onActivityResult tells them apart by result code
     * instead.
     */
    private static final int REQUEST_CHOICE = 1;

    /**
     * Ids go to submit and names to the screen. An id stays null until its picker returns, except
     * sex, which starts as "".
     */
    private String courseId;
    private String courseName;
    private String gradeId;
    private String gradeName;
    private String districtId;
    private String latitude;
    private String longitude;
    private String areaName;
    private String levelId;
    private String levelName;
    private String timeRangeId;
    private String timeName;
    private String sex;
    private String sexName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_teacher);
        O2OActionBar actionBar = new O2OActionBar(this);
        actionBar.setTitle(getString(R.string.title_activity_recommend_teacher));
        actionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without extras the course and grade stay null and their rows show empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            courseId = bundle.getString("courseId");
            courseName = bundle.getString("courseName");
            gradeId = bundle.getString("gradeId");
            gradeName = bundle.getString("gradeName");
        }
        // The area starts as a prompt to choose; level, time and sex start as none.
        String none = getString(R.string.recommend_value_none);
        areaName = getString(R.string.recommend_value_choose);
        levelName = none;
        timeName = none;
        sexName = none;
        sex = "";

        findViewById(R.id.course_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendTeacherActivity.this, FindTeacherActivity.class);
                intent.putExtra(FindTeacherActivity.COURSE, FindTeacherActivity.MARK_RECOMMEND);
                // The course picker gets the current grade as paramGrade; the grade picker below
                // gets the current course.
                intent.putExtra("paramGrade", gradeId);
                startActivityForResult(intent, REQUEST_CHOICE);
            }
        });
        findViewById(R.id.grade_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendTeacherActivity.this, FindTeacherActivity.class);
                intent.putExtra(FindTeacherActivity.GRADE, FindTeacherActivity.MARK_RECOMMEND);
                intent.putExtra("paramCourse", courseId);
                startActivityForResult(intent, REQUEST_CHOICE);
            }
        });
        setChoiceRow(R.id.area_row, ConditionalChoiceActivity.AREA);
        setChoiceRow(R.id.level_row, ConditionalChoiceActivity.LEVEL);
        setChoiceRow(R.id.time_row, ConditionalChoiceActivity.TIME);
        setChoiceRow(R.id.sex_row, ConditionalChoiceActivity.SEX);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        updateView();
    }

    private void setChoiceRow(int rowId, final String choice) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendTeacherActivity.this, ConditionalChoiceActivity.class);
                // The choice constant is the extra's name, with an empty value. The current
                // course, grade, time and sex go along too, null where not yet chosen.
                intent.putExtra(choice, "");
                intent.putExtra("paramCourse", courseId);
                intent.putExtra("paramGrade", gradeId);
                intent.putExtra("paramTime", timeRangeId);
                intent.putExtra("paramSex", sex);
                startActivityForResult(intent, REQUEST_CHOICE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from a picker gives no data; an area pick comes with result code 0 and its data.
        if (requestCode != REQUEST_CHOICE || data == null || data.getExtras() == null) {
            return;
        }
        Bundle b = data.getExtras();
        String id = b.getString("id");
        String name = b.getString("name");
        // CODE_COURSE and CODE_GRADE, being switch labels, are constants distinct from 0 to 3, so
        // a result never matches two cases. For example, a grade pick with data sets the grade,
        // clears the level and redraws.
        switch (resultCode) {
        case FindTeacherActivity.CODE_COURSE:
            courseId = id;
            courseName = name;
            // A new course clears the chosen level back to none, as a new grade does.
            resetLevel();
            break;
        case FindTeacherActivity.CODE_GRADE:
            gradeId = id;
            gradeName = name;
            resetLevel();
            break;
        case 0:
            districtId = id;
            // Only the area result carries a position besides its id and name, as latitude and
            // longitude strings.
            latitude = b.getString("latitude");
            longitude = b.getString("longitude");
            areaName = name;
            break;
        case 1:
            levelId = id;
            levelName = name;
            break;
        case 2:
            timeRangeId = id;
            timeName = name;
            break;
        case 3:
            sex = id;
            sexName = name;
            break;
        // An unknown result code changes nothing and skips the redraw.
        default:
            return;
        }
        updateView();
    }

    private void resetLevel() {
        levelId = null;
        levelName = getString(R.string.recommend_value_none);
    }

    /**
     * Writes every label at once from the fields; a null name shows as empty text.
     */
    private void updateView() {
        ((TextView) findViewById(R.id.course_value)).setText(courseName);
        ((TextView) findViewById(R.id.grade_value)).setText(gradeName);
        ((TextView) findViewById(R.id.area_value)).setText(areaName);
        ((TextView) findViewById(R.id.level_value)).setText(levelName);
        ((TextView) findViewById(R.id.time_value)).setText(timeName);
        ((TextView) findViewById(R.id.sex_value)).setText(sexName);
    }

    /**
     * Sends the ids as they stand, so unchosen conditions go as null, and sex goes as "" when
     * untouched.
     */
    private void submit() {
        ArrangementParam param = new ArrangementParam();
        param.setCourse(courseId);
        param.setGrade(gradeId);
        param.setDistrictId(districtId);
        param.setLatitude(latitude);
        param.setLongitude(longitude);
        param.setLevel(levelId);
        param.setTimeRange(timeRangeId);
        param.setGender(sex);
        ArrangementRequest.getInstance().request(param, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The answer can arrive after the screen has begun to finish; it is then dropped
                // instead of starting a screen or showing a toast.
                if (isFinishing()) {
                    return;
                }
                O2OJsonResponse res = new O2OJsonResponse(response);
                if (res.isSuccessful()) {
                    Intent intent = new Intent(RecommendTeacherActivity.this, ScreenTeacherActivity.class);
                    // optInt gives 0 when data has no numeric id, so the next screen then receives
                    // "0".
                    intent.putExtra("curr_arrangementId", String.valueOf(res.getData().optInt("id")));
                    startActivity(intent);
                } else {
                    Toast.makeText(RecommendTeacherActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFinishing()) {
                    return;
                }
                Toast.makeText(RecommendTeacherActivity.this, R.string.message_network_exception,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ArrangementRequest is one shared instance, so this screen's pending request is cancelled
        // through it as the screen goes away.
        ArrangementRequest.getInstance().cancel();
    }
}
