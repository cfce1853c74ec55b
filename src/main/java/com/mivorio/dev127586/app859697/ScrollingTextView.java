/*
 * A TextView that always reports having focus and passes on only gains of view or window focus, so
 * text behavior that depends on focus, such as a marquee, keeps running as if the view were
 * focused.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Returned whatever the real focus state is.
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        if (focused) {
            // Focus losses are dropped, so TextView never handles a loss of focus.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
		}
    }
}
