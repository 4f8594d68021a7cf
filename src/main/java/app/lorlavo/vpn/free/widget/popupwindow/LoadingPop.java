/*
 * A centered, blurred popup showing a progress message that touching outside cannot close, so the
 * caller must dismiss it.
 */
package app.lorlavo.vpn.free.widget.popupwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.lorlavo.vpn.free.R;
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow;

public class LoadingPop extends BasePopupWindow {

    public LoadingPop(Context context) {
        super(context);
        setOnBeforeShowCallback(((basePopup, anchorView, contentView) -> {
            setBlurBackgroundEnable(true);
            return true;
        }));

        setPopupGravity(Gravity.CENTER);


        // Keeps the popup up while work runs, leaving code as the only way to close it.
        setAllowDismissWhenTouchOutside(false);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.all_popup_processing);
    }


    /**
     * Overwrites the loadingMessage text; the int overload below takes a string resource id
     * instead.
     */
    public void setMessage(String message) {
        TextView textView = findViewById(R.id.loadingMessage);
        textView.setText(message);
    }
    public void setMessage(int resId) {
        TextView textView = findViewById(R.id.loadingMessage);
        textView.setText(resId);
    }
}
