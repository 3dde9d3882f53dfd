/*
 * Pager title view that changes text size and boldness when its tab is selected or deselected, on
 * top of the color change its parent makes. Both sizes are 0 until setTextSize(int, int) is
 * called.
 */
package com.zenbetix.friend.view;

import android.content.Context;
import android.graphics.Typeface;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

/**
 * description: 能高亮显字体的TextView
 */
public class HeightTextView extends ColorTransitionPagerTitleView {
    /**
     * selectedTextSize is applied when selected and normalTextSize when deselected.
     */
    private int selectedTextSize;
    private int normalTextSize;
    private int style;
    public static final int BOLD = 1;

    public HeightTextView(Context context) {
        super(context);
    }

    @Override
    public void onSelected(int index, int totalCount) {
        // The one-argument call goes to TextView.setTextSize(float), so the stored value is read
        // as sp. Bold is applied only when style equals BOLD.
        this.setTextSize(selectedTextSize);
        if (style == BOLD) {
            this.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        this.setTextSize(normalTextSize);
        // Deselection always resets to the normal typeface, whatever the style.
        this.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    /**
     * @param normalTextSize   未选中的字体大小
     * @param selectedTextSize 选中的字体大小
     */
    public void setTextSize(int normalTextSize, int selectedTextSize) {
        this.selectedTextSize = selectedTextSize;
        this.normalTextSize = normalTextSize;
    }

    /**
     * @param style {@link #BOLD} 字体加粗
     */
    public void setStyle(int style) {
        this.style = style;
    }
}
