package com.garlafen.ibo;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class RokuSkin
{
    /**
     * volatile so that a new delay is seen on threads other than the one that wrote it.
     */
    static volatile long movieSubtitleOffsetMs;
    static boolean profileChosen;
    static int RED = -4057081;
    static int SOFT = -4670013;
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This is compared with featuredKey to detect a scope change.
     */
    static String activePreferenceScope = "";

    static class Screen
    {
        Activity a;
        float s;

        class SortRow extends FrameLayout
        {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            final boolean chosen;

            SortRow(String title, String detail, boolean chosen) {
                super(Screen.this.a);
                this.chosen = chosen;
                setFocusable(true);
                setClickable(true);
                // FrameLayout skips onDraw unless this is cleared.
                setWillNotDraw(false);
                setContentDescription(title + ". " + detail + (this.chosen ? ". Seleccionado" : ""));
                TextView titleView = Screen.this.label(title, 14, -723465);
                TextView detailView = Screen.this.label(detail, 12, -723465);
                addView(titleView, RokuSkin.pos(55f, 6f, 560f, 22f, Screen.this.s));
                addView(detailView, RokuSkin.pos(55f, 30f, 560f, 20f, Screen.this.s));
            }

            /**
             * The fill, border and corners depend on hasFocus, so a focus change must redraw.
             */
            @Override protected void onFocusChanged(boolean gained, int direction, Rect previous) { super.onFocusChanged(gained, direction, previous); invalidate(); }

            @Override protected void onDraw(Canvas c) {
                super.onDraw(c);
                float scale = Screen.this.s;
                float w = getWidth(), h = getHeight();
                pen.setStyle(Paint.Style.FILL); pen.setColor(hasFocus() ? -13428972 : -15658219); c.drawRect(0, 0, w, h, pen);
                // The 1-unit stroke is inset by one unit so it stays inside the view.
                pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(scale * 1f); pen.setColor(hasFocus() ? RED : -11447206); c.drawRect(scale, scale, w - scale, h - scale, pen);
                pen.setStrokeWidth(scale * 3f); pen.setColor(chosen ? -723465 : -4670013);
                float middle = h / 2f;
                // This draws a radio ring of radius 8, which is filled with radius 7 when chosen.
                c.drawCircle(scale * 26f, middle, scale * 8f, pen);
                if (chosen) { pen.setStyle(Paint.Style.FILL); c.drawCircle(scale * 26f, middle, scale * 7f, pen); }
                if (hasFocus()) {
                    // focus corners: top-left and bottom-right
                    pen.setColor(RED); pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(scale * 3f);
                    c.drawLine(0, 0, scale * 12f, 0, pen); c.drawLine(0, 0, 0, scale * 12f, pen);
                    c.drawLine(w, h, w - scale * 12f, h, pen); c.drawLine(w, h, w, h - scale * 12f, pen);
                }
            }
        }
    }

    static class Item
    {
        boolean infoLoaded;
        String backdrop = "";
        String added = "0";
        String plot = "";
        String director = "";
        String cast = "";
        String kind;
        String name;
        String id;
        String art;
        String category;
        String categoryName;
        String rating;
        String year;

        Item() {}

        /**
         * kind must be non-null. "series" reads getSeries_id, and any other kind reads
         * getStream_id.
         */
        Item(Object source, String kind) {
            this.kind = kind;
            added = str(source, "getAdded");
            // Items without an added value use their last modification time instead.
            if (added.isEmpty()) added = str(source, "getLast_modified");
            name = str(source, "getName");
            id = str(source, kind.equals("series") ? "getSeries_id" : "getStream_id");
            art = str(source, "getStream_icon");
            category = str(source, "getCategory_id");
            categoryName = str(source, "getCategory_name");
            rating = str(source, "getRating");
            year = str(source, "getReleaseDate");
            if (year.isEmpty()) {
                // fall back to the last year that appears in the name
                Matcher matcher = Pattern.compile("(19[0-9]{2}|20[0-9]{2})").matcher(name);
                while (matcher.find()) year = matcher.group(1);
            }
        }
    }

    static class MoviePlayerScreen
    {
        FrameLayout root, bar, panel, opening;
        TextView name, elapsed, remaining, controlHint, notice, episodeLine, openingTitle, openingStatus, settingsHelp;
        Button trackDisclosure;
        LinearLayout trackChoices;
        LinearLayout settingsContent;
        ScrollView settingsScroll;
        Button[] buttons;
        SeekBar progress;
        int control = 0, sizeChoice = 1, bgChoice = 0, colorChoice = 0, heightChoice = 1, resizeChoice, resizeGeneration;
        float letterboxScale = 1f, subtitleSize = 0.0533f, subtitleBottom = .08f; int subtitleColor = -723465, subtitleBg = 0, subtitleEdge = 2;
        boolean settingsOpen, firstFrame; long lastPositionWrite;
        final List<View> options = new ArrayList<>();
        final List<LinearLayout> dropdownBodies = new ArrayList<>();
        final Map<LinearLayout, Button> dropdownHeaders = new HashMap<>();
        final Map<Button, int[]> trackButtons = new HashMap<>();
        Object listenedPlayer, frameListener;
        long hideAt;
        final Activity a;
        final float s;
        /**
         * This reposts itself every 400 ms even when a step throws. It stops only once the
         * activity is finishing or destroyed. Each pass hides the activity's own controller again,
         * because the activity may show it again.
         */
        final Runnable tick = new Runnable() { public void run() {
            if (a.isFinishing() || a.isDestroyed()) return;
            try {
                name.setText(playerHeading());
                if (episodeLine != null) episodeLine.setText(displayTitle());
                attachFrameListener();
                ((View) get(a, "ly_control")).setVisibility(View.GONE);
                View old = (View) get(a, "txt_name");
                if (old != null) old.setVisibility(View.GONE);
                invoke(get(a, "playerView"), "setUseController", new Class<?>[]{boolean.class}, false);
                long pos = position(), dur = duration();
                // The position is written at most once every 5 s.
                if (SystemClock.elapsedRealtime() - lastPositionWrite > 5000) savePosition();
                elapsed.setText(clock(pos)); remaining.setText(dur > 0 ? "-" + clock(dur - pos) : "");
                // Progress runs from 0 to 10000. For example pos=30000 and dur=120000 gives 2500.
                // It is left alone while pressed so a drag is not overwritten.
                if (!progress.isPressed()) progress.setProgress(dur > 0 ? (int) (pos * 10000 / dur) : 0);
                buttons[0].invalidate();
                if (settingsOpen) updateTrackSelection();
                if (!settingsOpen && SystemClock.elapsedRealtime() > hideAt) bar.setVisibility(View.GONE);
            } catch (Exception ignored) {}
            main.postDelayed(this, 400);
        }};
        /**
         * The scale fits the 960x540 layout inside the screen. 1920x1080 gives 2.0, and 1280x800
         * gives min(1.333, 1.481) = 1.333. A change of preference scope clears profileChosen.
         */
        MoviePlayerScreen(Activity a) { this.a = a; buttons = new Button[(a.getClass().getSimpleName().equals("SeriesPlayerActivity") || a.getClass().getSimpleName().equals("SeriesMobilePlayer")) ? 8 : 6]; String key = featuredKey(this.a); if (!key.equals(activePreferenceScope)) { profileChosen = false; activePreferenceScope = key; } applyTheme(this.a); s = Math.min(this.a.getResources().getDisplayMetrics().widthPixels / 960f, this.a.getResources().getDisplayMetrics().heightPixels / 540f); }
        /**
         * String.valueOf turns a null name into "null", so that string counts as empty too. For
         * movies, a release date like "2019-05-01" appends " (2019)" unless the title already
         * contains it.
         */
        String displayTitle() { if (a.getClass().getSimpleName().equals("SeriesPlayerActivity")) try { String n = String.valueOf(get(a, "name")); return n.isEmpty() || n.equals("null") ? get(a, "series_name") + " \u00b7 " + get(a, "season_name") : n; } catch (Exception e) { return "Episodio"; } String n = a.getIntent().getStringExtra("name"); if (n == null) n = ""; try { Object m = get(a, "currentMovie"); if (n.isEmpty()) n = str(m, "getName"); String y = str(m, "getReleaseDate"); if (y.length() >= 4) y = y.substring(0, 4); if (y.matches("[12][0-9]{3}") && !n.contains(y)) n = n + " (" + y + ")"; } catch (Exception ignored) {} return n; }
        Object player() throws Exception { return get(a, "player"); }
        /**
         * The method is looked up on the Player interface, so it works whatever class implements
         * the player.
         */
        Object playerCall(String method, Class<?>[] types, Object... args) throws Exception { return Class.forName("com.google.android.exoplayer2.Player").getMethod(method, types).invoke(player(), args); }
        long position() { try { return (Long) playerCall("getCurrentPosition", new Class<?>[0]); } catch (Exception e) { return 0; } }
        /**
         * Unknown or unset durations are negative in ExoPlayer and are clamped to 0. Callers
         * therefore treat 0 as "no duration".
         */
        long duration() { try { return Math.max(0L, ((Long) playerCall("getDuration", new Class<?>[0])).longValue()); } catch (Exception e) { return 0; } }
        /**
         * Sizes are pixels in the 960x540 layout, multiplied by s.
         */
        TextView textAt(String value, int size, int color) { TextView t = RokuSkin.text(a, value, 12, color); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * s); t.setIncludeFontPadding(false); return t; }
        void place(FrameLayout parent, View v, float x, float y, float w, float h) { parent.addView(v, RokuSkin.pos(x, y, w, h, s)); }
        /**
         * The caption delay is read before the UI is built. The root stays black until the first
         * frame clears it.
         */
        void start() throws Exception { movieSubtitleOffsetMs = store(a).getInt("captionDelayMs", 0); ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content); root = new FrameLayout(a); content.addView(root, new ViewGroup.LayoutParams(-1, -1)); root.setFocusable(false); root.setBackgroundColor(-16777216);
            bar = new FrameLayout(a); bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, -1728053248, -301989888})); place(root, bar, 0, 300, 960, 240);
            name = textAt(playerHeading(), 20, -723465); place(bar, name, 48, isSeriesPlayer() ? 18 : 28, 850, 30); if (isSeriesPlayer()) { episodeLine = textAt(displayTitle(), 11, SOFT); place(bar, episodeLine, 48, 45, 850, 18); } elapsed = textAt("0:00", 11, -723465); place(bar, elapsed, 48, 73, 36, 20); remaining = textAt("", 11, -723465); remaining.setGravity(Gravity.RIGHT); place(bar, remaining, 846, 73, 78, 20);
            // Dragging pins hideAt so the bar cannot hide mid-drag. Releasing seeks to
            // duration*progress/10000, so 2500 of a 120000 ms video seeks to 30000.
            progress = new SeekBar(a); progress.setMax(10000); progress.setProgressTintList(ColorStateList.valueOf(RED)); progress.setThumbTintList(ColorStateList.valueOf(RED)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(-10328728)); progress.setFocusable(true); progress.setContentDescription("Barra de reproducci\u00f3n"); place(bar, progress, 84, 66, 803, 28); progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar seekBar, int p, boolean u) {} public void onStartTrackingTouch(SeekBar seekBar) { hideAt = Long.MAX_VALUE; } public void onStopTrackingTouch(SeekBar seekBar) { try { playerCall("seekTo", new Class<?>[]{long.class}, duration() * seekBar.getProgress() / 10000L); } catch (Exception ignored) {} show(); } });
            String[] labels = isSeriesPlayer() ? new String[]{"Pausar / reproducir", "Retroceder", "Avanzar", "Siguiente episodio", "Cap\u00edtulos", "Audio", "Subt\u00edtulos", "Tama\u00f1o"} : new String[]{"Pausar / reproducir", "Retroceder", "Avanzar", "Audio", "Subt\u00edtulos", "Tama\u00f1o"};
            // series players insert the episode controls (6, 7) after the seek buttons
            for (int i = 0; i < buttons.length; i++) { int ri = isSeriesPlayer() && i == 3 ? 6 : isSeriesPlayer() && i == 4 ? 7 : isSeriesPlayer() && i >= 5 ? i - 2 : i; buttons[i] = new MovieControl(a, ri); buttons[i].setContentDescription(labels[i]); int index = i; buttons[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { control = index; buttons[index].requestFocus(); perform(index); } }); buttons[i].setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { if (f) { control = index; if (controlHint != null) controlHint.setText(controlLabel(index)); hideAt = SystemClock.elapsedRealtime() + 7000; } v.invalidate(); } }); place(bar, buttons[i], 48 + i * 64, 109, 50, 50); }
            controlHint = textAt("", 11, -723465); place(bar, controlHint, 36, 170, 850, 18);
            notice = textAt("", 12, -723465); notice.setGravity(Gravity.CENTER); place(root, notice, 240, 8, 480, 24); TextView keys = textAt("Arriba barra \u00b7 Izquierda y derecha saltan 10 s \u00b7 Abajo controles \u00b7 Atr\u00e1s cierra", 10, -723465); place(bar, keys, 36, 193, 870, 18);
            // This overlay covers the whole layout until onRenderedFirstFrame hides it.
            opening = new FrameLayout(a); opening.setBackgroundColor(-15657191); place(root, opening, 0, 0, 960, 540); openingTitle = textAt(displayTitle(), 30, -723465); openingTitle.setMaxLines(2); openingTitle.setEllipsize(TextUtils.TruncateAt.END); place(opening, openingTitle, 30, 205, 890, 80); openingStatus = textAt("Abriendo\u2026", 12, -723465); place(opening, openingStatus, 30, 292, 890, 26); attachFrameListener();
            // wrap the window callback so key events reach the skin before the activity
            Window.Callback original = a.getWindow().getCallback(); a.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class}, new InvocationHandler() { public Object invoke(Object proxy, Method method, Object[] args) throws Throwable { if (method.getName().equals("dispatchKeyEvent") && args != null && args[0] instanceof KeyEvent && key((KeyEvent) args[0])) return Boolean.TRUE; try { return method.invoke(original, args); } catch (InvocationTargetException e) { throw e.getCause(); } } })); MobileSkin.player(this); show(); main.post(tick); }

        /**
         * An empty preference leaves the track selector untouched. The built parameters are also
         * written back to the activity's trackSelectionParameters field.
         */
        void applyCaptionLanguage() {
            String preferred = store(a).getString("captionLanguage", "");
            if (preferred.isEmpty()) return;
            try {
                Object selector = get(a, "trackSelector");
                Object builder = call(selector, "buildUponParameters");
                invoke(builder, "setPreferredTextLanguage", new Class<?>[]{String.class}, preferred);
                Object parameters = call(builder, "build");
                Class<?> params = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters");
                invoke(selector, "setParameters", new Class<?>[]{params}, parameters);
                set(a, "trackSelectionParameters", parameters);
            } catch (Exception e) { Log.w("ATV-MoviePlayer", "Preferred subtitle language unavailable"); }
        }

        /**
         * This keeps a per-profile list with this id first and earlier duplicates dropped, capped
         * at 30 entries.
         */
        void recordViewed() { if (isSeriesPlayer()) { SeriesPlayback.recordViewed(a); return; } try { String id = str(get(a, "currentMovie"), "getStream_id"); String c = store(a).getString("profile", "principal"); JSONArray old = new JSONArray(store(a).getString("recent-" + c, "[]")); JSONArray next = new JSONArray(); next.put(id); for (int i = 0; i < old.length() && next.length() < 30; i++) if (!id.equals(old.getString(i))) next.put(old.getString(i)); store(a).edit().putString("recent-" + c, next.toString()).apply(); } catch (Exception ignored) {} }

        /**
         * Nothing is stored before the first frame or while both duration and position are still
         * zero. Within 10 s of the end, 0 is saved so playback restarts. For example d=600000 and
         * p=595000 saves 0, while p=500000 saves 500000.
         */
        void savePosition() { if (!firstFrame) return; try { String id = str(get(a, "currentMovie"), "getStream_id"); long d = duration(), p = position(); if (d <= 0 && p == 0) return; long saved = d > 0 && d - p < 10000 ? 0 : p; store(a).edit().putLong(positionKey(a, id), saved).apply(); lastPositionWrite = SystemClock.elapsedRealtime(); } catch (Exception ignored) {} }

        /**
         * This does nothing while the same player instance is already listened to, so the tick can
         * call it every 400 ms. A new player gets the old listener removed first. hashCode, equals
         * and toString are answered by identity so removeListener can match the proxy. The caption
         * language is applied only on the first rendered frame.
         */
        void attachFrameListener() { try { Object p = player(); if (p == null || p == listenedPlayer) return; detachListener(); Class<?> listener = Class.forName("com.google.android.exoplayer2.Player$Listener"); frameListener = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, new InvocationHandler() { public Object invoke(Object proxy, Method m, Object[] args) { String n = m.getName(); if (n.equals("hashCode")) return System.identityHashCode(proxy); if (n.equals("equals")) return proxy == args[0]; if (n.equals("toString")) return "ATV first frame listener"; if (n.equals("onRenderedFirstFrame")) { if (!firstFrame) applyCaptionLanguage(); firstFrame = true; recordViewed(); applySubtitleStyle(); applyVideoSize(); opening.setVisibility(View.GONE); root.setBackgroundColor(0); show(); Log.i("ATV-MoviePlayer", "First frame: opening hidden"); } else if (n.equals("onPlayerError")) { openingStatus.setText("No se pudo abrir el video. Pulsa Atr\u00e1s para volver."); } return null; } }); Class.forName("com.google.android.exoplayer2.Player").getMethod("addListener", listener).invoke(p, frameListener); listenedPlayer = p; } catch (Exception e) { Log.w("ATV-MoviePlayer", "First frame listener", e); } }

        /**
         * The fields are cleared even if removal fails, so the next attach starts fresh.
         */
        void detachListener() { if (listenedPlayer != null && frameListener != null) try { Class.forName("com.google.android.exoplayer2.Player").getMethod("removeListener", Class.forName("com.google.android.exoplayer2.Player$Listener")).invoke(listenedPlayer, frameListener); } catch (Exception ignored) {} listenedPlayer = frameListener = null; }

        /**
         * The bar appears only after the first frame. The tick hides it 6.5 s later unless the
         * settings are open.
         */
        void show() { MobileExperience.onPlayerShown(this); bar.setVisibility(firstFrame ? View.VISIBLE : View.GONE); hideAt = SystemClock.elapsedRealtime() + 6500; }
        boolean isSeriesPlayer() { return a.getClass().getSimpleName().equals("SeriesPlayerActivity") || a.getClass().getSimpleName().equals("SeriesMobilePlayer"); }
    }
}
