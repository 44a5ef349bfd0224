/*
 * Shows a full-screen live overlay for handsets: a bottom banner with the current channel,
 * programme, progress and up to three upcoming events, plus a row of touch actions and a close
 * button. The static sync entry point finds the single overlay in the host root by its tag,
 * creates it on first need and moves it between hidden, banner and controls modes. Each move
 * through show restarts a 1.2-second refresh loop and, in banner mode, a 6.2-second auto-hide.
 * Refresh reads the selected channel, channel list and player from the activity by reflection and
 * reads the schedule from LiveEpg. Vertical swipes and taps drive the mode changes.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Full-screen live overlay for handsets: an information banner over the video,
 * with touch controls opened by a swipe up or a tap.
 */
final class LiveMobileHud extends FrameLayout {
    /**
     * The static entry points use this tag with findViewWithTag to find the overlay in the host
     * root, so each root holds at most one.
     */
    private static final String TAG = "atv-live-full-hud";
    private static final int WHITE = RokuSkin.WHITE;
    /**
     * Delay in milliseconds before banner mode hides itself; it restarts on every call to show.
     */
    private static final int BANNER_MS = 6200;
    // Player resize modes: fit, fill, zoom.
    private static final int[] RESIZE_MODES = {0, 3, 4};
    /**
     * Matches RESIZE_MODES by position; resizeIndex indexes both arrays.
     */
    private static final String[] RESIZE_NAMES = {"Ajustar", "Estirar", "Acercar"};
    /**
     * HIDDEN hides the panel, BANNER shows only the information panel and hides itself after a
     * delay, and CONTROLS also shows the action row and close button with no timeout.
     */
    private enum Mode { HIDDEN, BANNER, CONTROLS }

    private final RokuSkin.LiveScreen live;
    private final Activity activity;
    private final LinearLayout panel;
    private final ImageView logo;
    private final TextView channel;
    private final TextView time;
    private final TextView programme;
    private final ProgressBar timeline;
    private final TextView position;
    private final LinearLayout upcoming;
    private final HorizontalScrollView scroller;
    private final LinearLayout actions;
    private final HorizontalScrollView actionScroller;
    private final TextView pause;
    private final TextView size;
    private final TextView close;

    /**
     * Holds the last visibility that sync decided on; only a change of this flag resets the mode,
     * and the tick loop and rotation handling check it.
     */
    private boolean active;
    private Mode mode = Mode.HIDDEN;
    private int resizeIndex;
    private String logoUrl = "";
    /**
     * Cache key for the upcoming-event cards; an empty key forces refresh to rebuild them on its
     * next pass.
     */
    private String listKey = "";
    /**
     * countedChannel and countedListSize let updatePosition skip the indexOf search when neither
     * the selection nor the list size has changed since the last tick.
     */
    private Object countedChannel;
    private int countedListSize;
    /**
     * downX and downY are shared by onInterceptTouchEvent and gesture, so a swipe that starts over
     * a child view is still measured from its real start point.
     */
    private float downX;
    private float downY;
    private final Runnable hide = () -> show(Mode.HIDDEN);
    /**
     * Reschedules itself every 1.2 seconds only while the overlay is active, visible and attached;
     * show removes any pending run first, so only one chain exists at a time.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active || mode == Mode.HIDDEN || !isAttachedToWindow()) return;
            refresh();
            postDelayed(this, 1_200L);
        }
    };

    /**
     * Builds the whole view tree once and starts it as GONE; the panel's gradient fades from
     * transparent at the top to near-opaque at the bottom so the text stays readable over video.
     */
    private LiveMobileHud(RokuSkin.LiveScreen host) {
        super(host.a);
        live = host;
        activity = host.a;
        setTag(TAG);
        setVisibility(View.GONE);
        setOnTouchListener(this::gesture);

        panel = column();
        panel.setPadding(dp(24), dp(24), dp(24), dp(10));
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x00000000, 0xe2090a0c, 0xf4090a0c}));
        addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.BOTTOM);
        logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(77), dp(55));
        logoLp.rightMargin = dp(13);
        row.addView(logo, logoLp);

        LinearLayout info = column();
        LinearLayout badge = new LinearLayout(activity);
        badge.addView(label("●  EN VIVO", 11, RokuSkin.RED));
        position = label("", 11, RokuSkin.SOFT);
        position.setPadding(dp(12), 0, 0, 0);
        badge.addView(position);
        info.addView(badge);
        channel = label("", 20, WHITE);
        info.addView(channel);
        LinearLayout programmeRow = new LinearLayout(activity);
        time = label("", 12, RokuSkin.RED);
        programmeRow.addView(time);
        programme = label("", 13, WHITE);
        programmeRow.addView(programme, new LinearLayout.LayoutParams(0, -2, 1));
        info.addView(programmeRow);
        timeline = progressBar(activity);
        LinearLayout.LayoutParams timelineLp = new LinearLayout.LayoutParams(-1, dp(4));
        timelineLp.topMargin = dp(6);
        info.addView(timeline, timelineLp);
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(row);

        upcoming = new LinearLayout(activity);
        scroller = scroller(upcoming);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, -2);
        listLp.setMargins(dp(90), dp(7), 0, 0);
        panel.addView(scroller, listLp);

        actions = new LinearLayout(activity);
        actionScroller = scroller(actions);
        actionScroller.setFillViewport(true);
        panel.addView(actionScroller, new LinearLayout.LayoutParams(-1, -2));
        // pause and size keep the label TextView that action returns, so their glyph and text can
        // change later through setActionLabel.
        pause = action("Ⅱ", "Pausa", this::togglePlayback);
        action("⏮", "Canal anterior", () -> tune(0));
        action("⏭", "Canal siguiente", () -> tune(1));
        // Hides the overlay before opening the guide, then lets sync re-check the host's state
        // after the guide call.
        action("▤", "Guía", () -> { show(Mode.HIDDEN); live.showGuide(); sync(live); });
        action("◖))", "Audio", () -> live.playerAction(3));
        action("▣", "Subtítulos", () -> live.playerAction(4));
        size = action("▭", "Tamaño · Ajustar", this::chooseSize);
        action("▣", "Ver en la tele", this::cast);
        action("♡", "Favorito", () -> live.playerAction(5));
        action("↻", "Reintentar", () -> live.playerAction(6));

        // The close button sits outside the panel and, like the action row, is visible only in
        // controls mode.
        close = PortraitMobile.control(activity, "×", "Salir de pantalla completa", WHITE,
                () -> PortraitMobile.exitLive(live));
        close.setBackground(RokuSkin.shape(0xd2090a0c, RokuSkin.RED, dp(22)));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(42), dp(42),
                Gravity.TOP | Gravity.END);
        closeLp.setMargins(dp(12), dp(9), dp(13), 0);
        addView(close, closeLp);
    }

    /**
     * Does nothing without a root or while playback is floating, and creates the overlay only when
     * it should show. Calling it again with the same state does not reset the mode, so open
     * controls stay open. Each visible pass reapplies the chosen resize mode to the surface.
     */
    static void sync(RokuSkin.LiveScreen host) {
        if (host.root == null || PlaybackRotation.keepFloating(host.a)) return;
        LiveMobileHud hud = host.root.findViewWithTag(TAG);
        boolean show = host.full() && !host.guideOpen;
        if (hud == null && show) {
            hud = new LiveMobileHud(host);
            host.root.addView(hud, new FrameLayout.LayoutParams(-1, -1));
        }
        if (hud == null) return;
        hud.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) hud.bringToFront();
        if (hud.active != show) {
            hud.active = show;
            hud.show(show ? Mode.BANNER : Mode.HIDDEN);
        }
        if (show) hud.applySize();
    }

    /** Shows the banner, or refreshes open controls; returns true when the HUD handled the request. */
    static boolean showNativeRequest(RokuSkin.LiveScreen host) {
        if (!PortraitMobile.selected(host.a) || !host.full() || host.guideOpen || host.root == null) {
            return false;
        }
        sync(host);
        LiveMobileHud hud = host.root.findViewWithTag(TAG);
        if (hud == null) return false;
        // Hides the host's own full-screen panel so it does not appear together with this overlay.
        if (host.fullPanel != null) host.fullPanel.setVisibility(View.GONE);
        // Open controls are only refreshed; otherwise the banner is shown again and its hide timer
        // restarts.
        if (hud.mode != Mode.CONTROLS) hud.show(Mode.BANNER); else hud.refresh();
        return true;
    }

    /**
     * Returns true only when the controls were open and have now been hidden, so the caller can
     * tell whether this call consumed the request.
     */
    static boolean dismissControls(RokuSkin.LiveScreen host) {
        LiveMobileHud hud = host.root == null ? null
                : (LiveMobileHud) host.root.findViewWithTag(TAG);
        if (hud != null && hud.mode == Mode.CONTROLS) {
            hud.show(Mode.HIDDEN);
            return true;
        }
        return false;
    }

    /**
     * Refreshes only an active, visible overlay; it never changes the mode or creates the overlay.
     */
    static void refreshVisible(RokuSkin.LiveScreen host) {
        LiveMobileHud hud = host.root == null ? null
                : (LiveMobileHud) host.root.findViewWithTag(TAG);
        if (hud != null && hud.active && hud.mode != Mode.HIDDEN) {
            hud.refresh();
        }
    }

    /**
     * A width change clears the card cache so the cards are sized again. When the view turns from
     * square or tall into wide, for example from 1080x2340 to 2340x1080, the banner is shown again
     * after the current layout pass, unless controls are open.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w != ow) listKey = "";
        if (active && oh >= ow && w > h && mode != Mode.CONTROLS) {
            post(() -> {
                if (active && mode != Mode.CONTROLS) show(Mode.BANNER);
            });
        }
    }

    /**
     * Takes over the touch stream from child scrollers and buttons once a drag moves more than
     * 16dp vertically and more vertically than horizontally, so gesture receives the swipe's up
     * event.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - downY) > dp(16)
                && Math.abs(event.getY() - downY) > Math.abs(event.getX() - downX)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Swipes of more than 28dp that are mainly vertical open the controls when upward and hide the
     * overlay when downward. A movement under 15dp on both axes counts as a tap and toggles the
     * controls. Any other movement does nothing. Returning true for every event keeps the up event
     * coming.
     */
    private boolean gesture(View ignored, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                float dx = event.getX() - downX;
                if (dy < -dp(28) && Math.abs(dy) > Math.abs(dx)) show(Mode.CONTROLS);
                else if (dy > dp(28) && Math.abs(dy) > Math.abs(dx)) show(Mode.HIDDEN);
                else if (Math.abs(dy) < dp(15) && Math.abs(dx) < dp(15)) {
                    performClick();
                    show(mode == Mode.CONTROLS ? Mode.HIDDEN : Mode.CONTROLS);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Both callbacks are removed first, so a hide scheduled for an earlier banner cannot close the
     * controls. Running tick at once fills the panel before it shows and starts the loop.
     */
    private void show(Mode next) {
        mode = next;
        removeCallbacks(hide);
        removeCallbacks(tick);
        panel.setVisibility(next == Mode.HIDDEN ? View.GONE : View.VISIBLE);
        actionScroller.setVisibility(next == Mode.CONTROLS ? View.VISIBLE : View.GONE);
        close.setVisibility(next == Mode.CONTROLS ? View.VISIBLE : View.GONE);
        if (next == Mode.BANNER) postDelayed(hide, BANNER_MS);
        if (next != Mode.HIDDEN) tick.run();
    }

    /**
     * Prefers the stream id of the activity's selected channel and falls back to host.currentId.
     * An empty or null id, or a null result from LiveEpg, gives an empty list; host::applyEpg is
     * handed to LiveEpg as a callback.
     */
    static List<LiveEpg.Event> schedule(RokuSkin.LiveScreen host) {
        String id = RokuSkin.str(readField(host.a, "selectedChannel"), "getStream_id");
        if (id.isEmpty()) id = host.currentId;
        if (TextUtils.isEmpty(id)) return Collections.emptyList();
        List<LiveEpg.Event> events = LiveEpg.get(host.a, id, host::applyEpg);
        return events == null ? Collections.emptyList() : events;
    }

    private void refresh() {
        Object selected = readField(activity, "selectedChannel");
        String name = RokuSkin.str(selected, "getName");
        // Falls back to the host's name label when the selected channel reports no name.
        channel.setText(name.isEmpty() && live.name != null ? live.name.getText() : name);
        updatePosition(selected);

        String url = RokuSkin.str(selected, "getStream_icon");
        // Reloads the logo only when the URL changes, so a tick does not reload the image every
        // 1.2 seconds.
        if (!logoUrl.equals(url)) {
            logoUrl = url;
            logo.setImageDrawable(null);
            if (!url.isEmpty()) RokuSkin.image(logo, url, dp(77));
        }
        logo.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);

        List<LiveEpg.Event> events = schedule(live);
        LiveEpg.Event now = LiveEpg.now(events);
        time.setText(now == null ? "" : now.start + " – " + now.end + "  ");
        programme.setText(now == null ? "Programación no disponible" : now.title);
        progress(timeline, now);

        // The upcoming list holds events that start after now and are not the current one, sorted
        // by start time and cut to the first three.
        List<LiveEpg.Event> next = new ArrayList<>();
        long t = System.currentTimeMillis();
        for (LiveEpg.Event e : events) {
            if (e != now && e.begins > t) next.add(e);
        }
        Collections.sort(next, new Comparator<LiveEpg.Event>() {
            @Override public int compare(LiveEpg.Event a, LiveEpg.Event b) {
                return Long.compare(a.begins, b.begins);
            }
        });
        if (next.size() > 3) next = next.subList(0, 3);
        StringBuilder key = new StringBuilder();
        for (LiveEpg.Event e : next) key.append(e.begins).append(e.title).append('|');
        scroller.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
        // Rebuilds the cards only when the start times or titles differ from the last build.
        if (!listKey.contentEquals(key)) {
            listKey = key.toString();
            upcoming.removeAllViews();
            // Measures the width in dp from the laid-out view, or from the configured screen width
            // before the first layout.
            int available = getWidth() > 0 ? (int) (getWidth() / getResources().getDisplayMetrics().density)
                    : activity.getResources().getConfiguration().screenWidthDp;
            // For example, 800dp gives (800 - 160) / 3 = 213dp per card, while 400dp gives 80,
            // which the floor raises to 130dp.
            int card = Math.max(130, (available - 160) / 3);
            for (LiveEpg.Event e : next) {
                LinearLayout box = column();
                box.setBackground(RokuSkin.shape(0xc61b1d20, 0, dp(8)));
                box.setPadding(dp(10), dp(5), dp(10), dp(5));
                box.addView(label(e.start, 11, RokuSkin.RED));
                box.addView(label(e.title, 12, RokuSkin.SOFT));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(card), -2);
                lp.rightMargin = dp(7);
                upcoming.addView(box, lp);
            }
            // Returns a rebuilt list to its start, because the old scroll offset may not fit the
            // new cards.
            scroller.scrollTo(0, 0);
        }

        // The pause button follows the player's play-when-ready flag, so it shows play whenever
        // that flag is false or cannot be read.
        boolean playing = isPlaying();
        setActionLabel(pause, playing ? "Ⅱ" : "▶", playing ? "Pausa" : "Reproducir");
    }

    /**
     * Shows the one-based position in the activity's channel list, for example index 4 of 120
     * gives "5 de 120". A channel not found in the list falls back to its number, and with no
     * number the text is empty.
     */
    private void updatePosition(Object selected) {
        Object raw = readField(activity, "epgChannels");
        List<?> channels = raw instanceof List ? (List<?>) raw : Collections.emptyList();
        if (countedChannel == selected && countedListSize == channels.size()) return;
        countedChannel = selected;
        countedListSize = channels.size();
        int index = selected == null ? -1 : channels.indexOf(selected);
        String number = RokuSkin.str(selected, "getNum");
        position.setText(index >= 0 ? (index + 1) + " de " + countedListSize
                : number.isEmpty() ? "" : "Canal " + number);
    }

    static ProgressBar progressBar(Activity activity) {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 lets progress set the elapsed share in thousandths.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(RokuSkin.RED));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff393b40));
        return bar;
    }

    static void progress(ProgressBar bar, LiveEpg.Event event) {
        // Hides the bar when there is no event or its end is not after its start, which also
        // prevents division by zero.
        boolean ready = event != null && event.ends > event.begins;
        bar.setVisibility(ready ? View.VISIBLE : View.GONE);
        // The elapsed share is clamped to 0..1. For example, an event from 10:00 to 11:00 at 10:15
        // gives 0.25, shown as 250 of 1000.
        if (ready) {
            bar.setProgress((int) (Math.max(0, Math.min(1,
                    (System.currentTimeMillis() - event.begins)
                            / (double) (event.ends - event.begins))) * 1000));
        }
    }

    /**
     * Shows the banner after switching, so the new channel's details appear and then hide on their
     * own.
     */
    private void tune(int code) {
        live.playerAction(code);
        show(Mode.BANNER);
    }

    /**
     * Any exception from RokuSkin.get becomes null, so callers must handle a missing field as
     * null.
     */
    private static Object readField(Object owner, String name) {
        if (owner == null) return null;
        try {
            return RokuSkin.get(owner, name);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Object player() {
        return readField(activity, "player");
    }

    /**
     * Reads getPlayWhenReady by reflection; no player, a reflective failure or a non-true result
     * all count as not playing.
     */
    private boolean isPlaying() {
        Object player = player();
        if (player == null) return false;
        try {
            Method m = player.getClass().getMethod("getPlayWhenReady");
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(player));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Asks for the opposite of the current play state and refreshes the label only when invoke
     * returns true.
     */
    private void togglePlayback() {
        Object player = player();
        if (player != null && PortraitMobile.invoke(player,
                "setPlayWhenReady", boolean.class, !isPlaying())) refresh();
    }

    /**
     * Preselects the current mode; choosing an item applies it at once, renames the size button
     * and closes the dialog.
     */
    private void chooseSize() {
        new AlertDialog.Builder(activity).setTitle("Tamaño del video")
                .setSingleChoiceItems(RESIZE_NAMES, resizeIndex, (dialog, which) -> {
                    resizeIndex = which;
                    applySize();
                    setActionLabel(size, "▭", "Tamaño · " + RESIZE_NAMES[which]);
                    dialog.dismiss();
                }).setNegativeButton("Cerrar", null).show();
    }

    /**
     * Does nothing without a surface; sync calls it again on each visible pass, so the choice is
     * reapplied later.
     */
    private void applySize() {
        if (live.surface != null) PortraitMobile.invoke(live.surface,
                "setResizeMode", int.class, RESIZE_MODES[resizeIndex]);
    }

    /**
     * Opens the system cast settings, and shows a toast when no activity can handle that intent.
     */
    private void cast() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "El dispositivo no ofrece salida de pantalla", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each button is a weighted column in the action row, and fillViewport stretches the row to
     * the full width when the buttons fit. The returned label's parent is the column with the icon
     * as child 0, which setActionLabel relies on.
     */
    private TextView action(String glyph, String description, Runnable task) {
        LinearLayout col = column();
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(4), dp(8), dp(4), 0);
        col.setContentDescription(description);
        col.setFocusable(true);
        col.setOnClickListener(v -> task.run());
        TextView icon = label(glyph, 20, WHITE);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(RokuSkin.shape(0xd91c1d20, 0xff49494c, dp(19)));
        col.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView text = label(description, 10, WHITE);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(Typeface.DEFAULT);
        text.setTextScaleX(0.94f);
        col.addView(text);
        actions.addView(col, new LinearLayout.LayoutParams(-2, -2, 1));
        return text;
    }

    private void setActionLabel(TextView text, String glyph, String description) {
        LinearLayout col = (LinearLayout) text.getParent();
        ((TextView) col.getChildAt(0)).setText(glyph);
        col.setContentDescription(description);
        text.setText(description);
    }

    private int dp(int value) {
        return PortraitMobile.dp(activity, value);
    }

    /**
     * Every label is kept to one line and cut with an ellipsis at the end, so long channel or
     * programme names do not change the panel height.
     */
    private TextView label(String text, int sp, int color) {
        TextView view = PortraitMobile.text(activity, text, sp, color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Hides the scroll bar; the scroller holds exactly the child passed in.
     */
    private HorizontalScrollView scroller(LinearLayout child) {
        HorizontalScrollView view = new HorizontalScrollView(activity);
        view.setHorizontalScrollBarEnabled(false);
        view.addView(child);
        return view;
    }
}
