/*
 * Static helpers for views: unwrapping list adapters, finding children, shifting coordinates
 * between parent and child, measuring text, finding list items, showing and hiding the soft
 * keyboard, converting units, reading screen and bar sizes, and drawing a view into a bitmap. The
 * display-metric helpers read resources through ContextUtils.
 */
package bramenix.kyle.library_third.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import bramenix.kyle.library_third.context.ContextUtils;

/**
 * View相关的工具类
 */
public class ViewUtils {

    /**
     * 从AdapterView里获取实际的Adapter实例
     *
     * @param parent
     * @return
     */
    public static ListAdapter getActualAdapter(final AdapterView<ListAdapter> parent) {
        ListAdapter adapter = parent.getAdapter();
        // ListView wraps its adapter in HeaderViewListAdapter when headers or footers exist, so
        // the wrapper is peeled off here.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    /**
     * 查找制定类型的View
     *
     * @param parent
     * @param target
     * @return
     */
    public static View getChildByType(ViewGroup parent, Class<? extends View> target) {
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);
                // Exact class match over direct children only; subclasses of target and deeper
                // descendants are not found.
                if (child.getClass() == target) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * 把子View的原点坐标转换成父View中的坐标
     * @param child  子View，不可为null
     * @param parent 父View，不可为null
     * @param location [in/out]
     */
    public static void transformSelfLocationToParent(View child, View parent, int[] location) {
        int x = child.getLeft();
        int y = child.getTop();
        // Adds the child's left and top to the point. For example, a child at (10, 20) turns {5,
        // 5} into {15, 25}.
        location[0] += x;
        location[1] += y;
    }

    /**
     * 把父View的某点转换为子View的坐标
     * @param child 子View，不可为null
     * @param parent 父View，不可为null
     * @param location [in/out]
     */
    public static void transformParentLocationToSelf(View child, View parent, int[] location) {
        int dx = -child.getLeft();
        int dy = -child.getTop();
        // Subtracts the child's position and adds its scroll. For example, a child at (10, 20)
        // scrolled down 100 turns {15, 25} into {5, 105}.
        dx += child.getScrollX();
        dy += child.getScrollY();
        location[0] += dx;
        location[1] += dy;
    }

    /**
     * 计算文本内容的宽度
     *
     * @param paint
     * @param text
     * @return
     */
    public static int calcTextWidth(Paint paint, String text) {
        // measureText returns a float, and the cast truncates it.
        return (int) paint.measureText(text);
    }

    /**
     * 计算文本高度
     *
     * @param paint
     * @param text
     * @return 利用paint绘制文本所需的高度
     */
    public static int calcTextHeight(Paint paint, String text) {
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Height of the tight glyph bounds of this text, so different strings at the same size can
        // give different heights.
        return textBounds.height();
    }

    /**
     * 获取view的直接父容器，仅当它是ListView或ScrollView时返回
     * @param view
     * @return
     */
    public static ViewGroup getScrollableParent(View view) {
        ViewParent parent = view.getParent();
        if (parent == null) {
            return null;
        }
        if (parent instanceof View) {
            // Only the direct parent is checked; ancestors higher up are not searched.
            if (parent instanceof ListView || parent instanceof ScrollView) {
                return (ViewGroup) parent;
            }

        }
        return null;
    }

    /**
     * 获取view在ListView中的position，ListView如果有HeaderView，自动减掉其数量，返回相对BodyView位置。
     * @param listView
     * @param view
     * @return view在ListView的position，如果不在该ListView中，返回{@link ListView#INVALID_POSITION}
     */
    public static int getPositionForView(AbsListView listView, View view) {
        int listViewPosition = listView.getPositionForView(view);
        if (listView instanceof ListView) {
            // ListView在有HeaderView的情况下，返回的是headerView+bodyView的索引位置，因此需要剪掉
            ListView lv = ((ListView) listView);
            int headerViewsCount = lv.getHeaderViewsCount();
            // For example, with 2 headers, a view at raw position 5 gives 3, and a header view
            // gives a negative result.
            listViewPosition -= headerViewsCount;
        }
        return listViewPosition;
    }

    /**
     * 获取ListView或GridView的items里，对应position的ItemView
     * @param listView
     * @param position
     * @return
     */
    public static View getViewForPosition(AbsListView listView, int position) {
        View targetView = null;
        final int count = listView.getChildCount();
        // Scans only the currently attached children, so a position that is scrolled off screen
        // yields null.
        for (int i = 0; i < count && targetView == null; ++i) {
            View v = listView.getChildAt(i);
            if (v != null) {
                int viewPosition = getPositionForView(listView, v);
                if (viewPosition == position) {
                    targetView = v;
                }
            }
        }
        return targetView;
    }

    public static void showInputMethod(View view) {
        InputMethodManager inputMethodManager = ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));

        if (inputMethodManager != null) {
            // Flags 0 request an explicit show with no extra options.
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    public static void hideInputMethod(View view) {
        final InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // Uses the view's window token, so the keyboard is hidden for that whole window, not
            // only for this view.
            IBinder token = view.getWindowToken();
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    public static float dip2px(float dpValue) {
        final float scale = ContextUtils.Companion.getAppContext().getResources().getDisplayMetrics().density;
        // The 0.5 is added for rounding when the caller casts to int; the float keeps it, so 10dp
        // at density 2 gives 20.5.
        return (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static float px2dip(float pxValue) {
        final float scale = ContextUtils.Companion.getAppContext().getResources().getDisplayMetrics().density;
        // Same rounding offset: 30px at density 2 gives 15.5.
        return (pxValue / scale + 0.5f);
    }

    /**
     * 获取屏幕宽度，单位为像素
     * @return
     */
    public static int getScreenWidth() {
        return ContextUtils.Companion.getAppResource().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取屏幕高度，单位为像素
     * @return
     */
    public static int getScreenHeight() {
        return ContextUtils.Companion.getAppResource().getDisplayMetrics().heightPixels;
    }

    public static Bitmap captureViewSnapshot(View view) {
        // A view with no measured size yields null, because a bitmap needs positive dimensions.
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            try {
                Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                int count = canvas.save();
                view.draw(canvas);
                // Restores the canvas to the saved state, undoing any transform left by draw().
                canvas.restoreToCount(count);  // Don't lose your transform!
                return bmp;
            } catch (OutOfMemoryError e) {
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static int getNavHeight() {
        int navigationBarHeight = 0;
        Resources rs = ContextUtils.Companion.getAppResource();
        // getIdentifier returns 0 when the resource is missing, and that case reports a height of
        // 0.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        //获取NavigationBar的高度
        if(id != 0 && rs.getBoolean(id)) {
            navigationBarHeight = rs.getDimensionPixelSize(rs.getIdentifier("navigation_bar_height", "dimen", "android"));
        }
        return navigationBarHeight;
    }

    public static int getStatusBarHeight(){
        // Read from the system resources, so the value is the platform's dimension rather than the
        // app's.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        return Resources.getSystem().getDimensionPixelSize(resourceId);
    }
}
