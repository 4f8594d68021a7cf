package app.lorlavo.vpn.free.widget.popupwindow.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Full-screen PopupWindow over the activity's window. The content view from onCreateContentView
 * sits at the popup gravity; a tap beside it dismisses the popup when allowed. dismiss() plays the
 * dismiss animation first, so a listener set right after dismiss() still hears the dismissal.
 */
public abstract class BasePopupWindow extends PopupWindow implements BasePopup {

    public interface OnBeforeShowCallback {
        /**
         * Returning false cancels the show.
         */
        boolean onBeforeShow(View contentView, View anchorView, boolean hasShown);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final FrameLayout root;
    private final View contentView;
    private int popupGravity = Gravity.CENTER;
    private boolean dismissWhenTouchOutside = true;
    private boolean blurBackground = false;
    private boolean dismissing = false;
    private OnBeforeShowCallback beforeShowCallback;
    private OnDismissListener dismissListener;

    public BasePopupWindow(Context context) {
        super(context);
        this.context = context;
        root = new FrameLayout(context);
        contentView = onCreateContentView();
        contentView.setClickable(true);
        root.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, popupGravity));
        root.setOnClickListener(v -> {
            if (dismissWhenTouchOutside) dismiss();
        });
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        super.setOnDismissListener(() -> {
            dismissing = false;
            if (dismissListener != null) dismissListener.onDismiss();
        });
    }

    protected View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, root, false);
    }

    public <T extends View> T findViewById(int id) {
        return contentView.findViewById(id);
    }

    public Context getContext() {
        return context;
    }

    public void showPopupWindow() {
        if (beforeShowCallback != null && !beforeShowCallback.onBeforeShow(contentView, null, isShowing())) {
            return;
        }
        root.setBackgroundColor(blurBackground ? 0x99000000 : Color.TRANSPARENT);
        ((FrameLayout.LayoutParams) contentView.getLayoutParams()).gravity = popupGravity;
        if (!isShowing()) {
            showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        }
        dismissing = false;
        Animation animation = onCreateShowAnimation();
        if (animation != null) contentView.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        if (!isShowing() || dismissing) return;
        dismissing = true;
        Animation animation = onCreateDismissAnimation();
        if (animation != null) {
            contentView.startAnimation(animation);
            root.postDelayed(super::dismiss, animation.getDuration());
        } else {
            root.post(super::dismiss);
        }
    }

    public void setOnBeforeShowCallback(OnBeforeShowCallback callback) {
        beforeShowCallback = callback;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setPopupGravity(int gravity) {
        popupGravity = gravity;
    }

    public int getPopupGravity() {
        return popupGravity;
    }

    public void setAllowDismissWhenTouchOutside(boolean allow) {
        dismissWhenTouchOutside = allow;
        setOutsideTouchable(allow);
    }

    /**
     * Dims what lies behind the content.
     */
    public void setBlurBackgroundEnable(boolean enable) {
        blurBackground = enable;
    }

    /**
     * Moves the content vertically by fractions of its own height.
     */
    protected Animation getTranslateVerticalAnimation(float fromY, float toY, int duration) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }
}
