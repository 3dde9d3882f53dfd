// Stand-in for Android-PickerView's OnOptionsSelectListener (picker library, not served here):
// told the chosen index of each column when the picker is confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
