/*
 * Hosts one editor for a single field of the child's personal info, chosen by the view id passed
 * in EXTRA_LAYOUT_ID: name, sex, grade or address. onCreate reads the matching extra, builds the
 * editor fragment from it, puts the fragment in the container and sets the action-bar title. For
 * name and address it also adds a Save button that calls the fragment's request(), which sends the
 * change and finishes this activity on success. The grade fragment submits when a row is tapped,
 * so that case adds no Save button. A missing or unknown id matches no case, so no fragment is
 * added and the title is left empty.
 */
package com.ixlatra.o2o.student.personalcenter.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentAppController;

/**
 * @Description：设置信息
 */

public class PersonalSettingInfoActivity extends ActionBarActivityUMengAnalytics {

    /**
     * Key for the view id of the tapped settings row; onCreate switches on it, and the default 0
     * matches no case.
     */
    public static final String EXTRA_LAYOUT_ID = "EXTRA_LAYOUT_ID";
    public static final String EXTRA_CHILD_ID = "CHILDINFO_ID";
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_GRADE = "EXTRA_GRADE";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_SEX = "EXTRA_SEX";

    public static final int SETTING_SEX = 2;
    public static final int SETTING_ADDRESS = 1;
    public static final int SETTING_GRADE = 3;
    public static final int SETTING_NAME = 4;

    /**
     * Set only inside the switch, so it stays null when no case matches; the check after the
     * switch turns that into an empty title.
     */
    private String title;
    private O2OActionBar actionBar;
    /**
     * Only the fragment for the selected field is ever assigned; the other three fields stay null
     * for the life of the activity.
     */
    private SettingGradeFragment settingGradeFragment;
    private SettingAddressFragment settingAddressFragment;
    private SettingNameFragment settingNameFragment;
    private SettingSexFragment settingSexFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_setting_info);
        // Created before the switch because every case may set buttons or rely on the title set at
        // the end.
        actionBar = new O2OActionBar(this);

        Intent intent = getIntent();
        if (intent != null) {
            // For example, the id of the name row selects the first case, which reads EXTRA_NAME
            // and builds a SettingNameFragment.
            int layoutId = intent.getIntExtra(EXTRA_LAYOUT_ID, 0);
            switch (layoutId) {
                case R.id.list_item_layout_211:
                    String name = intent.getStringExtra(EXTRA_NAME);
                    title = StudentAppController.getInstance().
                            getResources().getString(R.string.personal_setting_info_name);
                    actionBar.setLeftButton("取消", null, null, false,
                            StudentAppController.getInstance().
                                    getResources().getColor(R.color.white));
                    // After a re-creation the restored fragment is the one that Save must reach.
                    settingNameFragment = savedInstanceState == null ? new SettingNameFragment(name)
                            : (SettingNameFragment) getSupportFragmentManager().findFragmentById(R.id.container_personal_setting_info);
                    //右侧添加保存
                    actionBar.setRightButton("保存", null, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Validation, the network call, and finishing the activity on success
                            // all happen inside request(); this listener only forwards the tap.
                            settingNameFragment.request();
                        }
                    });
                    // On a fresh start this adds the new fragment. On re-creation it adds nothing,
                    // and the restored fragment found above stays in the container.
                    addFragment(savedInstanceState, settingNameFragment);
                    break;

                case R.id.list_item_layout_221:
                    title = StudentAppController.getInstance().
                            getResources().getString(R.string.personal_setting_info_sex);
                    String sex = intent.getStringExtra(EXTRA_SEX);

                    // Built from the extra even on re-creation. addFragment then skips it, so the
                    // container keeps the fragment the system restored.
                    settingSexFragment = new SettingSexFragment(sex);
                    addFragment(savedInstanceState, settingSexFragment);
                    break;

                case R.id.list_item_layout_231:
                    title = StudentAppController.getInstance().
                            getResources().getString(R.string.personal_setting_info_grade);
                    String gradeName = intent.getStringExtra(EXTRA_GRADE);

                    // No Save button here: SettingGradeFragment sends its request itself when a
                    // row is tapped.
                    settingGradeFragment = new SettingGradeFragment(gradeName);
                    addFragment(savedInstanceState, settingGradeFragment);
                    break;

                case R.id.list_item_layout_241:
                    title = StudentAppController.getInstance().
                            getResources().getString(R.string.personal_setting_info_address);
                    actionBar.setLeftButton("取消", null, null, false,
                            StudentAppController.getInstance().
                                    getResources().getColor(R.color.white));
                    String address = intent.getStringExtra(EXTRA_ADDRESS);
                    // Same restore lookup as the name case, so the Save listener below calls
                    // request() on the fragment actually shown.
                    settingAddressFragment = savedInstanceState == null ? new SettingAddressFragment(address)
                            : (SettingAddressFragment) getSupportFragmentManager().findFragmentById(R.id.container_personal_setting_info);
                    actionBar.setRightButton("保存", null, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            settingAddressFragment.request();
                        }
                    });
                    addFragment(savedInstanceState, settingAddressFragment);
                    break;
            }
        }
        // Falls back to an empty title rather than passing null when no case set one.
        if (!TextUtils.isEmpty(title))
            actionBar.setTitle(title);
        else
            actionBar.setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so this activity contributes no menu entries.
        return true;
    }

    /**
     * Adds only when savedInstanceState is null, because after re-creation the fragment manager
     * puts the saved fragment back into the container itself; adding again would put a second
     * editor on top of it.
     */
    public void addFragment(Bundle savedInstanceState, Fragment fragment) {
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_personal_setting_info, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
