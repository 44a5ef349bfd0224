/*
 * Shows a full-screen 24-hour program guide on top of the live screen owned by a
 * RokuSkin.LiveScreen. open() hides the owner's other root children and adds a horizontally scaled
 * panel. The panel holds a custom-drawn Grid, three text labels and eight logo slots, and open()
 * then fetches schedules for the eight visible channels. key() moves the selected channel and a
 * time cursor, then debounces loading and a delayed video preview on the shared RokuSkin.main
 * handler. Grid.onDraw reads the guide's fields directly, so state changes end with an invalidate.
 * close() cancels queued work, hands the borrowed category list back and restores hidden views.
 */
package com.garlafen.ibo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TimelineGuide {
    final RokuSkin.LiveScreen owner;
    final boolean mainView;
    final float s;
    final FrameLayout panel;
    final FrameLayout container;
    final Grid grid;
    final TextView title;
    final TextView details;
    final TextView plot;
    final LiveLogoView[] logos = new LiveLogoView[8];
    final List<Object> channels = new ArrayList<>();
    final Map<View, Integer> saved = new IdentityHashMap<>();
    final Map<String, List<LiveEpg.Event>> data = new HashMap<>();
    /**
     * One half hour in milliseconds. origin rounds the current time down to a multiple of it, so
     * 10:47 becomes 10:30, and horizon is 24 hours after origin.
     */
    final long half = 1800000L;
    final long origin = System.currentTimeMillis() / half * half;
    final long horizon = origin + 24L * 3600000L;
    /**
     * Left edge of the visible three-hour timeline; it stays between origin and horizon minus
     * three hours.
     */
    long window = origin;
    /**
     * Exact time under the selection. It starts at the current moment, not rounded, so the program
     * airing now is selected first.
     */
    long cursor = System.currentTimeMillis();
    /**
     * selected indexes channels; first is the channel shown in the top row, kept so that selected
     * lies in first..first+7.
     */
    int selected, first;
    /**
     * channelColumn is true when the selection is in the channel-name column rather than in the
     * time cells.
     */
    boolean channelColumn = true, drawerOpen;
    Runnable pending;
    Runnable previewPending;
    /**
     * Where owner.categories lived before the drawer borrowed it, so close() can put it back in
     * the same parent, position and layout.
     */
    ViewGroup categoryParent;
    ViewGroup.LayoutParams categoryLayout;
    int categoryIndex;
    FrameLayout drawer;
    /**
     * Set by close(); delayed runnables and callbacks check it and return without touching views.
     */
    boolean closed;

    TimelineGuide(RokuSkin.LiveScreen owner) { this(owner, false); }

    TimelineGuide(RokuSkin.LiveScreen owner, boolean mainView) {
        // Only creates views; nothing is attached to the screen until open().
        this.owner = owner; this.mainView = mainView; s = owner.s; panel = new FrameLayout(owner.a); container = new FrameLayout(owner.a); grid = new Grid();
        title = label("", 21, RokuSkin.WHITE); details = label("", 12, RokuSkin.SOFT); plot = label("", 12, RokuSkin.WHITE);
    }
    TextView label(String text, int size, int color) { return owner.txt(text, size, color); }
    /**
     * Positions are given in a 960x540 design space and scaled by s through RokuSkin.pos.
     */
    void add(View view, float x, float y, float width, float height) { panel.addView(view, RokuSkin.pos(x, y, width, height, s)); }

    void open() {
        // Placing first three rows above the selected channel shows that channel in the fourth row
        // when possible, e.g. selected 10 gives first 7.
        readChannels(); first = Math.max(0, selected - 3); owner.guidePanel = container; container.setBackgroundColor(RokuSkin.BG); panel.setBackgroundColor(RokuSkin.BG); container.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        // Panel is squeezed to the space right of the collapsed sidebar
        panel.setPivotX(0); panel.setScaleX(904f / 960f); panel.setTranslationX(56 * s);
        // Every root child except the video stage and sidebar is hidden, and its previous
        // visibility is saved so close() can restore it.
        for (int i = 0; i < owner.root.getChildCount(); i++) { View child = owner.root.getChildAt(i); if (child != owner.stage && child != owner.liveNav) { saved.put(child, child.getVisibility()); child.setVisibility(View.GONE); } }
        owner.root.addView(container, new FrameLayout.LayoutParams(-1, -1));
        // The grid is added first and covers the whole design area, so the labels and logos added
        // after it draw on top.
        add(grid, 0, 0, 960, 540); grid.setFocusable(true); grid.setFocusableInTouchMode(true); grid.setContentDescription("Guía de programación, próximas 24 horas");
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); add(title, 340, 20, 595, 52); details.setSingleLine(true); add(details, 340, 82, 595, 25);
        plot.setMaxLines(3); plot.setEllipsize(TextUtils.TruncateAt.END); add(plot, 340, 113, 595, 66);
        // Logo slots are 34 units apart, matching the Grid rows that start at y 237.
        for (int i = 0; i < logos.length; i++) { logos[i] = new LiveLogoView(owner.a); logos[i].setScaleType(ImageView.ScaleType.FIT_CENTER); add(logos[i], 61, 240 + i * 34, 36, 27); }
        // expandNav(false) collapses the sidebar and lays out the video. loadVisible runs last
        // because it binds the logo slots created above.
        owner.liveNav.setVisibility(View.VISIBLE); expandNav(false); layoutVideo(); AtvNavigationMotion.enterLive(grid); grid.requestFocus(); loadVisible();
        Log.i("ATV-Timeline", "open channels=" + channels.size() + " hours=24");
    }
    void layoutVideo() {
        if (closed) return; owner.stage.setVisibility(View.VISIBLE); owner.stage.setTranslationX(0);
        // Video preview position follows the panel scaling next to the sidebar
        int shift = drawerOpen ? 166 : 0; float width = 300, height = 169; float left = shift + 20, top = 15; float sidebar = owner.liveNavExpanded ? 150 : 56, guide = 960 - sidebar, ratio = guide / 960;
        // The panel is scaled only horizontally, so x and width use ratio but height does not.
        // Collapsed, with the drawer closed: sidebar 56, ratio 904/960 ≈ 0.942, x ≈ 56 + 18.8,
        // width ≈ 282.5.
        owner.stage.setLayoutParams(RokuSkin.pos(sidebar + left * ratio, top, width * ratio, height, s));
        // Reflective call; any exception is swallowed and leaves the rest of the layout running.
        try { RokuSkin.invoke(RokuSkin.get(owner.a, "playerView"), "setResizeMode", new Class[]{int.class}, 0); } catch (Exception ignored) {}
        owner.stage.setPadding(0, 0, 0, 0); owner.stage.setForeground(RokuSkin.shape(0, RokuSkin.RED, 7 * s)); owner.stage.setClipToOutline(true); owner.liveNav.bringToFront();
        // The stage is brought to front after the sidebar, so the preview ends up topmost.
        owner.previewButton.setVisibility(View.GONE); owner.previewHint.setVisibility(View.GONE); owner.stage.bringToFront(); if (owner.fullPanel != null) owner.fullPanel.setVisibility(View.GONE);
    }
    void readChannels() {
        // selected becomes the last index whose stream id matches the owner's current channel. It
        // stays 0 when nothing matches or a reflective lookup throws.
        channels.clear(); selected = 0; try { channels.addAll((List<Object>) RokuSkin.get(RokuSkin.get(owner.a, "channelAdapter"), "epgChannels")); Object current = RokuSkin.get(owner.a, "selectedChannel"); for (int i = 0; i < channels.size(); i++) if (RokuSkin.str(current, "getStream_id").equals(RokuSkin.str(channels.get(i), "getStream_id"))) selected = i; } catch (Exception ignored) {}
        first = Math.max(0, selected - 3);
    }
    void categoryChanged() {
        if (closed) return;
        // The 150 ms delay lets the category change take effect before channels are re-read.
        // closed is checked again inside because close() may run in between.
        RokuSkin.main.postDelayed(new Runnable() { public void run() { if (closed) return; readChannels(); toggleDrawer(false); loadVisible(); } }, 150);
    }
    void toggleDrawer(boolean open) {
        // Cancels any queued preview so it cannot start while the drawer covers the grid.
        if (open && previewPending != null) RokuSkin.main.removeCallbacks(previewPending);
        // The drawer width of 166 shifts the labels right and narrows them by the same amount,
        // e.g. the title moves from 340 to 506 and shrinks from 595 to 429.
        drawerOpen = open; int cut = open ? 166 : 0; title.setLayoutParams(RokuSkin.pos(340 + cut, 20, 595 - cut, 52, s)); details.setLayoutParams(RokuSkin.pos(340 + cut, 82, 595 - cut, 25, s)); plot.setLayoutParams(RokuSkin.pos(340 + cut, 113, 595 - cut, 66, s));
        for (int i = 0; i < logos.length; i++) logos[i].setLayoutParams(RokuSkin.pos(61 + cut, 240 + i * 34, 36, 27, s));
        if (open) {
            // The drawer is built once. owner.categories is detached from its parent and
            // reparented into it, and its parent, layout and index are recorded for close().
            if (drawer == null) { drawer = new FrameLayout(owner.a); drawer.setBackgroundColor(RokuSkin.BG); add(drawer, 0, 0, 166, 540); TextView header = label("Categorías", 14, RokuSkin.WHITE); drawer.addView(header, RokuSkin.pos(0, 29, 166, 26, s)); categoryParent = (ViewGroup) owner.categories.getParent(); categoryLayout = owner.categories.getLayoutParams(); categoryIndex = categoryParent.indexOfChild(owner.categories); categoryParent.removeView(owner.categories); drawer.addView(owner.categories, RokuSkin.pos(0, 59, 166, 473, s)); }
            drawer.setVisibility(View.VISIBLE); owner.categories.setVisibility(View.VISIBLE); drawer.bringToFront(); owner.categories.requestFocus(); owner.styleRows();
        } else { if (drawer != null) drawer.setVisibility(View.GONE); channelColumn = true; grid.requestFocus(); }
        // layoutVideo runs again because the preview's left offset depends on drawerOpen.
        layoutVideo(); grid.invalidate(); Log.i("ATV-Timeline", "categories=" + open);
    }
    void loadVisible() {
        if (closed) return;
        for (int i = 0; i < 8; i++) {
            // Rows beyond the end of the list hide their logo slot instead of showing a stale
            // channel.
            int channelIndex = first + i; LiveLogoView logo = logos[i]; if (channelIndex >= channels.size()) { logo.setVisibility(View.GONE); continue; } logo.setVisibility(View.VISIBLE); Object channel = channels.get(channelIndex); AtvChannelLogos.bind(logo, channel); final String id = RokuSkin.str(channel, "getStream_id");
            // LiveEpg.day returns cached events or null. When it returns null, the callback later
            // re-reads the day, stores it under the stream id and repaints.
            List<LiveEpg.Event> cached = LiveEpg.day(owner.a, id, new Runnable() { public void run() { if (closed) return; data.put(id, LiveEpg.day(owner.a, id, new Runnable() { public void run() {} })); updateDetails(); grid.invalidate(); } }); if (cached != null) data.put(id, cached);
        }
        updateDetails(); grid.invalidate();
    }
    /**
     * Debounces loading: each call cancels the previous pending load, so rapid up or down presses
     * trigger one load 90 ms after the last press.
     */
    void schedule() { if (pending != null) RokuSkin.main.removeCallbacks(pending); pending = new Runnable() { public void run() { loadVisible(); } }; RokuSkin.main.postDelayed(pending, 90); schedulePreview(); grid.postInvalidateOnAnimation(); }
    void schedulePreview() {
        if (previewPending != null) RokuSkin.main.removeCallbacks(previewPending);
        if (channels.isEmpty()) return;
        final Object channel = channels.get(selected);
        // The index is captured so the preview runs only if the selection is unchanged after 700
        // ms, the drawer is closed, focus is outside the sidebar and the window has focus.
        final int position = selected;
        previewPending = new Runnable() { public void run() {
            if (closed || drawerOpen || selected != position || RokuSkin.inside(owner.a.getCurrentFocus(), owner.liveNav) || !owner.a.hasWindowFocus()) return;
            owner.previewFromGuide(channel, position);
        }};
        RokuSkin.main.postDelayed(previewPending, 700);
    }
    LiveEpg.Event at(int channel, long time) {
        // Returns null for an out-of-range row or a channel whose events are not loaded yet.
        if (channel < 0 || channel >= channels.size()) return null; List<LiveEpg.Event> events = data.get(RokuSkin.str(channels.get(channel), "getStream_id")); if (events == null) return null;
        // Returns the first event covering time. The end is exclusive, so at 11:00 an event
        // running 10:00–11:00 does not match. Events lasting 24 hours or longer are skipped, as in
        // the grid.
        for (LiveEpg.Event e : events) if (e.ends - e.begins < 24L * 3600000L && e.begins <= time && e.ends > time) return e; return null;
    }
    String date(long time, String pattern) { return new SimpleDateFormat(pattern, new Locale("es", "MX")).format(new Date(time)); }
    void updateDetails() {
        if (channels.isEmpty()) { title.setText("No hay canales en esta categoría"); details.setText(""); plot.setText(""); return; }
        Object channel = channels.get(selected); LiveEpg.Event event = at(selected, cursor); title.setText(event == null ? RokuSkin.str(channel, "getName") : event.title);
        // Duration is whole minutes, truncated, e.g. 10:00–11:30 shows 90 min.
        details.setText(event == null ? "Programación no disponible para este horario" : date(event.begins, "EEE d MMM · " + RokuSkin.clockPattern(owner.a)) + " – " + date(event.ends, RokuSkin.clockPattern(owner.a)) + "   ·   " + ((event.ends - event.begins) / 60000) + " min");
        plot.setText(event == null ? "Puedes recorrer los horarios aunque el proveedor no publique programación." : event.description.isEmpty() ? "Sin sinopsis disponible" : event.description);
    }
    boolean key(KeyEvent event) {
        // While focus is inside the sidebar, all keys go to navKey instead of the grid.
        int code = event.getKeyCode(); if (RokuSkin.inside(owner.a.getCurrentFocus(), owner.liveNav)) return navKey(event);
        // BACK acts on key up and consumes key down. A non-main guide closes. The main guide first
        // opens the category drawer, then a second BACK moves to the expanded sidebar.
        if (code == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) { if (!mainView) owner.closeGuide(); else if (drawerOpen) { toggleDrawer(false); expandNav(true); owner.liveNavButtons[1].requestFocus(); } else toggleDrawer(true); } return true; }
        // With the drawer open, keys other than left and right return false so the category list
        // handles its own navigation.
        if (drawerOpen) { if (code == KeyEvent.KEYCODE_DPAD_LEFT) { if (event.getAction() == KeyEvent.ACTION_DOWN) { toggleDrawer(false); expandNav(true); owner.liveNavButtons[1].requestFocus(); } return true; } if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { if (event.getAction() == KeyEvent.ACTION_DOWN) toggleDrawer(false); return true; } return false; }
        // OK previews a channel that is not yet previewing and not protected. Pressing OK on a
        // channel already previewing, or a protected one, tunes it.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (event.getAction() == KeyEvent.ACTION_UP && !channels.isEmpty()) { Object channel = channels.get(selected); if (!AtvAdultChannels.protectedPreview(channel) && !owner.previewingGuideChannel(channel)) owner.previewFromGuide(channel, selected); else owner.tuneFromGuide(channel, selected); } return true; }
        // From here on only key-down events act, so holding a direction repeats the step.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT && channelColumn) { toggleDrawer(true); return true; }
        if (channels.isEmpty()) return true;
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT && channelColumn) { channelColumn = false; grid.invalidate(); return true; }
        // Left returns to the channel column only when the cursor is within the first half hour
        // after origin; otherwise it moves back in time.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT && !channelColumn && cursor < origin + half) { channelColumn = true; grid.invalidate(); return true; }
        // Moves one row within the list bounds and scrolls first to keep the row visible, e.g.
        // first 0 and selected moving to 8 gives first 1.
        if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP) { selected = Math.max(0, Math.min(channels.size() - 1, selected + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1))); if (selected < first) first = selected; if (selected >= first + 8) first = selected - 7; schedule(); }
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // With an event under the cursor, a step jumps 1 ms past its end or 1 ms before its
            // start; without one it moves 30 minutes. The window snaps back to the cursor's half
            // hour, or jumps forward so the cursor sits in the fifth column. Example: window
            // 10:00, cursor 13:05 gives window 11:00.
            LiveEpg.Event current = at(selected, cursor); long next = code == KeyEvent.KEYCODE_DPAD_RIGHT ? (current == null ? cursor + half : current.ends + 1) : (current == null ? cursor - half : current.begins - 1); cursor = Math.max(origin, Math.min(horizon - 1, next)); if (cursor < window) window = Math.max(origin, cursor / half * half); if (cursor >= window + 3L * 3600000L) window = Math.min(horizon - 3L * 3600000L, (cursor / half - 4) * half); updateDetails(); grid.invalidate(); Log.i("ATV-Timeline", "offsetMinutes=" + ((cursor - origin) / 60000) + " windowMinutes=" + ((window - origin) / 60000));
        }
        return true;
    }
    void focusGrid() { toggleDrawer(false); expandNav(false); grid.requestFocus(); }
    void expandNav(boolean expanded) {
        // The panel scale matches layoutVideo's ratio: (960−150)/960 with the sidebar expanded,
        // (960−56)/960 collapsed.
        owner.liveNavExpanded = expanded; panel.setScaleX((expanded ? 810f : 904f) / 960f); panel.setTranslationX((expanded ? 150 : 56) * s); owner.liveNav.setVisibility(View.VISIBLE);
        owner.liveNav.setLayoutParams(RokuSkin.pos(0, 0, expanded ? 150 : 56, 540, s)); owner.liveNavLogo.setLayoutParams(RokuSkin.pos(16, 20, 24, 24, s));
        // Button labels come from each button's content description and show only when expanded.
        for (int i = 0; i < owner.liveNavButtons.length; i++) { owner.liveNavButtons[i].setText(expanded ? owner.liveNavButtons[i].getContentDescription() : ""); owner.liveNavButtons[i].setLayoutParams(RokuSkin.pos(0, 67 + i * 41, expanded ? 148 : 55, 33, s)); }
        AtvSidebarProfile.live(owner); owner.liveIndicator(1); owner.liveNav.bringToFront(); layoutVideo();
    }
    boolean navKey(KeyEvent event) {
        // current defaults to 1 when focus is on no sidebar button.
        int code = event.getKeyCode(), current = 1; View focused = owner.a.getCurrentFocus(); for (int i = 0; i < owner.liveNavButtons.length; i++) if (focused == owner.liveNavButtons[i]) current = i;
        // BACK from the sidebar finishes the whole activity, not just the guide.
        if (code == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) owner.a.finish(); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) { if (event.getAction() == KeyEvent.ACTION_DOWN) owner.liveNavButtons[Math.max(0, Math.min(owner.liveNavButtons.length - 1, current + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)))].requestFocus(); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { if (event.getAction() == KeyEvent.ACTION_DOWN) focusGrid(); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (event.getAction() == KeyEvent.ACTION_UP && focused != null) focused.performClick(); return true; }
        // Any other key is consumed so focus cannot leave the sidebar by default navigation.
        return true;
    }
    void close() {
        // closed is set first so runnables that are already queued return early; both pending
        // runnables are also removed.
        closed = true; if (previewPending != null) RokuSkin.main.removeCallbacks(previewPending); expandNav(false); if (pending != null) RokuSkin.main.removeCallbacks(pending); owner.root.removeView(container);
        // The saved index is clamped to the parent's current child count before the category list
        // is reinserted.
        if (categoryParent != null) { drawer.removeView(owner.categories); categoryParent.addView(owner.categories, Math.min(categoryIndex, categoryParent.getChildCount()), categoryLayout); }
        for (Map.Entry<View, Integer> entry : saved.entrySet()) entry.getKey().setVisibility(entry.getValue()); saved.clear(); owner.guidePanel = null; Log.i("ATV-Timeline", "close sameChannel=true");
    }
    final class Grid extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Grid() { super(owner.a); }
        void text(Canvas canvas, String value, float x, float baseline, float size, int color, float width) {
            // Drops one character at a time until the text plus an ellipsis fits, keeping at least
            // one character.
            paint.setColor(color); paint.setTextSize(size); paint.setTypeface(RokuSkin.type(owner.a)); String safe = value == null ? "" : value; if (paint.measureText(safe) > width) { while (safe.length() > 1 && paint.measureText(safe + "…") > width) safe = safe.substring(0, safe.length() - 1); safe += "…"; } canvas.drawText(safe, x, baseline, paint);
        }
        @Override protected void onDraw(Canvas canvas) {
            // After canvas.scale(s, s), coordinates are design units; left shifts the content
            // right by the drawer width.
            super.onDraw(canvas); canvas.save(); canvas.scale(s, s); int left = drawerOpen ? 166 : 0; long windowSpan = 3L * 3600000L; text(canvas, date(window, "EEE d MMM yyyy"), left + 20, 211, 13, RokuSkin.SOFT, 277);
            // Six half-hour labels span the three-hour window. With the drawer closed, timeWidth
            // is 630, so each column is 105 units wide starting at x 310.
            float timeLeft = left + 310, timeWidth = 630 - left; for (int i = 0; i < 6; i++) text(canvas, date(window + i * half, RokuSkin.clockPattern(owner.a)), timeLeft + timeWidth * i / 6 + 4, 226, 11, RokuSkin.WHITE, timeWidth / 6 - 8);
            for (int i = 0; i < 8; i++) {
                int channelIndex = first + i; if (channelIndex >= channels.size()) break; Object channel = channels.get(channelIndex); float y = 237 + i * 34;
                paint.setColor(channelIndex == selected ? RokuSkin.THEME_SELECTED : RokuSkin.PANEL); canvas.drawRect(left + 20, y, left + 305, y + 32, paint);
                // The red outline marks the channel name only while the channel column has the
                // selection.
                if (!drawerOpen && channelColumn && channelIndex == selected) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(RokuSkin.RED); canvas.drawRoundRect(left + 21, y + 1, left + 304, y + 31, 4, 4, paint); paint.setStyle(Paint.Style.FILL); }
                text(canvas, RokuSkin.str(channel, "getNum"), left + 31, y + 21, 11, RokuSkin.WHITE, 29); text(canvas, RokuSkin.str(channel, "getName"), left + 112, y + 21, 12, RokuSkin.WHITE, 174);
                paint.setColor(RokuSkin.PANEL); canvas.drawRect(timeLeft, y, 940, y + 32, paint);
                List<LiveEpg.Event> events = data.get(RokuSkin.str(channel, "getStream_id")); boolean drawn = false;
                if (events != null) for (LiveEpg.Event e : events) if (e.ends > window && e.begins < window + windowSpan && e.ends - e.begins < 24L * 3600000L) {
                    // Cell edges come from each event's fraction of the window, clamped to [0,1].
                    // With window 10:00, an event 9:30–10:45 spans x 310 to 467.5. The clip keeps
                    // the title inside its cell.
                    float start = timeLeft + Math.max(0, (e.begins - window) / (float) windowSpan) * timeWidth; float end = timeLeft + Math.min(1, (e.ends - window) / (float) windowSpan) * timeWidth; drawn = true; boolean selectedCell = !drawerOpen && !channelColumn && channelIndex == selected && e.begins <= cursor && e.ends > cursor; paint.setColor(selectedCell ? RokuSkin.RED : 0xff1b1d20); canvas.drawRect(start + 1, y + 1, end - 1, y + 31, paint); canvas.save(); canvas.clipRect(start + 3, y, end - 3, y + 32); text(canvas, e.title, start + 6, y + 21, 12, RokuSkin.WHITE, Math.max(0, end - start - 12)); canvas.restore();
                }
                if (!drawn) text(canvas, "Programación no disponible", timeLeft + 8, y + 21, 11, RokuSkin.SOFT, timeWidth - 16);
                // For an empty slot the cursor is outlined as one column wide, starting at its
                // exact time and clamped to the timeline's right edge.
                if (!drawerOpen && !channelColumn && channelIndex == selected && at(channelIndex, cursor) == null) { float selectedLeft = timeLeft + (cursor - window) / (float) windowSpan * timeWidth; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(RokuSkin.RED); canvas.drawRect(Math.max(timeLeft, selectedLeft), y + 1, Math.min(939, selectedLeft + timeWidth / 6 - 1), y + 31, paint); paint.setStyle(Paint.Style.FILL); }
            }
            // The red now-marker is drawn only when the current time falls inside the visible
            // window.
            long now = System.currentTimeMillis(); if (now >= window && now < window + windowSpan) { float nowX = timeLeft + (now - window) / (float) windowSpan * timeWidth; paint.setColor(RokuSkin.RED); paint.setStrokeWidth(1); canvas.drawLine(nowX, 232, nowX, 509, paint); canvas.drawCircle(nowX, 232, 3, paint); }
            // The hint line changes with the focus mode: drawer, channel column or time cells.
            text(canvas, drawerOpen ? "▲ ▼ Categorías · ▶ Canales · ◀ Menú" : channelColumn ? "▲ ▼ Canales · ◀ Categorías · ▶ EPG · OK Sintonizar" : "◀ ▶ Horarios · ▲ ▼ Canales · OK Sintonizar · Atrás Categorías / Menú", left + 20, 530, drawerOpen ? 9 : 10, RokuSkin.WHITE, 760 - left); text(canvas, "Hasta +24 h", 812, 530, 10, RokuSkin.SOFT, 130); canvas.restore();
        }
    }
}
