/*
 * Implemented by UltraViewPager's indicator view, which stores each setting and returns itself.
 * Colors and radius are read when it measures or draws, while margins and gravity are read only in
 * build().
 */
package com.zenbetix.friend.view.ultraviewpager;

/**
 *@包名：com.zenbetix.friend.view.ultraviewpager
 *@类名：IUltraIndicatorBuilder
 * 轮播图圆点指示器的链式设置，最后build()显示出来
 */
public interface IUltraIndicatorBuilder {
    IUltraIndicatorBuilder setFocusColor(int focusColor);

    IUltraIndicatorBuilder setNormalColor(int normalColor);

    IUltraIndicatorBuilder setMargin(int left, int top, int right, int bottom);

    IUltraIndicatorBuilder setRadius(int radius);

    IUltraIndicatorBuilder setGravity(int gravity);

    void build();
}
