/*
 * The header is moved by scrolling this layout itself, so scrollY is how far the header has gone,
 * and scrollTo keeps it between 0 and getMaxScroll(). Nested-scroll callbacks from the inner list
 * drive that scroll. onMeasure makes the pager tall enough to fill the screen once the header is
 * gone. The listener gets the scroll fraction on each scrollTo, and the stuck state only when it
 * flips.
 */
package com.zenbetix.friend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.ViewCompat;

import com.zenbetix.friend.R;

/**
 *@包名：com.zenbetix.friend.view
 *@类名：StickyNavLayout
 * 竖向布局：头部(id_stickynavlayout_topview)、指示器(id_stickynavlayout_indicator)、ViewPager(id_stickynavlayout_viewpager)。
 * 页面里的列表(id_stickynavlayout_innerscrollview)向上滑时先把头部滑走，指示器停在距顶部tabPaddingTop的位置，
 * 列表滑到顶后继续下拉再把头部拉回来。
 */
public class StickyNavLayout extends LinearLayout implements NestedScrollingParent {

    public interface onStickStateChangeListener {
        void isStick(boolean isStick);

        //头部滑走的比例，0到1
        void scrollPercent(float percent);
    }

    private View mTop;
    private View mNav;
    private View mViewPager;
    private int tabPaddingTop;
    /**
     * This is the last stuck state told to the listener; it is updated only while a listener is
     * set.
     */
    private boolean isStick;
    private onStickStateChangeListener onStickStateChangeListener;

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTop = findViewById(R.id.id_stickynavlayout_topview);
        mNav = findViewById(R.id.id_stickynavlayout_indicator);
        // A missing id leaves its field null: onMeasure then skips the pager, and a null header
        // gives a maximum scroll of 0.
        mViewPager = findViewById(R.id.id_stickynavlayout_viewpager);
    }

    //指示器吸顶时距顶部的距离(px)
    public void setTabpaddingTop(int tabPaddingTop) {
        this.tabPaddingTop = tabPaddingTop;
        // Both the pager height and the maximum scroll depend on this value, so a new layout pass
        // is needed.
        requestLayout();
    }

    public void setOnStickStateChangeListener(onStickStateChangeListener onStickStateChangeListener) {
        this.onStickStateChangeListener = onStickStateChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mViewPager == null || mNav == null) {
            return;
        }
        // 吸顶后ViewPager占满指示器下面的全部空间
        int height = Math.max(0, getMeasuredHeight() - mNav.getMeasuredHeight() - tabPaddingTop);
        mViewPager.measure(MeasureSpec.makeMeasureSpec(mViewPager.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Passing the current scroll back through the clamp pulls it into range when the header or
        // tabPaddingTop has changed, and it also refreshes the listener.
        scrollTo(0, getScrollY());
    }

    //头部最多能滑走的距离
    private int getMaxScroll() {
        // Example: a 300 px header with tabPaddingTop 50 allows 250 px; a header shorter than the
        // padding gives 0.
        return mTop == null ? 0 : Math.max(0, mTop.getMeasuredHeight() - tabPaddingTop);
    }

    @Override
    public void scrollTo(int x, int y) {
        int max = getMaxScroll();
        // scrollBy also lands here, so every scroll of this layout is clamped.
        y = Math.max(0, Math.min(y, max));
        super.scrollTo(x, y);
        if (onStickStateChangeListener != null) {
            onStickStateChangeListener.scrollPercent(max == 0 ? 0f : (float) y / max);
            boolean stick = max != 0 && y == max;
            if (stick != isStick) {
                isStick = stick;
                onStickStateChangeListener.isStick(stick);
            }
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int nestedScrollAxes) {
        // Returning true only for vertical scrolls is what lets the pre-scroll and scroll
        // callbacks below arrive.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    //向上滑且头部还没滑走时，先由头部消耗滑动距离
    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        if (dy > 0 && getScrollY() < getMaxScroll()) {
            // Example: dy 40 with scrollY 230 and a maximum of 250 takes 20 px here, and
            // consumed[1] tells the list to scroll only the other 20.
            int scroll = Math.min(dy, getMaxScroll() - getScrollY());
            scrollBy(0, scroll);
            consumed[1] = scroll;
        }
    }

    //列表已到顶仍在下拉时，把头部拉回来
    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (dyUnconsumed < 0 && getScrollY() > 0) {
            // Math.max picks the smaller pull: dyUnconsumed -50 with scrollY 30 scrolls back by 30
            // and stops at 0.
            scrollBy(0, Math.max(dyUnconsumed, -getScrollY()));
        }
    }
}
