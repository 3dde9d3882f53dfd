/*
 * Wraps runtime permission checks in an Observable that emits one Boolean and completes. The check
 * runs at subscription: if everything asked for is already granted, it emits true at once.
 * Otherwise only the missing permissions go to a headless PermissionsFragment attached to the
 * activity or fragment. That fragment keeps the emitter under a fresh request code and answers it
 * when the system result arrives.
 */
package com.zenbetix.friend.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 *@包名：com.zenbetix.friend.rxpermissions2
 *@类名：RxPermissions
 * 运行时权限申请：request 发出 true 表示所申请的权限全部已授予。未全部授予时，
 * 通过挂在页面上的一个无界面 Fragment 向系统申请，在 onRequestPermissionsResult 里发出结果。
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";

    /**
     * Only one of these two is set, by whichever constructor was used.
     */
    private FragmentActivity activity;
    private Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                Context context = activity != null ? activity : fragment.requireContext();
                List<String> denied = new ArrayList<>();
                for (String permission : permissions) {
                    // Asking for camera and storage with camera already granted requests storage
                    // only, and the result covers just that.
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permission);
                    }
                }
                if (denied.isEmpty()) {
                    emitter.onNext(true);
                    emitter.onComplete();
                } else {
                    permissionsFragment().request(denied.toArray(new String[0]), emitter);
                }
            }
        });
    }

    private PermissionsFragment permissionsFragment() {
        FragmentManager fragmentManager = activity != null
                ? activity.getSupportFragmentManager() : fragment.getChildFragmentManager();
        PermissionsFragment permissionsFragment = (PermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (permissionsFragment == null) {
            permissionsFragment = new PermissionsFragment();
            // commitNow attaches the fragment at once, so it can call requestPermissions right
            // after; the tag lets later requests reuse it.
            fragmentManager.beginTransaction().add(permissionsFragment, TAG).commitNow();
        }
        return permissionsFragment;
    }

    /**
     * 无界面的 Fragment，只用来申请权限、接收结果。系统重建页面时要能实例化它，所以是 public 的。
     */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<ObservableEmitter<Boolean>> emitters = new SparseArray<>();
        private int nextRequestCode = 1;

        void request(String[] permissions, ObservableEmitter<Boolean> emitter) {
            // Each request gets its own code, so several pending requests each reach their own
            // emitter.
            int requestCode = nextRequestCode++;
            emitters.put(requestCode, emitter);
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ObservableEmitter<Boolean> emitter = emitters.get(requestCode);
            // Results for codes with no waiting emitter are ignored.
            if (emitter == null) {
                return;
            }
            emitters.remove(requestCode);
            // An empty result array counts as denied; otherwise every entry must be granted, so
            // [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}
