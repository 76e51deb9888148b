/*
 * Holds app-wide screen sizes and text-card geometry as mutable static fields. It also offers
 * unit-conversion, resource, keyboard and toast helpers that all go through the application
 * context held by ContextUtils. Every field stays zero until init runs, and the context helpers
 * work only after init has set up ContextUtils. The card fields derive from screen width and
 * height less fixed dp margins, and the home list reads them for card size and for the scale and
 * shift limits of its centre-based animation.
 */
package com.taltenia.GongMing.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import com.taltenia.GongMing.R;
import com.taltenia.GongMing.UI.Component.YYToast;

import bramenix.kyle.library_third.context.ContextUtils;
import bramenix.kyle.library_third.utils.ViewUtils;

/**
 * Screen metrics and the card geometry, read as static fields. They are computed once by init,
 * which the Application calls at start-up.
 */
public class UIUtils {

    public static int screenWidth;
    public static int screenHeight;
    public static int statusbarheight;
    /** 标题栏 ui_navbar 的高度，不是系统导航栏 */
    public static int navbarheight;
    public static int tabBarHeight;

    public static int textCardWidth;
    public static int textCardWidthWithShadow;
    public static int textCardHeightWithShadow;
    public static int textCardWidthWithLeftTime;
    /** Distance from the screen centre at which a card reaches its smallest scale. */
    public static int textCardActionDistance;
    public static float textCardMinScale;
    public static float textCardMaxTransition;

    private static final int CardMarginDp = 20; // the home list's left padding
    private static final int CardShadowDp = 6; // the card's margin in ui_shorttextcard
    private static final int LeftTimeWidthDp = 40; // short_textcard_left_time
    private static final int SmallScreenWidthDp = 360;

    public static void init(Context context) {
        ContextUtils.Companion.init(context.getApplicationContext());
        // getResource reads through ContextUtils, so it is called only after ContextUtils has been
        // initialised on the line before.
        Resources res = getResource();
        screenWidth = ViewUtils.getScreenWidth();
        screenHeight = ViewUtils.getScreenHeight();
        statusbarheight = ViewUtils.getStatusBarHeight();
        navbarheight = res.getDimensionPixelSize(R.dimen.navbar_height);
        tabBarHeight = res.getDimensionPixelSize(R.dimen.tabbar_height);

        // The card with its shadow fills the list width less the margin on each side, so the
        // first card sits in the middle of the screen.
        int cardMargin = dip2Px(CardMarginDp);
        textCardWidthWithShadow = screenWidth - cardMargin * 2;
        // Example at density 3 on a 1080 px wide screen: cardMargin is 60, the width with shadow
        // is 960, the card itself is 960 - 18 * 2 = 924, and with the time column it is 960 + 120
        // = 1080.
        textCardWidth = textCardWidthWithShadow - dip2Px(CardShadowDp) * 2;
        textCardWidthWithLeftTime = textCardWidthWithShadow + dip2Px(LeftTimeWidthDp);
        // The list height is what remains below the status bar and title bar and above the tab
        // bar; the card height leaves cardMargin above and below it.
        int listHeight = screenHeight - tabBarHeight - navbarheight - statusbarheight;
        textCardHeightWithShadow = listHeight - cardMargin * 2;
        textCardActionDistance = textCardWidthWithShadow;
        textCardMinScale = 0.9f;
        // Half the side margin, for example 30 px when the margin is 60 px.
        textCardMaxTransition = cardMargin / 2f;
    }

    public static Context getContext() {
        return ContextUtils.Companion.getAppContext();
    }

    public static Resources getResource() {
        return ContextUtils.Companion.getAppResource();
    }

    public static int getColor(int colorId) {
        return ContextCompat.getColor(getContext(), colorId);
    }

    public static int getDisplayHeight() {
        return ViewUtils.getScreenHeight();
    }

    public static int dip2Px(int dp) {
        // The cast drops any fraction of the converted value, so 15.75 px becomes 15.
        return (int) ViewUtils.dip2px(dp);
    }

    public static float sp2px(int sp) {
        // Unlike dip2Px, this keeps the fraction and follows the user's font scale as well as the
        // density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResource().getDisplayMetrics());
    }

    /** 发现页标签格子：两列，列间和两边各留一个间距 */
    public static int getYanItemWidth(Context context) {
        // A null context falls back to the application context.
        Context ctx = context != null ? context : getContext();
        float space = ctx.getResources().getDimension(R.dimen.find_yan_item_space);
        // Three gaps in total: the left edge, between the columns and the right edge. With
        // screenWidth 1080 and a space of 30, each item is (1080 - 90) / 2 = 495 px wide, and
        // getYanItemHeight gives 165. This reads screenWidth, so init must have run.
        return (int) ((screenWidth - space * 3) / 2);
    }

    public static int getYanItemHeight(Context context) {
        return getYanItemWidth(context) / 3;
    }

    public static void hideInputMethod(View view) {
        if (view != null) {
            ViewUtils.hideInputMethod(view);
        }
    }

    public static boolean isSmallScreen() {
        // At density 3 the limit is 1080 px, so a 1080 px wide screen does not count as small.
        return screenWidth < dip2Px(SmallScreenWidthDp);
    }

    public static void showToast(String text) {
        // Uses the application context, so it works without an activity.
        YYToast.INSTANCE.makeText(getContext(), text, 1000).show();
    }
}
