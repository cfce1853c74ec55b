/*
 * A RecyclerView that lets go of its adapter whenever it leaves the window; the three constructors
 * only pass through, so it works from code or XML inflation.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Like the standard RecyclerView, but clears the adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the base detach handling; passing null with true removes and recycles the
        // existing item views along with dropping the adapter.
        swapAdapter(null, true);
    }
}
