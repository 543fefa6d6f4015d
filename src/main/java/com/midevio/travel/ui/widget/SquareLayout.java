/*
 * Measures a LinearLayout as a square whose side is the width it is offered, and lays out the
 * children inside that square.
 */
package com.midevio.travel.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for AT_MOST or EXACTLY and 0 for UNSPECIFIED, so an
        // unconstrained width gives a 0 by 0 square.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        //取测量后的宽度作为边长
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        //强制改成正方形
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = widthMeasureSpec;
        // For example, an offered width of 720 gives exact 720 by 720 specs, so the children are
        // measured against a square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
