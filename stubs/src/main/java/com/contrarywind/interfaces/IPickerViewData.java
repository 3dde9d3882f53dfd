// Stand-in for Android-PickerView's IPickerViewData (picker library, not served here): an option
// that gives the text a WheelView shows for it.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
