// Stand-in for Android-PickerView's OnOptionsSelectChangeListener (picker library, not served
// here): told the column indices each time the user changes a column.
package com.bigkoo.pickerview.listener;

public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
