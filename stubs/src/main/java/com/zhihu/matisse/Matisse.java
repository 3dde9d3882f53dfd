// Stand-in for Matisse's Matisse (image picker library, not served here): the entry point that
// starts a selection for an activity.
package com.zhihu.matisse;

import android.app.Activity;

import java.util.Set;

public class Matisse {
    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(activity, mimeTypes);
    }
}
