/*
 * Draws a divider line before list items whose view holder allows it, and reserves space for that
 * line plus extra spacing at the list's leading and trailing edges. getItemOffsets sets the space
 * for each item and onDraw paints the lines; both ask shouldDivide for each child view. The
 * divider drawable comes from the theme's listDivider attribute, and the spacing comes from the
 * material_padding dimension.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Custom divider item decoration
 */

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private int offset;
    private int padding;
    /**
     * Answer for holders that do not implement Dividable; it is not assigned in this class, so it
     * stays false.
     */
    private boolean defaultShow;
    /**
     * When true, the leading edge offset goes to position 1 instead of 0, so the item at position
     * 0 gets no edge spacing.
     */
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the drawable for the current theme's listDivider attribute before the TypedArray
        // is recycled.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge offset starts equal to the padding, so leading and trailing items get one extra
        // padding of space.
        offset = padding;
    }

    /**
     * A holder implementing Dividable decides for itself; any other holder falls back to
     * defaultShow.
     */
    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Dividable) {
            return ((Dividable)holder).isDividable();
        }
        return defaultShow;
    }

    public interface Dividable {
        boolean isDividable();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int left = 0;
        int right = 0;
        // With hasHeader true and 5 items, position 1 gets the leading offset and position 4 the
        // trailing one; if position 1 is also the last item, the else-if gives it only the leading
        // offset.
        if (position == (hasHeader ? 1 : 0)) {
            left = offset;
        }
        else if (position == itemCount - 1) {
            right = offset;
        }

        // Position 0 never gets divider space, even when its holder allows a divider.
        if (position > 0 && shouldDivide(view, parent)) {
            if (orientation == LinearLayout.VERTICAL) {
                // In vertical lists the leading and trailing values become top and bottom; for
                // example, with padding 16 and a 1px divider, position 1 with a header gets 16 +
                // 16 + 1 = 33 on top.
                outRect.set(0, left + padding + divider.getIntrinsicHeight(), 0, right);
            }
            else {
                outRect.set(left + padding + divider.getIntrinsicWidth(), 0, right, 0);
            }
        }
        else {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, left, 0, right);
            }
            else {
                outRect.set(left, 0, right, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayout.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerSize = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first visible child never gets a line drawn before
            // it.
            for (int i = 1; i < childCount; i++) {
                View childAt = parent.getChildAt(i);
                if (shouldDivide(childAt, parent)) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) childAt.getLayoutParams();
                    float translationY = childAt.getTranslationY();
                    // Uses the top edge of the child's margin box and adds its Y translation
                    // rounded to the nearest pixel, so the line moves with items that are being
                    // animated.
                    int top = childAt.getTop() - layoutParams.topMargin + ((int) (translationY + 0.5f));
                    divider.setBounds(left, top, right, top + dividerSize);
                    divider.draw(c);
                }
            }
            return;
        }
        // Horizontal lists use the same steps with left edges, X translation and the divider's
        // width.
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        int dividerSize = divider.getIntrinsicWidth();
        for (int i = 1; i < childCount; i++) {
            View childAt = parent.getChildAt(i);
            if (shouldDivide(childAt, parent)) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) childAt.getLayoutParams();
                float translationX = childAt.getTranslationX();
                int left = childAt.getLeft() - layoutParams.leftMargin + ((int) (translationX + 0.5f));
                divider.setBounds(left, top, left + dividerSize, bottom);
                divider.draw(c);
            }
        }
    }
}
