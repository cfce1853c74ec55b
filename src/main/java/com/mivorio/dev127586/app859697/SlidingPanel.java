/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. When an animation that uses animationListener ends, the panel sets
 * itself to GONE. SavedState carries the panel's visibility through a Parcel, written after the
 * superclass state.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout with a configurable animation duration and a fade animation
 */

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the layout does not set the duration attribute.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The Parcel constructor must read fields in the same order that writeToParcel writes them:
     * superclass state first, then visibility.
     */
    static class SavedState extends BaseSavedState {

        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this creator to rebuild a SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // Whatever animation this listener is attached to, the panel is removed from layout once
        // it finishes.
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };
}
