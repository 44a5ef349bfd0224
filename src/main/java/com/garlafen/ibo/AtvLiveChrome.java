package com.garlafen.ibo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Live TV chrome shared by the screens: nav pills, the category list and the parental PIN. */
final class AtvLiveChrome {
    /**
     * Scale against the 960x540 design grid with the smaller ratio, e.g. 1920x1080 gives 2.0.
     */
    static float scale(Context c) { DisplayMetrics m = c.getResources().getDisplayMetrics(); return Math.min(m.widthPixels / 960f, m.heightPixels / 540f); }

    /**
     * Position of the adult category whose PIN was given on this screen. Weak keys drop it with the
     * activity.
     */
    static final Map<Activity, Integer> unlocked = new WeakHashMap<>();
    static final Map<Activity, Dialog> prompts = new WeakHashMap<>();

    /**
     * A confirmed adult category asks for the parental PIN before the skin shows it; until then
     * this returns true and the caller keeps its current view. The right PIN unlocks the
     * category's previews and confirms it again, which now passes. A category that is not adult
     * locks the previews again. While a prompt is open, further confirmations only wait.
     */
    static boolean waitForAdultCategory(final Activity activity) {
        final int requested = AtvAdultChannels.requestedAdultCategory(activity);
        if (requested < 0) { unlocked.remove(activity); AtvAdultChannels.clearPreviewUnlock(activity); return false; }
        Integer given = unlocked.get(activity);
        if (given != null && given == requested && AtvAdultChannels.isCurrentCategory(activity, requested)) return false;
        Dialog open = prompts.get(activity); if (open != null && open.isShowing()) return true;
        Log.i("ATV-AdultChannels", "Live category waits for the parental PIN");
        promptPin(activity, () -> {
            // The request may have moved to another category while the PIN was typed.
            if (AtvAdultChannels.requestedAdultCategory(activity) != requested) return;
            unlocked.put(activity, requested); AtvAdultChannels.unlockPreview(activity, requested);
            if (AtvAdultChannels.isCurrentCategory(activity, requested)) RokuSkin.liveCategoryConfirmed(activity);
        });
        return true;
    }

    /**
     * The PIN is the host's parent_control setting (AtvAdultChannels.pin). A wrong entry clears the
     * field and keeps the dialog; without a readable PIN every entry is refused.
     */
    static void promptPin(final Activity a, final Runnable success) {
        if (a.isFinishing() || a.isDestroyed()) return;
        final Dialog dialog = new Dialog(a); final EditText pin = new EditText(a); pin.setSingleLine(true);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        Button ok = new Button(a); LinearLayout panel = pinPanel(dialog, pin, ok);
        final Runnable submit = () -> {
            String saved = AtvAdultChannels.pin(a);
            if (saved == null || !saved.equals(pin.getText().toString())) { pin.setText(""); pin.requestFocus(); pin.setError("PIN incorrecto"); return; }
            dialog.dismiss(); success.run();
        };
        ok.setOnClickListener(v -> submit.run());
        pin.setOnEditorActionListener((v, action, event) -> { if (action != EditorInfo.IME_ACTION_DONE) return false; submit.run(); return true; });
        dialog.setContentView(panel); prompts.put(a, dialog); pin.requestFocus(); dialog.show(); sizePin(dialog, panel);
    }

    /**
     * Nav button background. StateListDrawable takes the first matching set, so focused and
     * pressed stay above selected, and the empty set comes last. The 17-unit radius makes a pill of
     * the 33-unit rows.
     */
    static StateListDrawable menuPill(float s) {
        StateListDrawable pill = new StateListDrawable(); float radius = 17 * s;
        pill.addState(new int[]{android.R.attr.state_focused}, RokuSkin.shape(RokuSkin.RED, RokuSkin.RED, radius));
        pill.addState(new int[]{android.R.attr.state_pressed}, RokuSkin.shape(RokuSkin.RED, RokuSkin.RED, radius));
        pill.addState(new int[]{android.R.attr.state_selected}, RokuSkin.shape(RokuSkin.THEME_SELECTED, 0, radius));
        pill.addState(new int[0], RokuSkin.shape(0, 0, radius));
        return pill;
    }

    /**
     * The host's category list after LiveScreen moved it into its own layer: no host background,
     * scroll bar or overscroll glow, and focus goes to the rows rather than the list.
     */
    static void categories(View list) {
        if (list == null) return; float s = scale(list.getContext());
        list.setBackgroundColor(0); list.setVerticalScrollBarEnabled(false); list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setPadding((int) (4 * s), (int) (4 * s), (int) (6 * s), (int) (4 * s));
        if (list instanceof ViewGroup) { ViewGroup group = (ViewGroup) list; group.setClipToPadding(false); group.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); }
    }

    /**
     * One category row: the focused row gets the accent outline, and the category whose channels
     * are shown (host category_pos) a quiet fill with its name in the accent.
     */
    static void categoryRow(View row, TextView name, float s) {
        boolean current = false; Activity a = AtvNavigationMotion.activity(row.getContext());
        if (a != null && row.getParent() instanceof RecyclerView) current = AtvAdultChannels.isCurrentCategory(a, ((RecyclerView) row.getParent()).getChildAdapterPosition(row));
        StateListDrawable states = new StateListDrawable(); float radius = 6 * s;
        states.addState(new int[]{android.R.attr.state_focused}, RokuSkin.shape(RokuSkin.THEME_SELECTED, RokuSkin.RED, radius));
        states.addState(new int[0], RokuSkin.shape(current ? 0xFF1A1D20 : 0, 0, radius));
        row.setBackground(states);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); name.setPadding((int) (10 * s), 0, (int) (8 * s), 0);
        if (current) name.setTextColor(RokuSkin.RED);
    }

    /**
     * Tuning a protected channel makes the host ask for its parental PIN; that dialog is given the
     * skin's look once it shows. Channels that need no PIN, or whose category is already unlocked,
     * change nothing.
     */
    static void styleAdultChannelPin(Activity activity, Object channel) {
        if (!AtvAdultChannels.protectedPreview(channel) || AtvAdultChannels.allowPreview(activity, channel)) return;
        styleHostPin(activity);
    }

    /**
     * The content of a PIN dialog: title, help, the field and the button, in a rounded panel. Must
     * run before dialog.setContentView, because the title bar is removed here.
     */
    static LinearLayout pinPanel(Dialog dialog, EditText pin, Button ok) {
        Context c = dialog.getContext(); Activity a = AtvNavigationMotion.activity(c); float s = scale(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(c); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding((int) (22 * s), (int) (18 * s), (int) (22 * s), (int) (18 * s));
        panel.setBackground(RokuSkin.shape(RokuSkin.PANEL, 0xff39424a, 14 * s));
        TextView title = words(a, c, "Contenido protegido", 17 * s, RokuSkin.WHITE); panel.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView help = words(a, c, "Escribe el PIN parental de cuatro dígitos.", 11 * s, RokuSkin.SOFT); help.setPadding(0, (int) (6 * s), 0, (int) (12 * s)); panel.addView(help, new LinearLayout.LayoutParams(-1, -2));
        pin.setHint("PIN"); pin.setGravity(Gravity.CENTER); pin.setTextColor(RokuSkin.WHITE); pin.setHintTextColor(RokuSkin.SOFT); pin.setLetterSpacing(.3f);
        pin.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * s); pin.setBackground(RokuSkin.focus()); if (a != null) pin.setTypeface(RokuSkin.type(a));
        panel.addView(pin, new LinearLayout.LayoutParams(-1, (int) (44 * s)));
        ok.setText("Desbloquear"); ok.setAllCaps(false); ok.setTextColor(RokuSkin.WHITE); ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s); ok.setStateListAnimator(null); ok.setElevation(0); ok.setFocusable(true);
        ok.setPadding((int) (12 * s), 0, (int) (12 * s), 0); if (a != null) { ok.setTypeface(RokuSkin.type(a)); ok.setBackground(RokuSkin.roundedAction(a)); }
        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(-1, (int) (38 * s)); button.topMargin = (int) (12 * s); panel.addView(ok, button);
        return panel;
    }

    /**
     * After show(): a transparent window 340 units wide, as tall as the panel measures at that
     * width, dimmed behind and resized by the keyboard.
     */
    static void sizePin(Dialog dialog, LinearLayout panel) {
        Window window = dialog.getWindow(); if (window == null) return; float s = scale(dialog.getContext());
        int width = (int) (340 * s);
        panel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        window.setBackgroundDrawable(new ColorDrawable(0)); window.setLayout(width, panel.getMeasuredHeight()); window.setGravity(Gravity.CENTER);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.6f);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    static TextView words(Activity a, Context c, String value, float px, int color) {
        TextView v = new TextView(c); v.setText(value); v.setTextColor(color); v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px); if (a != null) v.setTypeface(RokuSkin.type(a)); return v;
    }

    /**
     * The host's PIN dialog is not handed to the skin, so the windows that appear after this call
     * are searched: a window of this activity, other than its own, holding a text field. It is
     * looked for on the next frames, up to 8 times 120 ms.
     */
    static void styleHostPin(final Activity activity) {
        final Set<View> before = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>()); before.addAll(windows(activity));
        RokuSkin.main.post(new Runnable() { int tries; public void run() {
            if (activity.isFinishing()) return;
            for (View root : windows(activity)) if (!before.contains(root) && field(root) != null) { stylePinWindow(activity, root); return; }
            if (++tries < 8) RokuSkin.main.postDelayed(this, 120);
        }});
    }

    /**
     * Root views of the shown windows that belong to this activity, without its own window. Read
     * from WindowManagerGlobal; if that is not reachable the list is empty and nothing is styled.
     */
    static List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object manager = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews"); views.setAccessible(true);
            for (Object view : new ArrayList<Object>((List<?>) views.get(manager)))
                if (view instanceof View && view != activity.getWindow().getDecorView() && AtvNavigationMotion.activity(((View) view).getContext()) == activity && ((View) view).isShown()) roots.add((View) view);
        } catch (Exception e) { Log.w("ATV-AdultChannels", "Dialog windows unavailable"); }
        return roots;
    }

    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { EditText found = field(((ViewGroup) view).getChildAt(i)); if (found != null) return found; }
        return null;
    }

    /**
     * Same treatment as the track dialogs (dark rounded window, light text, accent focus), with
     * the PIN field centred and framed like the skin's own fields.
     */
    static void stylePinWindow(Activity activity, View root) {
        float s = scale(activity);
        root.setBackground(RokuSkin.shape(0xF0090A0B, 0xFF111315, 12 * s));
        RokuSkin.styleTrackTree(activity, root);
        EditText pin = field(root); pin.setGravity(Gravity.CENTER); pin.setBackground(RokuSkin.focus()); pin.setHintTextColor(RokuSkin.SOFT);
        if ((pin.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) pin.setLetterSpacing(.3f);
        pin.requestFocus();
        Log.i("ATV-AdultChannels", "Parental PIN dialog styled");
    }
}
