/*
 * A ViewPager whose page swiping can be turned off through the public scrollEnabled field, which
 * is read on every touch event.
 */
package app.lorlavo.vpn.free.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {

    public boolean scrollEnabled = true; //设置是否可以滑动

    public NoScrollViewPager(Context context) {
        super(context);
    }


    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onTouchEvent(event);
        } else {
            // While swiping is disabled, both handlers return false, so the pager neither
            // intercepts touches from its children nor consumes them itself.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(event);

        } else {
            return false;
        }
    }
}
