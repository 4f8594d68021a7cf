/*
 * A bottom-anchored rating popup with five star images. Tapping a star fills it and every earlier
 * star and outlines the rest. After a 500 delay it shows a toast and dismisses, and only the fifth
 * star also opens the app's store listing. The close and maybe-later buttons only dismiss, and
 * blur is switched on before each show.
 */
package app.lorlavo.vpn.free.widget.popupwindow

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.widget.ToastHelper
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow
import com.lorlavo.comm.AppGlobals
import java.util.Locale

class RateUsPop(private val mContext: Context) : BasePopupWindow(mContext) {


    init {
        setOnBeforeShowCallback(object  : OnBeforeShowCallback{
            override fun onBeforeShow(contentView: View?,
                targetView: View?,
                anchorViewInScreen: Boolean): Boolean {
                setBlurBackgroundEnable(true)
                return true
            }

        })
        popupGravity = Gravity.BOTTOM
        bindEvent()
    }




    private fun bindEvent() {
        findViewById<TextView>(R.id.maybe_later).text = context!!.getString(R.string.dialog_rating_btn_later).uppercase(Locale.getDefault())

        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        findViewById<View>(R.id.maybe_later).setOnClickListener { dismiss() }
        // List order sets each star's index from 0 to 4, which the fill loop and the index == 4
        // check rely on.
        val stars = arrayListOf(findViewById<ImageView>(R.id.start1),
            findViewById<ImageView>(R.id.start2),
            findViewById<ImageView>(R.id.start3),
            findViewById<ImageView>(R.id.start4),
            findViewById<ImageView>(R.id.start5))
        for (index in stars.indices) {
            stars[index].setOnClickListener {
                // Example: tapping the third star (index 2) fills indices 0, 1 and 2 and outlines
                // 3 and 4.
                for ((i,image) in stars.withIndex()){
                    if (i <= index) {
                        image.setImageResource(R.drawable.rating_star_filled)
                    } else {
                        image.setImageResource(R.drawable.rating_star_outline)
                    }
                }
                // The filled stars stay visible for the delay before the popup closes; dismiss
                // runs in both branches.
                AppGlobals.runOnMainDelayed({
                    if (index == 4) {
                        mContext.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=app.lorlavo.vpn.free")))
                        ToastHelper.makeToast(context,
                            AppGlobals.getString(R.string.dialog_rating_toast1),
                            Toast.LENGTH_SHORT).show()
                    } else {
                        ToastHelper.makeToast(context,
                            AppGlobals.getString(R.string.dialog_rating_toast2),
                            Toast.LENGTH_SHORT).show()
                    }
                    dismiss()
                },500)
            }
        }
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.dialog_rating)
    }

    /**
     * Show and dismiss use mirrored vertical translation values with the same duration of 300.
     */
    override fun onCreateShowAnimation(): Animation {
        return getTranslateVerticalAnimation(1f, 0f, 300)
    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 300)
    }
}
