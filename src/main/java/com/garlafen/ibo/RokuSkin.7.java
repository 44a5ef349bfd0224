package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// This file is an excerpt of the RokuSkin class. It holds the profile picker screen,
// the PIN prompts, focus handling and directional navigation for the on-screen skin.
// Members used here but declared elsewhere in the class:
//   static void applyTheme(Activity activity)
//   static Object invoke(Object target, String methodName, Class<?>[] types, Object... args) throws Exception
//   static Object prefs(Activity activity) throws Exception
//   static SharedPreferences store(Activity activity)
//   static void toast(Activity activity, String message)
//   static GradientDrawable shape(int fill, int stroke, float radius)
//   static void touchFocus(View view)
//   static ImageView asset(Activity activity, String name)
//   static String hash(String text)
//   static boolean inside(View child, View container)
//   void add(FrameLayout layout, View view, float x, float y, float width, float height)
//   TextView label(String text, int size, int color)
//   Button btn(String text, Runnable action)
//   boolean inNav(View view)
//   void expandNav(boolean navExpanded)
//   void contentFocus(View view)
//   void nativeRoute(String route)
//   void appendCatalog()
//   JSONArray profileList()
//   static class Item
public final class RokuSkin {
    static int BG = 0xFF08090A;
    static int RED = 0xFFC21807;
    static int SOFT = 0xFFB8BDC3;
    static int PANEL = 0xFF111315;
    static int THEME_SELECTED = 0xFF111315;
    static boolean profileChosen;
    static boolean profilesOnReturn;

    static class Screen {
        Activity a; FrameLayout body; final List<LinearLayout> homeRows = new ArrayList<>();
        final List<HorizontalScrollView> homeShelves = new ArrayList<>();
        int catalogLoaded;
        boolean firstCatalogSelection;
        View categoryFocus;
        int selectedNav; GridLayout catalogGrid; ScrollView homeScroll; Button homeWatch; View lastContentFocus;
        FrameLayout layer; String restoreFocus = "";
        Button[] navButtons = new Button[8]; String profile, route = "home";
        float s; ReportSearch searchScreen;
        void profiles() {
            HomeWarmup.background(a);
            if (DeviceChoice.show(this)) return;
            if (MobileSkin.profiles(this)) return;
            // The route is set before focus() runs, so the focus walk uses the layer.
            MultiSkin.overlay(this); route = "profiles"; layer.removeAllViews(); layer.setBackgroundColor(BG);
            add(layer, asset(a, "logo.png"), 380, 10, 200, 155);
            TextView q = label("¿Quién está viendo?", 24, 0xFFF4F5F7); q.setGravity(Gravity.CENTER); add(layer, q, 200, 165, 560, 48);
            JSONArray profs = profileList();
            HorizontalScrollView scroll = new HorizontalScrollView(a);
            // Fill viewport lets the centered row center a few cards instead of packing them left.
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER); scroll.setFillViewport(true); scroll.addView(row);
            for (int i = 0; i < profs.length(); i++) {
                JSONObject p = profs.optJSONObject(i); if (p == null) continue;
                LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setFocusable(true);
                // A missing or non-positive avatar uses 1; the file name is zero-padded to three
                // digits, e.g. 7 gives avatar-007.png.
                touchFocus(card); card.setClickable(true); card.setBackgroundColor(Color.TRANSPARENT); FrameLayout avatar = new FrameLayout(a); avatar.setPadding((int) (4 * s), (int) (4 * s), (int) (4 * s), (int) (4 * s)); avatar.setBackground(shape(0xFF557785, RED, 1000)); avatar.setClipToOutline(true); int av = p.optInt("avatar", 1); if (av <= 0) av = 1; View face; FrameLayout.LayoutParams ip;
                if (av > 0) { face = asset(a, String.format(Locale.ROOT, "avatar-%03d.png", av)); ip = new FrameLayout.LayoutParams(-1, -1); }
                else { TextView init = label(p.optString("name", "P").substring(0, 1).toUpperCase(Locale.ROOT), 44, 0xFFF4F5F7); face = init; init.setGravity(Gravity.CENTER); ip = new FrameLayout.LayoutParams(-1, -1); }
                avatar.addView(face, ip);
                card.addView(avatar, new LinearLayout.LayoutParams((int) (92 * s), (int) (92 * s))); TextView name = label(p.optString("name"), 18, 0xFFF4F5F7); name.setGravity(Gravity.CENTER); name.setPadding(0, (int) (9 * s), 0, 0); card.addView(name);
                card.setOnFocusChangeListener((v, focused) -> { avatar.setBackground(shape(focused ? THEME_SELECTED : PANEL, focused ? 0xFFF4F5F7 : RED, 1000)); v.setScaleX(focused ? 1.06f : 1f); v.setScaleY(focused ? 1.06f : 1f); });
                card.setOnClickListener(v -> selectProfile(p)); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams((int) (140 * s), (int) (150 * s)); cp.rightMargin = (int) (20 * s); row.addView(card, cp);
            }
            LinearLayout add = new LinearLayout(a); add.setOrientation(LinearLayout.VERTICAL); add.setGravity(Gravity.CENTER); add.setFocusable(true);
            touchFocus(add); add.setClickable(true); add.setContentDescription("Añadir perfil"); TextView plus = label("+", 44, 0xFFF4F5F7); plus.setGravity(Gravity.CENTER); plus.setBackground(shape(PANEL, SOFT, 1000 * s));
            add.addView(plus, new LinearLayout.LayoutParams((int) (92 * s), (int) (92 * s))); TextView add2 = label("Añadir perfil", 18, 0xFFF4F5F7); add2.setGravity(Gravity.CENTER); add2.setPadding(0, (int) (9 * s), 0, 0); add.addView(add2);
            add.setOnFocusChangeListener((v, on) -> { plus.setBackground(shape(on ? THEME_SELECTED : PANEL, on ? 0xFFF4F5F7 : SOFT, 1000 * s)); v.setScaleX(on ? 1.06f : 1f); v.setScaleY(on ? 1.06f : 1f); });
            add.setOnClickListener(v -> editProfile(null)); row.addView(add, new LinearLayout.LayoutParams((int) (140 * s), (int) (150 * s)));
            add(layer, scroll, 130, 235, 700, 160);
            add(layer, btn("Editar perfiles", () -> ProfileEditor.chooseProfile(this)), 299, 417, 175, 32);
            add(layer, btn("Cerrar sesión", () -> new AlertDialog.Builder(a).setTitle("Cerrar sesión")
                    .setMessage("¿Quieres salir de esta cuenta en este dispositivo?")
                    .setPositiveButton("Cerrar sesión", (d, w) -> {
                        try {
                            // Runs in order; if a later step throws, the earlier ones stay done
                            // and only the toast is shown.
                            invoke(prefs(a), "setSharedPreferenceLoginModel", new Class[]{Class.forName("com.flextv.livestore.models.LoginModel")}, new Object[]{null});
                            a.getSharedPreferences("atv_session", Activity.MODE_PRIVATE).edit().putBoolean("ready", false).apply();
                            profileChosen = false;
                            Intent manual = new Intent();
                            manual.setClassName(a, "com.garlafen.ibo.MacLoginActivity");
                            manual.putExtra("manual_login", true);
                            manual.putExtra("force_login", true);
                            // Clears the task so back cannot return to the signed-out screens.
                            manual.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            a.startActivity(manual);
                        } catch (Exception e) {
                            toast(a, "No se pudo cerrar la sesión.");
                        }
                    }).setNegativeButton("Cancelar", null).show()), 486, 417, 175, 32);
            focus();
        }
        void selectProfile(JSONObject p) {
            Runnable go = () -> {
                // Saves the profile id, its child flag and its theme, keeping the current
                // interfaceColor when the profile has no theme.
                profile = p.optString("id"); store(a).edit().putString("profile", profile)
                        .putBoolean("child-" + profile, p.optBoolean("child", false))
                        .putString("interfaceColor", p.optString("theme", store(a).getString("interfaceColor", "red"))).apply(); applyTheme(a); profileChosen = true; profilesOnReturn = false;
                // The startLive preference skips home and opens live TV directly.
                if (store(a).getBoolean("startLive", false)) nativeRoute("LiveActivity"); else HomeWarmup.enter(this);
            };
            // Profiles without a PIN open directly.
            if (p.optString("pin").isEmpty()) { go.run(); return; }
            // Input type 18 is a numeric password field. The stored PIN is compared against
            // hash(id + ":" + entry), so equal PINs give different hashes per profile.
            EditText pin = new EditText(a); pin.setInputType(18); new AlertDialog.Builder(a).setTitle("PIN de " + p.optString("name")).setView(pin).setPositiveButton("Entrar", (d, w) -> { if (hash(p.optString("id") + ":" + pin.getText().toString()).equals(p.optString("pin"))) go.run(); else toast(a, "PIN incorrecto"); }).setNegativeButton("Cancelar", null).show();
        }
        void editProfile(JSONObject existing) {
            if (existing != null && !existing.optString("pin").isEmpty()) {
                // An existing profile with a PIN must be verified before its form opens; a new
                // profile (null) goes straight to the form.
                EditText current = new EditText(a); current.setInputType(18); new AlertDialog.Builder(a).setTitle("PIN actual").setView(current).setPositiveButton("Continuar", (d, w) -> { if (hash(existing.optString("id") + ":" + current.getText()).equals(existing.optString("pin"))) profileForm(existing); else toast(a, "PIN incorrecto"); }).setNegativeButton("Cancelar", null).show();
            } else profileForm(existing);
        }
        void profileForm(JSONObject old) {
            ProfileEditor.show(this, old);
        }
        void focus() {
            if (MultiSkin.focusNative(this)) return;
            List<View> directions = new ArrayList<>();
            focusables(route.equals("profiles") ? layer : body, directions);
            View best = null;
            for (View view : directions) {
                // An exact content-description match with restoreFocus wins at once; otherwise the
                // first clickable view found is kept.
                if (view.getContentDescription() != null && view.getContentDescription().toString().equals(restoreFocus)) { best = view; break; }
                if (best == null && view.isClickable()) best = view;
            }
            // On movie and series screens the first grid item replaces any pick that is not a
            // restoreFocus match.
            if ((route.equals("movie") || route.equals("series")) && catalogGrid != null && catalogGrid.getChildCount() > 0
                    && (best == null || best.getContentDescription() == null
                    || !best.getContentDescription().toString().equals(restoreFocus))) best = catalogGrid.getChildAt(0);
            // One-shot override that beats even a restoreFocus match; the flag is cleared so it
            // applies once.
            if (firstCatalogSelection && catalogGrid != null && catalogGrid.getChildCount() > 0) {
                best = catalogGrid.getChildAt(0);
                firstCatalogSelection = false;
            }
            // The list is not cleared, so get(0) still comes from the first walk when it found
            // anything; the layer walk only matters when that walk came back empty.
            if (best != null) contentFocus(best); else { focusables(layer, directions); if (!directions.isEmpty()) directions.get(0).requestFocus(); }
        }
        void focusables(View v, List<View> out) {
            // Invisible subtrees are skipped whole. A ViewGroup counts only when it is clickable,
            // like the profile cards, while plain containers are only walked through. Depth-first
            // order keeps the list in layout order.
            if (v.getVisibility() != View.VISIBLE) return; if (v.isFocusable() && v.isEnabled() && (!(v instanceof ViewGroup) || v.isClickable())) out.add(v); if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) focusables(g.getChildAt(i), out); }
        }
        void showHomeRow(int row) {
            if (homeScroll == null || row < 0 || row >= homeShelves.size()) return;
            // Scrolls so the shelf sits 26*s below the top, never past 0.
            homeScroll.smoothScrollTo(0, Math.max(0, homeShelves.get(row).getTop() - (int) (26 * s)));
        }
        boolean moveHome(int key, View current) {
            if (!route.equals("home") || inNav(current)) return false;
            if (current == homeWatch) {
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && !homeRows.isEmpty()) {
                    contentFocus(homeRows.get(0).getChildAt(0));
                    showHomeRow(0);
                    return true;
                }
                // Up from the watch button is consumed since nothing sits above it; other keys
                // fall through.
                return key == KeyEvent.KEYCODE_DPAD_UP;
            }
            for (int row = 0; row < homeRows.size(); row++) {
                LinearLayout list = homeRows.get(row);
                if (!inside(current, list)) continue;
                View item = current;
                while (item.getParent() != list && item.getParent() instanceof View) item = (View) item.getParent();
                int column = list.indexOfChild(item);
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int target = row + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                    // Up from the first shelf returns to the watch button and scrolls to the top.
                    if (target < 0) {
                        contentFocus(homeWatch);
                        homeScroll.smoothScrollTo(0, 0);
                    } else if (target < homeRows.size()) {
                        LinearLayout next = homeRows.get(target);
                        // Clamps the column to the last item of a shorter row.
                        contentFocus(next.getChildAt(Math.min(column, next.getChildCount() - 1)));
                        showHomeRow(target);
                    }
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int target = column + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    if (target >= 0 && target < list.getChildCount()) contentFocus(list.getChildAt(target));
                    else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                        expandNav(true);
                        navButtons[0].requestFocus();
                    }
                    return true;
                }
            }
            return false;
        }
        boolean moveCatalogCategories(int key, View current) {
            // Applies only to category chips held directly in a LinearLayout inside a
            // HorizontalScrollView on movie or series.
            if ((!route.equals("movie") && !route.equals("series"))
                    || current.getContentDescription() == null
                    || !current.getContentDescription().toString().startsWith("category:")
                    || !(current.getParent() instanceof LinearLayout)
                    || !(((LinearLayout) current.getParent()).getParent() instanceof HorizontalScrollView)) return false;
            LinearLayout row = (LinearLayout) current.getParent();
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int next = row.indexOfChild(current) + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                if (next >= 0 && next < row.getChildCount()) {
                    categoryFocus = row.getChildAt(next);
                    contentFocus(categoryFocus);
                } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    expandNav(true);
                    navButtons[selectedNav].requestFocus();
                }
                return true;
            }
            if (key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            // Remembered so up from the grid's first row can come back to this chip.
            categoryFocus = current;
            if (catalogGrid != null && catalogGrid.getChildCount() > 0) contentFocus(catalogGrid.getChildAt(0));
            return true;
        }
        void move(int key) {
            // Skin and screen handlers get the key first, in this order; any that consumes it ends
            // the move.
            if (Atv4kSkin.move(this, key)) return;
            if (route.equals("settings-detail") && ZenbuSettings.move(a, key)) return;
            if (route.equals("search") && searchScreen != null && searchScreen.move(key)) return;
            // With nothing focused, the key only restores focus and is not applied.
            View current = a.getCurrentFocus(); if (current == null) { focus(); return; }
            if (moveCatalogCategories(key, current)) return;
            if (moveHome(key, current)) return;
            boolean inNav = inNav(current);
            if (inNav) {
                // Falls back to selectedNav when focus is inside the menu but not on one of its
                // buttons. Up and down clamp at both ends without wrapping.
                int live = selectedNav; for (int i = 0; i < navButtons.length; i++) if (navButtons[i] == current) live = i;
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { navButtons[Math.max(0, Math.min(navButtons.length - 1, live + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)))].requestFocus(); return; }
                // Returns to the last content view only if it is still attached; every other key
                // is consumed while in the menu.
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (lastContentFocus != null && lastContentFocus.isAttachedToWindow()) contentFocus(lastContentFocus); else focus(); }
                return;
            }
            // Recorded before moving so right from the menu can return here.
            lastContentFocus = current;
            if ((route.equals("movie") || route.equals("series")) && catalogGrid != null && inside(current, catalogGrid) && key == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down from a grid item jumps 7 children ahead and the up branch steps back by the
                // same 7, so both must change together. More items are appended when the target
                // reaches the loaded count; if it still does not exist, the geometric search below
                // takes over.
                int index = catalogGrid.indexOfChild(current) + 7;
                if (index >= catalogLoaded) appendCatalog();
                if (index < catalogGrid.getChildCount()) { contentFocus(catalogGrid.getChildAt(index)); return; }
            }
            if ((route.equals("movie") || route.equals("series")) && catalogGrid != null && inside(current, catalogGrid) && key == KeyEvent.KEYCODE_DPAD_UP) {
                int index = catalogGrid.indexOfChild(current);
                // Only indexes 0 to 6 go back to the remembered category chip; anything lower in
                // the grid moves up 7.
                if (index >= 7) { contentFocus(catalogGrid.getChildAt(index - 7)); return; }
                if (categoryFocus != null) { contentFocus(categoryFocus); return; }
            }
            Rect r = new Rect(); current.getGlobalVisibleRect(r); float cx = r.centerX(), cy = r.centerY();
            View best = null; float score = Float.MAX_VALUE; List<View> all = new ArrayList<>(); focusables(route.equals("profiles") ? layer : body, all);
            // Scores each candidate by its distance along the pressed direction plus four times
            // its sideways offset, and skips anything 4 px or less ahead or under 6 px visible.
            // Example: 100 ahead and 20 aside scores 180, so a view 150 ahead and in line (150)
            // wins.
            for (View candidate : all) { if (candidate == current) continue; Rect cr = new Rect(); if (!candidate.getGlobalVisibleRect(cr) || cr.width() < 6 || cr.height() < 6) continue; float dx = cr.centerX() - cx, dy = cr.centerY() - cy; float primary = key == KeyEvent.KEYCODE_DPAD_RIGHT ? dx : key == KeyEvent.KEYCODE_DPAD_LEFT ? -dx : key == KeyEvent.KEYCODE_DPAD_DOWN ? dy : -dy; float sec = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT ? Math.abs(dy) : Math.abs(dx); if (primary <= 4) continue; float weighted = primary + sec * 4f; if (weighted < score) { score = weighted; best = candidate; } }
            if (best != null) contentFocus(best);
            else if (key == KeyEvent.KEYCODE_DPAD_LEFT && !route.equals("profiles") && !MultiSkin.settingsOnly(this)) {
                expandNav(true);
                if (!Atv4kSkin.focusNavigation(this))
                    navButtons[selectedNav].requestFocus();
            }
            else { for (ViewParent parent = current.getParent(); parent instanceof View; parent = parent.getParent()) { if (parent instanceof ScrollView && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) { ((ScrollView) parent).smoothScrollBy(0, (int) ((key == KeyEvent.KEYCODE_DPAD_DOWN ? 130 : -130) * s)); return; } if (parent instanceof HorizontalScrollView && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) { ((HorizontalScrollView) parent).smoothScrollBy((int) ((key == KeyEvent.KEYCODE_DPAD_RIGHT ? 130 : -130) * s), 0); return; } } }
        }
        void open(Item i) {
            AtvAdultCatalog.open(this, i, false);
        }
        void openPlayback(Item i) {
            AtvAdultCatalog.open(this, i, true);
        }
        class RankNumber extends View {
            final Path original; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final RectF bounds = new RectF();
            RankNumber(int rank) { super(a); original = RankGlyphs.get(rank); original.computeBounds(bounds, true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
            @Override protected void onDraw(Canvas canvas) {
                // Scales the glyph to 102*s tall; Math.max keeps an empty path from dividing by
                // zero. Example: a glyph 51 high with s = 1 gives factor 2.
                super.onDraw(canvas); Path p = new Path(original); float factor = 102 * s / Math.max(1f, bounds.height());
                // Moves the glyph's bounds to the origin, scales, then offsets by (2s, 3s).
                android.graphics.Matrix m = new android.graphics.Matrix(); m.setTranslate(-bounds.left, -bounds.top); m.postScale(factor, factor); m.postTranslate(2 * s, 3 * s); p.transform(m);
                // Fills with the background color, then strokes a thin grey outline on top.
                paint.setStyle(Paint.Style.FILL); paint.setColor(BG); canvas.drawPath(p, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(1.2f * s); paint.setColor(0xFF686868); canvas.drawPath(p, paint);
            }
        }
    }
}
