/*
 * Keeps a paging footer under a list and turns two gestures into a load-more request: a tap on the
 * footer, or a finger lifted at least 40 dp above where it went down while the list's last
 * position shows. Both paths end in requestLoadMore, which calls the listener only while the
 * footer is in its "more" state. moreDataFootView and noMoreDataFootView set that state and add
 * the footer on first use.
 */
package com.ixlatra.o2o.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlatra.o2o.common.R;

/**
 * ListView with a footer for paging: while the footer says there is more, pulling the list up at
 * its end, or tapping the footer, asks the listener to load more.
 */
public class RefreshListView extends ListView {

    public interface RefreshListener {
        void loadMore();
    }

    private RefreshListener mRefreshListener;
    private TextView mFootView;
    /**
     * Guards addFooterView so the single footer view is added only once, however often the footer
     * state changes.
     */
    private boolean mFootViewAdded;
    /**
     * Stays true until noMoreDataFootView runs, so each qualifying pull or footer tap calls
     * loadMore again.
     */
    private boolean mHasMoreData;
    private float mDownY;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mFootView = new TextView(getContext());
        // Converts 12 dp to pixels: at density 1.5 the padding is 18 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        mFootView.setPadding(padding, padding, padding, padding);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLoadMore();
            }
        });
    }

    public void setOnRefreshListener(RefreshListener listener) {
        mRefreshListener = listener;
    }

    public void addFootView() {
        if (!mFootViewAdded) {
            addFooterView(mFootView);
            mFootViewAdded = true;
        }
    }

    public void moreDataFootView() {
        addFootView();
        mHasMoreData = true;
        mFootView.setText(R.string.common_load_more);
    }

    public void noMoreDataFootView() {
        addFootView();
        mHasMoreData = false;
        mFootView.setText(R.string.common_no_more_data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Positive when the finger moved up. At density 2 the threshold is 80 px, so down at y
            // 500 and up at y 400 (100 px) qualifies if the last position shows.
            float pullDistance = mDownY - event.getY();
            if (pullDistance > 40 * getResources().getDisplayMetrics().density
                    && getLastVisiblePosition() == getCount() - 1) {
                requestLoadMore();
            }
        }
        // The event still goes to ListView, so scrolling and item taps work as usual.
        return super.onTouchEvent(event);
    }

    private void requestLoadMore() {
        if (mHasMoreData && mRefreshListener != null) {
            mRefreshListener.loadMore();
        }
    }
}
