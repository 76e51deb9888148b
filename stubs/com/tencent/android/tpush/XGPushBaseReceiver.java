/*
 * Stand-in for XG push's XGPushBaseReceiver (push service, not rebuilt): a receiver for the
 * push broadcasts whose onReceive hands each one to its callback. ACTION_PUSH_MESSAGE is a
 * text message; ACTION_FEEDBACK carries EXTRA_TYPE (one of the TYPE_ values), with
 * EXTRA_ERROR_CODE, EXTRA_TAG and EXTRA_CUSTOM_CONTENT as they apply.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_CUSTOM_CONTENT = "customContent";
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_UNREGISTER = 2;
    public static final int TYPE_SET_TAG = 3;
    public static final int TYPE_DELETE_TAG = 4;
    public static final int TYPE_NOTIFICATION_SHOWED = 5;
    public static final int TYPE_NOTIFICATION_CLICKED = 6;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            // The message handed on is always empty here, whatever the intent holds; XG push's
            // text message carries the pushed title and content.
            onTextMessage(context, new XGPushTextMessage());
            return;
        }
        if (!ACTION_FEEDBACK.equals(intent.getAction())) {
            return;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        String tag = intent.getStringExtra(EXTRA_TAG);
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_REGISTER:
                onRegisterResult(context, errorCode, new XGPushRegisterResult());
                break;
            case TYPE_UNREGISTER:
                onUnregisterResult(context, errorCode);
                break;
            case TYPE_SET_TAG:
                onSetTagResult(context, errorCode, tag);
                break;
            case TYPE_DELETE_TAG:
                onDeleteTagResult(context, errorCode, tag);
                break;
            case TYPE_NOTIFICATION_SHOWED:
                onNotifactionShowedResult(context, new XGPushShowedResult());
                break;
            case TYPE_NOTIFICATION_CLICKED:
                onNotifactionClickedResult(context, new XGPushClickedResult(intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
                break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);
}
