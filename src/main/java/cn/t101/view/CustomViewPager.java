package cn.t101.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that, while interception is off, leaves a touch that starts on the child with the
 * bad child id to that child, so its drags don't turn the page. Other touches page as usual.
 */
public class CustomViewPager extends ViewPager {

    private boolean interceptTouchEvent = true;
    private int badChildId;
    private boolean touchOnBadChild;
    private final Rect childRect = new Rect();

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchEvent(boolean intercept) {
        interceptTouchEvent = intercept;
    }

    public void setBadChildId(int id) {
        badChildId = id;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View child = findViewById(badChildId);
            touchOnBadChild = !interceptTouchEvent && child != null
                    && child.getGlobalVisibleRect(childRect)
                    && childRect.contains((int) ev.getRawX(), (int) ev.getRawY());
        }
        return !touchOnBadChild && super.onInterceptTouchEvent(ev);
    }
}
