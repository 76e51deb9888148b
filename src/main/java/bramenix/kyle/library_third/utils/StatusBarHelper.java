/*
 * Holds screen-notch detection based on a stored status-bar height, plus two reflection-based
 * switches for dark status-bar icons. Those switches work only where the looked-up class, field or
 * method exists. If reflection fails, the exception is swallowed and the switch returns false;
 * true means every reflective call succeeded.
 */
package bramenix.kyle.library_third.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import bramenix.kyle.library_third.context.ContextUtils;

public class StatusBarHelper {

    /**
     * 如果有刘海这个值就会变大
     */
    public static int statusBarHeight = 0;

    /**
     *判断刘海屏
     * @return
     */
    public static boolean judgeHasLiuhai(){
        // Compares against 29dp in pixels. At density 3 the threshold is 87, so a stored height of
        // 96 returns true and 75 returns false.
        if(ContextUtils.Companion.getAppResource().getDisplayMetrics().density * 29 < statusBarHeight){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 设置小米MIUI状态栏黑色字体和图标
     * @param activity
     * @param dark
     * @return
     */
    public static boolean setMiuiStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The constant is static, so the object passed to getInt is not used.
                int darkModeFlag =  field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // Calls setExtraFlags with the flag as both value and mask to set it, or with
                // value 0 and the flag as mask to clear it.
                if (dark) {
                    //状态栏字体设置为黑色
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //状态栏字体设置为白色
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                // Reached only if the class, field and method all resolved and the invoke did not
                // throw.
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 设置魅族FLyme状态栏黑色字体和图标
     * @param activity
     * @param dark
     * @return
     */
    public static boolean setFlymeStatusBarLightMode(Activity activity,boolean dark){
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // Reads the static bit, then this window's current flags, changing only that bit.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // For example, flags 0b0100 with bit 0b0001 become 0b0101 when dark, and drop back
                // to 0b0100 when light.
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The modified LayoutParams must be set back on the window to take effect.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }
}
