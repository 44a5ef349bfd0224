package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reskins the host streaming screens on a 960x540 design grid scaled to the display.
 */
public final class RokuSkin {
    static int BG = 0xff08080a;
    static int RED = 0xffc21807;
    static int SOFT = 0xffb8bdc3;
    static final Handler main = new Handler(Looper.getMainLooper());
    static final WeakHashMap<Activity, LiveScreen> liveScreens = new WeakHashMap<>();

    static class MovieScreen {
        Button favorite;
        LinearLayout recommendations;
        Button returnButton;
        FrameLayout root;
        Button watch;
        final Activity a;

        MovieScreen(Activity a) {
            this.a = a;
        }

        /** D-pad handling for the movie detail screen; keeps focus inside the skin's root. */
        boolean key(KeyEvent event) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_BACK) {
                // Finishes on release but consumes the press as well, so Back is not also handled
                // by the activity.
                if (event.getAction() == KeyEvent.ACTION_UP) a.finish();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    View focus = a.getCurrentFocus();
                    if (focus != null) focus.performClick();
                }
                return true;
            }
            // Only the four arrow keys, UP through RIGHT, get past here. Other keys go back to the
            // activity.
            if (code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            // Arrow releases are consumed too, so the framework does not move focus a second time.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            View focus = a.getCurrentFocus();
            if (focus == null) {
                watch.requestFocus();
                return true;
            }
            // Down from the side buttons jumps to the first recommendation, but only if one
            // exists.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && (focus == favorite || focus == returnButton)
                    && recommendations.getChildCount() > 0) {
                recommendations.getChildAt(0).requestFocus();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP && inside(focus, recommendations)) {
                watch.requestFocus();
                return true;
            }
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View next = focus.focusSearch(direction);
            // Focus moves only to views inside the skin's root. Asking for the view's rectangle
            // scrolls any scrolling parent so the new focus is visible.
            if (next != null && inside(next, root)) {
                next.requestFocus();
                Rect rect = new Rect();
                next.getDrawingRect(rect);
                next.requestRectangleOnScreen(rect, false);
            }
            return true;
        }
    }

    static class LiveScreen {
        Activity a;
        float s;
        final IdentityHashMap<View, Integer> previewVisibility = new IdentityHashMap<>();
        FrameLayout root;
        View surface, nativeRoot, channels;
        View categories, categoryHeading, categoryDivider;
        TextView group, name, program, time, description, date;
        TextView fullClock, fullName, fullNumber, fullTime, fullHint;
        TextView fullProgram, fullNext;
        ProgressBar fullProgress;
        FrameLayout fullPanel, stage, guidePanel;
        Guide guide;
        TimelineGuide timelineGuide;
        Button[] fullButtons;
        Button previewButton;
        boolean explicitFull, panelNavigation, guideOpen, groupsOpen, liveNavExpanded;
        FrameLayout liveNav;
        Button[] liveNavButtons = new Button[8];
        ImageView[] liveNavIcons = new ImageView[8];
        TextView previewHint;
        View guideSavedFocus;
        ScrollView guideChannelScroll, guideDetailScroll;
        LinearLayout guideDetails;
        Object guideChannel;
        String guideChannelId = "";
        int guideChannelPosition, guideGeneration, scrollGeneration, channelFocusGeneration, controlIndex;
        long panelUntil;
        int originalResizeMode;
        Object focusedChannel;
        Integer focusedChannelPosition;
        class GuideEvent {
            String title, start, end, description;
        }
        List<Object> guideChannels = new ArrayList<>();
        Map<String, List<GuideEvent>> guideCache = new HashMap<>();
        boolean fullscreenIsolated;
        ImageView fullLogo, liveNavLogo;
        String logoUrl = "";
        String currentId = "";
        Runnable tick = new Runnable() {
            public void run() {
                // The loop stops and drops this screen's entry once the activity is going away.
                // Otherwise it reposts itself every 750 ms.
                if (a.isFinishing() || a.isDestroyed()) {
                    liveScreens.remove(a);
                    return;
                }
                // One exception skips the rest of this preview pass. The repost below still runs,
                // so the next tick tries again.
                if (!full()) try {
                    Object n = get(a, "selectedChannel");
                    if (n != null) {
                        updateLabel(name, str(n, "getName"));
                        currentId = str(n, "getStream_id");
                    }
                    applyEpg();
                    try {
                        updateLabel(group, String.valueOf(get(a, "categoryName")));
                    } catch (Exception ignored) {}
                    styleRows();
                    updateLabel(date, new SimpleDateFormat("EEE d MMM yyyy · h:mm a",
                            new Locale("es", "MX")).format(new Date()));
                    fontTree(a, categories);
                    fontTree(a, channels);
                    updateVisibleRows();
                    guide.invalidate();
                } catch (Exception ignored) {}
                else {
                    isolateFullViewport();
                    if (fullPanel != null) updatePanel();
                }
                main.postDelayed(this, 750);
            }
        };

        LiveScreen(Activity a) {
            this.a = a;
            // Scale that fits the 960x540 grid inside the display without cropping. At 1920x1080
            // both ratios are 2.0, so s is 2.0. At 1280x800 the ratios are 1.333 and 1.481, so s
            // is 1.333 and the spare height is left over.
            s = Math.min(a.getResources().getDisplayMetrics().widthPixels / 960f,
                    a.getResources().getDisplayMetrics().heightPixels / 540f);
        }

        void hidePanel() {
            panelNavigation = false;
            panelUntil = 0;
            if (fullPanel != null) fullPanel.setVisibility(View.GONE);
            // In fullscreen without the guide, the stage takes focus so keys reach it once the
            // panel is gone.
            if (full() && !guideOpen) {
                stage.setFocusable(true);
                stage.setFocusableInTouchMode(true);
                stage.requestFocus();
            }
        }

        void isolateFullViewport() {
            // While the guide is open, the timeline positions the video and the normal isolation
            // is skipped.
            if (guideOpen && timelineGuide != null) {
                timelineGuide.layoutVideo();
                PortraitMobile.liveOverlay(this);
                return;
            }
            // Before start has built the root and stage, only the overlay is refreshed.
            if (root == null || stage == null) { PortraitMobile.liveOverlay(this); return; }
            // Visibilities are recorded only on the first isolation. The tick calls this every 750
            // ms, and recording again would capture GONE, so restore would leave the preview
            // chrome hidden.
            if (!fullscreenIsolated) {
                previewVisibility.clear();
                for (int i = 0; i < root.getChildCount(); i++) {
                    View child = root.getChildAt(i);
                    if (child == stage || child == fullPanel || child == guidePanel) continue;
                    previewVisibility.put(child, child.getVisibility());
                }
                fullscreenIsolated = true;
            }
            // Hiding runs on every call, not just the first, so children shown again since then
            // are hidden again.
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child == stage || child == fullPanel || child == guidePanel) continue;
                child.setVisibility(View.GONE);
            }
            stage.setVisibility(View.VISIBLE);
            stage.setTranslationX(0); stage.setTranslationY(0);
            stage.setScaleX(1); stage.setScaleY(1);
            stage.setPadding(0, 0, 0, 0);
            stage.setClipToOutline(false);
            stage.setForeground(null);
            stage.setBackgroundColor(0xff000000);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) stage.getLayoutParams();
            // Layout params are replaced only when they differ. This avoids a new layout pass on
            // every tick.
            if (p.width != FrameLayout.LayoutParams.MATCH_PARENT ||
                    p.height != FrameLayout.LayoutParams.MATCH_PARENT || p.leftMargin != 0 ||
                    p.topMargin != 0) stage.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            // Order sets z-order: the stage goes up first, then a visible panel, then an open
            // guide, so the guide ends on top.
            stage.bringToFront();
            if (fullPanel != null && fullPanel.getVisibility() == View.VISIBLE) fullPanel.bringToFront();
            if (guideOpen && guidePanel != null) guidePanel.bringToFront();
            PortraitMobile.liveOverlay(this);
        }

        void restorePreviewViewport() {
            // Does nothing unless isolated. The map is cleared afterwards so the next isolation
            // records fresh values.
            if (!fullscreenIsolated) return;
            fullscreenIsolated = false;
            for (Map.Entry<View, Integer> entry : previewVisibility.entrySet()) {
                entry.getKey().setVisibility(entry.getValue());
            }
            previewVisibility.clear();
        }

        TextView txt(String s, int size, int color) {
            // The 12 is replaced at once by a pixel size on the grid. For example, size 14 at s =
            // 2.0 gives 28 px.
            TextView v = text(a, s, 12, color);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * this.s);
            return v;
        }

        void add(View v, float l, float t, float w, float h) {
            root.addView(v, pos(l, t, w, h, s));
        }

        View take(String field) throws Exception {
            View view = (View) get(a, field);
            // The view is detached from its host parent first, because a view that still has a
            // parent cannot be added to another group.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            return view;
        }

        void start() throws Exception {
            ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
            nativeRoot = content.getChildAt(0);
            applyLiveLibrary(a);

            surface = take("ly_surface");
            try {
                Object p = get(a, "playerView");
                // The player's resize mode is saved before it is overridden. Any failure leaves
                // the player as it was.
                originalResizeMode = (Integer) call(p, "getResizeMode");
                invoke(p, "setResizeMode", new Class[] { int.class }, 4);
            } catch (Exception ignored) { }
            AtvLiveChrome.categories(categories = take("recycler_category"));
            channels = take("recycler_channel");

            // The host layout is hidden, not removed. Its surface and lists have already been
            // moved into this root.
            nativeRoot.setVisibility(View.GONE);
            root = new FrameLayout(a);
            root.setBackgroundColor(BG);
            content.addView(root, new ViewGroup.LayoutParams(-1, -1));

            liveNav = new FrameLayout(a);
            liveNav.setBackgroundColor(BG);
            add(liveNav, 0, 0, 56, 540);
            liveNavLogo = asset(a, "logo.png");
            liveNav.addView(liveNavLogo, pos(16, 20, 24, 24, s));
            String[] icon = {"home", "tv", "movies", "series", "tv", "search", "heart", "settings"};
            String[] x = {"Inicio", "TV en vivo", "Películas", "Series", "Multipantalla",
                    "Buscar", "Favoritos", "Ajustes"};
            for (int index = 0; index < 8; index++) {
                final int i = index;
                Button b = button(a, "", v -> {
                    // Items 4 and 1 act in place. The rest close this screen and ask the home
                    // screen to navigate, using the route at the same index as the label.
                    if (i == 4) {
                        MultiScreen.open(a);
                        return;
                    }
                    if (i == 1) {
                        enterChannels();
                        return;
                    }
                    Screen home = homeFor(a);
                    a.finish();
                    if (home != null) home.navigate(new String[] { "home", "live", "movie", "series",
                            "multiscreen", "search", "favorites", "settings" }[i]);
                });
                b.setPadding((int) (s * 45), 0, 0, 0);
                b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * s);
                b.setBackground(menuFocus(s));
                b.setContentDescription(x[i]);
                b.setOnFocusChangeListener((v, f) -> {
                    if (!f) return;
                    expandLiveNav(true);
                    liveIndicator(i);
                });
                liveNavButtons[index] = b;
                // Rows sit 41 grid units apart from 67. For example, index 7 lands at 354, and its
                // icon at 77 + 7*41 = 364.
                liveNav.addView(b, pos(0, 67 + index * 41, 55, 33, s));
                ImageView iconView = asset(a, "icon-" + icon[index] + ".png");
                liveNavIcons[index] = iconView;
                liveNav.addView(iconView, pos(24, 77 + index * 41, 13, 13, s));
            }
            View rail = new View(a);
            rail.setBackgroundColor(0xff111315);
            add(rail, 56, 0, 1, 540);

            categoryDivider = new View(a);
            categoryDivider.setBackgroundColor(0xff111315);
            add(categoryDivider, 212, 0, 1, 540);
            categoryHeading = txt("Categorías", 14, 0xfff4f5f7);
            add(categoryHeading, 56, 29, 148, 26);
            add(categories, 56, 59, 148, 473);

            stage = new FrameLayout(a);
            stage.setBackground(shape(0xff000000, RED, 7 * s));
            // The 2-unit inset keeps the surface inside the red rounded border drawn by the
            // background and foreground.
            stage.setPadding((int) (2 * s), (int) (2 * s),
                    (int) (2 * s), (int) (2 * s));
            stage.setClipChildren(true);
            stage.setClipToPadding(true);
            stage.setClipToOutline(true);
            stage.setForeground(shape(0, RED, 7 * s));
            stage.setForegroundGravity(Gravity.FILL);
            add(stage, 251, 24, 320, 180);
            stage.addView(surface, new FrameLayout.LayoutParams(-1, -1));
            previewButton = button(a, "", v -> {
                try {
                    // The flag is set before the host's fullscreen method is called. A failure
                    // shows a toast and leaves explicitFull set.
                    explicitFull = true;
                    set(a, "is_full", true);
                    privateCall(a, "setFull");
                } catch (Exception e) {
                    toast(a, "No se pudo abrir pantalla completa");
                }
            });
            previewButton.setId(View.generateViewId());
            previewButton.setBackgroundColor(0);
            previewButton.setContentDescription("Ver canal en pantalla completa");
            stage.addView(previewButton, new FrameLayout.LayoutParams(-1, -1));
            previewHint = txt("Pulsa OK para ver", 8, SOFT);
            previewHint.setAlpha(.80f);
            previewHint.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            FrameLayout.LayoutParams hint = new FrameLayout.LayoutParams(
                    -1, (int) (28 * s), Gravity.BOTTOM);
            hint.setMargins(0, 0, (int) (5 * s), (int) (3 * s));
            stage.addView(previewHint, hint);

            name = txt("", 22, 0xfff4f5f7);
            name.setMaxLines(2);
            add(name, 575, 27, 377, 54);
            program = txt("", 15, RED);
            add(program, 575, 82, 377, 29);
            time = txt("", 12, 0xfff4f5f7);
            add(time, 575, 113, 377, 27);
            description = txt("", 12, 0xfff4f5f7);
            description.setMaxLines(3);
            add(description, 575, 143, 377, 53);
            group = txt("", 12, RED);
            group.setVisibility(View.GONE);
            add(group, 251, 211, 239, 22);
            date = txt("", 12, 0xfff4f5f7);
            add(date, 575, 199, 373, 24);

            add(channels, 251, 241, 270, 256);
            guide = new Guide();
            add(guide, 528, 222, 432, 277);

            View bottom = new View(a);
            bottom.setBackgroundColor(BG);
            add(bottom, 56, 502, 904, 38);
            TextView hint2 = txt(MultiSkin.isFourK(a)
                    ? "◀ Categorías · ▶ Vista previa · OK Pantalla completa · En pantalla completa: ↑ Guía"
                    : "Izquierda abre los grupos · Mantén OK para marcar favorito", 10, SOFT);
            hint2.setGravity(Gravity.CENTER);
            add(hint2, 56, 508, 904, 24);
            Atv4kSkin.liveHelp(this, hint2);

            categories.setNextFocusRightId(channels.getId());
            channels.setNextFocusLeftId(categories.getId());
            previewButton.setNextFocusDownId(channels.getId());
            previewButton.setNextFocusLeftId(channels.getId());
            enterChannels();
            // Runs before every frame. In the preview state it keeps the category list hidden,
            // unless fullscreen, the guide or the groups are open.
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    if (full() || guideOpen || groupsOpen) return true;
                    categories.setVisibility(View.GONE);
                    categoryHeading.setVisibility(MultiSkin.isFourK(a)
                            ? View.VISIBLE : View.GONE);
                    categoryDivider.setVisibility(View.GONE);
                    return true;
                }
            });
            channels.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                    updateVisibleRows();
                    if (guide != null) guide.invalidate();
                }
            });
            channels.setClipToOutline(false);
            if (channels instanceof ViewGroup) {
                ((ViewGroup) channels).setClipChildren(true);
                ((ViewGroup) channels).setClipToPadding(true);
            }
            // These run in order. If one fails, the calls after it are skipped.
            try {
                invoke(channels, "setLoop", new Class[] { boolean.class }, false);
                invoke(channels, "setFocusScrollStrategy", new Class[] { int.class }, 1);
                invoke(channels, "setItemAnimator", new Class[] {
                        Class.forName("androidx.recyclerview.widget.RecyclerView$ItemAnimator") }, new Object[] { null });
            } catch (Exception ignored) { }
            channels.setVerticalScrollBarEnabled(false);
            channels.setHorizontalScrollBarEnabled(false);
            channels.setVerticalFadingEdgeEnabled(false);
            channels.setHorizontalFadingEdgeEnabled(false);
            root.getViewTreeObserver().addOnGlobalFocusChangeListener(
                    new ViewTreeObserver.OnGlobalFocusChangeListener() {
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    // Posted so styling reads the focus state after the change has been applied.
                    main.post(new Runnable() { public void run() {
                        if (a.isFinishing()) return;
                        styleRows();
                        updateVisibleRows();
                        if (guide != null) guide.invalidate();
                    } });
                }
            });
            main.post(tick);
            openSearchSelection();
            showChannelGuide();
        }

        void playFocusedChannel() {
            try {
                if (focusedChannel == null || focusedChannelPosition == null) return;
                String focus = str(focusedChannel, "getStream_id");
                // Nothing happens if the focused channel is already the one playing.
                if (focus.equals(String.valueOf(get(a, "stream_id")))) return;
                // The name and parameter types must match the host's method exactly. Otherwise the
                // lookup throws and the failure is only logged.
                Method selector = a.getClass().getDeclaredMethod("lambda$onCreate$1",
                        Class.forName("com.flextv.livestore.models.EPGChannel"),
                        Integer.class, Boolean.class, Boolean.class);
                selector.setAccessible(true);
                selector.invoke(a, focusedChannel, focusedChannelPosition, true, false);
            } catch (Exception failure) {
                Log.e("ATV-Live", "Preview selection", failure);
            }
        }

        void channelFocused(Object channel, Integer position) {
            Log.i("ATV-LiveNav", "focus=" + position);
            focusedChannel = channel;
            focusedChannelPosition = position;
            // Switch the preview only after focus has rested on a channel for a moment.
            final int generation = ++channelFocusGeneration;
            main.postDelayed(new Runnable() { public void run() {
                // Also drops the switch if fullscreen opened or focus left the channel list during
                // the delay.
                if (a.isFinishing() || generation != channelFocusGeneration || full() ||
                        !inside(a.getCurrentFocus(), channels)) return;
                playFocusedChannel();
            } }, 450);
        }

        void openFocusedChannel() {
            // With no focused channel yet, the host's saved list position is used, but only when
            // it lies inside the list.
            if (focusedChannel == null) try {
                Object adapter = get(a, "channelAdapter");
                List<Object> list = (List<Object>) get(adapter, "epgChannels");
                int focus = (Integer) get(a, "pre_channel_pos");
                if (focus >= 0 && focus < list.size()) {
                    focusedChannel = list.get(focus);
                    focusedChannelPosition = focus;
                }
            } catch (Exception ignored) { }
            playFocusedChannel();
            try {
                Object selected = get(a, "selectedChannel");
                // Fullscreen opens only when the host's selection now matches the focused channel,
                // which means the switch above took effect.
                if (focusedChannel == null || selected == null ||
                        !str(selected, "getStream_id").equals(str(focusedChannel, "getStream_id")))
                    return;
                previewButton.performClick();
            } catch (Exception ignored) { }
        }

        void liveIndicator(int selected) {
            for (int i = 0; i < liveNavButtons.length; i++) {
                liveNavButtons[i].setTextColor(0xfff4f5f7);
            }
        }
    }
}
