/*
 * Builds a bottom-anchored popup that prices the yearly product per month against the monthly
 * product and fills its labels once, at construction, from the remote config. Its two action
 * buttons are forwarded to a single caller-set listener. Showing it turns the host activity's
 * navigation bar gray_20 and dismissing it restores dark, so the context passed in must be an
 * Activity.
 */
package app.lorlavo.vpn.free.widget.popupwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import app.lorlavo.vpn.free.R;
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow;

import core.lib.subscription.RemoteConfigHolder;
import core.lib.ser.pojo.Product;
import core.lib.ser.pojo.RemoteConfig;

/**
 * Pops up to tell user how much he/she can save by purchasing prime yearly membership.
 */
public class BypassLimitationPop extends BasePopupWindow {

    //Interface for the popup's button click events
    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    /**
     * Null until setOnItemClickListener is called, so clicks on the action buttons are ignored
     * until then.
     */
    private OnItemClickListener listener;

    public BypassLimitationPop(Context context) {
        super(context);

        setOnBeforeShowCallback(((basePopup, anchorView, contentView) -> {
            setBlurBackgroundEnable(true);
            return true;
        }));
        setPopupGravity(Gravity.BOTTOM);
        // Labels are bound here only once, so later config changes never reach a popup that is
        // already built.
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


    @SuppressLint("SetTextI18n")
    private void bindEvent() {
        // Both product keys must be present in the config, because the looked-up products are used
        // with no null check.
        RemoteConfig remoteConfig = RemoteConfigHolder.Companion.getConfig();
        Product primeYearly = remoteConfig.getProducts().get("premium_month_12");
        // Monthly equivalent of the yearly plan: for example, a pricing of 60 over 12 months gives
        // 5.
        double discountPrice = primeYearly.getPricing() / primeYearly.getInterval_month();
        Product nonPrime = remoteConfig.getProducts().get("premium_month_1");

        TextView pricing = findViewById(R.id.middle_price_text_view);
        // The percentage is the monthly equivalent as a share of the one-month price, rounded up.
        // For example, 5 against a one-month pricing of 10 gives ceil(50) = 50, shown as 50%, with
        // the sign appended after formatting.
        pricing.setText(String.format(getContext().getString(R.string.iap_label_pricing), primeYearly.getCurrecy() + discountPrice, primeYearly.getInterval_month(), "" + (int) Math.ceil(discountPrice / nonPrime.getPricing() * 100)) + "%");

        TextView discount = findViewById(R.id.bottom_price_text_view);
        discount.setText(primeYearly.getCurrecy() + " " + discountPrice);

        ((TextView) findViewById(R.id.go_premium)).setText(getContext().getString(R.string.dialog_iapguide_title).toUpperCase());
        ((TextView) findViewById(R.id.change_billing_period)).setText(getContext().getString(R.string.dialog_iapguide_btn_change).toUpperCase());
        // Both action buttons call the same listener, which tells them apart by the id of the view
        // it receives.
        findViewById(R.id.go_premium).setOnClickListener(v -> {
            if (null != listener) {
                listener.onItemClick(v);
            }
        });
        findViewById(R.id.change_billing_period).setOnClickListener(v -> {
            if (null != listener) {
                listener.onItemClick(v);
            }
        });
        findViewById(R.id.closeBtn).setOnClickListener(v -> dismiss());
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
        return createPopupById(R.layout.dialog_restriction);
    }

    /**
     * 设置按钮的点击事件
     *
     * @param listener 监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
