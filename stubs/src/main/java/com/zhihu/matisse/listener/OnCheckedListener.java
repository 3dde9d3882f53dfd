// Stand-in for Matisse's OnCheckedListener (image picker library, not served here): the
// original-size switch's listener; the stand-in has no such switch, so it is never called.
package com.zhihu.matisse.listener;

public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
