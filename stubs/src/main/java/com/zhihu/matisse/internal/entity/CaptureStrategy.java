// Stand-in for Matisse's CaptureStrategy (image picker library, not served here): where camera
// captures would be stored; the stand-in offers no capture, so it only holds the values.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
