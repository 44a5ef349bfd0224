/*
 * Depth-first, pre-order searches of a view tree, each returning the first match, the root before
 * its children, or null.
 */
package com.garlafen.ibo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view under a root by content description or by text. */
final class ViewFinder {
    static View described(View root, String description) {
        // contentEquals compares characters, so a styled description still matches the plain
        // string; the null check stands first because a view may have no description.
        if (root.getContentDescription() != null && description.contentEquals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = described(((ViewGroup) root).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    static TextView text(View root, String text) {
        // Buttons and EditTexts extend TextView, so their labels are found here too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
