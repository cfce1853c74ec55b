/*
 * An ImageView that tints its drawable with a ColorStateList by setting a color filter with the
 * color that matches the current drawable state. The list is read from the tintList attribute
 * during construction and can be replaced with setTint. drawableStateChanged applies it again
 * whenever the list has colors for different states.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom ImageView class to allow assigning ColorStateList tints
 */

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's shape and alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyle(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStyle(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, color 0 is used, which is fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadStyle(Context context, AttributeSet attrs, int defStyle) {
        // Without a context no attributes are read, so tintList stays null.
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tintList, 0);
                // A resource reference is resolved through AppCompatResources so color state list
                // resources also load on older platforms; otherwise the attribute is read as an
                // inline color.
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_tintList);
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException ignored) {}
        }
    }

    /**
     * Passing null colors removes the filter; the mode is stored either way.
     */
    public final void setTint(ColorStateList colors, PorterDuff.Mode mode) {
        this.tintList = colors;
        this.tintMode = mode;
        if (colors != null) {
            super.setColorFilter(colors.getColorForState(getDrawableState(), 0), mode);
            // Forces a redraw so the new filter shows at once.
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so there is nothing to
        // apply again.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
