/*
 * Animates the main connect button through idle, connecting, connected and failed looks. It
 * resizes connect_btn through its layout params, crossfades it with connected_btn and
 * connectting_view, and spins the two connecting rings. Callers call setConnecting first, then
 * setConnected or setConnectFailed, and later setDisconnected; showConnectedState jumps to the
 * connected look without animating. The connecting and connected flags tell setDisconnected which
 * look to undo. Each result animator is rebuilt per call from the button's current width, and 1500
 * ms posts chain the shrink, the tick or failure image, and the expand back to 155 dp.
 */
package app.lorlavo.vpn.free.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import app.lorlavo.vpn.free.R
import app.lorlavo.vpn.free.utils.ScreenUtils
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.Logger
import kotlinx.android.synthetic.main.main_btn_connect.*

class ConnectView : RelativeLayout {
    // Holds the 155-to-37 dp shrink followed by the endless ring spin; it is assigned only inside
    // startConnectingAnimation.
    private lateinit var startConnectAnimator: AnimatorSet
    // Rebuilt by createConnectedAnimator on every setConnected, so its start width is the button
    // width at that moment.
    private lateinit var onConnectedAnimator: AnimatorSet
    private lateinit var onConnectFailedAnimator: AnimatorSet
    // True from setConnecting until a result or disconnect arrives; setDisconnected uses it to
    // pick the shrink-undo branch.
    private var connecting: Boolean = false
    // Set by setConnected and showConnectedState; the delayed tick callback in
    // createConnectedAnimator reads it to decide whether to expand.
    private var connected: Boolean = false

    // Each constructor inflates main_btn_connect attached to this layout, so the synthetic view
    // references resolve against its children.
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.main_btn_connect, this, true)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.main_btn_connect, this, true)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.main_btn_connect, this, true)
    }

    // The button text is cleared so no label shows while the button shrinks to a 37 dp circle.
    fun setConnecting() {
        Logger.log("evan", "setConnecting")
        connecting = true
        connect_btn.text = ""
        connect_tips.text = AppGlobals.getString(R.string.main_connecting_label)
        connect_tips.setTextColor(AppGlobals.getResources().getColor(R.color.red))


        startConnectingAnimation()
    }

    // Stops the spin and restores scale before the failure animator is built, because that
    // animator reads connect_btn's current width as its start value. Both buttons stay disabled
    // until the expand's last frame enables them again.
    fun setConnectFailed(errorType: Int) {
        Logger.log("evan", "setConnectFailed");
        connecting = false
        startConnectAnimator.end()
        startConnectAnimator.cancel()
        connect_btn.scaleX = 1f
        connect_btn.scaleY = 1f

        connectting_view.visibility = View.INVISIBLE
        connect_btn.alpha = 1f

        createConnectFailedAnimator()
        onConnectFailedAnimator.startDelay = 100
        onConnectFailedAnimator.start()

        connected_btn.isEnabled = false
        connect_btn.isEnabled = false

        // Only 0 and 1 are mapped; any other errorType leaves the tip text as it was, though the
        // colour is still set to red.
        when (errorType) {
            0 -> {
                connect_tips.text = AppGlobals.getString(R.string.main_error_label)
            }

            1 -> {
                connect_tips.text = AppGlobals.getString(R.string.dialog_error_permission_desc)
            }
        }
        connect_tips.setTextColor(AppGlobals.getResources().getColor(R.color.red))

    }

    // Sets the end state of the connected animation directly, with no animators and no width
    // changes, so a later setDisconnected takes the connected branch.
    fun showConnectedState() {
        connecting = false
        connected = true

        connectting_view.visibility = View.INVISIBLE
        connected_tips.visibility = View.VISIBLE
        connect_tips.visibility = View.INVISIBLE
        connected_btn.visibility = View.VISIBLE
        connected_btn.alpha = 1f
        connect_btn.alpha = 0f
    }

    // Uses the same teardown as setConnectFailed, but the connected animator starts at once rather
    // than after 100 ms.
    fun setConnected() {
        Logger.log("evan", "setConnected");
        connecting = false
        connected = true
        startConnectAnimator.end()
        startConnectAnimator.cancel()
        connect_btn.scaleX = 1f
        connect_btn.scaleY = 1f

        connectting_view.visibility = View.INVISIBLE
        connect_btn.alpha = 1f

        createConnectedAnimator()
        onConnectedAnimator.start()

        connected_btn.isEnabled = false
        connect_btn.isEnabled = false
    }

    // Each branch undoes only the look its flag names; if neither flag is set, the method just
    // clears the flags.
    fun setDisconnected() {
        Logger.log("evan", "setDisConnected")

        if (connecting) {
            startConnectAnimator.end()
            startConnectAnimator.cancel()

            connected_btn.visibility = View.INVISIBLE
            connectting_view.visibility = View.INVISIBLE
            connect_btn.alpha = 1f
            connect_btn.scaleX = 1f
            connect_btn.scaleY = 1f
            // Grows the button from its current width back to 155 dp over 300 ms, undoing the
            // connecting shrink.
            val animator = ValueAnimator.ofInt(
                connect_btn.layoutParams.width,
                ScreenUtils.dp2px(context, (155f))
            )
            animator.addUpdateListener {
                val value = it.getAnimatedValue() as Int
                // Connecting left the height as low as 37 dp; any height at or below 48 dp is
                // raised to 48 dp on every frame, and larger heights are left alone.
                if (connect_btn.layoutParams.height <= ScreenUtils.dp2px(context, 48f)) {
                    connect_btn.layoutParams.height = ScreenUtils.dp2px(context, 48f)
                }
                connect_btn.layoutParams.width = value

                // The disconnected texts are applied only on the frame where the width reaches its
                // 155 dp end value.
                if (value == ScreenUtils.dp2px(context, (155f))) {
                    connect_btn.text = AppGlobals.getString(R.string.main_disconnected_btn)
                    if (app.lorlavo.vpn.free.billing.VipManager.isVip()) {
                        connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
                    } else {
                        connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
                    }
                    connect_tips.setTextColor(AppGlobals.getResources().getColor(R.color.gray_20))
                }
                connect_btn.requestLayout()
            }
            animator.duration = 300
            animator.start()
        }

        if (connected) {
            // These fades use the ObjectAnimator default duration, while the texts below change at
            // once.
            ObjectAnimator.ofFloat(connected_btn, "alpha", 1f, 0f).start()
            ObjectAnimator.ofFloat(connect_btn, "alpha", 0f, 1f).start()

            connect_btn.text = AppGlobals.getString(R.string.main_disconnected_btn)
            if (app.lorlavo.vpn.free.billing.VipManager.isVip()) {
                connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
            } else {
                connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
            }
            connect_tips.setTextColor(AppGlobals.getResources().getColor(R.color.gray_20))

            connect_tips.visibility = View.VISIBLE
            connected_tips.visibility = View.INVISIBLE
        }
        connecting = false
        // Clearing connected here makes a pending tick callback from createConnectedAnimator skip
        // its expand.
        connected = false
    }

    // Both buttons share one listener, so the listener gets whichever view was clicked.
    fun setConnectClickListener(listener: OnClickListener) {
        connect_btn.setOnClickListener(listener)
        connected_btn.setOnClickListener(listener)
    }

    // Builds the failure sequence: a 500 ms shrink to a 48 dp square, then a crossfade to the
    // connect_failed image, a 1500 ms hold, and a fade back with an expand to 155 dp.
    private fun createConnectFailedAnimator() {
        onConnectFailedAnimator = AnimatorSet()
        val shrinkAnim = ValueAnimator.ofInt(
            connect_btn.layoutParams.width,
            ScreenUtils.dp2px(context, (48f))
        )
        shrinkAnim.addUpdateListener {
            val value = it.getAnimatedValue() as Int
            connect_btn.layoutParams.height = value
            connect_btn.layoutParams.width = value
            connect_btn.requestLayout()
        }

        // Its start width is read now, before the shrink runs, not when the animator starts after
        // the hold.
        val expandAnim = ValueAnimator.ofInt(
            connect_btn.layoutParams.width,
            ScreenUtils.dp2px(context, 155f)
        )
        expandAnim.addUpdateListener {
            val value = it.getAnimatedValue() as Int
            connect_btn.layoutParams.width = value
            connected_btn.layoutParams.width = value
            // Maps width to alpha across the 107 dp between 48 and 155 dp. For example, if dp2px
            // gives 96 for 48 dp and 214 for 107 dp, a value of 203 yields (203-96)/214 = 0.5.
            val percent =
                ((value - ScreenUtils.dp2px(context, 48f)).toFloat() / ScreenUtils.dp2px(context, 107f))
            connect_btn.alpha = percent

            // On the last frame both buttons are enabled again, ending the disable from
            // setConnectFailed.
            if (percent == 1f) {
                connect_tips.setTextColor(AppGlobals.getResources().getColor(R.color.gray_20))
                connect_btn.text = AppGlobals.getString(R.string.main_disconnected_btn)
                if (app.lorlavo.vpn.free.billing.VipManager.isVip()) {
                    connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
                } else {
                    connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
                }
                connected_btn.isEnabled = true
                connect_btn.isEnabled = true
            }
            connect_btn.requestLayout()
        }

        shrinkAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                val showFailedImg =
                    ObjectAnimator.ofFloat(connect_failed, "alpha", 0f, 1f)
                val hideConnectImg =
                    ObjectAnimator.ofFloat(connect_btn, "alpha", 1f, 0f)
                showFailedImg.duration = 300
                hideConnectImg.duration = 300
                showFailedImg.start()
                hideConnectImg.start()
                connect_tips.visibility = View.VISIBLE
                connect_failed.visibility = View.VISIBLE

                // The failure image stays fully shown for 1500 ms before it fades out and the
                // button expands.
                postDelayed({
                    ObjectAnimator.ofFloat(connect_failed, "alpha", 1f, 0f).start()
                    ObjectAnimator.ofFloat(connect_btn, "alpha", 0f, 1f).start()

                    expandAnim.duration = 300
                    expandAnim.start()
                }, 1500)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        shrinkAnim.duration = 500

        onConnectFailedAnimator.play(shrinkAnim)
    }

    // Shrinks the width from a fixed 155 dp to 37 dp over 300 ms. The height follows only once the
    // width drops below 48 dp, so the button ends as a 37 dp circle.
    private fun startConnectingAnimation() {
        val anim = ValueAnimator.ofInt(
            ScreenUtils.dp2px(context, 155f),
            ScreenUtils.dp2px(context, 37f)
        )
        anim.addUpdateListener {
            val value = it.getAnimatedValue() as Int
            if (value < ScreenUtils.dp2px(context, 48f)) {
                connect_btn.layoutParams.height = value
            }
            connect_btn.layoutParams.width = value
            connect_btn.requestLayout()
        }

        anim.duration = 300

        val hideConnectAnim =
            ObjectAnimator.ofFloat(connect_btn, "alpha", 1f, 0f)
        hideConnectAnim.duration = 100
        val connectingShowAnim =
            ObjectAnimator.ofFloat(connectting_view, "alpha", 0f, 1f)
        connectingShowAnim.duration = 100
        // The ring view becomes visible now, while its fade-in plays only after the 300 ms shrink.
        connectting_view.visibility = View.VISIBLE

        // The outer ring turns 3600 degrees every 6000 ms, or 0.6 degrees per ms, and repeats
        // without end.
        val connectingOuterAnim =
            ObjectAnimator.ofFloat(connecting_outer, "rotation", 0f, 360f * 10)
        connectingOuterAnim.repeatCount = ValueAnimator.INFINITE
        connectingOuterAnim.duration = 6000

        // The inner ring turns the opposite way, 3600 degrees every 4500 ms, or 0.8 degrees per
        // ms, so the two rings move at different speeds.
        val connectingInnerAnim =
            ObjectAnimator.ofFloat(connecting_inner, "rotation", 360f * 10, 0f)
        connectingInnerAnim.repeatCount = ValueAnimator.INFINITE
        connectingInnerAnim.duration = 4500

        val set = AnimatorSet()
        set.play(hideConnectAnim).with(connectingShowAnim)

        val animator = AnimatorSet()
        animator.play(connectingOuterAnim).with(connectingInnerAnim).with(set)

        // This set is created anew on each connect, so an earlier connect's animators do not play
        // again. setConnected and setConnectFailed call end() on it without a check, so they must
        // only follow a setConnecting call, or the lateinit access throws.
        startConnectAnimator = AnimatorSet()
        // before() makes the rings and the 100 ms crossfade start only after the shrink ends.
        startConnectAnimator.play(anim)
            .before(animator)

        startConnectAnimator.start()
    }

    // Builds the connected sequence: a 100 ms shrink to a 48 dp square, a tick animation with a
    // red connected tip, a 1500 ms hold, and an expand that crossfades to connected_btn if the
    // view is still connected.
    private fun createConnectedAnimator() {
        //箭头收缩
        onConnectedAnimator = AnimatorSet()
        val shrinkAnim = ValueAnimator.ofInt(
            connect_btn.layoutParams.width,
            ScreenUtils.dp2px(context, (48f))
        )
        shrinkAnim.addUpdateListener {
            val value = it.getAnimatedValue() as Int
            connect_btn.layoutParams.height = value
            connect_btn.layoutParams.width = value
            connect_btn.requestLayout()
        }

        //同时展开
        val expandAnim = ValueAnimator.ofInt(
            connect_btn.layoutParams.width,
            ScreenUtils.dp2px(context, 155f)
        )
        expandAnim.addUpdateListener {
            val value = it.getAnimatedValue() as Int
            connect_btn.layoutParams.width = value
            connected_btn.layoutParams.width = value
            val percent =
                ((value - ScreenUtils.dp2px(context, 48f)).toFloat() / ScreenUtils.dp2px(context, 107f))

            // With the example numbers above, percent 0.5 gives both buttons alpha 0.5, and by the
            // last frame only connected_btn shows.
            connect_btn.alpha = 1 - percent
            connected_btn.alpha = percent
            // The label is cleared on every frame, so it appears only on the final frame of the
            // expand.
            connected_btn.text = ""

            if (percent == 1f) {
                connected_btn.text = AppGlobals.getString(R.string.main_connected_btn)
                connect_tips.setTextColor(AppGlobals.getResources().getColor(R.color.gray_20))
                connect_tips.text = AppGlobals.getString(R.string.main_connected_label)
                connect_tips.visibility = View.INVISIBLE
                connected_tips.visibility = View.VISIBLE
                connected_btn.isEnabled = true
                connect_btn.isEnabled = true
                // The interstitial is shown only when VipManager.isVip() returns false, and only
                // on the expand's last frame.
                if (!app.lorlavo.vpn.free.billing.VipManager.isVip()) {
                    app.lorlavo.vpn.free.adlibs.admob.AdMobManager
                        .showInterstitial(app.lorlavo.vpn.free.adlibs.admob.AdUnitIds.secondaryAdUnitId)
                }
            }
            connect_btn.requestLayout()
        }

        shrinkAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                connect_tips.visibility = View.VISIBLE
                    Logger.log("ConnectView", "tick_view set View.VISIBLE , alpha = " + tick_view.alpha)
                    tick_view.visibility = View.VISIBLE
                tick_view.doAnimation()

                // The tip briefly shows the connected-button string in red; the expand's last
                // frame changes it to the gray connected label and then hides it behind
                // connected_tips.
                connect_tips.text = AppGlobals.getString(R.string.main_connected_btn)
                connect_tips.setTextColor(AppGlobals.getResources().getColor(R.color.red))
                postDelayed({
                    tick_view.visibility = View.INVISIBLE
                    // Disconnected during the tick: the button only gets its width back.
                    if (!connected) {
                        connect_btn.layoutParams.width = ScreenUtils.dp2px(context, 155f)
                        connect_btn.requestLayout()
                        return@postDelayed
                    }
                    connected_btn.visibility = View.VISIBLE
                    //连接成功之后展开
                    expandAnim.duration = 300
                    expandAnim.start()
                }, 1500)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        shrinkAnim.duration = 100

        onConnectedAnimator.play(shrinkAnim)
    }

    // Toggles only connect_btn and leaves connected_btn as it is; the disabled state shows the
    // updating label instead of the disconnected one.
    fun setButtonEnabled(enabled: Boolean) {
        connect_btn.isEnabled = enabled
        if (enabled) {
            if (app.lorlavo.vpn.free.billing.VipManager.isVip()) {
                connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
            } else {
                connect_tips.text = AppGlobals.getString(R.string.main_disconnected_label)
            }
        } else {
            connect_tips.text = AppGlobals.getString(R.string.main_label_updating)
        }
    }
}
