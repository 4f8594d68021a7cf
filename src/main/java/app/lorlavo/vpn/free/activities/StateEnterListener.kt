/*
 * Treats a hardware Enter key event as handled and returns false for anything else, including
 * editor actions with no key event.
 */
package app.lorlavo.vpn.free.activities

import android.view.KeyEvent
import android.widget.TextView

internal object StateEnterListener : TextView.OnEditorActionListener {
    /**
     * True only when a key event is present and its code is ENTER; the actionId is not checked.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return event?.keyCode == KeyEvent.KEYCODE_ENTER
    }
}
