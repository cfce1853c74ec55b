/*
 * Paints a foreground drawable over the inset bands around the edges of this linear layout, for
 * example under the system bars. It reads the same insetForeground attribute as the frame-layout
 * variant. fitSystemWindows records the insets and enables drawing, and draw then covers the four
 * edge bands over the children. Attach and detach connect and disconnect the drawable's callback.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlays).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Stays null when the attribute is missing, so no band is painted.
     */
    private Drawable scrimDrawable;

    /**
     * A single rectangle reused for all four bands, which avoids allocating during draw.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Remains null until fitSystemWindows delivers insets, which keeps draw from painting.
     */
    private Rect insets;

	private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (null==a) {
			return;
		}
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows enables it, which happens only when a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (null!=insets&&null!=scrimDrawable) {
            int sc = canvas.save();
            // The scroll offset is added so the bands stay on the visible edges of the view.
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
            // Left and right bands fill only the height between the top and bottom bands. Example:
            // height 1920 with top 63 and bottom 126 gives side bands from y 63 to 1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Restores the canvas saved before the translation.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so the stored insets cannot change when the caller reuses its rectangle.
        this.insets = new Rect(insets);
        setWillNotDraw(null==scrimDrawable);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed by this layout.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null!=scrimDrawable) {
            // Lets the drawable request redraws of this view; detach clears the callback so the
            // drawable no longer holds the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null!=scrimDrawable) {
            scrimDrawable.setCallback(null);
        }
    }

	public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
