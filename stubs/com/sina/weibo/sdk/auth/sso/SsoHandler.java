/*
 * Stand-in for the Weibo SDK's SsoHandler, a sign-in service that is not rebuilt. No Weibo
 * app stands behind it: authorize answers at once as that app does once the user agrees, with
 * a uid and a token made up here, through authorizeCallBack and then the listener. Only the
 * members the app calls.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {

    private static final int REQUEST_CODE = 32973;
    /**
     * Every token here expires 30 days after sign-in; the Weibo SDK takes the expiry from the
     * expires_in value its server answers with.
     */
    private static final long EXPIRES_IN = 30L * 24 * 3600 * 1000;

    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        WbSdk.checkInstalled();
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        final Intent data = new Intent()
                .putExtra("uid", String.valueOf(1000000000L + new Random().nextInt(Integer.MAX_VALUE)))
                .putExtra("access_token", UUID.randomUUID().toString().replace("-", ""));
        new Handler(Looper.getMainLooper()).post(() -> authorizeCallBack(REQUEST_CODE, Activity.RESULT_OK, data));
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WbAuthListener listener = this.listener;
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        this.listener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.cancel();
        } else if (data == null || TextUtils.isEmpty(data.getStringExtra("access_token"))) {
            listener.onFailure(new WbConnectErrorMessage());
        } else {
            listener.onSuccess(new Oauth2AccessToken(data.getStringExtra("uid"), data.getStringExtra("access_token"),
                    System.currentTimeMillis() + EXPIRES_IN));
        }
    }
}
