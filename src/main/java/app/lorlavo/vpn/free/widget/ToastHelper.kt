/*
 * Creates toasts that use the app's custom layout and sit near the top of the screen.
 */
package app.lorlavo.vpn.free.widget

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.utils.ScreenUtils

class ToastHelper {

    companion object ToastMaker {

        /**
         * Inflates all_toast with no parent, puts the text in toast_text, and places the toast at
         * the top with no horizontal shift and 64 dp down; the toast is returned unshown, so the
         * caller must call show().
         */
        fun makeToast(context: Context, text: CharSequence, duration: Int): Toast {
            val toast = Toast(context)
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.all_toast, null)
            val textView = view.findViewById<TextView>(R.id.toast_text)
            textView.text = text
            toast.view = view
            // The vertical offset from the top, 64 dp converted to pixels.
            val topOffset = ScreenUtils.dp2px(64f)
            toast.setGravity(Gravity.TOP, 0, topOffset)
            toast.duration = duration
            return toast
        }
    }
}
