/*
 * Shows one square mark for each page of the pager it is given and recolours the marks whenever
 * that pager reports a newly selected page. setViewPager builds the marks and registers a
 * listener, and both call markCurrent to do the colouring.
 */
package cn.t101.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One mark for each page of a ViewPager; the current page's mark is set apart by its colour.
 */
public class ModePageIndicator extends LinearLayout {

    private static final int CURRENT_COLOR = 0xFF1565C0;
    private static final int OTHER_COLOR = 0xFFB0BEC5;

    public ModePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        removeAllViews();
        // Each mark is 8 density-independent pixels square. At density 2 that is 16 px, with 8 px
        // of margin on each side, so each mark takes 32 px of width.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        // The pager's adapter must already be set. The page count is read only here, so pages
        // added later get no mark.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        markCurrent(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markCurrent(position);
            }
        });
    }

    private void markCurrent(int position) {
        // A position outside 0..childCount-1 leaves every mark in the non-current colour.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i == position ? CURRENT_COLOR : OTHER_COLOR);
        }
    }
}
