/*
 * Stand-in for the SwipeBackHelper library, which no registry serves here: keeps one
 * SwipeBackPage per activity, in the order they were created, so that a page dragged off by
 * its left edge can move the page beneath it along. Only the members the app calls.
 */
package com.jude.swipbackhelper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackHelper {

    private static final List<SwipeBackPage> pages = new ArrayList<>();

    public static void onCreate(Activity activity) {
        if (findPage(activity) == null) {
            pages.add(new SwipeBackPage(activity));
        }
    }

    public static void onPostCreate(Activity activity) {
        getCurrentPage(activity).getSwipeBackLayout().attachToActivity(activity);
    }

    public static void onDestroy(Activity activity) {
        pages.remove(findPage(activity));
    }

    public static void finish(Activity activity) {
        // The activity finishes at once here, without the slide-off that the library's finish
        // plays before finishing.
        getCurrentPage(activity).onSwipe(0f);
        activity.finish();
    }

    public static SwipeBackPage getCurrentPage(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page == null) {
            throw new IllegalStateException("SwipeBackHelper.onCreate was not called for " + activity);
        }
        return page;
    }

    static SwipeBackPage getPrePage(SwipeBackPage page) {
        int index = pages.indexOf(page);
        return index > 0 ? pages.get(index - 1) : null;
    }

    private static SwipeBackPage findPage(Activity activity) {
        for (SwipeBackPage page : pages) {
            if (page.activity == activity) {
                return page;
            }
        }
        return null;
    }
}
