// Stand-in for Matisse's OnSelectedListener (image picker library, not served here): told the
// selection each time it changes in the picker.
package com.zhihu.matisse.listener;

import android.net.Uri;

import java.util.List;

public interface OnSelectedListener {
    void onSelected(List<Uri> uriList, List<String> pathList);
}
