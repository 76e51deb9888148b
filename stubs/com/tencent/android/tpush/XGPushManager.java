/*
 * Stand-in for XG push's XGPushManager, a push service that is not rebuilt: registering makes
 * up a device token once and answers with it; the bound account and the tags are kept in this
 * device's push settings ("xg_push": token, account, tags). Only the members the app calls.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        SharedPreferences settings = XGPushConfig.settings(context);
        String token = settings.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            settings.edit().putString("token", token).apply();
        }
        XGPushConfig.log("registered, token " + token);
        final String deviceToken = token;
        // Registering always succeeds here, with flag 0; XG push registers with its servers and
        // can answer through onFail.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(deviceToken, 0));
    }

    public static void bindAccount(Context context, String account) {
        XGPushConfig.settings(context).edit().putString("account", account).apply();
        XGPushConfig.log("bound account " + account);
    }

    public static void setTag(Context context, String tag) {
        SharedPreferences settings = XGPushConfig.settings(context);
        Set<String> tags = new HashSet<>(settings.getStringSet("tags", new HashSet<>()));
        tags.add(tag);
        settings.edit().putStringSet("tags", tags).apply();
        XGPushConfig.log("set tag " + tag);
    }

    public static void delAccount(Context context, String account) {
        SharedPreferences settings = XGPushConfig.settings(context);
        if (account.equals(settings.getString("account", null))) {
            settings.edit().remove("account").apply();
        }
        XGPushConfig.log("deleted account " + account);
    }
}
