/*
 * Stand-in for Alibaba's FeedbackAPI, a support service that is not rebuilt: init keeps the
 * application, openFeedbackActivity opens a mail to write the feedback in (carrying the app's
 * extra info). Only the members the app calls.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class FeedbackAPI {

    private static Application application;
    private static JSONObject appExtInfo;

    /**
     * appKey and appSecret are ignored in this stub, while Alibaba's FeedbackAPI uses them to
     * reach its feedback service.
     */
    public static void init(Application app, String appKey, String appSecret) {
        application = app;
    }

    public static void setAppExtInfo(JSONObject info) {
        appExtInfo = info;
    }

    public static void openFeedbackActivity() {
        if (application == null) {
            throw new IllegalStateException("FeedbackAPI.init was not called");
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                .putExtra(Intent.EXTRA_TEXT, appExtInfo == null ? "" : appExtInfo.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
