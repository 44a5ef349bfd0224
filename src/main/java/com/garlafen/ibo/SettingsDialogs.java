/*
 * Builds the settings dialogs for a screen and stores each choice the user makes. show maps a
 * settings option number to a handler: the first three external handlers it asks can claim the
 * option before the local options 0 to 8 are tried. The local submenus are built by menu, and
 * choose, chooseInt and toggle write the picked value to RokuSkin.store. refresh then reapplies
 * the theme and redraws the settings page. categories keeps a per-profile set of hidden category
 * ids, while account and about only display read-only information.
 */
package com.garlafen.ibo;

final class SettingsDialogs {
    final RokuSkin.Screen screen;
    final android.app.Activity activity;
    final float scale;

    /**
     * Takes activity and scale from the given screen once, so every dialog built later uses the
     * same scale factor.
     */
    SettingsDialogs(RokuSkin.Screen value) {
        screen = value;
        activity = value.a;
        scale = value.s;
    }

    /**
     * Shows a modal list with one button per option and calls action with the zero-based index of
     * the button pressed. Sizes are in unscaled units multiplied by scale.
     */
    void menu(String title, String[] options, java.util.function.IntConsumer action) {
        android.app.Dialog dialog = new android.app.Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding((int) (20 * scale), (int) (18 * scale), (int) (20 * scale), (int) (18 * scale));
        layout.setBackground(RokuSkin.shape(RokuSkin.PANEL, 0xFF2A2D30, 12 * scale));
        android.widget.TextView heading = RokuSkin.text(activity, title, 20, RokuSkin.WHITE);
        heading.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20 * scale);
        heading.setPadding(0, 0, 0, (int) (16 * scale));
        layout.addView(heading);
        for (int index = 0; index < options.length; index++) {
            // A per-iteration copy is needed because the lambda can only capture an effectively
            // final variable, not the loop counter.
            int option = index;
            android.widget.Button button = RokuSkin.button(activity, options[index], v -> {
                // Dismissing before calling action means a handler that opens another menu
                // replaces this dialog instead of stacking on top of it.
                dialog.dismiss();
                action.accept(option);
            });
            button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 13 * scale);
            button.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            // Width -1 fills the parent, and height is a fixed 40 units per option.
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, (int) (40 * scale));
            params.bottomMargin = (int) (6 * scale);
            layout.addView(button, params);
        }
        // Wrapping in a ScrollView keeps options reachable when the list is taller than the capped
        // window height.
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(layout);
        dialog.setContentView(scroll);
        dialog.show();
        // getWindow can return null, so the sizing is skipped in that case; it runs after show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Height is 46 units per option plus 80, capped at 470. For example, 3 options give
            // 218 and 8 give 448, and from 9 options on (494) the cap applies.
            dialog.getWindow().setLayout((int) (570 * scale), (int) (Math.min(470, options.length * 46 + 80) * scale));
        }
        // Focus the first option; child 0 is the heading.
        if (layout.getChildCount() > 1) layout.getChildAt(1).requestFocus();
    }

    /**
     * Redraws the settings page only when the screen's route is still "settings", so a change
     * saved while another route is showing does not navigate there.
     */
    void refresh() {
        RokuSkin.applyTheme(activity);
        if (screen.route.equals("settings")) screen.settings();
    }

    /**
     * labels and values are parallel arrays, and values must be at least as long as labels. Every
     * entry whose value equals the stored one gets a check mark; if none match, nothing is marked.
     */
    void choose(String key, String title, String[] labels, String[] values, String defaultValue) {
        String current = RokuSkin.store(activity).getString(key, defaultValue);
        // Cloning keeps the check-mark prefix out of the caller's labels array.
        String[] visible = labels.clone();
        for (int i = 0; i < visible.length; i++) if (values[i].equals(current)) visible[i] = "✓  " + visible[i];
        menu(title, visible, option -> {
            // The saved value is values[option], so the order of the two arrays must match.
            RokuSkin.store(activity).edit().putString(key, values[option]).apply();
            refresh();
        });
    }

    /**
     * Same flow as choose, but for int settings compared with ==.
     */
    void chooseInt(String key, String title, String[] labels, int[] values, int defaultValue) {
        int current = RokuSkin.store(activity).getInt(key, defaultValue);
        String[] visible = labels.clone();
        for (int i = 0; i < visible.length; i++) if (values[i] == current) visible[i] = "✓  " + visible[i];
        menu(title, visible, option -> {
            RokuSkin.store(activity).edit().putInt(key, values[option]).apply();
            refresh();
        });
    }

    void toggle(String key, boolean defaultValue) {
        // Reads the current value with the given default and writes its negation. With no stored
        // value and default true, the first call stores false.
        RokuSkin.store(activity).edit().putBoolean(key, !RokuSkin.store(activity).getBoolean(key, defaultValue)).apply();
        refresh();
    }

    /**
     * The order of checks matters: option 0 goes to Atv4kSkin.refreshContent in 4K or mobile mode
     * before ZenbuSettings ever sees it. Any option not claimed and outside 0 to 8, including
     * negatives, falls through to about.
     */
    void show(int option) {
        if (AtvSettingsDetails.open(screen, option)) return;
        if (MobilePanels.open(screen, option)) return;
        if (option == 0 && (MultiSkin.isFourK(activity) || MobileSkin.enabled(activity))) {
            Atv4kSkin.refreshContent(activity);
            return;
        }
        if (ZenbuSettings.show(screen, option)) return;
        if (option == 0) {
            Atv4kSkin.refreshContent(activity);
            return;
        }
        if (option == 1) {
            screen.profiles();
            return;
        }
        if (option == 2) {
            screen.nativeSettings("showParentalControlDlgFragment");
            return;
        }
        if (option == 3) {
            // The summary labels are read when the menu opens, so they reflect the values saved
            // before this dialog was shown.
            menu("Reproducción", new String[]{"Formato de TV: " + RokuSkin.store(activity).getString("liveFormat", "hls").toUpperCase(java.util.Locale.ROOT), "Saltos: " + RokuSkin.store(activity).getInt("seekSeconds", 10) + " segundos", "Fondos panorámicos: " + (RokuSkin.store(activity).getBoolean("backdrops", true) ? "Sí" : "No")}, value -> {
                if (value == 0) choose("liveFormat", "Formato de TV", new String[]{"HLS", "TS"}, new String[]{"hls", "ts"}, "hls");
                else if (value == 1) chooseInt("seekSeconds", "Saltos", new String[]{"5 segundos", "10 segundos", "30 segundos", "60 segundos"}, new int[]{5, 10, 30, 60}, 10);
                else toggle("backdrops", true);
            });
            return;
        }
        if (option == 4) {
            // Indexes 0 to 4 open a chooser; any other index opens the native subtitle settings.
            menu("Subtítulos", new String[]{"Tamaño", "Fondo", "Color", "Altura", "Idioma", "Más opciones del reproductor"}, value -> {
                if (value == 0) chooseInt("captionSize", "Tamaño", new String[]{"Pequeño", "Normal", "Grande", "Enorme"}, new int[]{0, 1, 2, 3}, 1);
                else if (value == 1) chooseInt("captionBackground", "Fondo", new String[]{"Sombra", "Caja", "Limpio"}, new int[]{0, 1, 2}, 0);
                else if (value == 2) chooseInt("captionColor", "Color", new String[]{"Blanco", "Amarillo", "Lima", "Cian"}, new int[]{0, 1, 2, 3}, 0);
                else if (value == 3) chooseInt("captionHeight", "Altura", new String[]{"Bajo", "Normal", "Alto", "Muy alto"}, new int[]{0, 1, 2, 3}, 1);
                else if (value == 4) choose("captionLanguage", "Idioma", new String[]{"Automático", "Español", "Inglés", "Portugués"}, new String[]{"", "es", "en", "pt"}, "");
                else screen.nativeSettings("showSubTitleSettingDlgFragment");
            });
            return;
        }
        if (option == 5) {
            // Shows the clock format and guide span currently stored, defaulting to 12 hours and 1
            // hour.
            menu("Guía", new String[]{"Reloj: " + (RokuSkin.store(activity).getBoolean("clock24", false) ? "24 horas" : "12 horas"), "Franja: " + RokuSkin.store(activity).getInt("guideHours", 1) + " hora(s)"}, value -> {
                if (value == 0) toggle("clock24", false);
                else chooseInt("guideHours", "Franja de programación", new String[]{"1 hora", "2 horas", "3 horas"}, new int[]{1, 2, 3}, 1);
            });
            return;
        }
        if (option == 6) {
            // Indexes 2 and 3 both open categories: 2 passes "movie" and 3 passes "series".
            menu("Biblioteca", new String[]{"Orden inicial de títulos", "Orden de categorías", "Categorías visibles de Películas", "Categorías visibles de Series"}, value -> {
                if (value == 0) choose("defaultSort", "Orden inicial", new String[]{"Proveedor", "Mejor valoración", "Más recientes", "A-Z", "Z-A"}, new String[]{"provider", "rating", "recent", "az", "za"}, "recent");
                else if (value == 1) toggle("categoryAlphabetical", false);
                else categories(value == 2 ? "movie" : "series");
            });
            return;
        }
        if (option == 7) {
            // Text size writes a float straight through menu instead of choose, so its list shows
            // no check mark. Selection 0 stores 0.9.
            menu("Aplicación", new String[]{"Color de interfaz", "Tamaño del texto", "Caché de catálogo", "Modo ligero: " + (RokuSkin.store(activity).getBoolean("lightMode", true) ? "Sí" : "No"), "Pantalla inicial: " + (RokuSkin.store(activity).getBoolean("startLive", false) ? "TV en vivo" : "Inicio")}, value -> {
                if (value == 0) choose("interfaceColor", "Color de interfaz", RokuSkin.THEME_NAMES, RokuSkin.THEME_IDS, "red");
                else if (value == 1) menu("Tamaño del texto", new String[]{"Compacto (90 %)", "Normal (100 %)", "Grande (110 %)"}, selection -> {
                    // The literal array maps selection 0, 1 and 2 to 0.9, 1 and 1.1; selection
                    // must stay below 3.
                    RokuSkin.store(activity).edit().putFloat("textScale", new float[]{0.9f, 1f, 1.1f}[selection]).apply();
                    refresh();
                });
                else if (value == 2) chooseInt("cacheSeconds", "Actualizar automáticamente", new String[]{"6 horas", "12 horas", "24 horas"}, new int[]{21600, 43200, 86400}, 43200);
                else if (value == 3) toggle("lightMode", true);
                else toggle("startLive", false);
            });
            return;
        }
        if (option == 8) {
            account();
            return;
        }
        about();
    }

    /**
     * Hidden ids are stored as prefix:id in one set per profile, so movie and series entries share
     * the key "hidden-" plus the profile.
     */
    void categories(String prefix) {
        java.util.LinkedHashMap<String, String> source = RokuSkin.declaredCategories(activity, prefix);
        String name = "hidden-" + screen.profile;
        // The stored set is copied into a new HashSet before it is changed, and an empty set is
        // used when nothing is stored.
        java.util.Set<String> hidden = new java.util.HashSet<>(RokuSkin.store(activity).getStringSet(name, new java.util.HashSet<>()));
        java.util.List<String> ids = new java.util.ArrayList<>(source.keySet());
        String[] labels = new String[ids.size()];
        for (int index = 0; index < labels.length; index++) labels[index] = (hidden.contains(prefix + ":" + ids.get(index)) ? "Oculta · " : "Visible · ") + source.get(ids.get(index));
        menu(prefix.equals("movie") ? "Películas de este perfil" : "Series de este perfil", labels, value -> {
            String id = prefix + ":" + ids.get(value);
            // add returns false when the id is already present; in that case it is removed, so
            // each click flips that category between hidden and visible.
            if (!hidden.add(id)) hidden.remove(id);
            RokuSkin.store(activity).edit().putStringSet(name, hidden).apply();
            // Reopening rebuilds the labels from the updated set. The previous dialog was already
            // dismissed by menu, so only one list is showing.
            categories(prefix);
        });
    }

    /**
     * Each field starts out empty. If any call fails, the values read before the failure are kept
     * and the rest show the fallback text.
     */
    void account() {
        String user = "";
        String server = "";
        String expiration = "";
        try {
            Object profile = RokuSkin.prefs(activity);
            user = RokuSkin.str(profile, "getSharedPreferenceUsername");
            // getHost returns null when the URL has no host, which is why server is tested for
            // null and not for being empty.
            server = android.net.Uri.parse(RokuSkin.str(profile, "getSharedPreferenceServerUrl")).getHost();
            expiration = RokuSkin.str(profile, "getSharedPreferenceExpireDate");
        } catch (Exception ignored) {
        }
        message("Mi cuenta", "Usuario: " + (user.isEmpty() ? "No disponible" : user) + "\nProveedor: " + (server == null ? "No disponible" : server) + "\nVencimiento: " + (expiration.isEmpty() ? "Consulta los datos de tu cuenta" : expiration));
    }

    /**
     * If the package info cannot be read, the version stays "No disponible".
     */
    void about() {
        String version = "No disponible";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        message("Acerca de", "ATV Android\nVersión instalada: " + version + "\nReferencia visual: ATV Roku 3.4.56\nDispositivo: " + android.os.Build.MODEL);
    }

    /**
     * Shows a fixed-size 560 by 300 unit panel with a heading, body text and a close button.
     */
    void message(String title, String body) {
        android.app.Dialog dialog = new android.app.Dialog(activity);
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding((int) (24 * scale), (int) (24 * scale), (int) (24 * scale), (int) (24 * scale));
        layout.setBackground(RokuSkin.shape(RokuSkin.PANEL, 0xFF2A2D30, 12 * scale));
        android.widget.TextView heading = RokuSkin.text(activity, title, 20, RokuSkin.WHITE);
        android.widget.TextView text = RokuSkin.text(activity, body, 15, RokuSkin.SOFT);
        heading.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20 * scale);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 14 * scale);
        layout.addView(heading);
        layout.addView(text);
        android.widget.Button close = RokuSkin.button(activity, "Cerrar", v -> dialog.dismiss());
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout((int) (560 * scale), (int) (300 * scale));
        // The close button takes focus so it is the initially selected control.
        close.requestFocus();
    }
}
