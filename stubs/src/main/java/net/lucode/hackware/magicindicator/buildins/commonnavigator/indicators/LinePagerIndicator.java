// Stand-in for MagicIndicator's LinePagerIndicator (tab strip library, not served here): a line
// along the bottom under the selected tab, as wide as the tab (MODE_MATCH_EDGE) or lineWidth
// pixels centred under it (MODE_EXACTLY).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_EXACTLY = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = MODE_MATCH_EDGE;
    private float lineWidth;
    private final float lineHeight;
    private Integer[] colors = {0xFF000000};
    private int position;
    private int totalCount;

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onPageSelected(int position, int totalCount) {
        this.position = position;
        this.totalCount = totalCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (totalCount == 0) {
            return;
        }
        float slot = getWidth() / (float) totalCount;
        float center = slot * (position + 0.5f);
        float half = (mode == MODE_EXACTLY ? lineWidth : slot) / 2;
        paint.setColor(colors[position % colors.length]);
        canvas.drawRect(center - half, getHeight() - lineHeight, center + half, getHeight(), paint);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    /** One colour per tab, repeating; a single colour serves every tab. */
    public void setColors(Integer... colors) {
        this.colors = colors;
        invalidate();
    }
}
