package com.zenbetix.friend.view;

import android.content.Context;
import android.graphics.Typeface;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

/**
 * description: 能高亮显字体的TextView
 */
public class HeightTextView extends ColorTransitionPagerTitleView {
    /**
     * textSize is applied when selected and defaidTextSize when deselected.
     */
    private int textSize;
    private int defaidTextSize;
    private int style;
    public static final int BOLD = 1;

    public HeightTextView(Context context) {
        super(context);
    }

    @Override
    public void onSelected(int index, int totalCount) {
        this.setTextSize(textSize);
        // Only BOLD changes the typeface on select. Deselect always resets to normal.
        if (style == BOLD) {
            this.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        this.setTextSize(defaidTextSize);
        this.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    /**
     * @param textSize       未选中的字体大小
     * @param defaidTextSize 选中的字体大小
     */
    public void setTextSize(int textSize, int defaidTextSize) {
        this.textSize = defaidTextSize;
        this.defaidTextSize = textSize;
    }

    /**
     * @param style {@link #BOLD} 字体加粗
     */
    public void setStyle(int style) {
        this.style = style;
    }
}
