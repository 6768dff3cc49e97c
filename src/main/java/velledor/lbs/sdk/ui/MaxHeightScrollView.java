/*
 * Caps a ScrollView's height at 60% of the height its parent offers, so a long floor list scrolls
 * while a short one stays at its natural size. onMeasure recomputes the cap on every measure pass
 * and stores it in maxHeight, which the getter returns.
 */
package velledor.lbs.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {
    /**
     * Not read by any of the methods shown.
     */
    private int defaultMaxHeight = 50;
    private int maxHeight;

    private Context context;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        storeContext(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        storeContext(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        storeContext(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Only the context is stored; the attributes are not read.
     */
    private void storeContext(Context c, AttributeSet a) {
        context = c;
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // limit the height to 60% of the available height
        int h = (int)(MeasureSpec.getSize(heightMeasureSpec) * 0.6);

        // AT_MOST lets a short list stay smaller than the limit, while a long one scrolls. An
        // unspecified height gives no limit, and is kept.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        // Records the cap even when the mode is UNSPECIFIED, where the offered size is kept as it
        // is.
        setMaxHeight(h);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
