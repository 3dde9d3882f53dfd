/*
 * Wraps a ViewPager that is built in code and fills this layout. initIndicator() creates a dot
 * view, registers it for page changes and returns it as the builder; build() then places it over
 * the pager using RelativeLayout rules. The dots read the page count and current item straight
 * from the pager whenever they measure or draw, so setAdapter and page selection only need to
 * trigger a relayout or a redraw.
 */
package com.zenbetix.friend.view.ultraviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 *@包名：com.zenbetix.friend.view.ultraviewpager
 *@类名：UltraViewPager
 * 轮播图：里面是一个ViewPager，initIndicator()后按链式设置画出跟随页面的圆点
 */
public class UltraViewPager extends RelativeLayout {
    private final ViewPager viewPager;
    /**
     * Null until initIndicator() runs, so getIndicator() returns null before then.
     */
    private IndicatorView indicator;

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        // The pager is added first, so an indicator added later draws on top of it.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        if (indicator != null) {
            // The indicator's width depends on the page count, so it must be measured again.
            indicator.requestLayout();
            indicator.invalidate();
        }
    }

    public PagerAdapter getAdapter() {
        return viewPager.getAdapter();
    }

    //新建指示器，替换掉之前的
    public IUltraIndicatorBuilder initIndicator() {
        if (indicator != null) {
            // Unregistering the old indicator as well as removing it keeps a replaced indicator
            // from reacting to later page changes.
            viewPager.removeOnPageChangeListener(indicator);
            removeView(indicator);
        }
        // The new view is not in the layout until build() is called.
        indicator = new IndicatorView(getContext());
        viewPager.addOnPageChangeListener(indicator);
        return indicator;
    }

    public IUltraIndicatorBuilder getIndicator() {
        return indicator;
    }

    private class IndicatorView extends View implements IUltraIndicatorBuilder, ViewPager.OnPageChangeListener {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int focusColor;
        private int normalColor;
        private int radius;
        private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        private int marginLeft, marginTop, marginRight, marginBottom;

        IndicatorView(Context context) {
            super(context);
        }

        /**
         * The setters only store values: colors and radius take effect at the next measure or
         * draw, and margins and gravity take effect only when build() runs.
         */
        @Override
        public IUltraIndicatorBuilder setFocusColor(int focusColor) {
            this.focusColor = focusColor;
            return this;
        }

        @Override
        public IUltraIndicatorBuilder setNormalColor(int normalColor) {
            this.normalColor = normalColor;
            return this;
        }

        @Override
        public IUltraIndicatorBuilder setMargin(int left, int top, int right, int bottom) {
            marginLeft = left;
            marginTop = top;
            marginRight = right;
            marginBottom = bottom;
            return this;
        }

        @Override
        public IUltraIndicatorBuilder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        @Override
        public IUltraIndicatorBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        //按gravity和margin把圆点放进轮播图
        @Override
        public void build() {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Example: Gravity.CENTER matches neither LEFT nor RIGHT, so it centres horizontally,
            // and its vertical part matches CENTER_VERTICAL; any vertical value other than TOP or
            // CENTER_VERTICAL falls to the bottom.
            switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT:
                    lp.addRule(ALIGN_PARENT_LEFT);
                    break;
                case Gravity.RIGHT:
                    lp.addRule(ALIGN_PARENT_RIGHT);
                    break;
                default:
                    lp.addRule(CENTER_HORIZONTAL);
            }
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    lp.addRule(ALIGN_PARENT_TOP);
                    break;
                case Gravity.CENTER_VERTICAL:
                    lp.addRule(CENTER_VERTICAL);
                    break;
                default:
                    lp.addRule(ALIGN_PARENT_BOTTOM);
            }
            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            // The first build adds the view, and later calls only swap its layout params, so
            // build() can be repeated after changing gravity or margins.
            if (getParent() == null) {
                addView(this, lp);
            } else {
                setLayoutParams(lp);
            }
        }

        private int getCount() {
            PagerAdapter adapter = viewPager.getAdapter();
            // Without an adapter the count is 0, which gives zero width and no dots.
            return adapter == null ? 0 : adapter.getCount();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 圆点之间隔一个半径
            int count = getCount();
            // Example: 3 pages with radius 10 give 3*20 + 2*10 = 80 px wide and 20 px high; the
            // parent's measure specs are not consulted.
            int width = count == 0 ? 0 : count * radius * 2 + (count - 1) * radius;
            setMeasuredDimension(width, radius * 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getCount();
            int current = viewPager.getCurrentItem();
            for (int i = 0; i < count; i++) {
                paint.setColor(i == current ? focusColor : normalColor);
                // Dot centres step by three radii: with radius 10 they sit at 10, 40 and 70, so
                // the last dot ends at 80, the measured width.
                canvas.drawCircle(radius + i * radius * 3, radius, radius, paint);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only a completed selection redraws, so the dots do not follow the finger during a
            // swipe.
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
