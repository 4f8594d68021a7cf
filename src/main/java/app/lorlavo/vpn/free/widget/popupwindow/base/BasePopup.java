package app.lorlavo.vpn.free.widget.popupwindow.base;

import android.view.View;

/**
 * Implementers build and return the view the popup displays.
 */
public interface BasePopup {

    /**
     * Creates the popup's content view.
     * @return the content view
     */
    View onCreateContentView();
}
