/*
 * Shows a bottom-anchored popup where confirm and the close button only dismiss it, while cancel
 * is forwarded to a caller-set listener. While it is shown, the host activity's navigation bar is
 * gray_20, and it returns to dark on dismiss, so the context must be an Activity.
 */
package app.lorlavo.vpn.free.widget.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

import app.lorlavo.vpn.free.R;
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow;

public class CancelSubscriptionPop extends BasePopupWindow {

    //Interface for the popup's button click events
    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    private OnItemClickListener listener;

    public CancelSubscriptionPop(Context context) {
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
        // Confirm closes the popup without notifying the listener.
        findViewById(R.id.confirm).setOnClickListener(v -> dismiss());

        // Only cancel reaches the listener, and the popup stays open afterwards unless the
        // listener dismisses it.
        findViewById(R.id.cancel).setOnClickListener(v -> {
            if (null != listener) {
                listener.onItemClick(v);
            }
        });
        findViewById(R.id.closeBtn).setOnClickListener(v -> dismiss());
    }


    @Override
    protected Animation onCreateShowAnimation() {
        // Slides with the offset running from 1 to 0 over 300; the dismiss animation runs the same
        // values in reverse.
        return getTranslateVerticalAnimation(1, 0, 300);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return getTranslateVerticalAnimation(0, 1, 300);
    }


    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.dialog_cancel_subscription);
    }

    /**
     * 设置按钮的点击事件
     *
     * @param listener 监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Replaces any earlier listener; passing null makes cancel do nothing.
        this.listener = listener;
    }
}
