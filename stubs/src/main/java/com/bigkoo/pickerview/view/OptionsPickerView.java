// Stand-in for Android-PickerView's OptionsPickerView (picker library, not served here): shows the
// builder's layout at the bottom of the decor view over a dimmed backdrop. Its parts are found
// without R: the WheelViews in tree order are the columns, and the views with the ids "btnSubmit",
// "btnCancel" and "tvTitle" are the buttons and title. Two linked columns: the second lists the
// options that belong to the first's selection.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the builder's layout inside a dimmed FrameLayout that it adds to the decor view. show
 * returns at once while one is showing, and dismiss removes it straight away, without the slide-in
 * and slide-out animations the library plays.
 */
public class OptionsPickerView<T> {
    private final OptionsPickerBuilder options;
    private List<T> options1Items;
    private List<List<T>> options2Items;
    private FrameLayout backdrop;
    private ViewGroup parent;
    private final List<WheelView> wheels = new ArrayList<>();

    public OptionsPickerView(OptionsPickerBuilder options) {
        this.options = options;
    }

    /**
     * Only two linked levels are accepted here, whereas the library also takes a third list linked
     * to the second.
     */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        if (backdrop != null) {
            bindWheels(options.option1, options.option2);
        }
    }

    public void show() {
        if (backdrop != null) {
            return;
        }
        Context context = options.context;
        backdrop = new FrameLayout(context);
        backdrop.setBackgroundColor(0x66000000);
        backdrop.setOnClickListener(v -> {
            if (options.outSideCancelable) {
                dismiss();
            }
        });
        View content = LayoutInflater.from(context).inflate(options.layoutRes, backdrop, false);
        content.setClickable(true);
        if (options.bgColor != null) {
            content.setBackgroundColor(options.bgColor);
        }
        backdrop.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        wheels.clear();
        collectWheels(content);
        TextView title = (TextView) find(content, "tvTitle");
        if (title != null) {
            style(title, options.titleText, options.titleColor);
            if (options.titleBgColor != null && title.getParent() instanceof View) {
                ((View) title.getParent()).setBackgroundColor(options.titleBgColor);
            }
        }
        TextView cancel = (TextView) find(content, "btnCancel");
        if (cancel != null) {
            style(cancel, options.cancelText, options.cancelColor);
            cancel.setOnClickListener(v -> dismiss());
        }
        TextView submit = (TextView) find(content, "btnSubmit");
        if (submit != null) {
            style(submit, options.submitText, options.submitColor);
            submit.setOnClickListener(v -> {
                if (options.selectListener != null) {
                    options.selectListener.onOptionsSelect(current(0), current(1), current(2), v);
                }
                dismiss();
            });
        }
        for (int i = 0; i < wheels.size(); i++) {
            final int column = i;
            wheels.get(i).setOnItemSelectedListener(index -> onWheelSelected(column));
        }
        bindWheels(options.option1, options.option2);
        if (options.customListener != null) {
            options.customListener.customLayout(content);
        }
        parent = options.decorView != null ? options.decorView
                : (ViewGroup) ((Activity) context).getWindow().getDecorView();
        parent.addView(backdrop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (backdrop != null) {
            parent.removeView(backdrop);
            backdrop = null;
        }
    }

    private void onWheelSelected(int column) {
        if (column == 0) {
            bindWheels(current(0), options.restoreItem ? 0 : current(1));
        }
        if (options.changeListener != null) {
            options.changeListener.onOptionsSelectChanged(current(0), current(1), current(2));
        }
    }

    private void bindWheels(int option1, int option2) {
        if (wheels.isEmpty()) {
            return;
        }
        WheelView first = wheels.get(0);
        first.setItems(options1Items);
        first.setCurrentItem(option1);
        if (wheels.size() > 1) {
            WheelView second = wheels.get(1);
            int selected = first.getCurrentItem();
            boolean linked = options2Items != null && selected < options2Items.size();
            second.setItems(linked ? options2Items.get(selected) : null);
            second.setCurrentItem(option2);
            second.setVisibility(options2Items != null ? View.VISIBLE : View.GONE);
        }
        // Any wheel past the second is always hidden, so a third column never shows and current(2)
        // gives 0, unlike the library, which fills and links a third wheel.
        for (int i = 2; i < wheels.size(); i++) {
            wheels.get(i).setVisibility(View.GONE);
        }
    }

    private int current(int column) {
        return column < wheels.size() && wheels.get(column).getVisibility() == View.VISIBLE
                ? wheels.get(column).getCurrentItem() : 0;
    }

    private void collectWheels(View view) {
        if (view instanceof WheelView) {
            wheels.add((WheelView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWheels(group.getChildAt(i));
            }
        }
    }

    private View find(View root, String idName) {
        Context context = options.context;
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    private static void style(TextView view, String text, Integer color) {
        if (text != null) {
            view.setText(text);
        }
        if (color != null) {
            view.setTextColor(color);
        }
    }
}
