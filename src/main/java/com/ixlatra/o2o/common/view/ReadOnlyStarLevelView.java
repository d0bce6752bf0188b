package com.ixlatra.o2o.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Five stars that only show a level (a teacher's rating in a comment).
 */
public class ReadOnlyStarLevelView extends StarLevelView {

    public ReadOnlyStarLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
