/*
 * Keeps its children in a box whose width-to-height ratio is a float read from the aspectRatio XML
 * attribute, default 1. The constructors read it; onMeasure then sizes the box and passes exact
 * sizes to FrameLayout.
 */
package com.lanrara.otp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectRatioLayout extends FrameLayout {

    private static final float ASPECT_RATIO_DEFAULT_VALUE = 1;

    /**
     * Width divided by height, so 2 means twice as wide as tall.
     */
    private float aspectRatio = ASPECT_RATIO_DEFAULT_VALUE;

    public AspectRatioLayout(Context context) {
        super(context);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setAspectRatioFromAttributes(context, attrs);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setAspectRatioFromAttributes(context, attrs);
    }

    private void setAspectRatioFromAttributes(Context context, AttributeSet attrs) {
        // Default style arguments of 0 mean only the XML attributes and theme supply the value; a
        // missing attribute leaves the ratio at 1.
        TypedArray attrArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioLayout,
                0, 0);
        try {
            aspectRatio = attrArray.getFloat(R.styleable.AspectRatioLayout_aspectRatio, ASPECT_RATIO_DEFAULT_VALUE);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the float throws.
            attrArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED dimension has no limit, so it gets Integer.MAX_VALUE as its cap.
        int wMax = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(widthMeasureSpec);
        int hMax = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightMeasureSpec);
        int wSize;
        int hSize;

        if ((View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY)
                && (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY))
        {
            // When both sides are fixed the result is square, the smaller side, whatever
            // aspectRatio holds.
            wSize = Math.min(wMax, hMax);
            hSize = wSize;
        }
        else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY)
        {
            // Height is fixed: width follows it, capped by wMax. With hMax 300, ratio 2 and wMax
            // 500, width becomes 500 and height 250.
            wSize = (int) Math.min(wMax, hMax * aspectRatio);
            hSize = (int) (wSize / aspectRatio);
        }
        else if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY)
        {
            // Width is fixed: with wMax 400, ratio 2 and hMax 1000, height becomes 200 and width
            // 400.
            hSize = (int) Math.min(hMax, wMax / aspectRatio);
            wSize = (int) (hSize * aspectRatio);
        }
        else
        {
            // Neither side is fixed: the side that would overflow its cap is cut to fit, and the
            // other follows.
            if (wMax > hMax * aspectRatio)
            {
                wSize = (int) (hMax * aspectRatio);
                hSize = hMax;
            }
            else
            {
                wSize = wMax;
                hSize = (int) (wMax / aspectRatio);
            }
        }

        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(wSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(hSize, View.MeasureSpec.EXACTLY)
        );
    }
}
