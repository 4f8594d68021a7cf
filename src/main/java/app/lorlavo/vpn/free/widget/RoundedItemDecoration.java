/*
 * Clips a RecyclerView's drawing to a rounded rectangle. The constructor registers a one-shot
 * global layout listener that builds the rectangle and rounded path from the list's measured size
 * and then removes itself. onDraw applies both as clips to the canvas.
 */
package app.lorlavo.vpn.free.widget;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

public class RoundedItemDecoration extends RecyclerView.ItemDecoration {

    private Path path;
    private RectF rect;

    /**
     * All corners default to 0, which gives a plain rectangle.
     */
    private int topLeftRadius = 0;
    private int topRightRadius = 0;
    private int bottomRightRadius = 0;
    private int bottomLeftRadius = 0;

    public RoundedItemDecoration(RecyclerView recyclerView) {
        ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rect = new RectF(0, 0, recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight());
                path = new Path();
                path.reset();
                // Radii are read only at this moment, so setRadius takes effect only if it is
                // called before the first layout. The array holds x and y radius pairs for
                // top-left, top-right, bottom-right and bottom-left.
                path.addRoundRect(rect, new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius}, Path.Direction.CCW);

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * The path is never rebuilt, so changing the radius after the first layout has no effect.
     */
    public void setRadius(int radius) {
        topLeftRadius = radius;
        topRightRadius = radius;
        bottomRightRadius = radius;
        bottomLeftRadius = radius;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        c.clipRect(rect);
        c.clipPath(path);
    }
}
