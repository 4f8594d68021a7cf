/*
 * Tracks whether the app has gone to the background through static flags shared by every activity
 * that extends BaseActivity. onStart clears inBackground, and onStop sets it only when no window
 * holds focus. A back press outside the main screen sets backPressed, so the focus loss it causes
 * is ignored once. Each activity also creates its own CommHelper and LoadingPop in onCreate.
 */
package app.lorlavo.vpn.free.activities.base;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.lorlavo.vpn.free.R;
import app.lorlavo.vpn.free.activities.LorlavoMainActivityNew;
import app.lorlavo.vpn.free.widget.popupwindow.LoadingPop;

import com.lorlavo.comm.utils.CommHelper;

public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so there is one value for the whole process; it stays true until the first activity
     * starts.
     */
    public static boolean inBackground = true;
    public static boolean backPressed = false;
    public static boolean windowFocused = false;

    private LoadingPop loadingPop;
    private CommHelper commHelper = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //启用半透明状态栏，这应该在setContentView前设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        if(commHelper == null)
            commHelper = CommHelper.create(this);
        loadingPop = new LoadingPop(this);
        //底部导航条底色
        getWindow().setNavigationBarColor(getResources().getColor(R.color.dark));
    }

    @Override
    protected void onStart() {
        super.onStart();

        //回到前台时清除后台标记
        if (inBackground)
            inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        //无任何对话框及操作栏情况下，即认为退入后台
        if (!windowFocused) {
            // Example: pressing back on a detail screen sets backPressed, and onWindowFocusChanged
            // turns the focus loss into windowFocused true, so this onStop leaves inBackground
            // false.
            inBackground = true;
        }
    }

    //由界面主动的点击返回按钮时的处理
    @Override
    public void onBackPressed() {
        //如果主界面点返回不算
        if (!(this instanceof LorlavoMainActivityNew))
            backPressed = true;

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        //记录窗口焦点，这里先记录，再处理点击返回按钮引起的窗口焦点的丢失
        windowFocused = hasFocus;
        if (backPressed && windowFocused == false) {
            //被动点击返回时，忽略windowFocused=false，并移除backPressed标记
            backPressed = false;
            // Only the first focus loss after a back press is overridden, because backPressed is
            // cleared here.
            windowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public LoadingPop getLoadingPop() {
        return loadingPop;
    }
}
