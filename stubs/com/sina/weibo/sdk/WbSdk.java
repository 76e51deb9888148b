/*
 * Stand-in for the Weibo SDK, a sign-in and share service that is not rebuilt: install keeps
 * the app's AuthInfo, which SsoHandler and WbShareHandler need before they are made. Only the
 * members the app calls.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static void checkInstalled() {
        if (authInfo == null) {
            throw new IllegalStateException("WbSdk.install was not called");
        }
    }
}
