package com.garlafen.ibo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Short entry transitions between screens and for loaded artwork. With "lightMode" on (the
 * default, "Reduce las animaciones") or with system animations off, views change without motion.
 */
final class AtvNavigationMotion {
    /**
     * The body each TV screen last entered with, so a resume of the same content does not replay
     * it. Held weakly, since the body keeps its activity alive.
     */
    static final Map<Activity, WeakReference<View>> entered = new WeakHashMap<>();

    static Activity activity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    static boolean still(Context context) {
        Activity a = activity(context);
        return a == null || RokuSkin.store(a).getBoolean("lightMode", true) || !ValueAnimator.areAnimatorsEnabled();
    }

    /** Fades in from alpha from over duration ms, sliding up from rise px. */
    static void fadeIn(View view, float from, float rise, long duration) {
        view.animate().cancel();
        view.setAlpha(from); view.setTranslationY(rise);
        view.animate().alpha(1f).translationY(0f).setDuration(duration).start();
    }

    /** Used in place of setImageBitmap for a downloaded poster: it fades in over 180 ms. */
    static void showArtwork(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        if (still(view.getContext()) || !view.isShown()) return;
        view.animate().cancel(); view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(180L).start();
    }

    /**
     * A TV screen's content fades in when it is new, or again after the user came back from a
     * native activity. Only alpha moves, since the menu layout owns the body's translation.
     */
    static void enterTv(RokuSkin.Screen s) {
        WeakReference<View> last = entered.get(s.a);
        if (s.body == null || last != null && last.get() == s.body) return;
        entered.put(s.a, new WeakReference<>(s.body));
        if (still(s.a)) return;
        s.body.animate().cancel(); s.body.setAlpha(.55f);
        s.body.animate().alpha(1f).setDuration(160L).start();
    }

    /**
     * Called before a native activity opens: the content is settled at full opacity, so a pause
     * never freezes it half faded, and it enters again on return.
     */
    static void leavingForNative(RokuSkin.Screen s, String activityName) {
        entered.remove(s.a);
        if (s.body != null) { s.body.animate().cancel(); s.body.setAlpha(1f); }
        Log.i("ATV-Motion", "Leaving " + s.route + " for " + activityName);
    }

    /** The rebuilt mobile page rises 12dp into place while fading in. */
    static void enterMobile(RokuSkin.Screen s) {
        if (s.body == null || still(s.a)) return;
        fadeIn(s.body, .4f, MobileSkin.dp(s.a, 12), 180L);
    }

    /** The programme grid fades in as the guide opens over the live screen. */
    static void enterLive(TimelineGuide.Grid grid) {
        if (still(grid.getContext())) return;
        fadeIn(grid, 0f, 0f, 200L);
    }
}
