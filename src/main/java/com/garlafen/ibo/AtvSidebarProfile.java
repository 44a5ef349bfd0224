/*
 * Builds the profile footer for the sidebar and navigation rails on TV, mobile and portrait
 * screens: an avatar and name, and when expanded, an account-status dot, an expiry line, a weather
 * label and a clock. Static entry points find or create an AtvSidebarProfile, place it below the
 * menu buttons, then call configure followed by bindProfileAction. While expanded, attached and
 * window-focused, a single tick Runnable refreshes the view and reschedules itself on each minute
 * boundary, reading the active profile from RokuSkin.store and the account through RokuSkin.call.
 * handleKey moves D-pad focus between the last visible menu button and the profile button.
 * accountState, noExpiration and expiryTime are static helpers that turn raw status and expiry
 * values into a label, a date text and a color.
 */
package com.garlafen.ibo;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vertical column holding profileButton (avatar over name) and a details block (status row,
 * expiry, weather and clock). Every pixel size is fixed at construction by px() from scale, so a
 * different scale needs a new instance.
 */
final class AtvSidebarProfile extends LinearLayout {
    private static final Locale ES = new Locale("es", "MX");
    private static final int GREEN = 0xFF40ED71;
    private static final int YELLOW = 0xFFFFCC36;
    private static final int EXPIRED = 0xFFDF6767;
    private static final int UNKNOWN = 0xFF82858B;
    /**
     * Logical units, multiplied by scale, used by layout to size rows. With a 540-unit sidebar,
     * 540 - 54 - 108 - 8 leaves 370 units for rows.
     */
    private static final int MENU_TOP = 54;
    private static final int FOOTER_SPACE = 108;

    private final Activity activity;
    private final float scale;
    private final TextView name, status, expiry;
    private final TextView weather;
    private final TextClock clock;
    private final FrameLayout avatar;
    private final LinearLayout details;
    private final View dot;
    private final ProfileButton profileButton;
    /**
     * Both start at 0. No state color equals 0 and avatar indexes start at 1, so the first refresh
     * always builds the glow and the first updateProfile always loads an avatar image.
     */
    private int color, avatarIndex;
    private ObjectAnimator pulse;
    private boolean expanded;
    /**
     * A single shared instance, so removeCallbacks(tick) cancels any pending post before a new one
     * is queued.
     */
    private final Runnable tick = this::refresh;

    private AtvSidebarProfile(Activity a, float scale) {
        super(a);
        activity = a;
        this.scale = scale;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Lets child drawing, such as the avatar outline, extend past this view's bounds.
        setClipChildren(false);
        setPadding(px(3), 0, px(3), 0);

        profileButton = new ProfileButton(a);
        profileButton.setId(View.generateViewId());
        profileButton.setOrientation(VERTICAL);
        profileButton.setGravity(Gravity.CENTER_HORIZONTAL);
        // On API 26 and later the system focus highlight is off, so only the red avatar outline
        // shows focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) profileButton.setDefaultFocusHighlightEnabled(false);
        addView(profileButton, new LayoutParams(-1, -2));

        avatar = new FrameLayout(a);
        avatar.setBackground(RokuSkin.shape(0xFF242B2C, 0, px(40)));
        avatar.setClipToOutline(true);
        // The avatar follows profileButton's focused and pressed state, which selects the outline
        // in the StateListDrawable below.
        avatar.setDuplicateParentStateEnabled(true);
        StateListDrawable outline = new StateListDrawable();
        outline.addState(new int[]{android.R.attr.state_focused}, avatarOutline());
        outline.addState(new int[]{android.R.attr.state_pressed}, avatarOutline());
        // An empty state set matches any state, so it must be added last or it would hide the
        // focused and pressed entries.
        outline.addState(new int[0], new ColorDrawable(0));
        avatar.setForeground(outline);
        profileButton.addView(avatar, new LayoutParams(px(36), px(36)));

        name = new TextView(a);
        name.setGravity(Gravity.CENTER);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        name.setTextColor(RokuSkin.WHITE);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        profileButton.addView(name, new LayoutParams(-1, px(18)));

        details = new LinearLayout(a);
        details.setOrientation(VERTICAL);
        details.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(details, new LayoutParams(-1, -2));
        LinearLayout state = new LinearLayout(a);
        state.setGravity(Gravity.CENTER);
        details.addView(state, new LayoutParams(-1, px(16)));
        dot = new View(a);
        state.addView(dot, new LayoutParams(px(18), px(18)));
        status = text(10, RokuSkin.WHITE);
        state.addView(status);
        expiry = text(9, RokuSkin.SOFT);
        details.addView(expiry, new LayoutParams(-1, px(13)));
        LinearLayout meta = new LinearLayout(a);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams metaParams = new LayoutParams(-1, px(19));
        metaParams.topMargin = px(2);
        meta.setPadding(px(6), 0, px(6), 0);
        details.addView(meta, metaParams);
        weather = text(9, RokuSkin.WHITE);
        weather.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        meta.addView(weather, new LayoutParams(0, -1, 1.1f));
        clock = new TextClock(a);
        clock.setTextColor(RokuSkin.WHITE);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(9));
        clock.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        meta.addView(clock, new LayoutParams(0, -1, 1f));
        RokuSkin.fontTree(a, this);
    }

    /**
     * Skipped when the 4K skin is on, since rail handles that case, or when MultiSkin keeps only
     * settings.
     */
    static void screen(RokuSkin.Screen screen) {
        if (Atv4kSkin.enabled(screen.a) || MultiSkin.settingsOnly(screen)) return;
        layout(screen.a, screen.nav, Arrays.asList(screen.navButtons), screen.navIcons,
                screen.navLogo, screen.s, screen.navExpanded, screen::profiles);
    }

    static void live(RokuSkin.LiveScreen screen) {
        if (Atv4kSkin.enabled(screen.a)) return;
        layout(screen.a, screen.liveNav, Arrays.asList(screen.liveNavButtons), screen.liveNavIcons,
                screen.liveNavLogo, screen.s, screen.liveNavExpanded, () -> openProfiles(screen.a));
    }

    /**
     * The rail's first child is used as the logo only when it is an ImageView. No icon array is
     * passed, so only the buttons are positioned.
     */
    static void rail(Atv4kRail rail) {
        View logo = rail.host.getChildAt(0);
        layout(rail.a, rail.host, rail.buttons, null,
                logo instanceof ImageView ? (ImageView) logo : null, Atv4kSkin.y(rail.a),
                rail.expanded, () -> openProfiles(rail.a));
    }

    /**
     * With no home screen the user gets a toast. If this activity is home, profiles opens
     * directly. Otherwise this activity finishes and profiles is posted to home's decor view, so
     * it runs on home's message queue.
     */
    private static void openProfiles(Activity activity) {
        RokuSkin.Screen home = RokuSkin.homeFor(activity);
        if (home == null) {
            RokuSkin.toast(activity, "Abre Inicio para acceder a tus perfiles");
        } else if (home.a == activity) {
            home.profiles();
        } else {
            activity.finish();
            home.a.getWindow().getDecorView().post(home::profiles);
        }
    }

    /**
     * Returns true when the key is consumed. On the profile button, center and enter are consumed
     * on both down and up, but the click fires only on an uncanceled ACTION_UP, so one press gives
     * one click.
     */
    static boolean handleKey(Activity activity, KeyEvent key) {
        View focus = activity.getCurrentFocus();
        if (focus == null) return false;
        int code = key.getKeyCode();
        if (focus instanceof ProfileButton) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (key.getAction() == KeyEvent.ACTION_UP && !key.isCanceled()) focus.performClick();
                return true;
            }
            // Moving up to the linked menu button happens on ACTION_DOWN only. The matching
            // ACTION_UP is still consumed so it does not reach another handler.
            if (code == KeyEvent.KEYCODE_DPAD_UP && focus.getNextFocusUpId() != View.NO_ID) {
                View prior = activity.findViewById(focus.getNextFocusUpId());
                if (prior != null && prior.isShown()) {
                    if (key.getAction() == KeyEvent.ACTION_DOWN) prior.requestFocus();
                    return true;
                }
            }
            // DPAD_DOWN is consumed on a footer that is linked to a menu button, so focus stays on
            // the footer.
            return code == KeyEvent.KEYCODE_DPAD_DOWN && focus.getNextFocusUpId() != View.NO_ID;
        }
        // For any other focused view, only DPAD_DOWN whose next-down target is a shown
        // ProfileButton is handled here.
        if (code != KeyEvent.KEYCODE_DPAD_DOWN || focus.getNextFocusDownId() == View.NO_ID) return false;
        View next = activity.findViewById(focus.getNextFocusDownId());
        if (next instanceof ProfileButton && next.isShown()) {
            if (key.getAction() == KeyEvent.ACTION_DOWN) next.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Landscape mobile only. The existing logo becomes a 50 dp button that opens the slide-out
     * menu, and a collapsed footer is added below the content.
     */
    static void mobile(RokuSkin.Screen screen, LinearLayout content) {
        if (PortraitMobile.selected(screen.a)) return;
        float density = screen.a.getResources().getDisplayMetrics().density;
        View first = content.getChildAt(0);
        if (first instanceof ImageView) {
            int size = Math.round(50 * density);
            LayoutParams logoParams = new LayoutParams(size, size);
            logoParams.gravity = Gravity.CENTER_HORIZONTAL;
            first.setLayoutParams(logoParams);
            first.setContentDescription("Abrir menú lateral");
            first.setOnClickListener(ignored -> showMobileMenu(screen, density));
        }
        AtvSidebarProfile profile = new AtvSidebarProfile(screen.a, density);
        content.addView(profile, new LayoutParams(-1, -2));
        profile.configure(false);
        profile.bindProfileAction("Cambiar o editar perfil", screen::profiles);
    }

    /**
     * Needs portrait mode and a LinearLayout grid as the outer view's first child. The footer is
     * drawn at 88% of density inside a slot 63 dp wide.
     */
    static void portrait(RokuSkin.Screen screen, LinearLayout outer) {
        if (!PortraitMobile.selected(screen.a)
                || !(outer.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout grid = (LinearLayout) outer.getChildAt(0);
        // Replace the plain "Cambiar perfil" entry with the profile footer.
        View last = grid.getChildAt(grid.getChildCount() - 1);
        // Matching on the content description removes only a trailing "Cambiar perfil" entry. Any
        // other last child is left in place.
        if (last != null && TextUtils.equals(last.getContentDescription(), "Cambiar perfil")) {
            grid.removeView(last);
        }
        float density = screen.a.getResources().getDisplayMetrics().density;
        AtvSidebarProfile profile = new AtvSidebarProfile(screen.a, density * .88f);
        LayoutParams params = new LayoutParams(Math.round(63 * density), -2);
        params.gravity = Gravity.CENTER_VERTICAL;
        grid.addView(profile, params);
        bindMobileProfile(screen, profile, density);
    }

    private static void bindMobileProfile(RokuSkin.Screen screen,
                                          AtvSidebarProfile profile, float density) {
        profile.configure(false);
        profile.bindProfileAction("Abrir menú", () -> showMobileMenu(screen, density));
    }

    /**
     * Builds a dialog menu anchored at the top left. labels, routes and icons are read by the same
     * index, so all three must stay the same length (8 each).
     */
    private static void showMobileMenu(RokuSkin.Screen screen, float density) {
        Activity activity = screen.a;
        Dialog dialog = new Dialog(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(RokuSkin.BG);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(12 * density);
        box.setPadding(pad, Math.round(10 * density), pad, pad);
        scroll.addView(box);
        String[] labels = {"Inicio", "TV en vivo", "Películas", "Series", "Multipantalla",
                "Buscar", "Favoritos", "Ajustes"};
        String[] routes = {"home", "live", "movie", "series", "multiscreen", "search",
                "favorites", "settings"};
        String[] icons = {"home", "tv", "movies", "series", "tv", "search", "heart", "settings"};
        // Screen height in dp minus 194, split over 12 rows and clamped to 44–54 dp. For example,
        // 800 dp gives 606 / 12 = 50.5 dp, and 640 dp gives 37.2, which is raised to 44 dp.
        float available = (activity.getResources().getDisplayMetrics().heightPixels / density) - 194;
        int rowHeight = Math.round(Math.max(44, Math.min(54, available / 12)) * density);
        ImageView logo = RokuSkin.asset(activity, "logo.png");
        int logoSize = Math.round(54 * density);
        LinearLayout.LayoutParams logoParams =
                new LinearLayout.LayoutParams(logoSize, logoSize);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(logo, logoParams);
        for (int i = 0; i < labels.length; i++) {
            String route = routes[i];
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Math.round(10 * density), 0, 0, 0);
            row.setFocusable(true);
            // Only the row whose route equals the screen's current route gets the red-outlined
            // panel background.
            if (route.equals(screen.route)) {
                row.setBackground(RokuSkin.shape(RokuSkin.PANEL, RokuSkin.RED,
                        density * 18));
            }
            ImageView icon = RokuSkin.asset(activity, "icon-" + icons[i] + ".png");
            int icon20 = Math.round(20 * density);
            row.addView(icon, new LinearLayout.LayoutParams(icon20, icon20));
            TextView text = new TextView(activity);
            text.setTextColor(RokuSkin.WHITE);
            text.setTextSize(15);
            text.setText(labels[i]);
            text.setPadding(Math.round(12 * density), 0, 0, 0);
            row.addView(text);
            box.addView(row, new LinearLayout.LayoutParams(-1, rowHeight));
            // The dialog is dismissed before navigating, so it is not left open over the next
            // screen.
            row.setOnClickListener(ignored -> {
                dialog.dismiss();
                screen.navigate(route);
            });
        }
        View mobileSpace = new View(activity);
        // An invisible spacer four rows tall pushes the expanded footer down, below the menu rows.
        box.addView(mobileSpace, new LinearLayout.LayoutParams(1, rowHeight * 4));
        AtvSidebarProfile profile = new AtvSidebarProfile(activity, density * 1.28f);
        box.addView(profile, new LinearLayout.LayoutParams(-1, -2));
        profile.configure(true);
        profile.bindProfileAction("Cambiar o editar perfil", () -> {
            dialog.dismiss();
            screen.profiles();
        });
        RokuSkin.fontTree(activity, box);
        dialog.setContentView(scroll);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        }
        dialog.show();
        // The window size is set after show(): width is the smaller of 260 dp and 80% of the
        // screen width, and height is -1 (MATCH_PARENT).
        if (dialog.getWindow() != null) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setLayout(Math.min(Math.round(260 * density),
                    Math.round(width * .8f)), -1);
        }
    }

    private static void layout(Activity a, FrameLayout sidebar, List<Button> buttons,
                               ImageView[] icons, ImageView logo, float scale,
                               boolean expanded, Runnable openProfile) {
        // A missing sidebar or a non-positive scale leaves everything untouched. Only the first
        // AtvSidebarProfile child is reused.
        if (sidebar == null || scale <= 0f) return;
        AtvSidebarProfile old = null;
        for (int i = 0; i < sidebar.getChildCount(); i++)
            if (sidebar.getChildAt(i) instanceof AtvSidebarProfile) {
                old = (AtvSidebarProfile) sidebar.getChildAt(i);
                break;
            }
        // px values are fixed when the view is built, so a footer built at another scale is
        // replaced, not resized.
        if (old != null && old.scale != scale) {
            sidebar.removeView(old);
            old = null;
        }
        AtvSidebarProfile profile = old == null ? new AtvSidebarProfile(a, scale) : old;
        if (old == null) sidebar.addView(profile);

        if (logo != null) {
            int size = Math.round((expanded ? 44 : 34) * scale);
            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                    size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            logoParams.topMargin = Math.round(5 * scale);
            logo.setLayoutParams(logoParams);
        }
        // A height that is not positive (MATCH_PARENT or WRAP_CONTENT) falls back to 540 logical
        // units.
        int sidebarTall = sidebar.getLayoutParams().height;
        float logical = sidebarTall > 0 ? sidebarTall / scale : 540f;
        float available = logical - MENU_TOP - FOOTER_SPACE - 8;
        // Four extra row slots are kept for the footer, and rows are never shorter than 24 units.
        // Eight buttons in 540 units give 370 / 12 ≈ 30.8.
        float rowHeight = Math.max(24f, available / (buttons.size() + 4));
        Button last = null;
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            if (button == null) continue;
            // last is the last visible button, even when its layout params are not FrameLayout
            // params and it is not moved.
            if (button.getVisibility() == View.VISIBLE) last = button;
            if (!(button.getLayoutParams() instanceof FrameLayout.LayoutParams)) continue;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
            // Rows start at 64 units and step by rowHeight + 3. With rowHeight 30, button 2 sits
            // at 64 + 2 × 33 = 130 units, times scale.
            params.topMargin = Math.round((64 + i * (rowHeight + 3)) * scale);
            params.height = Math.round((rowHeight - 3) * scale);
            button.setLayoutParams(params);
            if (icons != null && i < icons.length && icons[i] != null) {
                ImageView icon = icons[i];
                FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) icon.getLayoutParams();
                // Centers the icon within its button's height. If the icon is taller than the
                // button, the offset is 0.
                iconParams.topMargin = params.topMargin + Math.max(0,
                        (params.height - iconParams.height) / 2);
                icon.setLayoutParams(iconParams);
                // A positive translationZ draws the icon above the button.
                icon.setTranslationZ(24f * scale);
            }
        }
        if (last != null) {
            // An id is created when the button has none, because the focus links below are stored
            // by id.
            if (last.getId() == View.NO_ID) last.setId(View.generateViewId());
            last.setNextFocusDownId(profile.profileButton.getId());
            profile.profileButton.setNextFocusUpId(last.getId());
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        // The footer's top is MENU_TOP plus all row slots, minus 3. Eight buttons at about 30.8
        // units give 54 + 370 - 3 = 421 units.
        params.topMargin = Math.round((MENU_TOP + (buttons.size() + 4) * rowHeight
                - 3) * scale);
        profile.setLayoutParams(params);
        // configure runs first because its updateProfile sets the name text that bindProfileAction
        // copies into the content description.
        profile.configure(expanded);
        profile.bindProfileAction("Cambiar o editar perfil", openProfile);
    }

    private GradientDrawable avatarOutline() {
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.OVAL);
        outline.setColor(0);
        // The stroke is at least 1 px, so it stays visible at very small scales.
        outline.setStroke(Math.max(1, px(2)), RokuSkin.RED);
        return outline;
    }

    private void bindProfileAction(String description, Runnable action) {
        // The description takes the name shown at bind time. A later name change through refresh
        // does not update it.
        profileButton.setContentDescription(name.getText() + " · " + description);
        profileButton.setFocusable(true);
        profileButton.setOnClickListener(v -> action.run());
    }

    private void configure(boolean expanded) {
        this.expanded = expanded;
        details.setVisibility(expanded ? VISIBLE : GONE);
        LayoutParams avatarParams = (LayoutParams) avatar.getLayoutParams();
        // The avatar is 36 units when expanded and 31 when collapsed. The name text is 12 or 10.
        avatarParams.width = avatarParams.height = px(expanded ? 36 : 31);
        avatar.setLayoutParams(avatarParams);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(expanded ? 12 : 10));
        updateProfile();
        // Expanded footers start the tick. Collapsed ones cancel any pending tick and stop the dot
        // pulse.
        if (expanded) post(tick);
        else {
            removeCallbacks(tick);
            animateDot(false);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (expanded) post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        animateDot(false);
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any pending tick is dropped first, so regaining focus starts one chain instead of adding
        // a second.
        removeCallbacks(tick);
        if (hasFocus && expanded) post(tick);
        else animateDot(false);
    }

    private void refresh() {
        // The pending tick is cancelled before the guard, so returning early also ends the minute
        // loop. onAttachedToWindow or a window-focus change starts it again.
        removeCallbacks(tick);
        // Only refresh while expanded, visible, focused and attached.
        if (!expanded || !isShown() || !hasWindowFocus() || !isAttachedToWindow()) return;
        updateProfile();
        AccountState state = account(activity);
        status.setText(state.label);
        expiry.setText(state.date);
        expiry.setVisibility(state.date.isEmpty() ? GONE : VISIBLE);
        // The app's "clock24" setting decides the clock in both system modes.
        clock.setFormat12Hour(RokuSkin.clockPattern(activity));
        clock.setFormat24Hour(RokuSkin.clockPattern(activity));
        // The radial glow is rebuilt only when the state color changes.
        if (color != state.color) {
            color = state.color;
            GradientDrawable glow = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{color, 0});
            glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            glow.setGradientRadius(px(8));
            // & binds tighter than |, so the RGB is kept and alpha is set to 0x55. GREEN
            // 0xFF40ED71 becomes 0x5540ED71 for the middle ring.
            int[] colors = {color, color, color & 0x00FFFFFF | 0x55000000, 0};
            // Color stop offsets exist only on API 29 and later. Older versions spread the four
            // colors evenly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                glow.setColors(colors, new float[]{0f, .29f, .48f, 1f});
            else glow.setColors(colors);
            dot.setBackground(glow);
        }
        // Green (active) and yellow (expiring soon) pulse. Red and grey stay steady.
        animateDot(color == GREEN || color == YELLOW);
        String current = AtvSidebarWeather.current(activity);
        weather.setText(current.isEmpty() ? "Clima —" : current);
        weather.setContentDescription(current.isEmpty() ? "Clima no disponible"
                : "Clima · " + current + " · MET Norway");
        AtvSidebarWeather.askOnce(activity);
        // When the weather refresh reports back, the tick is posted again if the view is still
        // attached, so new weather shows without waiting for the next minute.
        AtvSidebarWeather.refresh(activity, () -> {
            if (isAttachedToWindow()) post(tick);
        });
        // Waits until the next whole minute. If the current time modulo 60 000 is 45 000 ms, the
        // next tick runs in 15 000 ms.
        long delay = 60_000 - (System.currentTimeMillis() % 60_000);
        postDelayed(tick, delay);
    }

    /**
     * Safe to call repeatedly: a pulse starts only when none exists and stops only when one runs.
     * Stopping restores full alpha, because a cancelled animation can leave alpha anywhere between
     * .68 and 1.
     */
    private void animateDot(boolean pulsing) {
        if (pulsing && pulse == null) {
            pulse = ObjectAnimator.ofFloat(dot, View.ALPHA, .68f, 1f);
            pulse.setDuration(1150);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.start();
        } else if (!pulsing && pulse != null) {
            pulse.cancel();
            pulse = null;
            dot.setAlpha(1f);
        }
    }

    /**
     * A missing or empty name shows "Principal". Avatar values below 1 become 1, so avatar 7 loads
     * "avatar-007.png". The image is reloaded only when the index changes.
     */
    private void updateProfile() {
        JSONObject active = profile(activity);
        String loaded = active.optString("name", "Principal");
        name.setText(loaded.isEmpty() ? "Principal" : loaded);
        int next = Math.max(1, active.optInt("avatar", 1));
        if (avatarIndex == next) return;
        avatarIndex = next;
        ImageView image = RokuSkin.asset(activity,
                String.format(Locale.ROOT, "avatar-%03d.png", next));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.removeAllViews();
        avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Returns the stored profile whose "id" matches the selected profile id. Bad JSON or no match
     * gives an empty object, which updateProfile shows as "Principal" with avatar 1.
     */
    private static JSONObject profile(Activity a) {
        SharedPreferences p = RokuSkin.store(a);
        String id = p.getString("profile", "principal");
        try {
            JSONArray list = new JSONArray(p.getString("profiles", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject next = list.optJSONObject(i);
                if (next != null && next.optString("id").equals(id)) return next;
            }
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    private static AccountState account(Activity activity) {
        try {
            Object prefs = RokuSkin.prefs(activity);
            Object account = call(prefs, "getSharedPreferenceLoginModel");
            // call returns null instead of throwing, so a failed lookup leaves account null. The
            // expiry is then read from the prefs-level expire date.
            String status = RokuSkin.str(account, "getStatus").trim().toLowerCase(Locale.ROOT);
            Object exp = call(account, "getExp_date");
            if (account == null) exp = call(prefs, "getSharedPreferenceExpireDate");
            boolean unlimited = noExpiration(account != null, exp);
            long expiry = exp == null ? 0L : expiryTime(exp.toString());
            return accountState(status, expiry, unlimited, System.currentTimeMillis());
        } catch (Throwable error) {
            // Errors thrown while building the state are rethrown unchanged. They are not turned
            // into a status.
            throw sneakyThrow(error);
        }
    }

    /**
     * A missing value means no expiry only when an account model was found. Numeric 0 and the
     * strings "0", "null", "unlimited" and "sin vencimiento" (any case, trimmed) also mean no
     * expiry.
     */
    static boolean noExpiration(boolean authenticated, Object value) {
        if (value == null) return authenticated;
        if (value instanceof Number) return ((Number) value).longValue() == 0L;
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        return text.equals("0") || text.equals("null") || text.equals("unlimited")
                || text.equals("sin vencimiento");
    }

    /**
     * Checks run in priority order: disabled or banned, then expired status or a past expiry, then
     * unknown, then expiring within the next days, then active. The date text does not depend on
     * the status.
     */
    static AccountState accountState(String status, long expiry, boolean unlimited, long now) {
        String date = unlimited ? "Sin vencimiento"
                : expiry == 0L ? "Vencimiento no disponible"
                : new SimpleDateFormat("d MMM yyyy", ES).format(new Date(expiry));
        if ("disabled".equals(status) || "banned".equals(status))
            return new AccountState("Servicio suspendido", date, EXPIRED);
        if ("expired".equals(status) || (expiry > 0L && expiry < now))
            return new AccountState("Servicio vencido", date, EXPIRED);
        if (expiry == 0L && !"active".equals(status))
            return new AccountState("Vigencia no disponible", date, UNKNOWN);

        // Compare local calendar days.
        if (expiry > 0L) {
            Calendar expires = Calendar.getInstance();
            expires.setTimeInMillis(now);
            expires.set(Calendar.HOUR_OF_DAY, 0);
            expires.set(Calendar.MINUTE, 0);
            expires.set(Calendar.SECOND, 0);
            expires.set(Calendar.MILLISECOND, 0);
            for (int days = 0; days <= 3; days++) {
                expires.add(Calendar.DATE, 1);
                if (expiry < expires.getTimeInMillis()) {
                    String label = days == 0 ? "Vence hoy"
                            : days == 1 ? "Vence en 1 día" : "Vence en " + days + " días";
                    return new AccountState(label, date, YELLOW);
                }
            }
        }
        return new AccountState("Servicio activo", date, GREEN);
    }

    /**
     * Returns epoch milliseconds, or 0 when the value cannot be parsed. Numbers are tried first,
     * then four date patterns in order.
     */
    static long expiryTime(String raw) {
        String value = raw.trim();
        // A trailing Z right after a seconds field becomes +0000, and an offset such as +05:30
        // becomes +0530, so the pattern's Z field can parse it.
        value = value.replaceFirst("(?<=T[0-9]{2}:[0-9]{2}:[0-9]{2})Z$", "+0000");
        value = value.replaceFirst(
                "([+-][0-9]{2}):([0-9]{2})$", "$1$2");
        try {
            long numeric = Long.parseLong(value);
            // Non-positive values give 0. Values below 100 000 000 000 are taken as seconds, so
            // 86400 becomes 86 400 000 ms.
            return numeric <= 0 ? 0 : numeric < 100_000_000_000L ? numeric * 1000 : numeric;
        } catch (NumberFormatException ignored) {
        }
        // Strict parsing that must consume the whole value.
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd", "dd/MM/yyyy"};
        for (String format : formats) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ROOT);
            // Strict mode plus the full-length check rejects a pattern that would match only a
            // prefix of the value or roll over an out-of-range field.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                // A bare date stays valid through the end of that local day.
                if (format.length() == 10) {
                    Calendar end = Calendar.getInstance();
                    end.setTime(date);
                    end.add(Calendar.DATE, 1);
                    return end.getTimeInMillis() - 1L;
                }
                return date.getTime();
            }
        }
        return 0;
    }

    /**
     * Any exception from RokuSkin.call becomes null, so callers treat a failed lookup the same as
     * a missing value.
     */
    private static Object call(Object target, String method) {
        try {
            return RokuSkin.call(target, method);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The size argument is multiplied by scale and applied in pixels, not in Android sp units.
     */
    private TextView text(int sp, int color) {
        TextView value = new TextView(activity);
        value.setGravity(Gravity.CENTER);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
        value.setTextColor(color);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        return value;
    }

    private int px(float value) {
        return Math.round(value * scale);
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static final class AccountState {
        final String label, date;
        final int color;

        AccountState(String label, String date, int color) {
            this.label = label;
            this.date = date;
            this.color = color;
        }
    }

    /**
     * Reports itself to accessibility services as a Button. handleKey finds the footer through an
     * instanceof check on this type.
     */
    private static final class ProfileButton extends LinearLayout {
        ProfileButton(Activity activity) { super(activity); }

        @Override public CharSequence getAccessibilityClassName() {
            return Button.class.getName();
        }
    }

    private static final class RailScroll extends ScrollView {
        final FrameLayout content;
        Button last;
        AtvSidebarProfile footer;
        boolean expanded;

        RailScroll(Activity activity, FrameLayout sidebar) {
            super(activity);
            setFillViewport(true);
            setFocusable(false);
            setVerticalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
            content = new FrameLayout(activity);
            addView(content, new FrameLayout.LayoutParams(-1, -2));
            // Always taking child 0 keeps the original order and each child's layout params when
            // children move into the scrolling frame.
            while (sidebar.getChildCount() > 0) {
                View child = sidebar.getChildAt(0);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                sidebar.removeViewAt(0);
                content.addView(child, params);
            }
            sidebar.addView(this, new FrameLayout.LayoutParams(-1, -1));
        }

        @Override public void requestChildFocus(View child, View focused) {
            super.requestChildFocus(child, focused);
            // The scroll is posted so it runs after the focus change settles, and only when the
            // last menu button takes focus while expanded.
            if (expanded && focused == last) post(this::showFooter);
        }

        void showFooter() {
            if (!expanded || last == null || !last.hasFocus() || footer == null) return;
            // Scrolls so the footer's bottom, plus 8 scaled units, lines up with the viewport's
            // bottom. The value never goes below 0.
            int target = footer.getBottom() + Math.round(footer.scale * 8) - getHeight();
            smoothScrollTo(0, Math.max(0, target));
        }
    }
}
