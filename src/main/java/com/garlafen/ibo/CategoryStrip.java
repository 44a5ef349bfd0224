package com.garlafen.ibo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * The catalog's row of category pills. The selected pill is brought into view on the first
 * layout, and the focused pill is kept near the middle, so the pills on both sides stay visible
 * while the D-pad walks the row. The edges fade instead of showing a scroll bar.
 */
final class CategoryStrip extends HorizontalScrollView {
    boolean placed;

    CategoryStrip(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(Math.round(24 * context.getResources().getDisplayMetrics().density));
        setSmoothScrollingEnabled(true);
        setClipToPadding(false);
    }

    /** Scroll that puts the child's centre in the middle of the strip, within the scroll range. */
    int centred(View child) {
        int left = child.getLeft(); for (View parent = (View) child.getParent(); parent != this && parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) left += parent.getLeft();
        int range = getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        return Math.max(0, Math.min(range, left + child.getWidth() / 2 - getWidth() / 2));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (placed || getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup) || getWidth() == 0) return;
        placed = true;
        ViewGroup pills = (ViewGroup) getChildAt(0);
        for (int i = 0; i < pills.getChildCount(); i++) if (pills.getChildAt(i).isSelected()) { scrollTo(centred(pills.getChildAt(i)), 0); break; }
    }

    @Override public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (getWidth() > 0 && focused != null) smoothScrollTo(centred(focused), 0);
    }
}
