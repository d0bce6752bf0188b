/*
 * Draws five stars in equal cells along one row, each a ten-point path alternating between an
 * outer and an inner radius. Each star is coloured on or off by comparing its index with the
 * stored level. setStarLevel stores the level and invalidates, so the next onDraw repaints.
 * onMeasure asks for 24 dp per star plus padding.
 */
package com.ixlatra.o2o.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixlatra.o2o.common.R;

/**
 * A row of five stars, the first "level" of them filled.
 */
public class StarLevelView extends View {

    protected static final int STAR_COUNT = 5;

    /**
     * Any int is accepted: 0 or less fills no star, 5 or more fills all five, and 3 fills the
     * first three.
     */
    private int mStarLevel;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mStarPath = new Path();

    public StarLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStarLevel(int starLevel) {
        mStarLevel = starLevel;
        invalidate();
    }

    public int getStarLevel() {
        return mStarLevel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 a star is 48 px, so with no padding the wanted size is 240 by 48, which
        // resolveSize then fits to the parent's limits.
        int starSize = (int) (24 * getResources().getDisplayMetrics().density);
        int width = starSize * STAR_COUNT + getPaddingLeft() + getPaddingRight();
        int height = starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STAR_COUNT;
        float cellHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The star fits its cell with a margin: a 48 by 48 cell gives an outer radius of 21.6 and
        // an inner one of 8.64.
        float outerRadius = Math.min(cellWidth, cellHeight) * 0.45f;
        float innerRadius = outerRadius * 0.4f;
        float centerY = getPaddingTop() + cellHeight / 2;
        for (int i = 0; i < STAR_COUNT; i++) {
            float centerX = getPaddingLeft() + cellWidth * i + cellWidth / 2;
            // One Path is reused for every star, so it is reset before each one.
            mStarPath.reset();
            for (int point = 0; point < 10; point++) {
                // Steps of 36 degrees start at minus 90, which points up because y grows downward.
                // Even points lie on the outer radius, odd ones between them on the inner.
                double angle = Math.PI * point / 5 - Math.PI / 2;
                float radius = point % 2 == 0 ? outerRadius : innerRadius;
                float x = centerX + (float) (radius * Math.cos(angle));
                float y = centerY + (float) (radius * Math.sin(angle));
                if (point == 0) {
                    mStarPath.moveTo(x, y);
                } else {
                    mStarPath.lineTo(x, y);
                }
            }
            mStarPath.close();
            mPaint.setColor(getResources().getColor(
                    i < mStarLevel ? R.color.common_star_on : R.color.common_star_off));
            canvas.drawPath(mStarPath, mPaint);
        }
    }
}
