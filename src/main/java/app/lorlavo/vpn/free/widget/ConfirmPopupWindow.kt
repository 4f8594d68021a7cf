/*
 * Builds a bottom-anchored confirm dialog on top of BasePopupWindow: callers fill a Builder with
 * title, description, button labels and click listeners, and build(context) creates the popup
 * through the private constructor and copies those values into its views. The init block sets the
 * gravity, turns off dismissal by outside touch and registers a dismiss listener, while showDialog
 * and showAndExitOnDismiss tint the host Activity's navigation bar before showing. The context
 * must be an Activity, because both show methods and the dismiss listener cast it.
 */
package app.lorlavo.vpn.free.widget

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.widget.popupwindow.base.BasePopupWindow

class ConfirmPopupWindow private constructor(context: Context) : BasePopupWindow(context) {
    /**
     * The four views are looked up while the popup is constructed, before the init block runs, and
     * build writes to them directly.
     */
    private val confirmButton: TextView = findViewById<TextView>(R.id.confirmBtn)
    private val cancelButton: TextView = findViewById<TextView>(R.id.cancelBtn)
    private val titleView: TextView = findViewById<TextView>(R.id.titleView)
    private val descView: TextView = findViewById<TextView>(R.id.descView)

    init {
        // The before-show callback turns background blur off and returns true.
        setOnBeforeShowCallback(object : BasePopupWindow.OnBeforeShowCallback {
            override fun onBeforeShow(
                popupWindow: View?,
                anchorView: View?,
                contentViewHasShown: Boolean
            ): Boolean {
                setBlurBackgroundEnable(false)
                return true
            }

        })
        setPopupGravity(Gravity.BOTTOM)
        setAllowDismissWhenTouchOutside(false)
        // Restores the navigation bar to the dark colour that the show methods replaced with gray;
        // showAndExitOnDismiss overwrites this listener.
        setOnDismissListener(object : BasePopupWindow.OnDismissListener {
            override fun onDismiss() {
                (context as Activity).window.navigationBarColor =
                    context.resources.getColor(R.color.dark)
            }

        })
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.dialog_common)
    }

    /**
     * Shows the popup and then replaces the init dismiss listener, so dismissing ends the whole
     * process with System.exit(0) and the navigation bar colour is never restored.
     */
    fun showAndExitOnDismiss() {
        (context as Activity).window.navigationBarColor =
            context.resources.getColor(R.color.gray_20)
        showPopupWindow()
        setOnDismissListener(object : BasePopupWindow.OnDismissListener {
            override fun onDismiss() {
                System.exit(0)
            }

        })
    }

    fun showDialog() {
        (context as Activity).window.navigationBarColor = context.resources.getColor(R.color.gray_20)
        showPopupWindow()
    }

    fun closeDialog() {
        dismiss()
    }

    /**
     * Show and dismiss use mirrored vertical translations, 1f to 0f and 0f to 1f, both with 200 as
     * the duration argument.
     */
    override fun onCreateShowAnimation(): Animation {
        return getTranslateVerticalAnimation(1f, 0f, 200)
    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 200)
    }

    fun interface OnButtonClickListener {
        fun onClick(popup: ConfirmPopupWindow, button: View)
    }

    class Builder {
        private var title = ""
        private var desc = ""
        private var confirmText = ""
        private var cancelText = ""
        /**
         * Either listener may stay null, in which case a click on the matching button does
         * nothing.
         */
        private var confirmListener: OnButtonClickListener? = null
        private var cancelListener: OnButtonClickListener? = null
        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setDesc(desc: String): Builder {
            this.desc = desc
            return this
        }

        /**
         * Labels are upper-cased with the default locale, so "ok" becomes "OK".
         */
        fun setConfirmText(text: String): Builder {
            this.confirmText = text.toUpperCase()
            return this
        }

        fun setCancelText(text: String): Builder {
            this.cancelText = text.toUpperCase()
            return this
        }

        fun setConfirmListener(listener: OnButtonClickListener): Builder {
            confirmListener = listener
            return this
        }

        fun setCancelListener(listener: OnButtonClickListener): Builder {
            cancelListener = listener
            return this
        }

        /**
         * 创建 ConfirmPopupWindow, 设置文字并添加监听器
         */
        fun build(context: Context): ConfirmPopupWindow {
            val popup = ConfirmPopupWindow(context)
            popup.titleView.text = title
            popup.descView.text = desc
            popup.confirmButton.text = confirmText
            // The click lambda reads confirmListener from this Builder at click time, so calling
            // setConfirmListener on the same Builder after build still changes what the popup
            // does.
            popup.confirmButton.setOnClickListener { v ->
                confirmListener?.onClick(popup, v)
            }
            // An empty cancel label, which is the default, hides the cancel button and attaches no
            // cancel listener at all.
            if (TextUtils.isEmpty(cancelText)) {
                popup.cancelButton.visibility = View.GONE
            } else {
                popup.cancelButton.text = cancelText
                popup.cancelButton.setOnClickListener { v ->
                    cancelListener?.onClick(popup, v)
                }
            }
            return popup
        }
    }
}
