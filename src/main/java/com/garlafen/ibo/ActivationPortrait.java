package com.garlafen.ibo;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Portrait layout of the activation screen and of the manual login form. The views Login built on
 * the 960x540 grid are kept (Login and the host still hold them) and stacked in a centred column.
 */
final class ActivationPortrait {
    /**
     * Only for a screen taller than wide; otherwise false, and the landscape design or the mobile
     * column stays. Views are taken in the order of their top margin, as Login placed them.
     */
    static boolean render(RokuSkin.Login s) {
        Activity a = s.a; DisplayMetrics m = a.getResources().getDisplayMetrics();
        if (m.widthPixels >= m.heightPixels) return false;
        List<View> children = new ArrayList<>(); for (int i = 0; i < s.frame.getChildCount(); i++) children.add(s.frame.getChildAt(i));
        // A stable sort: views on the same line keep the order Login added them in.
        Collections.sort(children, (x, y) -> Integer.compare(((FrameLayout.LayoutParams) x.getLayoutParams()).topMargin, ((FrameLayout.LayoutParams) y.getLayoutParams()).topMargin));
        s.frame.removeAllViews();
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout column = new LinearLayout(a); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(MobileSkin.dp(a, 24), MobileSkin.dp(a, 32), MobileSkin.dp(a, 24), MobileSkin.dp(a, 24)); scroll.addView(column); s.frame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        boolean title = true;
        for (View v : children) {
            LinearLayout.LayoutParams p;
            if (v instanceof ImageView) { p = new LinearLayout.LayoutParams(MobileSkin.dp(a, 96), MobileSkin.dp(a, 80)); p.bottomMargin = MobileSkin.dp(a, 20); }
            else if (v == s.code) {
                // The code sits on its own card, large enough to read out to the seller.
                s.code.setTextSize(40); s.code.setSingleLine(true); s.code.setBackground(RokuSkin.shape(RokuSkin.PANEL, RokuSkin.RED, MobileSkin.dp(a, 16)));
                p = new LinearLayout.LayoutParams(-1, MobileSkin.dp(a, 104)); p.topMargin = MobileSkin.dp(a, 12); p.bottomMargin = MobileSkin.dp(a, 16);
            } else if (v instanceof EditText) { ((TextView) v).setTextSize(18); ((TextView) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); p = new LinearLayout.LayoutParams(-1, MobileSkin.dp(a, 52)); p.bottomMargin = MobileSkin.dp(a, 14); }
            else if (v instanceof Button) { ((TextView) v).setTextSize(16); p = new LinearLayout.LayoutParams(-1, MobileSkin.dp(a, 52)); p.topMargin = MobileSkin.dp(a, 10); }
            else if (v instanceof TextView) {
                // The first text is the heading. In the manual form the field labels sit left,
                // above their fields; everything else is centred.
                TextView t = (TextView) v; t.setSingleLine(false); t.setMaxLines(6); t.setEllipsize(null); t.setTextSize(title ? 26 : 15);
                t.setGravity(s.manualMode && !title ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
                p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = MobileSkin.dp(a, title ? 16 : 8); title = false;
            } else p = new LinearLayout.LayoutParams(-1, -2);
            column.addView(v, p);
        }
        // The keyboard shrinks the scroll view instead of covering the fields.
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return true;
    }
}
