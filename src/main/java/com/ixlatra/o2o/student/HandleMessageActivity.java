/*
 * Reads the push payload from the launching intent, picks the target screen and finishes at once,
 * so this activity does not stay on the stack.
 */
package com.ixlatra.o2o.student;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixlatra.o2o.student.course.CourseDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened from a push notification: a lesson push (scope "lesson" with the lesson's "id") opens the
 * lesson, any other push the main screen.
 */
public class HandleMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays 0, which leads to the main screen, when the extra is absent, is not JSON or has
        // another scope. It also stays 0 when the id is missing or not a number, since optInt
        // gives 0 then.
        int lessonId = 0;
        String parametersString = getIntent().getStringExtra("com.avos.avoscloud.Data");
        if (parametersString != null) {
            try {
                JSONObject parameters = new JSONObject(parametersString);
                if ("lesson".equals(parameters.optString("scope"))) {
                    lessonId = parameters.optInt("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Intent intent;
        // Only a positive id opens a lesson; 0 or a negative id falls back to the main screen.
        if (lessonId > 0) {
            intent = new Intent(this, CourseDetailActivity.class);
            intent.putExtra(CourseDetailActivity.EXTRA_NAME_COURSE_ENTRY_ID, lessonId);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
