/*
 * Restyles an existing set of TV-style activities into a phone portrait layout when MobileSkin
 * reports the mobile skin as enabled; most entry points check that first and otherwise leave the
 * screen as it is. It works on views the host screens have already built, finding them by child
 * index, tag or resource id, then re-placing them with absolute dp margins in FrameLayouts and
 * adding a bottom tab rail. For the live screen it builds one LiveUi overlay, tagged so later
 * calls to live() find and reuse it instead of adding another, and layoutLive repositions it
 * whenever modes change. Private methods and fields of the host activity are reached through
 * reflection helpers, and channel rows in a RecyclerView are restyled each time one is attached.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stateless helper class; all members are static except the nested LiveUi overlay, whose state
 * lives in its fields and in the views it is attached to.
 */
final class PortraitMobile {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int TEXT = RokuSkin.WHITE;
    /**
     * ROUTES, LABELS and ICONS are parallel arrays read at the same index in nav, so all three
     * must keep the same length and order; the loop runs over ROUTES.length, so a shorter LABELS
     * or ICONS array would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] ROUTES = {"home", "live", "movie", "series", "search", "favorites", "settings"};
    private static final String[] LABELS = {"Inicio", "TV en vivo", "Películas", "Series", "Buscar", "Favoritos", "Ajustes"};
    private static final String[] ICONS = {"home", "tv", "movies", "series", "search", "heart", "settings"};
    /**
     * Receives the route string of the tapped tab; each caller decides whether that means
     * navigating in place or finishing and handing off to the home screen.
     */
    private interface Navigation { void open(String route); }

    static boolean selected(Activity a) { return MobileSkin.enabled(a); }

    /**
     * In mobile mode the rotation follows the fullscreen request. Otherwise only an activity
     * currently asking for portrait, behind or nosensor is moved to landscape; any other requested
     * orientation is left untouched.
     */
    static void orient(Activity a) {
        if (selected(a)) PlaybackRotation.request(a, PlaybackRotation.isFullscreenRequested(a));
        else if (a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_BEHIND
                || a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Requests the non-fullscreen orientation from PlaybackRotation and turns off the enter/exit
     * transition so the cover is not animated in.
     */
    static void showStartupCover(Activity a, View cover) {
        if (!selected(a)) {
            return;
        }
        PlaybackRotation.request(a, false);
        a.overridePendingTransition(0, 0);
        if (a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Keep the very first frame hidden while portrait is requested; the
            // layout listener below makes the cover visible as soon as vertical
            // dimensions are available.
            cover.setVisibility(View.INVISIBLE);
        }
        // Visibility follows the cover's aspect on every layout pass: width not greater than
        // height shows it. For example 1080x2340 is visible and 2340x1080 is hidden, and a square
        // cover counts as portrait. The listener is never removed, so it keeps applying after
        // rotation.
        cover.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                view.setVisibility(right - left <= bottom - top
                        ? View.VISIBLE : View.INVISIBLE));
    }

    /**
     * Mobile-only styling for the startup splash: keep the logo centered and
     * give the description a full-width row below it.
     */
    static void styleStartup(Activity a, ImageView logo, TextView subtitle) {
        if (!selected(a)) {
            return;
        }
        // Logo size is 0.56 times the smallest screen width in dp, clamped to 100..192. For
        // example 300 dp gives 168, 360 dp gives 201.6 and is capped at 192, and 160 dp gives 89.6
        // and is raised to 100.
        final int mark = dp(a, Math.min(192.0F, Math.max(
                100.0F, a.getResources().getConfiguration().smallestScreenWidthDp * 0.56F)));
        final FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(mark, mark, Gravity.CENTER);
        logo.setLayoutParams(markParams);
        // The logo is lifted 19dp above center, and the subtitle below is pushed down by half the
        // logo size plus 12dp, so the label clears the logo's lower edge whatever size was chosen
        // above.
        logo.setTranslationY(-dp(a, 19.0F));
        final FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                MATCH, dp(a, 32.0F), Gravity.CENTER);
        subtitle.setLayoutParams(labelParams);
        subtitle.setTranslationY(mark / 2.0F + dp(a, 12.0F));
        subtitle.setTextSize(13.0F);
        // This tag is the marker updateStartupLabel checks; it is set before the call on the next
        // line so that call already takes the vertical branch and the empty argument is ignored.
        subtitle.setTag("atv-startup-vertical");
        updateStartupLabel(subtitle, "");
    }

    /** Preserve the upstream label unless the vertical marker is present. */
    static void updateStartupLabel(TextView subtitle, CharSequence loading) {
        // With the vertical tag the loading text passed in is ignored and a fixed label is kept;
        // the contentEquals check skips setText when the label is already shown, avoiding needless
        // text updates on repeated calls.
        if ("atv-startup-vertical".equals(subtitle.getTag())) {
            if (!"Preparando acceso…".contentEquals(subtitle.getText())) {
                subtitle.setText("Preparando acceso…");
            }
        } else {
            subtitle.setText(loading);
        }
    }

    /** Applies the mobile orientation to the supported screens. */
    static void orientSupported(Activity a) {
        // One activity is matched by its fully qualified class name; the rest are matched below by
        // simple name only, so a class with the same simple name in any package also qualifies.
        if ("com.flextv.livestore.MainActivity".equals(a.getClass().getName())) {
            orient(a);
            return;
        }
        switch (a.getClass().getSimpleName()) {
            case "MacLoginActivity":
            case "HomeActivity":
            case "LiveActivity":
            case "LiveMobileActivity":
            case "LiveChannelActivity":
            case "LiveChannelMobileActivity":
            case "MovieActivity":
            case "MovieInfoActivity":
            case "MovieSecondActivity":
            case "MovieMobilePlayer":
            case "MoviePlayerActivity":
            case "SeriesActivity":
            case "SeriesInfoActivity":
            case "SeriesSecondActivity":
            case "SeriesMobilePlayer":
            case "SeriesPlayerActivity":
            case "SeasonActivity":
            case "SettingActivity":
            case "SearchActivity":
            case "CategoryActivity":
                orient(a);
                break;
            // Activities not listed keep whatever orientation they request.
            default:
                break;
        }
    }

    /**
     * Converts dp to pixels with rounding; for example 19dp at density 2.75 is 52.25 and becomes
     * 52.
     */
    static int dp(Activity a, float dp) {
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Current screen width in dp from the configuration, used as the W coordinate space for the
     * absolute layouts below.
     */
    private static float width(Activity a) { return a.getResources().getConfiguration().screenWidthDp; }

    /**
     * Replaces the alpha byte of a color and keeps its RGB; alpha is expected in 0..255. For
     * example faded(0xFF112233, 68) gives 0x44112233.
     */
    static int faded(int color, int alpha) { return (color & 0x00ffffff) | (alpha << 24); }

    /**
     * Every text view made here is bold in the RokuSkin typeface and vertically centered; callers
     * change size, gravity and lines afterwards.
     */
    static TextView text(Activity a, CharSequence value, float size, int color) {
        TextView view = new TextView(a);
        view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(RokuSkin.type(a), Typeface.BOLD);
        return view;
    }

    /**
     * Controls are often a single glyph, so the separate label becomes the content description
     * that accessibility services read out.
     */
    static TextView control(Activity a, String value, String label, int color, Runnable action) {
        TextView button = text(a, value, 21.0F, color); button.setGravity(Gravity.CENTER);
        button.setContentDescription(label); button.setFocusable(true); button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Null views are ignored. Negative sizes pass through unconverted so MATCH (-1) and
     * WRAP_CONTENT keep their meaning; other values are dp. With TOP|LEFT gravity the margins act
     * as absolute x/y, so at density 2 place(a, v, 15, 57, 200, 44) gives left 30px, top 114px and
     * size 400x88px.
     */
    private static void place(Activity a, View view, float x, float y, float width, float height) {
        if (view == null) return;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width < 0 ? (int) width : dp(a, width), height < 0 ? (int) height : dp(a, height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = dp(a, x); params.topMargin = dp(a, y); view.setLayoutParams(params);
    }

    /**
     * addView is called first because place replaces whatever layout params addView assigned.
     */
    private static void add(FrameLayout root, View view, Activity a, float x, float y, float w, float h) {
        root.addView(view); place(a, view, x, y, w, h);
    }

    /**
     * Each tab has width 0 and weight 1, so the seven tabs split the bar width equally; the active
     * route is tinted red and marked selected, and the others are drawn in SOFT.
     */
    private static View nav(Activity a, String active, Navigation navigation) {
        LinearLayout bar = new LinearLayout(a); bar.setBackgroundColor(RokuSkin.PANEL);
        for (int i = 0; i < ROUTES.length; i++) {
            String route = ROUTES[i]; int color = route.equals(active) ? RokuSkin.RED : RokuSkin.SOFT;
            LinearLayout item = new LinearLayout(a); item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER); item.setContentDescription(LABELS[i]); item.setSelected(route.equals(active));
            item.setFocusable(true);
            item.setOnClickListener(view -> navigation.open(route));
            // The icon file is built from ICONS, for example "icon-heart.png" for the favorites
            // tab.
            ImageView icon = RokuSkin.asset(a, "icon-" + ICONS[i] + ".png");
            icon.setImageTintList(ColorStateList.valueOf(color));
            item.addView(icon, new LinearLayout.LayoutParams(dp(a, 23.0F), dp(a, 23.0F)));
            TextView label = text(a, LABELS[i], 8.0F, color); label.setSingleLine(); label.setGravity(Gravity.CENTER);
            item.addView(label, new LinearLayout.LayoutParams(MATCH, dp(a, 17.0F)));
            bar.addView(item, new LinearLayout.LayoutParams(0, MATCH, 1));
        }
        return bar;
    }

    /** Bottom navigation for detail screens. */
    static View detailNav(Activity a, String active) {
        // Tapping the tab of the current detail screen only finishes it. Any other tab finishes
        // this activity and posts the navigation onto the home screen's decor view, so it runs
        // after the current click has been handled. If homeFor returns null, the activity still
        // finishes and nothing else happens.
        return nav(a, active, route -> {
            if (active.equals(route)) {
                a.finish();
                return;
            }
            RokuSkin.Screen home = RokuSkin.homeFor(a);
            a.finish();
            if (home != null) {
                home.a.getWindow().getDecorView().post(() -> home.navigate(route));
            }
        });
    }

    /** Add a predictable tab rail to preexisting screens without touching their data flow. */
    static void base(RokuSkin.Screen screen, LinearLayout body) {
        // Rebuilds the parent into body above a 56dp tab rail. Each call removes the parent's
        // current first child and appends a new rail, so it must run only once per screen.
        final Activity a = screen.a;
        if (!selected(a)) return;
        final View parentView = (View) body.getParent();
        // Only a LinearLayout parent is restructured; any other parent leaves the screen
        // unchanged.
        if (!(parentView instanceof LinearLayout)) return;
        final LinearLayout parent = (LinearLayout) parentView;
        parent.removeViewAt(0);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setPadding(0, 0, 0, 0);
        // Height 0 with weight 1 lets the body take all vertical space left over after the
        // fixed-height rail is appended.
        body.setLayoutParams(new LinearLayout.LayoutParams(MATCH, 0, 1));
        // The home body has no header to adjust. On other screens the header is expected at body
        // child 0, and its child 1, when it is a Button, becomes a compact overflow control.
        if ("home".equals(screen.route)) {
            body.setPadding(0, 0, 0, 0);
        } else if (body.getChildAt(0) instanceof LinearLayout) {
            final LinearLayout header = (LinearLayout) body.getChildAt(0);
            if (header.getChildAt(1) instanceof Button) {
                final Button more = (Button) header.getChildAt(1);
                more.setText("⋯");
                more.setContentDescription("Más opciones");
                more.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 37), dp(a, 46)));
            }
            // The refresh and profile controls are appended after the existing header children, so
            // they end up at its right end.
            header.addView(control(a, "↻", "Actualizar contenido", TEXT,
                    () -> Atv4kSkin.refreshContent(a)), new LinearLayout.LayoutParams(
                    dp(a, 39), dp(a, 46)));
            final TextView portrait = profileControl(a, screen, screen::profiles);
            final LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(
                    dp(a, 31.0F), dp(a, 31.0F));
            profileParams.gravity = Gravity.CENTER_VERTICAL;
            header.addView(portrait, profileParams);
        }
        // screen::navigate handles tab taps directly here, unlike detailNav, which finishes the
        // activity first.
        parent.addView(nav(a, screen.route, screen::navigate),
                new LinearLayout.LayoutParams(MATCH, dp(a, 56.0F)));
    }

    static void home(RokuSkin.Screen screen, LinearLayout body) {
        final Activity a = screen.a; if (!selected(a)) return; final float W = width(a);
        // Hero height is 0.92 times the width, clamped to 290..510 dp. For example W=392 gives
        // 360.64, W=600 gives 552 and is capped at 510, and W=300 gives 276 and is raised to 290.
        final float H = Math.max(290.0F, Math.min(W * 0.92F, 510.0F));
        // Restyling relies on fixed child positions: hero at body index 0 with at least 12
        // children, and indexes 1 to 9 read below. Anything else returns early and leaves the
        // screen unchanged.
        if (body.getChildCount() == 0 || !(body.getChildAt(0) instanceof FrameLayout)) return;
        final FrameLayout hero = (FrameLayout) body.getChildAt(0);
        if (hero.getChildCount() < 12) return; // not the expected hero layout
        hero.getLayoutParams().height = dp(a, H);
        hero.getChildAt(1).setVisibility(View.GONE);
        final View hScrim = hero.getChildAt(2);
        // The scrim is stretched to the new hero height and fades from BG at alpha 27 to 68 to
        // fully opaque BG, darkening the lower part where the text sits.
        hScrim.getLayoutParams().height = dp(a, H);
        hScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{faded(RokuSkin.BG, 27), faded(RokuSkin.BG, 68), RokuSkin.BG}));
        // Text starts just past the vertical middle of the hero. With H=360.64 it starts at
        // 187.5dp and the logo sits at 144.5dp, 43dp above it.
        final float contentTop = H * 0.52F;
        add(hero, RokuSkin.asset(a, "logo-transparent.png"), a, 15, contentTop - 43, 63, 31);
        // Refresh and profile controls are anchored from the right edge: with W=392 refresh starts
        // at 291dp and profile at 339dp, ending 23dp from the edge.
        add(hero, control(a, "↻", "Actualizar contenido", TEXT, () -> Atv4kSkin.refreshContent(a)), a,
                W - 101.0F, contentTop - 47.0F, 44.0F, 40.0F);
        add(hero, profileControl(a, screen, screen::profiles), a, W - 53, contentTop - 44, 30, 30);

        final TextView title = (TextView) hero.getChildAt(3); title.setLetterSpacing(0.14F);
        place(a, title, 15, contentTop, W - 30, 19);
        // Description size is W/11 capped at 36sp; for example W=392 gives about 35.6sp and W=300
        // gives about 27.3sp.
        final TextView description = (TextView) hero.getChildAt(4); description.setTextSize(Math.min(36.0F, W / 11.0F));
        description.setMaxLines(2); description.setEllipsize(android.text.TextUtils.TruncateAt.END);
        place(a, description, 15, contentTop + 19, W - 30, Math.max(47.0F, H * 0.18F));
        place(a, hero.getChildAt(5), 15, H - 94.0F, W - 30, 24);
        hero.getChildAt(6).setVisibility(View.GONE); hero.getChildAt(7).setVisibility(View.GONE);
        final Button play = (Button) hero.getChildAt(8); final Button more = (Button) hero.getChildAt(9);
        // Fit both actions side by side on narrow phones.
        final float playWidth = Math.min(116.0F, (W - 45.0F) / 2.0F); play.setText("▶  Ver ahora"); more.setText("Más información");
        stylePill(a, play, true); stylePill(a, more, false);
        place(a, play, 15, H - 64, playWidth, 44); place(a, more, 15 + playWidth + 10.0F, H - 64,
                Math.min(132.0F, W - playWidth - 40.0F), 44);
        // Hide the remaining legacy hero children, keeping the three views added above.
        for (int i = 10; i < hero.getChildCount() - 3; i++) {
            hero.getChildAt(i).setVisibility(View.GONE);
        }

        // Restyle the section headings and poster rows below the hero.
        for (int i = 1; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof TextView) {
                final TextView label = (TextView) body.getChildAt(i);
                String titleText = label.getText().toString();
                // Top-10 headings are renamed by substring, so any heading that starts with "Top
                // 10" and contains the section word is replaced.
                if (titleText.startsWith("Top 10") && titleText.contains("Películas")) {
                    titleText = "Películas populares";
                }
                if (titleText.startsWith("Top 10") && titleText.contains("Series")) {
                    titleText = "Series populares";
                }
                // Only the first character, the bullet, gets the red color and the 0.64 relative
                // size; the two spaces after it separate it from the title.
                final SpannableString mark = new SpannableString("●  " + titleText);
                mark.setSpan(new ForegroundColorSpan(RokuSkin.RED), 0, 1, 0);
                mark.setSpan(new RelativeSizeSpan(0.64F), 0, 1, 0);
                label.setText(mark); label.setTextSize(16.0F);
                label.setPadding(dp(a, 15.0F), dp(a, 12.0F), dp(a, 15.0F), dp(a, 10.0F));
            }
            if (body.getChildAt(i) instanceof HorizontalScrollView) {
                final HorizontalScrollView scroller = (HorizontalScrollView) body.getChildAt(i);
                scroller.setPadding(dp(a, 15), 0, dp(a, 15), dp(a, 9));
                // clipToPadding false lets posters scroll into the 15dp side padding instead of
                // being cut off at it.
                scroller.setClipToPadding(false); resizePosters(a, scroller, W);
            }
        }
    }

    private static void resizePosters(Activity a, HorizontalScrollView scroller, float W) {
        final View child = scroller.getChildAt(0); if (!(child instanceof LinearLayout)) return;
        // Card width is 0.235 times W, clamped to 74..120 dp, and height is 1.5 times that plus
        // 28dp: a 2:3 poster with a title strip. For example W=392 gives 92.1dp wide and 166.2dp
        // tall.
        final LinearLayout row = (LinearLayout) child; final float cardW = Math.max(74.0F, Math.min(120.0F, W * 0.235F));
        for (int i = 0; i < row.getChildCount(); i++) {
            final View item = row.getChildAt(i); if (!(item instanceof LinearLayout)) continue;
            final LinearLayout card = (LinearLayout) item;
            // Only cards shaped as an image followed by a title are resized; any other child is
            // skipped.
            if (!(card.getChildAt(0) instanceof ImageView) || !(card.getChildAt(1) instanceof TextView)) continue;
            // The cast holds because the card's parent is the row LinearLayout, so its layout
            // params are LinearLayout params.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
            params.width = dp(a, cardW); params.height = dp(a, cardW * 1.5F + 28.0F);
            params.rightMargin = dp(a, 8); card.setLayoutParams(params); card.setPadding(0, 0, 0, 0); card.setBackgroundColor(Color.TRANSPARENT);
            final TextView title = (TextView) card.getChildAt(1); title.setTextSize(11.0F); title.setSingleLine();
            title.setEllipsize(android.text.TextUtils.TruncateAt.END); title.getLayoutParams().height = dp(a, 28.0F);
        }
    }

    private static TextView profileControl(Activity a, RokuSkin.Screen s, Runnable action) {
        // The badge letter is the profile's first code point, uppercased with Locale.ROOT, when it
        // is a letter; otherwise it is "P". For example "ana" gives "A", while "7up", a blank name
        // or a null screen give "P". Using code points keeps a surrogate-pair letter whole.
        final String p = s == null ? null : s.profile;
        final String i = p == null || p.trim().isEmpty() || !Character.isLetter(p.codePointAt(0))
                ? "P" : new String(Character.toChars(p.codePointAt(0))).toUpperCase(Locale.ROOT);
        final TextView profile = control(a, i, "Cambiar perfil", RokuSkin.RED, action);
        profile.setTextSize(13); profile.setBackground(RokuSkin.shape(RokuSkin.PANEL, RokuSkin.RED, dp(a, 24))); return profile;
    }

    /**
     * A primary pill gets a red fill and red stroke with BG-colored text; a secondary pill gets a
     * PANEL fill, a faded SOFT stroke and normal text. Both use a 25dp corner radius.
     */
    private static void stylePill(Activity a, TextView button, boolean primary) {
        button.setAllCaps(false); button.setTextSize(12); button.setGravity(Gravity.CENTER);
        button.setPadding(dp(a, 3), 0, dp(a, 3), 0);
        button.setTextColor(primary ? RokuSkin.BG : TEXT);
        button.setBackground(RokuSkin.shape(primary ? RokuSkin.RED : RokuSkin.PANEL,
                primary ? RokuSkin.RED : faded(RokuSkin.SOFT, 70), dp(a, 25)));
    }

    private static void routeFromLive(RokuSkin.LiveScreen live, String route) {
        // The live tab is ignored because the user is already there; any other route finishes the
        // live activity and posts the navigation to the home screen, if one exists.
        if ("live".equals(route)) return; final RokuSkin.Screen home = RokuSkin.homeFor(live.a); live.a.finish();
        if (home != null) home.a.getWindow().getDecorView().post(() -> home.navigate(route));
    }

    static boolean invoke(Object target, String name, Class<?> type, Object value) {
        return invoke(target, name, new Class<?>[]{type}, new Object[]{value});
    }

    /**
     * Searches from the runtime class up through its superclasses, because getDeclaredMethod only
     * sees methods declared on that exact class, private ones included. Parameter types must match
     * the declared ones exactly, with no boxing or widening. A missing method moves on to the
     * superclass; any other reflective failure, including an exception thrown by the invoked
     * method, returns false at once. It also returns false when no class declares the method.
     */
    private static boolean invoke(Object target, String name, Class<?>[] types, Object[] args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try { final Method method = type.getDeclaredMethod(name, types); method.setAccessible(true);
                method.invoke(target, args); return true; }
            catch (NoSuchMethodException ignored) {}
            catch (ReflectiveOperationException error) { return false; }
        }
        return false;
    }

    /** Builds or refreshes the portrait overlay of the live screen. */
    static void live(RokuSkin.LiveScreen live) {
        final Activity a = live.a;
        // Nothing is built while the player is kept floating, so the floating video is left as it
        // is.
        if (!selected(a) || PlaybackRotation.keepFloating(a)) return;
        final FrameLayout root = live.root;
        // The overlay is found by its tag, so repeated calls reuse one LiveUi instead of stacking
        // new ones.
        final LiveUi existing = root.findViewWithTag("atv-portrait-live");
        final boolean landscape = live.full(); PlaybackRotation.request(a, landscape);
        if (existing != null) {
            // The back callback is only active in fullscreen, where back must leave fullscreen
            // instead of closing the screen.
            existing.fullscreenBack.setEnabled(landscape);
        }
        // The HUD is synced before the early return below, so fullscreen and the open guide still
        // get current player controls.
        LiveMobileHud.sync(live);
        if (landscape || live.guideOpen) { if (existing != null) existing.setVisibility(View.GONE); return; }

        LiveUi ui = existing;
        if (ui == null) {
            ui = new LiveUi(live); root.addView(ui, new FrameLayout.LayoutParams(MATCH, MATCH));
            // Added once, with the overlay. A size change relayouts the player on the next frame,
            // and the posted task checks that the activity is still alive because it can run after
            // finish or destroy.
            root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                if (r - l != orr - ol || b - t != ob - ot) v.post(() -> {
                    if (!a.isFinishing() && !a.isDestroyed()) live.layoutPlayer();
                });
            }); attachRows(live);
            // Portrait opens the category list directly.
            if (live.categories instanceof ListView) live.groupsOpen = true;
        }
        // bringToFront keeps the overlay above player views that may have been added after it.
        ui.setVisibility(View.VISIBLE); ui.bringToFront(); layoutLive(live, ui);
        if (ui.inlineGuide) refreshGuide(live);
    }

    /** Reapplies the mobile player controls. */
    static void liveOverlay(RokuSkin.LiveScreen live) {
        if (selected(live.a)) {
            LiveMobileHud.sync(live);
        }
    }

    /** Back in fullscreen first dismisses the controls, otherwise leaves fullscreen. */
    static boolean liveBack(RokuSkin.LiveScreen live, KeyEvent event) {
        // Only BACK is considered, and only in mobile fullscreen with the guide closed; every
        // other case returns false so normal handling applies.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || !selected(live.a)
                || !live.full() || live.guideOpen) {
            return false;
        }
        // Both down and up return true so the activity never sees this back press, but the action
        // runs on ACTION_UP only: first dismiss the HUD controls, and leave fullscreen only if
        // there were none to dismiss.
        if (event.getAction() == KeyEvent.ACTION_UP
                && !LiveMobileHud.dismissControls(live)) {
            exitLive(live);
        }
        return true;
    }

    static void exitLive(RokuSkin.LiveScreen live) {
        // Clears the activity's is_full flag and then calls its private setFull, so fullscreen is
        // re-evaluated with the flag off; any exception shows a short toast instead.
        try { RokuSkin.set(live.a, "is_full", false); RokuSkin.privateCall(live.a, "setFull"); }
        catch (Exception ignored) { android.widget.Toast.makeText(live.a, "No se pudo volver a la vista vertical", android.widget.Toast.LENGTH_SHORT).show(); }
    }

    private static void layoutLive(RokuSkin.LiveScreen live, LiveUi ui) {
        final Activity a = live.a; final FrameLayout root = live.root; final float W = width(a);
        // Uses the root's real height converted to dp once it has been laid out, and the
        // configuration height before that.
        final float H = root.getHeight() > 0 ? root.getHeight() / a.getResources().getDisplayMetrics().density
                : a.getResources().getConfiguration().screenHeightDp;
        final float pictureW = ui.compactVideo ? W * 0.62F : W;
        // Compact mode uses 62% of the width, centered. Height is the 16:9 height capped by
        // max(108, 0.34H). For example with W=392 and H=780, 220.5 beats 265.2, so top=277.5 and
        // info=285.5; compact gives 243dp wide at x 74.5 and 136.7dp tall.
        final float pictureH = Math.min(pictureW * 0.5625F, Math.max(108.0F, H * 0.34F));
        final float pictureX = ui.compactVideo ? (W - pictureW) / 2.0F : 0.0F; final float top = 57.0F + pictureH;
        final float info = top + 8.0F;
        final String categoryName = live.focusedChannel == null ? ""
                : RokuSkin.str(live.focusedChannel, "getCategory_name"); // exact channel category, not search text
        // Heading falls back from the focused channel's category to the group label, then to the
        // category heading text. An empty result, or a generic "categorías" in any letter case,
        // shows the default title.
        String headingText = categoryName;
        if (headingText.isEmpty() && live.group != null) headingText = live.group.getText().toString().trim();
        if (live.categoryHeading instanceof TextView && headingText.isEmpty()) headingText = ((TextView) live.categoryHeading).getText().toString().trim();
        ui.heading.setText(headingText.isEmpty() || headingText.equalsIgnoreCase("categorías") ? "TV en vivo" : headingText);

        // The heading ends 165dp before the right edge, leaving room for the three controls
        // anchored at W-132, W-91 and W-44.
        place(a, ui.heading, 14, 0, W - 165, 57); place(a, ui.categories, W - 132, 6, 40, 44);
        place(a, ui.reload, W - 91, 6, 40, 44);
        place(a, ui.profile, W - 44, 12, 30, 30);
        place(a, live.stage, pictureX, 57, pictureW, pictureH);
        // Hide the player's own preview hint and button label.
        live.previewHint.setVisibility(View.GONE); live.previewButton.setText("");
        // Fullscreen and minimize sit at the picture's bottom right, 45dp inside the corner; close
        // sits at its top right, since 64 is 7dp below the picture's top at 57.
        place(a, ui.fullscreen, pictureX + pictureW - 45, top - 45, 38, 38); place(a, ui.close, pictureX + pictureW - 45, 64, 36, 36);
        ui.minimize.setContentDescription(ui.compactVideo
                ? "Ampliar vista previa" : "Pantalla pequeña");
        place(a, ui.minimize, pictureX + pictureW - 87, top - 45, 38, 38);
        place(a, live.name, 54, info, W - 69, 22); live.name.setTextSize(15);
        place(a, ui.onAir, 54, info + 20, 55, 17); place(a, ui.airing, 110, info + 20, W - 124, 17);
        place(a, ui.programmeProgress, 54, info + 39, W - 68, 4);
        // Brand mark beside the channel name.
        place(a, root.findViewWithTag("mobile-live-preview-brand"), 14, info, 40, 39);
        // Hide the player's own programme lines and tabs.
        if (live.program != null) live.program.setVisibility(View.GONE); if (live.time != null) live.time.setVisibility(View.GONE);
        if (live.description != null) live.description.setVisibility(View.GONE);
        final View playerBack = root.findViewWithTag("mobile-live-back"); if (playerBack != null) playerBack.setVisibility(View.GONE);
        final View categoryTab = root.findViewWithTag("mobile-live-category"); if (categoryTab != null) categoryTab.setVisibility(View.GONE);

        // Two pills share the row with a 5dp gap: (W-33)/2, which is 179.5dp each for W=392.
        place(a, ui.search, 14, info + 54, W - 28, 42); final float pillW = (W - 28 - 5) / 2;
        place(a, ui.channels, 14, info + 106, pillW, 32); place(a, ui.guide, 14 + pillW + 5, info + 106, pillW, 32);
        stylePill(a, ui.channels, !ui.inlineGuide); stylePill(a, ui.guide, ui.inlineGuide);
        place(a, ui.navigation, 0, Math.max(0, H - 56), W, 56);
        // The list fills from below the pills to the rail, never less than 45dp. In the example
        // above listY is 430.5 and listH is 293.5.
        final float listY = info + 145, listH = Math.max(45, H - listY - 56);
        // The inline guide shows only in guide mode and only while the channel view is open.
        ui.guideScroll.setVisibility(ui.inlineGuide && !live.groupsOpen ? View.VISIBLE : View.GONE);
        place(a, ui.guideScroll, 14, listY, W - 28, listH);
        final int channelViewVisibility = live.groupsOpen ? View.GONE : View.VISIBLE;
        // Switching to the category list hides the picture and every channel-mode control in one
        // pass; missing views are skipped.
        for (View shared : new View[]{live.stage, live.name, ui.onAir, ui.airing,
                ui.programmeProgress, ui.fullscreen, ui.minimize, ui.close, ui.channels, ui.guide,
                root.findViewWithTag("mobile-live-preview-brand")}) {
            if (shared != null) shared.setVisibility(channelViewVisibility);
        }
        // Programme info is only refreshed in channel mode.
        if (!live.groupsOpen) refreshProgramme(live, ui);
        // In category mode the search field moves right under the header, and the category list
        // and search results share one area from 115dp down to 56dp above the bottom.
        if (live.groupsOpen) {
            ui.heading.setText("TV en vivo"); searchMode(ui, "Buscar categoría");
            place(a, ui.search, 14, 60, W - 28, 42);
            place(a, live.categories, 14, 115, W - 28, Math.max(45, H - 171));
            place(a, ui.categoryResults, 14, 115, W - 28, Math.max(45, H - 171));
            if (live.categoryHeading != null) live.categoryHeading.setVisibility(View.GONE);
            live.channels.setVisibility(View.GONE);
            // With an empty query the full list shows; otherwise filterGroups keeps whichever of
            // the list or the results it last chose.
            if (ui.search.getText().toString().trim().isEmpty()) {
                ui.categoryResults.setVisibility(View.GONE); live.categories.setVisibility(View.VISIBLE);
            }
        } else {
            // Channel mode hides both category views. The channel list is shown unless the inline
            // guide takes its place.
            searchMode(ui, "Buscar canal"); ui.categoryResults.setVisibility(View.GONE); live.categories.setVisibility(View.GONE);
            live.channels.setVisibility(ui.inlineGuide ? View.GONE : View.VISIBLE);
            place(a, live.channels, 14, listY, W - 28, listH);
        }
    }

    private static void searchMode(LiveUi ui, String hint) {
        // The hint doubles as the current mode marker, so text is only cleared on a real mode
        // change. Clearing fires the TextWatcher, which refilters categories or reruns the channel
        // search with an empty query, depending on the mode already set.
        if (hint.contentEquals(ui.search.getHint())) return;
        ui.search.setHint(hint); if (ui.search.getText().length() != 0) ui.search.setText("");
    }

    private static void filterGroups(LiveUi ui) {
        final View categoriesView = ui.live.categories; if (!(categoriesView instanceof ListView)) return;
        final ListAdapter categories = ((ListView) categoriesView).getAdapter();
        // Matching is a case-insensitive substring test on each item's name. matchingGroups keeps
        // original adapter positions in step with the names list, so a query "ew" matching only
        // item 4, "News", gives names ["News"] and positions [4].
        final String query = ui.search.getText().toString().trim().toLowerCase(Locale.ROOT); ui.matchingGroups.clear();
        if (categories != null && !query.isEmpty()) {
            final ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < categories.getCount(); i++) {
                final String name = RokuSkin.str(categories.getItem(i), "getName");
                if (name.toLowerCase(Locale.ROOT).contains(query)) { ui.matchingGroups.add(i); names.add(name); }
            }
            // A new adapter is built on every change; each row is restyled as a rounded panel with
            // light text.
            ui.categoryResults.setAdapter(new ArrayAdapter<String>(ui.live.a, android.R.layout.simple_list_item_1, names) {
                @Override public View getView(int position, View old, ViewGroup parent) {
                    final TextView row = (TextView) super.getView(position, old, parent);
                    row.setTextColor(TEXT); row.setBackground(RokuSkin.shape(RokuSkin.PANEL,
                            faded(RokuSkin.SOFT, 62), dp(ui.live.a, 11)));
                    return row;
                }
            });
            ui.categoryResults.setVisibility(View.VISIBLE); categoriesView.setVisibility(View.GONE);
        } else { ui.categoryResults.setVisibility(View.GONE); categoriesView.setVisibility(View.VISIBLE); }
    }

    /**
     * Portrait overlay over the live player. It holds its own controls and two mode flags,
     * compactVideo and inlineGuide, which layoutLive reads each time it places the views.
     */
    private static class LiveUi extends FrameLayout {
        final RokuSkin.LiveScreen live; final TextView heading, categories, reload, profile, fullscreen, close, minimize, onAir, channels, guide;
        final EditText search; final LinearLayout guideCards; final ScrollView guideScroll; final ListView categoryResults; final View navigation;
        final TextView airing; final ProgressBar programmeProgress; final ArrayList<Integer> matchingGroups = new ArrayList<>();
        final PlaybackRotation.Back fullscreenBack;
        boolean compactVideo, inlineGuide;
        // Keyed by identity so each hidden view keeps its own previous visibility.
        final IdentityHashMap<View, Integer> hiddenForFloating = new IdentityHashMap<>();

        LiveUi(RokuSkin.LiveScreen s) {
            // Clipping is off so children may draw past the overlay bounds; the tag is what live()
            // and refreshGuide look for.
            super(s.a); live = s; final Activity a = s.a; setClipChildren(false); setClipToPadding(false); setTag("atv-portrait-live");
            // Back in fullscreen closes the guide first, then dismisses the HUD controls, and only
            // then leaves fullscreen.
            fullscreenBack = new PlaybackRotation.Back(a, () -> {
                if (live.guideOpen) live.closeGuide();
                else if (!LiveMobileHud.dismissControls(live)) exitLive(live);
            });
            heading = text(a, "TV en vivo", 18, TEXT); heading.setSingleLine(); heading.setEllipsize(android.text.TextUtils.TruncateAt.END);
            // Reuses the player's own category tab by clicking it, so its existing handler does
            // the switch.
            categories = control(a, "≡", "Categorías", TEXT, () -> {
                final View tab = s.root.findViewWithTag("mobile-live-category");
                if (tab != null) tab.performClick();
            });
            // The method is looked up with the focused channel's runtime class as its parameter
            // type, so it only matches a method declared with exactly that class; without a
            // focused channel a toast asks the user to select one.
            reload = control(a, "↻", "Volver a cargar el canal", TEXT, () -> { if (s.focusedChannel != null) invoke(a, "playSelectedChannel", s.focusedChannel.getClass(), s.focusedChannel); else android.widget.Toast.makeText(a, "Selecciona un canal", android.widget.Toast.LENGTH_SHORT).show(); });
            // The badge letter comes from the home screen's profile; a tap finishes the live
            // screen and opens profile selection on home, if a home screen exists.
            profile = profileControl(a, RokuSkin.homeFor(a), () -> { final RokuSkin.Screen h = RokuSkin.homeFor(a); a.finish(); if (h != null) h.a.getWindow().getDecorView().post(h::profiles); });
            fullscreen = control(a, "⛶", "Pantalla completa", TEXT, () -> s.previewButton.performClick()); fullscreen.setBackground(RokuSkin.shape(faded(RokuSkin.BG, 186), 0, dp(a, 25)));
            close = control(a, "×", "Cerrar vista previa", TEXT, () -> {
                final View tab = s.root.findViewWithTag("mobile-live-category");
                // Close goes back to the category list through the same tab, but only from channel
                // mode.
                if (tab != null && !live.groupsOpen) tab.performClick();
            });
            close.setBackground(RokuSkin.shape(faded(RokuSkin.BG, 186), 0, dp(a, 25)));
            minimize = control(a, "▣", "Pantalla pequeña", TEXT, this::openFloating);
            minimize.setBackground(RokuSkin.shape(faded(RokuSkin.BG, 186), 0, dp(a, 25)));
            onAir = text(a, "EN VIVO", 9, RokuSkin.RED); onAir.setLetterSpacing(0.13F);
            search = new EditText(a); search.setSingleLine(); search.setTextSize(14); search.setHint("Buscar canal");
            search.setTextColor(TEXT); search.setHintTextColor(RokuSkin.SOFT); search.setPadding(dp(a, 17), 0, dp(a, 17), 0);
            search.setBackground(RokuSkin.shape(RokuSkin.PANEL, faded(RokuSkin.SOFT, 70), dp(a, 24)));
            // Each text change is routed by mode: category filtering while groups are open,
            // otherwise the host activity's channel search.
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    if (live.groupsOpen) filterGroups(LiveUi.this);
                    else invoke(a, "searchChannelsInCategory", String.class, value.toString());
                }
                public void afterTextChanged(Editable value) {}
            });
            // Both buttons only flip inlineGuide and relayout; the guide button also fills the
            // guide cards.
            channels = control(a, "Canales", "Canales", TEXT, () -> { inlineGuide = false; layoutLive(live, LiveUi.this); });
            guide = control(a, "Guía", "Guía de canales", TEXT, () -> { inlineGuide = true; layoutLive(live, LiveUi.this); refreshGuide(live); });
            guideCards = new LinearLayout(a); guideCards.setOrientation(LinearLayout.VERTICAL);
            guideScroll = new ScrollView(a); guideScroll.addView(guideCards, new FrameLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT));
            categoryResults = new ListView(a); categoryResults.setDividerHeight(dp(a, 5)); categoryResults.setVisibility(View.GONE);
            // Result positions are translated back through matchingGroups, and the click is
            // replayed on the original list so its own listener does the selection; a position
            // beyond the stored matches is ignored.
            categoryResults.setOnItemClickListener((parent, row, position, id) -> {
                if (!(live.categories instanceof ListView) || position >= matchingGroups.size()) return;
                final ListView browser = (ListView) live.categories;
                final int original = matchingGroups.get(position);
                browser.performItemClick(row, original, browser.getAdapter().getItemId(original));
            });
            stylePill(a, channels, true); stylePill(a, guide, false); navigation = nav(a, "live", route -> routeFromLive(live, route));
            airing = text(a, "", 12, RokuSkin.SOFT); airing.setSingleLine(); airing.setEllipsize(android.text.TextUtils.TruncateAt.END);
            programmeProgress = LiveMobileHud.progressBar(a);
            // Adding order sets drawing order, with later views on top; the bottom navigation is
            // added last.
            for (View child : new View[]{heading, categories, reload, profile, fullscreen, minimize, close,
                    onAir, airing, programmeProgress, search, channels, guide,
                    guideScroll, categoryResults, navigation}) addView(child);
        }

        /**
         * The floating player is tried only when a video surface exists, and floatVideo reports
         * the state change back through showFloating; when it does not float, the preview toggles
         * between full width and compact.
         */
        void openFloating() {
            // Try the floating player first; otherwise toggle the compact in-app preview.
            if (live.surface != null && PlaybackRotation.floatVideo(
                    live.a, live.stage, this::showFloating)) {
                return;
            }
            compactVideo = !compactVideo;
            layoutLive(live, this);
        }

        void showFloating(boolean floating) {
            // Entering floating hides every other child of the root and of the stage, leaving only
            // the video, and stretches the stage to fill the root.
            if (floating) {
                hideExcept(live.root, live.stage);
                if (live.surface.getParent() == live.stage) {
                    hideExcept(live.stage, live.surface);
                }
                place(live.a, live.stage, 0, 0, MATCH, MATCH);
            } else {
                // Leaving floating restores each recorded visibility, clears the record for the
                // next time, and then rebuilds the player and overlay layout.
                for (Map.Entry<View, Integer> entry : hiddenForFloating.entrySet()) {
                    entry.getKey().setVisibility(entry.getValue());
                }
                hiddenForFloating.clear();
                live.layoutPlayer();
                live(live);
            }
        }

        /**
         * Records each child's visibility before hiding it, so the restore step puts back exactly
         * what was there.
         */
        void hideExcept(ViewGroup parent, View keep) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                final View child = parent.getChildAt(i);
                if (child == keep) continue;
                hiddenForFloating.put(child, child.getVisibility());
                child.setVisibility(View.GONE);
            }
        }
    }

    static void refreshGuide(RokuSkin.LiveScreen live) {
        if (!selected(live.a)) return;
        // The HUD is refreshed even when no overlay exists.
        LiveMobileHud.refreshVisible(live);
        final LiveUi ui = live.root.findViewWithTag("atv-portrait-live");
        if (ui == null || live.name == null) return;
        refreshProgramme(live, ui);
        if (!ui.inlineGuide) return;
        final Activity a = live.a;
        // No channel id gives an empty schedule without a lookup; otherwise applyEpg is passed
        // along as the callback for schedule data. A null result is treated as empty.
        List<LiveEpg.Event> schedule = live.currentId == null || live.currentId.isEmpty()
                ? Collections.<LiveEpg.Event>emptyList()
                : LiveEpg.get(a, live.currentId, live::applyEpg);
        if (schedule == null) schedule = Collections.emptyList();
        LiveEpg.Event current = LiveEpg.now(schedule);
        String next = current == null ? "" : LiveEpg.nextTitle(schedule, current);
        String title = current == null ? "" : current.title;
        // The cards are rebuilt only when the channel name, current title or next title changes.
        // For example "Channel 1|News|Sports" matching the stored tag returns without touching the
        // views.
        String signature = live.name.getText() + "|" + title
                + "|" + next;
        if (signature.equals(ui.guideCards.getTag())) return;
        ui.guideCards.setTag(signature); ui.guideCards.removeAllViews();
        guideCard(ui.guideCards, a, live.name.getText(), title.isEmpty()
                ? "No hay programación disponible" : "Ahora · " + title);
        // The "next" card is added only when a following title is known.
        if (next != null && !next.isEmpty()) guideCard(ui.guideCards, a, "A continuación", next);
        final TextView full = control(a, "Guía completa", "Abrir guía completa", TEXT,
                () -> live.openTimeline(false));
        stylePill(a, full, false); ui.guideCards.addView(full, new LinearLayout.LayoutParams(
                MATCH, dp(a, 42)));
    }

    private static void refreshProgramme(RokuSkin.LiveScreen live, LiveUi ui) {
        // The programme line is left alone while categories, fullscreen or the floating player are
        // shown, since it is hidden or off screen then.
        if (live.groupsOpen || live.full() || PlaybackRotation.keepFloating(live.a)) return;
        LiveEpg.Event current = LiveEpg.now(LiveMobileHud.schedule(live));
        ui.airing.setText(current == null ? "Programación no disponible" : current.title);
        LiveMobileHud.progress(ui.programmeProgress, current);
    }

    /**
     * A rounded two-line card with a small muted caption over the main text, spaced 7dp from the
     * card below.
     */
    private static void guideCard(LinearLayout parent, Activity a, CharSequence title,
                                  String body) {
        LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(a, 12), dp(a, 7), dp(a, 12), dp(a, 7));
        card.setBackground(RokuSkin.shape(RokuSkin.PANEL, faded(RokuSkin.SOFT, 68), dp(a, 10)));
        card.addView(text(a, title, 12, RokuSkin.SOFT));
        card.addView(text(a, body, 14, TEXT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(a, 7); parent.addView(card, params);
    }

    // Apply the phone row style to every currently attached channel row.
    static void rows(RokuSkin.LiveScreen live) {
        // Only rows attached right now are styled; rows attached later are handled by the listener
        // added in attachRows.
        if (!selected(live.a) || !(live.channels instanceof RecyclerView)) return;
        final RecyclerView list = (RecyclerView) live.channels;
        for (int i = 0; i < list.getChildCount(); i++) {
            row(live, list, list.getChildAt(i));
        }
    }

    /**
     * Called once, when the overlay is first built, so the listener is registered only once per
     * list.
     */
    private static void attachRows(RokuSkin.LiveScreen live) {
        if (!(live.channels instanceof RecyclerView)) {
            return;
        }
        final RecyclerView list = (RecyclerView) live.channels;
        list.addOnChildAttachStateChangeListener(new RecyclerView
                .OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                // Styling is posted so it runs after the current attach pass instead of during it.
                child.post(() -> row(live, list, child));
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });
        rows(live);
    }

    private static void row(RokuSkin.LiveScreen live, RecyclerView list, View item) {
        try {
            final Activity a = live.a;
            // The channel is taken from the activity's channelAdapter epgChannels list by adapter
            // position. A position of -1 or one outside the list gives no channel and an empty id,
            // so the row is never marked selected.
            int adapterPosition = list.getChildAdapterPosition(item);
            Object adapter = RokuSkin.get(a, "channelAdapter");
            Object epgChannels = adapter == null ? null : RokuSkin.get(adapter, "epgChannels");
            Object channel = epgChannels instanceof List && adapterPosition >= 0
                    && adapterPosition < ((List<?>) epgChannels).size()
                    ? ((List<?>) epgChannels).get(adapterPosition) : null;
            String id = channel == null ? "" : RokuSkin.str(channel, "getStream_id");
            boolean selected = !id.isEmpty() && id.equals(live.currentId);
            ViewGroup.LayoutParams params = item.getLayoutParams();
            if (params == null) return;
            // Force a fixed mobile channel-row height.
            final int height = dp(a, 49);
            // Params are only rewritten when the height differs, so repeated restyles of the same
            // row do not request a new layout each time.
            if (params.height != height) {
                params.height = height;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) params).bottomMargin = dp(a, 5);
                }
                item.setLayoutParams(params);
            }
            item.setBackground(RokuSkin.shape(selected ? RokuSkin.THEME_SELECTED : RokuSkin.PANEL,
                    selected ? RokuSkin.RED : faded(RokuSkin.SOFT, 64), dp(a, 12)));
            TextView name = item.findViewById(RokuSkin.id(a, "txt_name"));
            if (name != null) {
                name.setTextColor(selected ? RokuSkin.RED : TEXT);
                name.setTextSize(13); name.setSingleLine(true);
                name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            }
            // Row buttons are added only to ConstraintLayout rows that have a channel and a name
            // view; other rows keep just the height and colors.
            if (!(item instanceof ConstraintLayout) || channel == null || name == null) return;
            ConstraintLayout rebuilt = (ConstraintLayout) item;
            TextView guideButton = rebuilt.findViewWithTag("atv-row-guide");
            TextView favoriteButton = rebuilt.findViewWithTag("atv-row-favorite");
            // The guide button's tag shows whether this row was already rebuilt. Recycled rows
            // keep both buttons, so they are created once per row view, first with empty actions
            // that are replaced below.
            if (guideButton == null) {
                // Add favorite and guide buttons to the row once and end the title before them.
                favoriteButton = control(a, "♡", "Favoritos del canal", RokuSkin.SOFT, () -> {});
                favoriteButton.setId(View.generateViewId()); favoriteButton.setTag("atv-row-favorite");
                ConstraintLayout.LayoutParams favoriteParams = rowControlLayout(a, 34);
                favoriteParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                rebuilt.addView(favoriteButton, favoriteParams);
                guideButton = control(a, "Guía", "Guía del canal", RokuSkin.SOFT, () -> {});
                guideButton.setId(View.generateViewId()); guideButton.setTag("atv-row-guide"); guideButton.setTextSize(12);
                ConstraintLayout.LayoutParams guideParams = rowControlLayout(a, 44);
                // The chain runs from the right edge: favorite at the parent end, guide just
                // before it, and the channel name ending before the guide.
                guideParams.endToStart = favoriteButton.getId(); rebuilt.addView(guideButton, guideParams);
                ConstraintLayout.LayoutParams nameParams =
                        (ConstraintLayout.LayoutParams) name.getLayoutParams();
                nameParams.endToStart = guideButton.getId(); name.setLayoutParams(nameParams);
            }
            // Favorite state is read from the original icon's visibility. That icon is only made
            // transparent below, not hidden, so its visibility still carries the state at the next
            // restyle.
            View favoriteIcon = item.findViewById(RokuSkin.id(a, "image_fav"));
            boolean favorite = favoriteIcon != null && favoriteIcon.getVisibility() == View.VISIBLE;
            favoriteButton.setText(favorite ? "♥" : "♡");
            favoriteButton.setTextColor(favorite ? RokuSkin.RED : RokuSkin.SOFT);
            // The channel and its position are captured at styling time. Each restyle of a
            // recycled row replaces both listeners, so a click always refers to its current binding.
            favoriteButton.setOnClickListener(v -> {
                // Walks up to the class named EPGChannel so the lookup matches controlFav's
                // declared parameter type; if no such class exists the walk ends at Object, the
                // lookup fails and the row's long-click action is used instead.
                Class<?> type = channel.getClass();
                while (type.getSuperclass() != null && !type.getSimpleName().equals("EPGChannel"))
                    type = type.getSuperclass();
                if (!invoke(a, "controlFav", new Class<?>[]{type, int.class},
                        new Object[]{channel, adapterPosition})) item.performLongClick();
            });
            if (favoriteIcon != null) favoriteIcon.setAlpha(0F);
            guideButton.setTextColor(selected ? RokuSkin.RED : RokuSkin.SOFT);
            guideButton.setOnClickListener(v -> {
                // Focuses the channel first so the timeline opens on this row's channel.
                live.channelFocused(channel, adapterPosition);
                live.openTimeline(true);
            });
        } catch (Throwable error) {
            // Any throwable is rethrown unchanged, without wrapping, through the unchecked helper
            // below.
            throw sneakyThrow(error);
        }
    }

    /**
     * Each row control is 40dp tall and centered vertically by its top and bottom constraints; the
     * caller sets the horizontal constraint.
     */
    private static ConstraintLayout.LayoutParams rowControlLayout(Activity a, int width) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(dp(a, width), dp(a, 40));
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        return params;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed there;
        // the cast is erased at run time, so the original throwable is thrown as-is and the method
        // never returns normally.
        throw (T) thrown;
    }

}
