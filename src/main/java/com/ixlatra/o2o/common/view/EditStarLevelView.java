/*
 * Maps each touch point to a star level and keeps it, firing the listener only when the level
 * actually changes.
 */
package com.ixlatra.o2o.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Five stars the user sets by touching them; each change is reported to the listener.
 */
public class EditStarLevelView extends StarLevelView {

    public interface OnStarLevelChangeListener {
        void onChange(int oldLevel, int newLevel);
    }

    private OnStarLevelChangeListener mListener;

    public EditStarLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStarLevelChangeListener(OnStarLevelChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Example: 500px wide with no padding gives 100px cells, and x = 250 gives 2.5, cut to 2,
        // plus one, so level 3. Every action, moves included, is handled, so dragging updates the
        // level.
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STAR_COUNT;
        int newLevel = (int) ((event.getX() - getPaddingLeft()) / cellWidth) + 1;
        // Clamps touches in the padding or beyond the last star to the range 1 through STAR_COUNT.
        newLevel = Math.max(1, Math.min(STAR_COUNT, newLevel));
        int oldLevel = getStarLevel();
        if (newLevel != oldLevel) {
            setStarLevel(newLevel);
            if (mListener != null) {
                mListener.onChange(oldLevel, newLevel);
            }
        }
        return true;
    }
}
