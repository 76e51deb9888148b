/*
 * Stand-in for Alibaba feedback's unread count callback (support service, not rebuilt): the
 * answer to FeedbackAPI.getFeedbackUnreadCount.
 */
package com.alibaba.sdk.android.feedback.impl;

public interface IUnreadCountCallback {

    void onSuccess(int unreadCount);
}
