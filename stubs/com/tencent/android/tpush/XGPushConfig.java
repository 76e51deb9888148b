/*
 * Stand-in for XG push's XGPushConfig, a push service that is not rebuilt: keeps the app's
 * access id and key in this device's push settings, and turns on logging of each push call.
 * Only the members the app calls.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class XGPushConfig {

    private static boolean debug;

    public static void setAccessId(Context context, long accessId) {
        settings(context).edit().putLong("accessId", accessId).apply();
    }

    public static void setAccessKey(Context context, String accessKey) {
        settings(context).edit().putString("accessKey", accessKey).apply();
    }

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
    }

    static void log(String message) {
        if (debug) {
            Log.d("XGPush", message);
        }
    }
}
