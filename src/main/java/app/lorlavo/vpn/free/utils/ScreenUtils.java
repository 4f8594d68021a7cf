/*
 * Caches display metrics in static fields and converts between dp and pixels. init hands
 * updateMetrics to TaskExecutor, which fills every field from the context's DisplayMetrics. The
 * one-argument dp2px and px2dp read the cached density, so they give real results only after that
 * has run, while the Context overload reads the density directly.
 */
package app.lorlavo.vpn.free.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import common.task.executor.TaskExecutor;

import java.lang.reflect.Field;

public class ScreenUtils {

    public static float density;
    public static int densityDpi;
    public static int screenWidth;
    public static int screenHeight;
    public static float screenWidthDp;
    public static float screenHeightDp;
    public static float scaledDensity;
    public static int topOffset;
    public static int statusBarHeight;

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive input: 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dp2px(float dpValue) {
        // density stays 0 until updateMetrics has run, so this returns 0 for any input before
        // then.
        return (int) (dpValue * density + 0.5);
    }

    public static float px2dp(int px) {
        // This is float division, so while density is still 0 it yields infinity or NaN rather
        // than throwing.
        return px / density;
    }

    public static void init(Context context) {
        if (context == null || context.getResources() == null) {
            return;
        }

        TaskExecutor.getInstance().execute(() -> updateMetrics(context));
    }

    private static void updateMetrics(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // density is assigned before the dp sizes below because px2dp divides by it.
        density = dm.density;
        densityDpi = dm.densityDpi;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        scaledDensity = dm.scaledDensity;
        screenWidthDp = px2dp(screenWidth);
        screenHeightDp = px2dp(screenHeight);
        statusBarHeight = getStatusBarHeight(context);
        topOffset = 0;
    }

    /**
     * 获得状态栏的高度
     */
    public static int getStatusBarHeight(Context context) {
        int statusHeight = 0;
        Class<?> dimenClass;
        try {
            // Reads the status_bar_height resource id by reflection on the platform's internal
            // dimen class, then resolves it to pixels; any failure along the way is printed and
            // leaves the result at 0.
            dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimens = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            int resourceId = Integer.parseInt(field.get(dimens).toString());
            statusHeight = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }
}
