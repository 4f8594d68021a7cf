/*
 * Lays the content under a transparent status bar on Android 5.0 and later, then sets the status
 * bar to light icons through three independent attempts. These are MIUI window extra flags via
 * reflection, a Meizu private layout field via reflection, and the standard system UI flags on
 * Android 6.0 and later. Each vendor attempt has its own catch, so where those classes or fields
 * do not exist the exception is printed and the next attempt still runs.
 */
package app.lorlavo.vpn.free.activities.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class CompatStatusBarActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //增加代码兼容沉浸式 & 状态栏字体改变
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0Lollipop
            Window window = getWindow();
            // Clears the flag set by BaseActivity.onCreate, which runs first through super;
            // setStatusBarColor has no effect while the translucent status flag is set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        //部分机型状态栏字体设为非深色【特殊机型】
        setStatusBarDarkMode(false);
	}

	/**
	 * 修改部分机型状态栏字体颜色
	 */
	protected void setStatusBarDarkMode(boolean darkmode){
		//小米
		try {
			Window window = getWindow();
			Class<? extends Window> clazz = getWindow().getClass();
			Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			int darkModeFlag = layoutParams.getField(
					"EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
			Method setExtraFlags = clazz.getMethod("setExtraFlags",int.class, int.class);
			if (darkmode) {
				setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
			} else {
				// Both calls pass the flag as the second argument and differ only in the first:
				// the flag to turn dark mode on, or 0 to turn it off.
				setExtraFlags.invoke(window, 0, darkModeFlag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//魅族
		try {
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			Field darkFlag = WindowManager.LayoutParams.class
					.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
			Field meizuFlags = WindowManager.LayoutParams.class
					.getDeclaredField("meizuFlags");
			darkFlag.setAccessible(true);
			meizuFlags.setAccessible(true);
			int bit = darkFlag.getInt(null);
			int value = meizuFlags.getInt(lp);
			if (darkmode) {
				value |= bit;
			} else {
				// Only that bit changes; for example, value 0b1010 with bit 0b0010 becomes 0b1000,
				// and the other Meizu flags are kept.
				value &= ~bit;
			}
			meizuFlags.setInt(lp, value);
			window.setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//6.0默认
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (darkmode) {//android 6.0设置深色字体
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
								| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			} else {//android 6.0不设置深色字体
				// setSystemUiVisibility replaces all flags, so the LAYOUT_STABLE flag set in
				// onCreate is not kept here.
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
		}

	}
}
