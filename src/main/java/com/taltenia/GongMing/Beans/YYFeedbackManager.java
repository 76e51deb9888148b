/*
 * A process-wide counter held only in memory, so it starts at zero on each launch.
 */
package com.taltenia.GongMing.Beans;

/**
 * Unread replies in the feedback page. Opening the feedback page resets the count.
 */
public class YYFeedbackManager {
    public static int unReadNoticeCount = 0;

    public static int getUnReadNoticeCount() {
        return unReadNoticeCount;
    }
}
