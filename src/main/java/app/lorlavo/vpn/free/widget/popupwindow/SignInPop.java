/*
 * Shows a bottom-anchored sign-in popup whose two provider buttons are forwarded to one caller-set
 * listener, while the close button only dismisses it. The Facebook button is exposed so callers
 * can configure it directly. The host activity's navigation bar switches to gray_20 on show and
 * back to dark on dismiss, so the context must be an Activity.
 */
package app.lorlavo.vpn.free.widget.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

import app.lorlavo.vpn.free.R;
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow;

import com.facebook.login.widget.LoginButton;

public class SignInPop extends BasePopupWindow {

    //Interface for the popup's button click events
    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    private OnItemClickListener listener;

    public SignInPop(Context context) {
        super(context);

        setOnBeforeShowCallback(((basePopup, anchorView, contentView) -> {
            setBlurBackgroundEnable(true);
            return true;
        }));
        setPopupGravity(Gravity.BOTTOM);
        bindEvent();
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                ((Activity) context).getWindow().setNavigationBarColor(context.getResources().getColor(R.color.dark));
            }
        });
    }

    @Override
    public void showPopupWindow() {
        super.showPopupWindow();
        ((Activity) getContext()).getWindow().setNavigationBarColor(getContext().getResources().getColor(R.color.gray_20));
    }

    private void bindEvent() {
        // Both login buttons share the listener, which must check the id of the clicked view to
        // pick the provider.
        findViewById(R.id.google_login).setOnClickListener(v -> {
            if (null != listener) {
                listener.onItemClick(v);
            }
        });

        findViewById(R.id.facebook_login).setOnClickListener(v -> {
            if (null != listener) {
                listener.onItemClick(v);
            }
        });

        findViewById(R.id.closeBtn).setOnClickListener(v -> dismiss());
    }

    /**
     * Returns the facebook_login view typed as LoginButton, so the layout must declare that id
     * with that class or the cast fails.
     */
    public LoginButton getFacebookButton() {
        return findViewById(R.id.facebook_login);
    }


    @Override
    protected Animation onCreateShowAnimation() {
        return getTranslateVerticalAnimation(1, 0, 300);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return getTranslateVerticalAnimation(0, 1, 300);
    }


    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_login);
    }

    /**
     * 设置按钮的点击事件
     *
     * @param listener 监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // A later call replaces the earlier listener; passing null makes both login buttons do
        // nothing.
        this.listener = listener;
    }
}
