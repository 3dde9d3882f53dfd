// Stand-in for Android-PickerView's CustomListener (picker library, not served here): handed the
// picker's inflated custom layout once it is shown.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
