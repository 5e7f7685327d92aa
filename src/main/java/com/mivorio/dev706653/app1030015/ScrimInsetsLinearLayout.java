/*
 * Paints a scrim drawable over the inset-covered edges of a LinearLayout, reading it from the same
 * styleable that the FrameLayout variant uses. Drawing starts disabled and is enabled by
 * fitSystemWindows once insets are stored and a drawable is present. A redraw is then scheduled,
 * and draw lays the four strips over the already drawn children.
 */
package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrimDrawable;

    /**
     * Stays null until the first fitSystemWindows call, which keeps draw from painting any strip.
     */
    private Rect insets;

    /**
     * One shared Rect, reset for each strip.
     */
    private Rect scrimBounds = new Rect();
    
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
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

        // Own drawing stays off until insets exist.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children first, so the scrim ends up above them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
        	int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible window edges.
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
            // Left strip sits between the top and bottom strips: with height 600, top 30 and
            // bottom 40 it covers rows 30 to 560.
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
        // True consumes the insets; skipping super means no padding is derived from them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
        	// Lets the drawable request redraws of this view while attached; detaching clears it
        	// again.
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
