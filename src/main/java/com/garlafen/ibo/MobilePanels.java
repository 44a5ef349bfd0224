/*
 * Builds the phone-layout panels that sit over the skin: a profile menu, a parental page that
 * hides categories per profile behind a PIN check, a prompt for slow loading, and a cover shown
 * while a live activity opens. The private Panel helper stacks a title, labels and full-width
 * buttons in a scrolling dialog and adds "Volver" when shown. Hidden categories are stored under
 * "hidden-<id>" as a set of "type:categoryId" strings. restrictions edits a copy of that set,
 * categories changes the copy, and "Guardar" writes it back. Sizes go through dp, which scales by
 * display density.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobilePanels {
    /**
     * Returns true only when it handled the request: the portrait-mobile layout must be selected
     * for the screen's activity and the index must be 1, which opens the profile panel. Every
     * other case returns false, so the caller can fall back to its own handling.
     */
    static boolean open(RokuSkin.Screen screen, int selected) {
        if (!PortraitMobile.selected(screen.a)) {
            return false;
        }
        switch (selected) {
            case 1:
                profiles(screen);
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds one button per profile object and skips entries that are not JSON objects; child
     * profiles get the " · Infantil" suffix. Each action closes the panel before it navigates, so
     * no stale dialog is left behind the next screen.
     */
    private static void profiles(RokuSkin.Screen screen) {
        final Panel panel = new Panel(screen.a, "Perfiles");
        JSONArray profiles = screen.profileList();
        for (int index = 0; index < profiles.length(); index++) {
            final JSONObject profile = profiles.optJSONObject(index);
            if (profile == null) continue;
            panel.button(name(profile) + (profile.optBoolean("child") ? " · Infantil" : ""), () -> {
                panel.close();
                screen.editProfile(profile);
            });
        }
        if (AtvProfilePin.available(screen)) {
            // After the PIN choice completes, the panel is closed and rebuilt from scratch, so the
            // buttons reflect the new PIN state.
            panel.button("Quitar PIN", () -> AtvProfilePin.choose(screen, () -> {
                panel.close();
                profiles(screen);
            }));
        }
        panel.button("Añadir perfil", () -> { panel.close(); screen.profileForm(null); });
        panel.button("Cambiar de perfil", () -> { panel.close(); screen.profiles(); });
        panel.show();
    }

    /**
     * A title-less Dialog whose content is a ScrollView around one vertical LinearLayout. label
     * and button append to rows in call order, so the title added by the constructor always comes
     * first. show() must be called last, because it appends "Volver" and then sizes the window.
     */
    private static final class Panel {
        final Activity activity;
        final Dialog dialog;
        final LinearLayout rows;

        Panel(Activity activity, String title) {
            this.activity = activity;
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ScrollView scroll = new ScrollView(activity);
            rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.VERTICAL);
            rows.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 10));
            rows.setBackground(RokuSkin.shape(RokuSkin.PANEL, 0xff393b40, dp(activity, 16)));
            scroll.addView(rows);
            dialog.setContentView(scroll);
            label(title).setTextSize(23);
        }

        TextView label(CharSequence text) {
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTextColor(RokuSkin.WHITE);
            view.setTextSize(15);
            view.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
            rows.addView(view);
            return view;
        }

        /**
         * Writes two rows, the label in the soft colour and then the value; a null or empty value
         * is shown as "No disponible".
         */
        void detail(String label, String value) {
            label(label).setTextColor(RokuSkin.SOFT);
            label(value == null || value.isEmpty() ? "No disponible" : value).setPadding(0, 0, 0, dp(activity, 6));
        }

        void button(String text, Runnable action) {
            Button button = new Button(activity);
            button.setText(text);
            button.setTextColor(RokuSkin.WHITE);
            button.setAllCaps(false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
            button.setBackground(RokuSkin.shape(RokuSkin.BG, 0xff393b40, dp(activity, 10)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
            params.topMargin = dp(activity, 7);
            rows.addView(button, params);
            button.setOnClickListener(view -> action.run());
        }

        /**
         * The window is sized after dialog.show(), with width equal to the screen width minus
         * 24dp. For example, 1080px at density 3 gives 1080 - 72 = 1008px, and the height wraps
         * the content. The transparent background lets the rounded shape of rows show at its
         * corners.
         */
        void show() {
            button("Volver", this::close);
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        void close() { dialog.dismiss(); }
    }

    private static Object call(Object target, String name) {
        // Any Exception from the reflective call becomes null, so callers must treat null as "not
        // available".
        try { return RokuSkin.call(target, name); } catch (Exception error) { return null; }
    }

    private static String name(JSONObject profile) {
        // Falls back to "Perfil" when the profile has no name.
        return profile.optString("name", "Perfil");
    }

    /**
     * Adds two explanatory sections, then one row per profile with a non-empty id, showing how
     * many categories are hidden for it. For example, 0 gives "Sin bloqueos", 1 the singular text,
     * and 3 gives "3 categorías bloqueadas". Tapping a row asks for the parental PIN before
     * opening restrictions. The last row hands PIN changes to the native settings method by name.
     */
    static void parental(ZenbuSettings.Page page, RokuSkin.Screen screen) {
        page.section("PIN", "El PIN parental protege los bloqueos. En Perfiles puedes asignar un PIN para entrar en cada perfil.");
        page.section("Qué ve cada perfil", "Las categorías bloqueadas se ocultan del catálogo de ese perfil.");
        SharedPreferences prefs = RokuSkin.store(screen.a);
        JSONArray profiles = screen.profileList();
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile == null || profile.optString("id").isEmpty()) continue;
            String id = profile.optString("id");
            int hidden = prefs.getStringSet("hidden-" + id, Collections.emptySet()).size();
            String detail = hidden == 0 ? "Sin bloqueos" : hidden == 1 ? "1 categoría bloqueada" : hidden + " categorías bloqueadas";
            page.row("parental:profile:" + id, name(profile), detail, false, () -> verifyPin(screen.a, () -> restrictions(screen, profile)));
        }
        page.row("parental:pin", "Cambiar PIN parental", "", false, () -> screen.nativeSettings("showParentalControlDlgFragment"));
    }

    /**
     * In the portrait-mobile layout this returns the display's scaledDensity and ignores value;
     * otherwise value is returned unchanged.
     */
    static float profileScale(Activity activity, float value) {
        return PortraitMobile.selected(activity) ? activity.getResources().getDisplayMetrics().scaledDensity : value;
    }

    /**
     * Input is limited to four digits and shown as a number password. The positive button's
     * listener is replaced in the OnShowListener because a builder listener always dismisses the
     * dialog; this way a wrong PIN keeps the dialog open and shows the error. Access runs allowed
     * only after the dialog is dismissed.
     */
    private static void verifyPin(Activity activity, Runnable allowed) {
        EditText input = new EditText(activity);
        input.setHint("PIN parental");
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("PIN parental").setView(input)
                .setNegativeButton("Cancelar", null).setPositiveButton("Continuar", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                String saved = RokuSkin.str(RokuSkin.prefs(activity), "getSharedPreferenceParentPassword");
                // A stored PIN of any length other than four never matches, whatever is typed.
                if (saved.length() == 4 && saved.contentEquals(input.getText())) {
                    dialog.dismiss();
                    allowed.run();
                } else {
                    input.setError("PIN incorrecto");
                }
            } catch (Throwable error) {
                // Any Throwable from the reflective lookup is rethrown unchecked so it is not
                // swallowed inside the click listener.
                throw sneakyThrow(error);
            }
        }));
        dialog.show();
    }

    /**
     * hidden is a mutable copy, because the set returned by getStringSet must not be modified. All
     * three category buttons share this one copy, so edits from several category dialogs add up
     * until "Guardar". Leaving through "Volver" discards them. Saving writes a fresh copy, shows a
     * toast, closes the panel and opens settings details page 2.
     */
    private static void restrictions(RokuSkin.Screen screen, JSONObject profile) {
        Activity activity = screen.a;
        Panel panel = new Panel(activity, "Control parental");
        panel.label(name(profile));
        SharedPreferences prefs = RokuSkin.store(activity);
        String key = "hidden-" + profile.optString("id");
        Set<String> hidden = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
        String[] types = {"live", "movie", "series"};
        String[] labels = {"TV en vivo", "Películas", "Series"};
        for (int index = 0; index < types.length; index++) {
            String type = types[index];
            String label = labels[index];
            panel.button(label, () -> categories(activity, type, label, hidden));
        }
        panel.button("Guardar", () -> {
            prefs.edit().putStringSet(key, new HashSet<>(hidden)).apply();
            RokuSkin.toast(activity, "Categorías del perfil guardadas");
            panel.close();
            AtvSettingsDetails.open(screen, 2);
        });
        panel.show();
    }

    /**
     * Shows a multi-choice list where checked means visible. Stored keys are prefixed with the
     * type, so the same category id under "live" and "movie" stays distinct. The visible array
     * follows the checkboxes while the dialog is open, and only "Aplicar" copies it into hidden;
     * "Cancelar" leaves hidden untouched. For example, unchecking id "12" under type "movie" adds
     * "movie:12". An empty category map shows a toast and opens nothing.
     */
    private static void categories(Activity activity, String type, String label, Set<String> hidden) {
        Map<String, String> categories = RokuSkin.declaredCategories(activity, type);
        if (categories.isEmpty()) {
            RokuSkin.toast(activity, "Todavía no hay categorías disponibles");
            return;
        }
        List<String> ids = new ArrayList<>(categories.keySet());
        String[] names = new String[ids.size()];
        boolean[] visible = new boolean[ids.size()];
        for (int index = 0; index < ids.size(); index++) {
            names[index] = categories.get(ids.get(index));
            visible[index] = !hidden.contains(type + ":" + ids.get(index));
        }
        new AlertDialog.Builder(activity).setTitle(label + " · Categorías visibles")
                .setMultiChoiceItems(names, visible, (dialog, which, checked) -> visible[which] = checked)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Aplicar", (dialog, which) -> {
                    for (int index = 0; index < ids.size(); index++) {
                        String key = type + ":" + ids.get(index);
                        if (visible[index]) hidden.remove(key); else hidden.add(key);
                    }
                }).show();
    }

    /**
     * Outside the portrait-mobile layout, or without an owner activity, the requested size is
     * applied as given. Otherwise each side is capped to the screen minus a margin. For example,
     * at density 2 on a 720x1280 screen, a request of 900x1400 becomes min(900, 672) x min(1400,
     * 1196) = 672x1196.
     */
    static void sizeProfileWindow(Dialog dialog, int width, int height) {
        Activity activity = dialog.getOwnerActivity();
        if (activity == null || !PortraitMobile.selected(activity)) {
            dialog.getWindow().setLayout(width, height);
            return;
        }
        int available = activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24);
        int availableHeight = activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 42);
        dialog.getWindow().setLayout(Math.min(width, available), Math.min(height, availableHeight));
    }

    /**
     * Does nothing unless the loading layer tagged "atv-profile-loading" is present. Otherwise it
     * appends a column pinned to the bottom with a message and two buttons. Both buttons hide the
     * loading view first. Retry then restarts the background warmup and re-enters the home screen,
     * and the other button returns to profile selection.
     */
    static void profileTimeout(RokuSkin.Screen screen) {
        Activity activity = screen.a;
        FrameLayout loading = screen.layer.findViewWithTag("atv-profile-loading");
        if (loading == null) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 20), 0, dp(activity, 20), dp(activity, 25));
        TextView text = new TextView(activity);
        text.setText("El contenido tarda en responder.");
        text.setTextColor(RokuSkin.SOFT);
        text.setGravity(Gravity.CENTER);
        content.addView(text);
        Button retry = new Button(activity);
        retry.setText("Reintentar");
        retry.setOnClickListener(v -> { ProfileLoading.hide(activity); HomeWarmup.background(activity); HomeWarmup.enter(screen); });
        content.addView(retry);
        Button profiles = new Button(activity);
        profiles.setText("Volver a perfiles");
        profiles.setOnClickListener(v -> { ProfileLoading.hide(activity); screen.profiles(); });
        content.addView(profiles);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content height, aligned to the
        // bottom.
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        loading.addView(content, parameters);
        // Retry takes focus so a key or D-pad press lands on it first.
        retry.requestFocus();
    }

    /**
     * Covers the whole decor view with an opaque, clickable view while a live activity starts. The
     * cover applies to "LiveActivity", or in the portrait-mobile layout to the three mobile and
     * channel variants. It is skipped under the IBO skin or when liveScreens already holds this
     * activity.
     */
    static void coverLiveEntry(Activity activity) {
        String name = activity.getClass().getSimpleName();
        boolean standard = name.equals("LiveActivity");
        boolean mobile = PortraitMobile.selected(activity) && (name.equals("LiveMobileActivity")
                || name.equals("LiveChannelActivity") || name.equals("LiveChannelMobileActivity"));
        if ((!standard && !mobile) || MultiSkin.isIbo(activity)
                || RokuSkin.liveScreens.containsKey(activity)) return;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // The tag check keeps repeated calls from stacking a second cover.
        if (root.findViewWithTag("atv-live-entry-cover") != null) return;
        View cover = new View(activity);
        cover.setTag("atv-live-entry-cover");
        cover.setBackgroundColor(RokuSkin.BG);
        cover.setClickable(true);
        // Elevation of 60dp draws the cover above the other decor children, and being clickable
        // lets it absorb touches meant for the views beneath.
        cover.setElevation(dp(activity, 60));
        root.addView(cover, new ViewGroup.LayoutParams(-1, -1));
        android.util.Log.d("ATV-LiveEntry", "Cover attached");
        // The cover is removed after 2500ms even if liveReady never runs.
        cover.postDelayed(() -> removeCover(cover), 2500);
    }

    static void liveReady(Activity activity) {
        View cover = activity.getWindow().getDecorView()
                .findViewWithTag("atv-live-entry-cover");
        if (cover == null) return;
        // Removal waits for the next animation frame instead of happening inline.
        cover.postOnAnimation(() -> {
            removeCover(cover);
            android.util.Log.d("ATV-LiveEntry", "Guide visible");
        });
    }

    /**
     * Checking the parent lets both the timer and liveReady call this without failing on the
     * second call.
     */
    private static void removeCover(View cover) {
        if (cover.getParent() instanceof ViewGroup) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
    }

    /**
     * Rounds value times density; for example, 18 at density 2.625 gives 47.25, which rounds to
     * 47px.
     */
    static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
