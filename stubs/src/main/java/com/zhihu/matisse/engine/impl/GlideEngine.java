// Stand-in for Matisse's GlideEngine (image picker library, not served here): loads the picker's
// thumbnails with Glide 4.
package com.zhihu.matisse.engine.impl;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideEngine {
    public void loadThumbnail(Context context, int size, Uri uri, ImageView imageView) {
        Glide.with(context).load(uri).override(size, size).centerCrop().into(imageView);
    }
}
