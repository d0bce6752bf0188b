/*
 * Hosts one option-picker fragment (area, level, time or sex), chosen from the launch extras. When
 * the fragment reports a choice, the activity returns that Bundle to its caller with a result code
 * that tells the kinds apart. Its action bar title and right button can be set by the hosted
 * fragment through the listener interface.
 */
package com.ixlatra.o2o.student.findteacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.student.R;

public class ConditionalChoiceActivity extends ActionBarActivityUMengAnalytics implements OnArticleSelectedListener{

    public static final String AREA = "area";
    public static final String LEVEL = "level";
	public static final String TIME = "time";
	public static final String SEX = "sex";

    
	private O2OActionBar actionBar;

	/**
	 * Read from the extras only to pass on to the level picker.
	 */
	private String paramCourse;
	private String paramGrade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_teacher);

		// A recreated activity keeps the picker that the system restored.
		if (getIntent() != null && savedInstanceState == null) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				if (b.containsKey("paramCourse")) {
					paramCourse = b.getString("paramCourse");
				}
				if (b.containsKey("paramGrade")) {
					paramGrade = b.getString("paramGrade");
				}
				
				// The keys are checked in the order area, level, time, sex, so the first one
				// present decides the picker. With none of them present, the container stays
				// empty.
				if(b.containsKey(AREA)){
					getSupportFragmentManager().beginTransaction().add(
						R.id.container, new OptionAreaFragment()).commit();
				}else if (b.containsKey(LEVEL)) {
					getSupportFragmentManager().beginTransaction().add(
							R.id.container,
							new OptionLevelFragment(paramCourse, paramGrade))
							.commit();
				} else if (b.containsKey(TIME)) {
				    // Defaults to "" when the extras carry no "paramTime" value. "paramSex" below
				    // follows the same rule.
				    String paramTime = "";
                    if (b.containsKey("paramTime")) {
                        paramTime = b.getString("paramTime");
                    }
					getSupportFragmentManager().beginTransaction()
							.add(R.id.container, new OptionTimeFragment(paramTime))
							.commit();
				}else if(b.containsKey(SEX)){
				    String paramSex = "";
                    if (b.containsKey("paramSex")) {
                        paramSex = b.getString("paramSex");
                    }
					getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new OptionSexFragment((paramSex)))
					.commit();
				}
			}
		}

		actionBar = new O2OActionBar(this);
		actionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back within the fragment back stack first, and closes the screen only when
                // there is nothing left to pop.
                if (!getSupportFragmentManager().popBackStackImmediate()) {
                    finish();
                }
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onArticleSelected(Bundle b) {
        if(b!= null){
            Intent intent = new Intent();
            intent.putExtras(b);
            if(b.containsKey(AREA)){
                // Result codes: 0 for area, 1 for level, 2 for time, 3 for sex. A bundle with none
                // of these keys sets no result but still finishes the activity.
                setResult(0,intent);
            }else if (b.containsKey(SEX)) {
				setResult(3,intent);
			}else if(b.containsKey(LEVEL)){
                setResult(1,intent);
            }else if (b.containsKey(TIME)) {
    			setResult(2,intent);
    		}
            finish();
        }
    }
    
    @Override
    public void setTitle(String title){
        // Calls made before actionBar is created in onCreate are silently dropped. The
        // right-button setter below does the same.
        if(actionBar != null){
            actionBar.setTitle(title);
        }
    }
    
    @Override
    public void setRightButtonOnClickListener(String title,View.OnClickListener onClickListener){
        if(actionBar != null){
            actionBar.setRightButton(title,null,onClickListener);
        }
    }
}
