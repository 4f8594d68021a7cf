/*
 * A RelativeLayout that clips its drawing to a rounded rectangle with 30dp corners. Each
 * constructor registers a one-shot global layout listener that sizes the rectangle and path to the
 * measured view and then removes itself. onDraw clips the canvas to them after the normal drawing.
 */
package app.lorlavo.vpn.free.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import app.lorlavo.vpn.free.utils.ScreenUtils;

public class RoundedRelativelayout extends RelativeLayout {

    /**
     * The radius is converted with the cached ScreenUtils density at construction, so 30dp is 60px
     * at density 2.0 but 0 if the ScreenUtils metrics have not been loaded yet.
     */
    private int            topLeftRadius     = ScreenUtils.dp2px(30);
    private int            topRightRadius    = ScreenUtils.dp2px(30);
    private int            bottomRightRadius = ScreenUtils.dp2px(30);
    private int            bottomLeftRadius  = ScreenUtils.dp2px(30);
    private Path           path;
    private RectF          rect;

    public RoundedRelativelayout(Context context) {
        super(context);
        initClipPath();
    }

    public RoundedRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClipPath();
    }

    public RoundedRelativelayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initClipPath();
    }

    private void initClipPath() {
        ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
                path = new Path();
                path.reset();
                path.addRoundRect(rect, new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius}, Path.Direction.CCW);
                // Removing the listener keeps the path at the first measured size, so later size
                // changes do not resize the clip.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip is set after super.onDraw, so it does not affect what the layout's own onDraw
        // has already drawn.
        canvas.clipRect(rect);
        canvas.clipPath(path);
    }
}
