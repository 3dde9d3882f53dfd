// Stand-in for Android-PickerView's WheelView (picker library, not served here): one picker column,
// a scrolling list of options where a tap selects one; the selected option is dark on grey.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.Collections;
import java.util.List;

/**
 * Shows one picker column as a ScrollView of TextView rows, where tapping a row selects it and is
 * the only thing that calls the listener; in this stub, scrolling alone selects nothing, unlike
 * the library's WheelView, which selects whichever item the scroll leaves on its centre line.
 */
public class WheelView extends ScrollView {
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final int ROW_DP = 40;
    private static final int VISIBLE_ROWS = 5;
    private final LinearLayout column;
    private List<?> items = Collections.emptyList();
    private int currentItem;
    private OnItemSelectedListener listener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setItems(List<?> items) {
        this.items = items == null ? Collections.emptyList() : items;
        column.removeAllViews();
        for (int i = 0; i < this.items.size(); i++) {
            Object item = this.items.get(i);
            TextView row = new TextView(getContext());
            row.setText(item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
            row.setGravity(Gravity.CENTER);
            row.setSingleLine();
            final int index = i;
            row.setOnClickListener(v -> select(index, true));
            column.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ROW_DP)));
        }
        select(currentItem, false);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        select(index, false);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void select(int index, boolean notify) {
        currentItem = Math.max(0, Math.min(index, items.size() - 1));
        for (int i = 0; i < column.getChildCount(); i++) {
            TextView row = (TextView) column.getChildAt(i);
            row.setTextColor(i == currentItem ? Color.BLACK : Color.GRAY);
            row.setBackgroundColor(i == currentItem ? 0xFFEEEEEE : Color.TRANSPARENT);
        }
        post(() -> scrollTo(0, Math.max(0, (currentItem - VISIBLE_ROWS / 2) * dp(ROW_DP))));
        if (notify && listener != null) {
            listener.onItemSelected(currentItem);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int cap = dp(ROW_DP) * VISIBLE_ROWS;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                cap = Math.min(cap, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
