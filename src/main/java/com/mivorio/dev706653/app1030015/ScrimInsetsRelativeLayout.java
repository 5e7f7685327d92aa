/*
 * Covers the system window inset areas of a RelativeLayout with a scrim drawable taken from layout
 * attributes. Construction reads the drawable and suppresses the view's own drawing. Each
 * fitSystemWindows call copies the insets, enables drawing when a drawable exists, and posts an
 * invalidate for the next animation frame. draw first renders the children, then fills the top,
 * bottom, left and right strips.
 */
package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    /**
     * Null before the first fitSystemWindows call, and draw paints no scrim while it is null.
     */
    private Rect insets;

    /**
     * Single Rect reused for all four strips to avoid allocation during draw.
     */
    private Rect scrimBounds = new Rect();
    
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing waits for insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the children first puts the scrim strips on top.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
        	int sc = canvas.save();           
            // Offsetting by the scroll values keeps the strips at the on-screen edges;
            // restoreToCount undoes it afterwards.
            canvas.translate(getScrollX(), getScrollY()); 
            
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips exclude the top and bottom bands, so no corner is painted twice:
            // height 1000, top 50 and bottom 100 gives rows 50 to 900.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            
            canvas.restoreToCount(sc);

        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets; without super they are not turned into padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
        	// The callback lets the drawable invalidate this view; it is cleared on detach.
        	scrimDrawable.setCallback(this);
    	}
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
        	scrimDrawable.setCallback(null);
    	}
    }
    
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
    
    public static interface InsetsCallback {

    }
}
