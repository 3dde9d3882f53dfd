/*
 * Static helpers that ask for runtime permissions through RxPermissions and open the Matisse image
 * picker. Each permission method builds a new RxPermissions bound to the given activity or
 * fragment and requests a fixed set of permissions. It then passes the one Boolean that the
 * request emits to the optional listener. take launches an image-only picker whose selection comes
 * back through the calling activity's onActivityResult under REQUEST_CODE_CHOOSE.
 */
package com.zenbetix.friend.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenbetix.friend.rxpermissions2.RxPermissions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import io.reactivex.functions.Consumer;

import java.util.List;

public class TakephotoUtils {

    /**
     * Request code that take hands to forResult, so the caller's onActivityResult must test for
     * this value. It is not final, and any reassignment changes what later picks are sent with.
     */
    public static int REQUEST_CODE_CHOOSE = 1000;

    /**
     * Requests storage read, storage write and camera in one call. The listener receives the
     * single Boolean emitted for the whole group; with a null listener the result is dropped.
     */
    public static void getPermissions(FragmentActivity activity, final PermissionsListener permissionsListener) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (permissionsListener != null) {
                            permissionsListener.accept(aBoolean);
                        }
                    }
                });
    }

    /**
     * Same flow as getPermissions, but only the camera permission is requested.
     */
    public static void getCameraPermission(FragmentActivity activity, final PermissionsListener permissionsListener) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .request(Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (permissionsListener != null) {
                            permissionsListener.accept(aBoolean);
                        }
                    }
                });
    }

    /**
     * Takes a Fragment instead of an activity, so the request goes through the fragment. It asks
     * for fine and coarse location together and reports one Boolean.
     */
    public static void getPermissionLocation(Fragment fragment, final PermissionsListener permissionsListener) {
        RxPermissions rxPermissions = new RxPermissions(fragment);
        rxPermissions
                .request(Manifest.permission.ACCESS_FINE_LOCATION, // 精确定位
                        Manifest.permission.ACCESS_COARSE_LOCATION // 粗略定位
                ).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (permissionsListener != null) {
                    permissionsListener.accept(aBoolean);
                }
            }
        });
    }

    /**
     * Opens the picker for images only, with the limit set by count. Orientation is locked to
     * portrait, thumbnails are drawn at 0.85 scale and the original-image option is turned off.
     * Both listeners are empty, so the only result path is onActivityResult with
     * REQUEST_CODE_CHOOSE.
     */
    public static void take(Activity activity, int count) {
        Matisse.from(activity)
                .choose(MimeType.ofImage(), false)
                .countable(false)
                .capture(false)
                .captureStrategy(new CaptureStrategy(true, "com.nantian.friend.fileprovider"))
                .maxSelectable(count)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .setOnSelectedListener(new OnSelectedListener() {
                    @Override
                    public void onSelected(List<Uri> uriList, List<String> pathList) {
                    }
                })
                .originalEnable(false)
                .maxOriginalSize(10)
                .setOnCheckedListener(new OnCheckedListener() {
                    @Override
                    public void onCheck(boolean isChecked) {
                    }
                })
                .forResult(REQUEST_CODE_CHOOSE);
    }

    /**
     * Callback for the permission helpers. The emitted Boolean is unboxed into granted.
     */
    public interface PermissionsListener {
        void accept(boolean granted);
    }
}
