package com.garlafen.ibo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;

public final class RokuSkin {
    static int BG = -16250614;
    static int RED = -4057081;
    static int SOFT = -4670013;

    /**
     * Keyed weakly by Activity so an entry never keeps a finished activity alive. Values hold
     * "kind:query" keys, the same form that drawCatalog looks up.
     */
    static final WeakHashMap<Activity, Set<String>> pendingCatalogs = new WeakHashMap<>();

    static class Screen {
        Activity a; FrameLayout body; String route = "home", category = "", query = ""; boolean favorites; List<Item> content = new ArrayList<>();
        ReportSearch searchScreen;
        ScrollView catalogScroll; GridLayout catalogGrid; List<Item> catalogVisible = new ArrayList<>(); int catalogLoaded, page; boolean catalogAwaitingData; float s; String profile;
        String restoreFocus = ""; View categoryFocus;
        void openPlaybackAuthorized(Item item) {
            // Autoplay is subject to the same profile check as ordinary opens.
            if (!allowedItem(a, item)) return;
            try {
                Intent intent = new Intent();
                intent.setClassName(a, "com.flextv.livestore.activities.MovieInfoActivity");
                intent.putExtra("stream_id", item.id);
                intent.putExtra("name", item.name);
                intent.putExtra("category_name", item.categoryName);
                intent.putExtra("category_id", item.category);
                intent.putExtra("atv_autoplay", true);
                a.startActivity(intent);
            } catch (Exception error) {
                toast(a, "No se pudo abrir el video");
            }
        }

        void openAuthorized(Item item) {
            if (!allowedItem(a, item)) { toast(a, "Este contenido no está disponible en este perfil"); return; }
            try {
                if (item.kind.equals("live")) {
                    Intent intent = new Intent();
                    intent.setClassName(a, "com.flextv.livestore.activities.LiveActivity");
                    // Live items carry only the id; name and category are not passed.
                    intent.putExtra("atv_search_stream", item.id);
                    a.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClassName(a, "com.flextv.livestore.activities." + (item.kind.equals("series") ? "SeriesInfoActivity" : "MovieInfoActivity"));
                    // Series are opened by series_id; every other non-live kind goes to the movie
                    // screen by stream_id.
                    intent.putExtra(item.kind.equals("series") ? "series_id" : "stream_id", item.id);
                    intent.putExtra("name", item.name);
                    intent.putExtra("category_name", item.categoryName);
                    intent.putExtra("category_id", item.category);
                    a.startActivity(intent);
                }
            } catch (Exception error) {
                toast(a, "No se pudo abrir el contenido de IBO.");
            }
        }

        /**
         * A new kind or query always starts on page 0 with every category.
         */
        void catalog(String kind, String newQuery) {
            route = kind;
            query = newQuery;
            content = items(a, kind, query);
            page = 0;
            category = "";
            drawCatalog(kind);
        }

        /**
         * The order is stored per profile and kind. It falls back to the global defaultSort, then
         * to "recent".
         */
        String catalogOrder(String kind) { return store(a).getString("sort-" + profile + "-" + kind, store(a).getString("defaultSort", "recent")); }

        /**
         * Spanish grouping, so 12345 prints as "12.345".
         */
        String number(int value) { return String.format(new Locale("es", "ES"), "%,d", value); }
        /**
         * Accepts a decimal comma, so "4,5" reads as 4.5. Anything unparsable, including null,
         * sorts as 0.
         */
        double numeric(String value) { try { return Double.parseDouble(value.replace(",", ".")); } catch (Exception ignored) { return 0; } }
        List<Item> orderedCatalog(String kind) {
            List<Item> result = new ArrayList<>(content); String order = catalogOrder(kind);
            // The provider order is the unsorted copy of content.
            if (order.equals("provider")) return result;
            // PRIMARY strength ignores case and accents, so "Ángel" and "angel" compare equal.
            Collator names = Collator.getInstance(new Locale("es")); names.setStrength(Collator.PRIMARY);
            Collections.sort(result, new Comparator<Item>() { public int compare(Item left, Item right) {
                if (order.equals("rating")) return Double.compare(numeric(right.rating), numeric(left.rating));
                // Newest first by "added". Equal dates fall back to the higher numeric id first.
                if (order.equals("recent")) { int cmp = Double.compare(numeric(right.added), numeric(left.added)); return cmp == 0 ? Double.compare(numeric(right.id), numeric(left.id)) : cmp; }
                // Every order other than rating and recent sorts by name. "za" reverses it.
                int cmp = names.compare(left.name, right.name); return order.equals("za") ? -cmp : cmp;
            }});
            return result;
        }

        Drawable catalogButton() {
            StateListDrawable result = new StateListDrawable();
            result.addState(new int[]{android.R.attr.state_focused}, shape(-13298928, RED, 1000 * s));
            // The selected category stays highlighted in red.
            result.addState(new int[]{android.R.attr.state_selected}, shape(RED, RED, 1000 * s));
            result.addState(new int[]{}, shape(1141969685, -11447206, 1000 * s)); return result;
        }

        void drawCatalog(String kind) {
            // prepare runs before either alternative skin can take over drawing.
            AtvAdultCatalog.prepare(this, kind);
            if (MobileSkin.catalog(this, kind)) return;
            if (Atv4kSkin.catalog(this, kind)) return;
            base(favorites ? "favorites" : kind, false); body.setBackgroundColor(BG);
            String title = favorites ? "Favoritos" : kind.equals("movie") ? "Películas" : "Series";
            TextView eyebrow = label("CATÁLOGO", 8, SOFT); eyebrow.setLetterSpacing(.16f); add(body, eyebrow, 85, 19, 500, 16);
            add(body, label(title, 18, -723465), 85, 39, 550, 30);
            if (favorites) {
                String[] kinds = {"movie", "series", "live"}, labels = {"Películas", "Series", "Canales"};
                // favorites is set again before catalog() so the redraw stays in favorites mode
                // for the chosen kind.
                for (int i = 0; i < 3; i++) { String value = kinds[i]; Button tab = btn(labels[i], () -> { favorites = true; catalog(value, ""); }); tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * s); tab.setSelected(kind.equals(value)); add(body, tab, 250 + i * 110, 38, 103, 29); }
            }
            String[] orderKeys = {"provider", "rating", "recent", "az", "za"}, orderLabels = {"Proveedor", "Valoración", "Más recientes", "A-Z", "Z-A"};
            // If the stored key is not in the list, indexOf returns -1 and the first label is
            // shown.
            Button sort = btn("Orden: " + orderLabels[Math.max(0, Arrays.asList(orderKeys).indexOf(catalogOrder(kind)))], () -> sortDialog(kind)); sort.setBackground(catalogButton()); sort.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * s); add(body, sort, 665, 30, 130, 32);
            Button refresh = btn("↻  Actualizar", () -> Atv4kSkin.refreshContent(a)); UpdateChrome.bind(a, refresh); refresh.setBackground(catalogButton()); refresh.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * s); add(body, refresh, 807.5f, 30, 130, 32);
            // Declared categories are inserted first. Categories found only on items are appended
            // later; re-putting an existing key keeps its position but replaces its label.
            LinkedHashMap<String, String> categories = new LinkedHashMap<>(); Map<String, Integer> categoryCounts = new HashMap<>(); categories.put("", "Todos"); if (!favorites) categories.putAll(declaredCategories(a, kind));
            // Counts are taken from all content, before the profile, category and adult filters.
            // With favorites on, only marked "kind:id" items are counted.
            Set<String> marked = favorites(); int visible = 0; for (Item item : content) { if (favorites && !marked.contains(item.kind + ":" + item.id)) continue; visible++; if (!item.category.isEmpty()) { categories.put(item.category, item.categoryName.isEmpty() ? item.category : item.categoryName); categoryCounts.put(item.category, categoryCounts.containsKey(item.category) ? categoryCounts.get(item.category) + 1 : 1); } }
            HorizontalScrollView pillsScroll = new CategoryStrip(a); LinearLayout pills = new LinearLayout(a); pillsScroll.addView(pills); categoryFocus = null;
            if (store(a).getBoolean("categoryAlphabetical", false)) { List<Map.Entry<String, String>> sorted = new ArrayList<>(categories.entrySet()); Collections.sort(sorted, new Comparator<Map.Entry<String, String>>() { public int compare(Map.Entry<String, String> left, Map.Entry<String, String> right) { if (left.getKey().isEmpty()) return -1; if (right.getKey().isEmpty()) return 1; return left.getValue().compareToIgnoreCase(right.getValue()); } }); categories.clear(); for (Map.Entry<String, String> pair : sorted) categories.put(pair.getKey(), pair.getValue()); }
            for (Map.Entry<String, String> entry : categories.entrySet()) { int count = entry.getKey().isEmpty() ? visible : categoryCounts.containsKey(entry.getKey()) ? categoryCounts.get(entry.getKey()) : 0; Button pill = btn(entry.getValue() + "   " + number(count), () -> AtvAdultCatalog.select(this, kind, entry, false)); pill.setContentDescription("category:" + entry.getKey()); if (category.equals(entry.getKey())) categoryFocus = pill; pill.setSingleLine(true); pill.setEllipsize(null); pill.setSelected(category.equals(entry.getKey())); pill.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * s); pill.setPadding((int) (10 * s), 0, (int) (10 * s), 0); pill.setBackground(catalogButton()); LinearLayout.LayoutParams pillLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (28 * s)); pillLayout.rightMargin = (int) (7 * s); pills.addView(pill, pillLayout); }
            add(body, pillsScroll, 104, 102.5f, 819, 30);
            // An item must pass every filter: profile access, current category (empty means all),
            // adult visibility and, with favorites on, being marked.
            List<Item> shown = new ArrayList<>(); for (Item candidate : orderedCatalog(kind)) if (allowedItem(a, candidate) && (category.isEmpty() || category.equals(candidate.category)) && AtvAdultCatalog.visible(this, candidate) && (!favorites || marked.contains(candidate.kind + ":" + candidate.id))) shown.add(candidate);
            add(body, label(number(shown.size()) + " de " + number(visible) + " " + (kind.equals("movie") ? "películas" : "series"), 11, SOFT), 85, 71.5f, 540, 19);
            // catalogLoaded must be reset before appendCatalog, or the new grid would skip the
            // first cards of the new list.
            catalogVisible = shown; catalogLoaded = 0;
            catalogScroll = new ScrollView(a); catalogScroll.setVerticalScrollBarEnabled(false); catalogGrid = new GridLayout(a); catalogGrid.setColumnCount(7); catalogScroll.addView(catalogGrid); appendCatalog(); add(body, catalogScroll, 81, 142.5f, 865, 397.5f);
            // Loads the next page once the remaining grid height below the viewport drops under
            // 300 * s, so pages arrive before the user reaches the end.
            catalogScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() { public void onScrollChanged() { if (catalogGrid.getHeight() - catalogScroll.getScrollY() - catalogScroll.getHeight() < 300 * s) appendCatalog(); } });
            // An empty content list counts as "still loading" only while this activity has
            // "kind:query" pending. Otherwise the empty-selection or empty-favorites message is
            // shown.
            catalogAwaitingData = content.isEmpty() && pendingCatalogs.get(a) != null && pendingCatalogs.get(a).contains(kind + ":" + query); if (shown.isEmpty()) add(body, label(catalogAwaitingData ? "Cargando catálogo…" : favorites ? "Todavía no has marcado nada. Abre una película o serie y pulsa el corazón." : "No hay títulos disponibles en esta selección.", 18, SOFT), 95, 200, 780, 70); focus();
        }

        void appendCatalog() {
            if (Atv4kSkin.append(this)) return;
            // Pages hold 21 cards, three full rows of the 7-column grid. With 50 visible items,
            // successive calls load up to 21, 42, then 50, and later calls add nothing.
            int target = Math.min(catalogVisible.size(), catalogLoaded + 21);
            for (int index = catalogLoaded; index < target; index++) {
                GridLayout.LayoutParams layout = new GridLayout.LayoutParams(); layout.width = (int) (122 * s); layout.height = (int) (190 * s); layout.setMargins(0, 0, (int) (.5f * s), (int) (5 * s)); AtvSettingsDetails.fitCatalogRow(a, layout); catalogGrid.addView(card(catalogVisible.get(index)), layout);
            }
            catalogLoaded = target;
        }

        void sortDialog(String kind) {
            Dialog dialog = new Dialog(a); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); FrameLayout sheet = new FrameLayout(a); sheet.setBackgroundColor(-15658219);
            TextView title = label("ORDENAR LISTA", 11, -723465); title.setLetterSpacing(.12f); add(sheet, title, 30, 25, 600, 20); add(sheet, label(kind.equals("movie") ? "Películas" : "Series", 16, -723465), 30, 50, 600, 26);
            String[] keys = {"provider", "rating", "recent", "az", "za"}, titles = {"Predeterminado", "Mejor valoración", "Más recientes", "A-Z", "Z-A"}, descriptions = {"El orden que trae tu proveedor", "Las mejor puntuadas primero", "Lo último que añadió tu proveedor", "Por nombre, de la A a la Z", "Por nombre, de la Z a la A"};
            List<View> options = new ArrayList<>();
            // Saving clears restoreFocus and redraws the catalog so the new order applies at once.
            for (int index = 0; index < keys.length; index++) { String value = keys[index]; SortRow row = new SortRow(titles[index], descriptions[index], value.equals(catalogOrder(kind))); row.setId(View.generateViewId()); row.setOnClickListener(ignored -> { store(a).edit().putString("sort-" + profile + "-" + kind, value).apply(); restoreFocus = ""; dialog.dismiss(); drawCatalog(kind); }); add(sheet, row, 28, 87 + index * 62, 624, 55); options.add(row); }
            Button close = btn("Cerrar", dialog::dismiss); close.setBackground(catalogButton()); close.setId(View.generateViewId()); add(sheet, close, 28, 410, 142, 43); options.add(close);
            // Focus wraps nowhere: up from the first option and down from "Cerrar" stay on the
            // same view.
            for (int index = 0; index < options.size(); index++) { options.get(index).setNextFocusUpId(options.get(Math.max(0, index - 1)).getId()); options.get(index).setNextFocusDownId(options.get(Math.min(options.size() - 1, index + 1)).getId()); }
            // The window size is applied both before and after show(). If the dialog has no
            // window, both steps are skipped and only focus is set.
            dialog.setContentView(sheet); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams layout = window.getAttributes(); layout.width = (int) (680 * s); layout.height = (int) (480 * s); layout.dimAmount = .5f; layout.gravity = Gravity.CENTER; window.setAttributes(layout); } dialog.show(); if (window != null) window.setLayout((int) (680 * s), (int) (480 * s)); options.get(0).requestFocus();
        }

        void search() {
            route = "search"; base("search", false);
            searchScreen = new ReportSearch(this);
            searchScreen.start();
        }

        void settingsAction(int id) {
            new ReportSettings(this).show(id);
        }

        void nativeSettings(String action) {
            try { Intent intent = new Intent(); intent.setClassName(a, "com.flextv.livestore.activities.SettingActivity"); intent.putExtra("atv_settings_action", action); a.startActivity(intent); } catch (Exception ignored) { toast(a, "No se pudo abrir la configuración"); }
        }

        void settings() {
            if (MobileSkin.settings(this)) return;
            route = "settings"; base("settings", false); body.setBackgroundColor(BG); TextView id = label("ATV", 8, -6644315); id.setLetterSpacing(.16f); add(body, id, 85, 14, 400, 16); add(body, label("Configuración", 16, -723465), 85, 36, 700, 25);
            String[] titles = {"Actualizar contenido", "Perfiles", "Control parental", "Mi cuenta", "Activar un dispositivo", "Reproducción", "Subtítulos", "Guía", "Biblioteca", "Aplicación", "Acerca de"}, details = {"Descarga si hay cambios en el contenido", "Quién ve qué, con su PIN", "Categorías visibles y PIN de adultos", "Cuenta y vencimiento", "Código del dispositivo", "TV en vivo, buffer, flechas y audio", "Tamaño, color y sincronía por defecto", "Franja horaria y formato de hora", "Orden y visibilidad de categorías", "Tamaño del texto, caché y arranque", "Versión y funcionamiento"};
            // Maps each tile position to the action id passed to settingsAction. It must stay
            // aligned with titles and details; the ids are not in display order.
            int[] actions = {0, 1, 2, 8, 10, 3, 4, 5, 6, 7, 9};
            // Four tiles per row. Index 10 lands in column 2, row 2, at x 510, y 378.
            for (int index = 0; index < titles.length; index++) { int action = actions[index]; FrameLayout button = new FrameLayout(a); button.setFocusable(true); button.setClickable(true); button.setContentDescription(titles[index]); button.setOnClickListener(value -> settingsAction(action)); StateListDrawable background = new StateListDrawable(); background.addState(new int[]{android.R.attr.state_focused}, shape(-14871275, RED, 11 * s)); background.addState(new int[]{}, shape(-15658219, -13354688, 11 * s)); button.setBackground(background); AtvSettingsDetails.settingsTile(button, s); TextView heading = label(titles[index], 13, -723465); heading.setMaxLines(2); heading.setIncludeFontPadding(false); TextView description = label(details[index], 10, -6644315); description.setMaxLines(2); description.setIncludeFontPadding(false); button.addView(heading, pos(13, 62, 176, 25, s)); button.addView(description, pos(13, 89, 176, 27, s)); add(body, button, 82 + (index % 4) * 214, 94 + (index / 4) * 142, 205, 132); }
            focus();
        }

        /**
         * With no stored profiles, a single "principal" profile is used. Unparsable data yields an
         * empty list.
         */
        JSONArray profileList() { try { return new JSONArray(store(a).getString("profiles", "[{\"id\":\"principal\",\"name\":\"Principal\",\"avatar\":0}]")); } catch (Exception ignored) { return new JSONArray(); } }
    }

}
