/*
 * Stops SwipeRefreshLayout from taking a gesture that turns out to be horizontal. Once a drag
 * moves sideways past the touch slop and further than it moves vertically, every later move of
 * that gesture is left uncaptured; all other events still reach the base class.
 */
package com.zenbetix.friend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 *@包名：com.zenbetix.friend.view
 *@类名：MySwipeRefreshLayout
 * 横向滑动时不拦截，让外层ViewPager可以左右切换
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean isHorizontal;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                isHorizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The decision holds for the rest of the gesture, even if the finger later moves
                // mostly vertically.
                if (isHorizontal) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - startX);
                float dy = Math.abs(ev.getY() - startY);
                // Example with a slop of 24 px: dx 30 and dy 10 marks the gesture horizontal,
                // while dx 20 stays below the slop and goes on to the base class.
                if (dx > touchSlop && dx > dy) {
                    isHorizontal = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isHorizontal = false;
                break;
        }
        // ACTION_DOWN always reaches the base class, which keeps its own drag tracking in step.
        return super.onInterceptTouchEvent(ev);
    }
}
