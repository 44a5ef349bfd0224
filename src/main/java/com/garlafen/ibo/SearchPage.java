/*
 * Runs a search screen for remote-control navigation inside the host screen's body. It has a term
 * button that opens an on-screen keyboard, four kind filters, pages of up to four result rows and
 * a detail panel for the selected item. Each edit or filter change goes through schedule, which
 * debounces with a generation counter. query collects the allowed library items, filters them by
 * name on a worker thread and posts the list back, where render and showSelected rebuild the rows
 * and the panel. Live channels also fetch a short programme guide on a second worker and cache it
 * by id. dispose must run when the page goes away, so that pending callbacks drop out and both
 * workers stop.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchPage {
    final RokuSkin.Screen screen;
    final Activity activity;
    final float scale;
    /**
     * Raw typed text, seeded from the screen's saved term so a returning user sees the previous
     * search; queries use a trimmed, lower-cased copy.
     */
    String term;
    /**
     * 0 means all kinds, 1 movies, 2 series and 3 live channels; it indexes the filters array as
     * well as the tests in query.
     */
    int filter;
    /**
     * Absolute position in results, not the row on screen: the row is index % 4 and the page
     * starts at index / 4 * 4.
     */
    int index;
    /**
     * Bumped by each schedule and by dispose; delayed and posted callbacks carry the value they
     * were created with and do nothing if it has since changed.
     */
    int generation;
    boolean closed;
    /**
     * Single-thread executors run name filtering and guide fetches one at a time, each in
     * submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService epgWorker = Executors.newSingleThreadExecutor();
    /**
     * Maps a stream id to display text, including the fallback text after a failed fetch, so that
     * id is not requested again while the page lives.
     */
    final Map<String, String> epgCache = new HashMap<>();
    /**
     * Only the most recent id sent to the guide worker, which stops repeat requests while focus
     * stays on one channel.
     */
    String epgRequested = "";
    final List<RokuSkin.Item> source = new ArrayList<>();
    List<RokuSkin.Item> results = new ArrayList<>();
    FrameLayout rows;
    FrameLayout keyboard;
    TextView counter;
    ImageView preview;
    TextView title, meta, description;
    Button[] filters = new Button[4];
    /**
     * Select buttons of the visible page, null where the page has fewer than four rows.
     */
    Button[] resultButtons = new Button[4];
    Button input;
    Button open, favorite;

    SearchPage(RokuSkin.Screen screen) { this.screen = screen; this.activity = screen.a; this.scale = screen.s; this.term = screen.searchSavedTerm; }
    void add(FrameLayout box, View view, float x, float y, float w, float h) { box.addView(view, RokuSkin.pos(x, y, w, h, scale)); }
    /**
     * The size is set in raw pixels as size times scale, so text grows with the layout instead of
     * following the system font-size setting.
     */
    TextView words(String value, int size, int color) { TextView view = RokuSkin.text(activity, value, size, color); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale); return view; }
    Button action(String value, Runnable run) { Button button = RokuSkin.button(activity, value, new View.OnClickListener() { @Override public void onClick(View view) { run.run(); }}); button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 12); return button; }

    /**
     * Builds every view once and must run before render, showSelected or move, which all read
     * these views; the closing schedule searches a restored term at once.
     */
    void start() {
        FrameLayout page = screen.body;
        add(page, words("Buscar", 23, RokuSkin.WHITE), 85, 21, 435, 28);
        input = action(term.isEmpty() ? "Escribe tu búsqueda" : term, new Runnable() { @Override public void run() { openKeyboard(); } });
        input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        add(page, input, 85, 55, 435, 34);
        String[] labels = {"Todo", "Películas", "Series", "Canales"};
        for (int i = 0; i < 4; i++) {
            final int choice = i;
            filters[i] = action(labels[i], new Runnable() {
                // A new filter goes back to the first result and reruns the search.
                @Override public void run() { filter = choice; index = 0; schedule(); }
            });
            filters[i].setSelected(i == filter);
            add(page, filters[i], 85 + i * 109, 104, 103.5f, 29);
        }
        counter = words("Escribe para buscar en tu biblioteca", 11, RokuSkin.SOFT);
        add(page, counter, 85, 140, 435, 18);
        rows = new FrameLayout(activity);
        add(page, rows, 85, 160, 435, 332);
        preview = new RokuSkin.RoundedPoster(activity, 8 * scale);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        add(page, preview, 545, 30, 385, 205);
        title = words("Selecciona un resultado", 20, RokuSkin.WHITE); title.setMaxLines(2); add(page, title, 545, 251, 385, 53);
        meta = words("", 11, RokuSkin.SOFT); add(page, meta, 545, 311, 385, 24);
        description = words("", 12, RokuSkin.WHITE); description.setMaxLines(4); add(page, description, 545, 345, 385, 64);
        open = action("Ver ficha", new Runnable() { @Override public void run() { openSelected(); } }); add(page, open, 545, 426, 180, 34);
        favorite = action("Favorito", new Runnable() { @Override public void run() { toggleFavorite(); } }); add(page, favorite, 735, 426, 180, 34);
        input.requestFocus();
        schedule();
    }
    // Debounced search: only the latest scheduled generation is allowed to run.
    void schedule() {
        // When the page is closed or another route is showing, nothing is scheduled and generation
        // stays as it is.
        if (closed || !screen.route.equals("search")) return;
        final int current = ++generation;
        // Example: three keystrokes within 220 ms raise generation to 5, 6 and 7; only the
        // callback holding 7 still matches and queries.
        RokuSkin.main.postDelayed(new Runnable() { @Override public void run() { if (!closed && current == generation && screen.route.equals("search")) query(current); }}, 220);
    }
    /**
     * Loads the movie, series and live items on the calling thread and keeps those that
     * allowedItem accepts. It then copies the term and filter into finals so the worker never
     * reads fields the main thread may change.
     */
    void query(final int current) {
        source.clear();
        final String[] kinds = {"movie", "series", "live"};
        for (String kind : kinds) source.addAll(RokuSkin.items(activity, kind, ""));
        final List<RokuSkin.Item> available = new ArrayList<>();
        for (RokuSkin.Item item : source) if (RokuSkin.allowedItem(activity, item)) available.add(item);
        final String query = term.trim().toLowerCase(Locale.ROOT);
        final int currentFilter = filter;
        worker.execute(new Runnable() {
            @Override public void run() {
                final List<RokuSkin.Item> found = new ArrayList<>();
                // A blank trimmed term gives an empty list, so the page shows its prompt instead
                // of the whole library.
                if (!query.isEmpty()) for (RokuSkin.Item item : available) {
                    if (currentFilter == 1 && !item.kind.equals("movie")) continue;
                    if (currentFilter == 2 && !item.kind.equals("series")) continue;
                    if (currentFilter == 3 && !item.kind.equals("live")) continue;
                    // Case-insensitive substring match: a term of " Mar " becomes "mar" and
                    // matches a name such as "Marte".
                    if (item.name.toLowerCase(Locale.ROOT).contains(query)) found.add(item);
                }
                RokuSkin.main.post(new Runnable() {
                    @Override public void run() {
                        // A newer schedule or a closed page discards this list, so a slow, stale
                        // search cannot overwrite a newer one.
                        if (closed || current != generation || !screen.route.equals("search") || activity.isFinishing()) return;
                        results = found;
                        // Clamps the old index: with 3 results and index 7 it becomes 2; with
                        // none, min gives -1 and max lifts it to 0.
                        index = Math.max(0, Math.min(index, results.size() - 1));
                        render();
                    }
                });
            }
        });
    }
    void render() {
        // While the keyboard is open, edited already updates this label.
        if (keyboard == null) input.setText(term.isEmpty() ? "Escribe tu búsqueda" : term);
        for (int i = 0; i < filters.length; i++) filters[i].setSelected(i == filter);
        // Focus is recorded before the rows are removed, because removing the focused button loses
        // it; it decides whether focus goes back into the rows.
        View focused = activity.getCurrentFocus(); boolean focusRows = focused != null && RokuSkin.inside(focused, rows); rows.removeAllViews(); Arrays.fill(resultButtons, null);
        // Results are shown in pages of four rows.
        int first = index / 4 * 4;
        for (int row = 0; row < 4 && first + row < results.size(); row++) {
            final int selected = first + row; final RokuSkin.Item item = results.get(selected); final int y = row * 83;
            // A click selects the row and opens it directly.
            Button select = action("", new Runnable() { @Override public void run() { index = selected; showSelected(); openSelected(); }});
            select.setContentDescription("search:" + item.kind + ":" + item.id); select.setSelected(index == selected); add(rows, select, 0, y, 435, 76);
            ImageView art = new RokuSkin.RoundedPoster(activity, 5 * scale); art.setScaleType(ImageView.ScaleType.FIT_CENTER); RokuSkin.image(art, item.art, 300); add(rows, art, 4, y + 5, 84, 66);
            TextView name = words(item.name, 13, RokuSkin.WHITE); name.setMaxLines(2); add(rows, name, 100, y + 8, 325, 38);
            TextView meta = words(kindName(item.kind) + (item.year.isEmpty() ? "" : " · " + item.year), 10, RokuSkin.SOFT); add(rows, meta, 100, y + 49, 325, 18);
            // Gaining focus only updates index and the panel, with no rebuild of the rows.
            select.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View view, boolean has) { if (has) { index = selected; showSelected(); }}});
            resultButtons[row] = select;
        }
        // The row to refocus is index % 4, so index 6 focuses the third row.
        showSelected(); if (focusRows && resultButtons[index % 4] != null) resultButtons[index % 4].requestFocus();
    }
    String kindName(String value) { return value.equals("movie") ? "Película" : value.equals("series") ? "Serie" : "Canal"; }
    void showSelected() {
        // The position is shown 1-based: index 0 of 12 reads "12 resultados · 1 de 12".
        counter.setText(term.trim().isEmpty() ? "Escribe para buscar en tu biblioteca" : results.isEmpty() ? "Sin resultados" : results.size() + " resultados · " + (index + 1) + " de " + results.size());
        // With no results the panel is cleared and both actions are disabled; the title tells an
        // empty term apart from a term with no matches.
        if (results.isEmpty()) { preview.setImageDrawable(null); title.setText(term.isEmpty() ? "Encuentra tu próxima historia" : "Sin resultados"); meta.setText(""); description.setText(""); open.setEnabled(false); favorite.setEnabled(false); return; }
        RokuSkin.Item item = results.get(index); open.setEnabled(true); favorite.setEnabled(true); title.setText(item.name);
        meta.setText(kindName(item.kind) + (item.year.isEmpty() ? "" : " · " + item.year) + (item.rating.isEmpty() ? "" : " · ★ " + item.rating));
        // Live channels show cached guide text or the fallback while it loads; other kinds show
        // their category name.
        description.setText(item.kind.equals("live") ? epgCache.containsKey(item.id) ? epgCache.get(item.id) : "Programación no disponible" : item.categoryName);
        // The favourite label checks for the key kind:id in the screen's favourites set, the same
        // key toggleFavorite writes.
        if (item.kind.equals("live")) loadEpg(item.id); RokuSkin.image(preview, item.art, 900); open.setText(item.kind.equals("live") ? "Ver canal" : "Ver ficha"); favorite.setText(screen.favorites().contains(item.kind + ":" + item.id) ? "♥ Favorito" : "♡ Favorito");
    }
    void openSelected() {
        // The term is saved on the screen before leaving, so it comes back when the page is
        // rebuilt.
        if (results.isEmpty()) return; RokuSkin.Item item = results.get(index); screen.searchSavedTerm = term;
        if (item.kind.equals("live")) {
            // Live channels open a separate activity by class name with the stream id as an extra;
            // any exception, such as a missing activity, becomes a toast.
            try { Intent live = new Intent(); live.setClassName(activity, "com.flextv.livestore.activities.LiveActivity"); live.putExtra("atv_search_stream", item.id); activity.startActivity(live); }
            catch (Exception error) { RokuSkin.toast(activity, "No se pudo abrir el canal"); }
        } else screen.open(item);
    }
    void toggleFavorite() {
        // add returns false when the key is already present, so one call both adds and removes.
        // The set is then stored under fav- plus the profile, and the label is refreshed.
        if (results.isEmpty()) return; RokuSkin.Item item = results.get(index); Set<String> favorites = screen.favorites(); String key = item.kind + ":" + item.id; if (!favorites.add(key)) favorites.remove(key);
        RokuSkin.store(activity).edit().putStringSet("fav-" + screen.profile, favorites).apply(); showSelected();
    }
    /**
     * Returns true when the key was consumed; false leaves it to the caller's default handling.
     */
    boolean move(int key) {
        View current = activity.getCurrentFocus();
        if (keyboard != null) {
            // Keep D-pad focus trapped inside the on-screen keyboard.
            if (current != null) { View next = current.focusSearch(key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT); if (next != null && RokuSkin.inside(next, keyboard)) next.requestFocus(); }
            // Every key is consumed while the keyboard is open, even one that finds no target.
            return true;
        }
        if (RokuSkin.inside(current, rows) && (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP)) {
            // Up from the first result moves focus to the active filter; down past the last result
            // stays put.
            int next = index + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1); if (next < 0) { filters[filter].requestFocus(); return true; } if (next >= results.size()) return true;
            // Crossing a page boundary, say from index 3 to 4, rebuilds the rows before focusing
            // row 0 of the new page.
            int page = index / 4; index = next; if (page != index / 4) render(); if (resultButtons[index % 4] != null) resultButtons[index % 4].requestFocus(); return true;
        }
        return false;
    }
    void openKeyboard() {
        // Only one keyboard overlay exists at a time; a second call does nothing.
        if (keyboard != null) return; keyboard = new FrameLayout(activity); keyboard.setBackground(RokuSkin.shape(0xfa111315, RokuSkin.RED, 12 * scale)); add(screen.body, keyboard, 155, 178, 650, 280);
        TextView label = words("Escribe tu búsqueda", 16, RokuSkin.WHITE); add(keyboard, label, 18, 12, 614, 28);
        // split("") gives one string per character; the isEmpty check below drops any empty piece
        // it yields.
        String[] keys = "ABCDEFGHIJKLMNÑOPQRSTUVWXYZ0123456789".split(""); List<Button> buttons = new ArrayList<>(); int n = 0;
        // Keys go in rows of ten, key n at column n % 10 and row n / 10; the 13th key, n = 12,
        // lands in column 2 of row 1.
        for (final String key : keys) { if (key.isEmpty()) continue; Button button = action(key, new Runnable() { @Override public void run() { term = term + key; edited(); }}); add(keyboard, button, 18 + n % 10 * 61, 50 + n / 10 * 43, 55, 36); buttons.add(button); n++; }
        Button space = action("Espacio", new Runnable() { @Override public void run() { term = term + " "; edited(); }}); add(keyboard, space, 18, 230, 142, 35);
        // offsetByCodePoints removes the whole last code point, so a surrogate pair is never cut
        // in half.
        Button erase = action("Borrar", new Runnable() { @Override public void run() { if (!term.isEmpty()) term = term.substring(0, term.offsetByCodePoints(term.length(), -1)); edited(); }}); add(keyboard, erase, 170, 230, 142, 35);
        Button clear = action("Limpiar", new Runnable() { @Override public void run() { term = ""; edited(); }}); add(keyboard, clear, 322, 230, 142, 35);
        Button done = action("Listo", new Runnable() { @Override public void run() { closeKeyboard(); }}); add(keyboard, done, 474, 230, 142, 35);
        if (!buttons.isEmpty()) buttons.get(0).requestFocus();
    }
    /**
     * Every edit resets the selection to the first result, and fast typing collapses into one
     * query through the debounce.
     */
    void edited() { screen.searchSavedTerm = term; input.setText(term.isEmpty() ? "Escribe tu búsqueda" : term); index = 0; schedule(); }
    /**
     * The return value tells the caller whether a keyboard was actually closed.
     */
    boolean closeKeyboard() { if (keyboard == null) return false; screen.body.removeView(keyboard); keyboard = null; input.requestFocus(); return true; }
    /**
     * Sends one request per id with a short-guide query built from the saved server URL, with
     * trailing slashes trimmed, and limit 2. It shows the first listing's title and description on
     * two lines.
     */
    void loadEpg(final String id) {
        if (epgCache.containsKey(id) || epgRequested.equals(id) || closed) return; epgRequested = id;
        // Any failure, from the network or from parsing, leaves the fallback text, which is still
        // cached.
        epgWorker.execute(new Runnable() { @Override public void run() { String text = "Programación no disponible"; try {
            Object prefs = RokuSkin.prefs(activity); String base = RokuSkin.str(prefs, "getSharedPreferenceServerUrl").replaceAll("/+$", "");
            String url = base + "/player_api.php?action=get_short_epg&username=" + URLEncoder.encode(RokuSkin.str(prefs, "getSharedPreferenceUsername"), "UTF-8") + "&password=" + URLEncoder.encode(RokuSkin.str(prefs, "getSharedPreferencePassword"), "UTF-8") + "&stream_id=" + URLEncoder.encode(id, "UTF-8") + "&limit=2";
            // The result is cached on the main thread and shown only if the selected item is still
            // that live channel.
            JSONArray array = new JSONObject(RokuSkin.read(url)).optJSONArray("epg_listings"); if (array != null && array.length() > 0) { JSONObject first = array.getJSONObject(0); text = decodeText(first.optString("title")) + "\n" + decodeText(first.optString("description")); }
        } catch (Exception ignored) {} final String result = text; RokuSkin.main.post(new Runnable() { @Override public void run() { if (closed) return; epgCache.put(id, result); if (!results.isEmpty() && results.get(index).id.equals(id) && results.get(index).kind.equals("live")) description.setText(result); }}); }});
    }
    // EPG text may arrive Base64-encoded; use the decoded form only if it is clean UTF-8.
    String decodeText(String value) { String clean = value.replaceAll("\\s", ""); if (clean.length() >= 4 && clean.matches("[A-Za-z0-9+/=_-]+")) try { String decoded = new String(Base64.decode(clean, Base64.DEFAULT), "UTF-8"); if (decoded.indexOf('\uFFFD') < 0) return decoded; } catch (Exception ignored) {} return value; }
    /**
     * closed stops all main-thread callbacks, and the generation bump voids any pending debounce.
     * shutdownNow interrupts both workers; schedule and loadEpg check closed before they queue new
     * work.
     */
    void dispose() { closed = true; generation++; worker.shutdownNow(); epgWorker.shutdownNow(); }
}
