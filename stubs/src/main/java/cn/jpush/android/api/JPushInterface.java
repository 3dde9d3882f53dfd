// Stand-in for JPush's JPushInterface (push service SDK, not served here). A plain in-process
// stand-in: it keeps the service state (started, paused, alias) and delivers nothing itself; a push
// reaches the app as a broadcast of ACTION_NOTIFICATION_RECEIVED carrying EXTRA_EXTRA (JSON).
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String TAG = "JPushInterface";
    private static boolean debugMode;
    private static boolean stopped = true;
    private static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        stopped = false;
        log("init");
    }

    public static void resumePush(Context context) {
        stopped = false;
        log("resumePush");
    }

    public static void onPause(Context context) {
        stopped = true;
        log("onPause");
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        JPushInterface.alias = alias;
        log("setAlias " + alias);
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg + " (alias " + alias + ", stopped " + stopped + ")");
        }
    }
}
