/*
 * Builds a focus-driven dialog that lists the live player's audio or subtitle tracks and switches
 * between them. show reads the selector's current mapped track info by reflection, keeps only
 * renderers of the requested kind, and adds one button per track through add, using active to put
 * a check mark on the row that is playing. Pressing a row calls select, which rebuilds the
 * selector parameters and closes the dialog. While the dialog is open the owner's panel is hidden,
 * and it comes back on dismiss.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class LiveTrackWindow {
    static void show(final RokuSkin.LiveScreen owner, final boolean subtitles) {
        final Activity activity = owner.a;
        final float scale = owner.s;
        final Dialog trackDialog = new Dialog(activity);
        trackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(18 * scale), (int)(18 * scale), (int)(18 * scale), (int)(18 * scale));
        layout.setBackground(RokuSkin.shape(0xf2080a0d, 0xff343b43, 10 * scale));
        final TextView title = new TextView(activity);
        title.setText(subtitles ? "Subtítulos" : "Audio");
        title.setTextColor(RokuSkin.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19 * scale);
        title.setPadding(0, 0, 0, (int)(12 * scale));
        layout.addView(title);
        final ScrollView scroll = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Width -1 matches the parent and height -2 wraps the content; the height is capped later,
        // once the real height is known.
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        try {
            final Object selector = RokuSkin.get(activity, "trackSelector");
            Object mapped = RokuSkin.call(selector, "getCurrentMappedTrackInfo");
            // index counts only real track rows across every matching renderer, so the
            // "Desactivados" row never counts. It numbers the unnamed "Pista N" labels and decides
            // whether the empty message is shown.
            int index = 0;
            if (mapped != null) {
                for (int renderer = 0; renderer < (Integer)RokuSkin.call(mapped, "getRendererCount"); renderer++) {
                    int type = (Integer)RokuSkin.invoke(mapped, "getRendererType", new Class<?>[]{int.class}, renderer);
                    // Renderer type 3 is text, 1 is audio
                    if (type != (subtitles ? 3 : 1)) continue;
                    final Object groups = RokuSkin.invoke(mapped, "getTrackGroups", new Class<?>[]{int.class}, renderer);
                    if (subtitles) {
                        // Loop variables are copied into finals so each Runnable keeps the
                        // renderer it was built for; the same is done for group and track below.
                        final int currentRenderer = renderer;
                        // Group and track -1 stand for "off". active treats this row as current
                        // when the renderer is disabled or has no selection.
                        add(list, "Desactivados" + (active(activity, selector, groups, currentRenderer, -1, -1) ? "   ✓" : ""),
                            scale, new Runnable() { public void run() { select(activity, selector, groups, currentRenderer, -1, -1, trackDialog); }});
                    }
                    // The number of groups is read from the public length field of the group array
                    // by reflection.
                    for (int group = 0; group < groups.getClass().getField("length").getInt(groups); group++) {
                        final Object trackGroup = RokuSkin.invoke(groups, "get", new Class<?>[]{int.class}, group);
                        for (int track = 0; track < trackGroup.getClass().getField("length").getInt(trackGroup); track++) {
                            Object format = RokuSkin.invoke(trackGroup, "getFormat", new Class<?>[]{int.class}, track);
                            // String.valueOf turns a null field into the text "null", which is why
                            // the checks below compare against "null" as well as empty.
                            String language = String.valueOf(format.getClass().getField("language").get(format));
                            String label = String.valueOf(format.getClass().getField("label").get(format));
                            if (label.equals("null") || label.isEmpty()) {
                                // Fallback label: with no language, or "und", the third unnamed
                                // track becomes "Pista 3". Otherwise the language code is shown as
                                // its Spanish name, so "en" gives "inglés".
                                label = (language.equals("null") || language.equals("und")) ? "Pista " + (index + 1)
                                    : new Locale(language).getDisplayLanguage(new Locale("es"));
                            }
                            if (!subtitles) {
                                int channels = format.getClass().getField("channelCount").getInt(format);
                                // Audio only: 1 channel gives "Mono", 2 gives "Estéreo", 6 gives
                                // "6 canales". A count of 0 or less adds nothing.
                                if (channels > 0) label += " · " + (channels == 1 ? "Mono" : channels == 2 ? "Estéreo"
                                    : channels + " canales");
                            }
                            final int currentRenderer = renderer;
                            final int currentGroup = group;
                            final int currentTrack = track;
                            // The check mark is fixed when the row is built. The list is never
                            // refreshed, because a successful selection closes the dialog.
                            add(list, label + (active(activity, selector, groups, currentRenderer, currentGroup, currentTrack) ?
                                "   ✓" : ""), scale, new Runnable() { public void run() {
                                    select(activity, selector, groups, currentRenderer, currentGroup, currentTrack, trackDialog);
                            }});
                            index++;
                        }
                    }
                }
            }
            // This also runs when mapped is null or no renderer matches. For subtitles the message
            // can appear under an existing "Desactivados" row.
            if (index == 0) {
                TextView empty = new TextView(activity);
                empty.setText(subtitles ? "Este canal no ofrece subtítulos" : "No hay pistas de audio disponibles todavía");
                empty.setTextColor(RokuSkin.SOFT);
                empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * scale);
                empty.setPadding(0, 0, 0, (int)(18 * scale));
                list.addView(empty);
            }
        } catch (Exception error) {
            // Reached when any reflective lookup or cast fails, for example before the player or
            // selector exists. The rows added so far stay in place.
            TextView empty = new TextView(activity);
            empty.setText("Las pistas estarán disponibles al iniciar el canal");
            empty.setTextColor(RokuSkin.SOFT);
            list.addView(empty);
            Log.w("ATV-LiveTracks", "Track list", error);
        }
        // Added after the try block so a close button is present in every outcome.
        add(list, "Cerrar", scale, new Runnable() { public void run() { trackDialog.dismiss(); }});
        trackDialog.setContentView(layout);
        Window window = trackDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.getAttributes().dimAmount = 0.22f;
        window.setAttributes(window.getAttributes());
        // The panel is hidden before the dialog shows. The dismiss listener turns panel navigation
        // back on, whether the dialog closes through a row, "Cerrar" or back.
        owner.hidePanel();
        trackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface ignored) { owner.panelNavigation = true; owner.showPanel(); }
        });
        trackDialog.show();
        // Fixes the width at 340 scaled pixels once the window is shown, and lets the height wrap.
        window.setLayout((int)(340 * scale), WindowManager.LayoutParams.WRAP_CONTENT);
        // Focuses the first row so remote navigation starts inside the list.
        if (list.getChildCount() > 0) list.getChildAt(0).requestFocus();
        // Posted so it runs after layout, when the real height is known. On a 1080-pixel display
        // the list is capped at 669 pixels (1080 × 0.62) and scrolls beyond that.
        scroll.post(new Runnable() { public void run() {
            if (scroll.getHeight() > activity.getResources().getDisplayMetrics().heightPixels * 0.62f) {
                scroll.getLayoutParams().height = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.62f);
                scroll.requestLayout();
            }
        }});
    }
    /**
     * Appends one full-width row 37 scaled pixels high with a 5-pixel gap below. It is red while
     * focused and dark otherwise, and runs action on click.
     */
    static void add(LinearLayout list, String text, float scale, final Runnable action) {
        Button button = new Button(list.getContext());
        button.setText(text);
        button.setAllCaps(false);
        // Focusable in touch mode, so the focused red state can show and requestFocus works for
        // the first row.
        button.setFocusableInTouchMode(true);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setTextColor(RokuSkin.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * scale);
        button.setPadding((int)(12 * scale), 0, (int)(12 * scale), 0);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, RokuSkin.shape(RokuSkin.RED, 0, 5 * scale));
        state.addState(new int[0], RokuSkin.shape(0xff151d23, 0, 5 * scale));
        button.setBackground(state);
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { action.run(); }});
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, (int)(37 * scale));
        params.bottomMargin = (int)(5 * scale);
        list.addView(button, params);
    }
    /**
     * Decides whether a row matches what the player is using now. Any reflective failure returns
     * false, so that row just gets no check mark.
     */
    static boolean active(Activity activity, Object selector, Object groups, int renderer, int group, int track) {
        try {
            Object parameters = RokuSkin.call(selector, "getParameters");
            Object player = RokuSkin.get(activity, "player");
            Class<?> playerClass = Class.forName("com.google.android.exoplayer2.ExoPlayer");
            // Takes the player's current selection for this renderer; it is null when the renderer
            // plays nothing.
            Object selections = RokuSkin.invoke(playerClass.getMethod("getCurrentTrackSelections").invoke(player),
                "get", new Class<?>[]{int.class}, renderer);
            boolean disabled = Boolean.TRUE.equals(RokuSkin.invoke(parameters, "getRendererDisabled", new Class<?>[]{int.class}, renderer));
            // The "off" row (group < 0) is current when the renderer is disabled or nothing is
            // selected.
            if (group < 0) return disabled || selections == null;
            if (disabled || selections == null) return false;
            Object selectedGroup = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelection")
                .getMethod("getTrackGroup").invoke(selections);
            Object currentGroup = RokuSkin.invoke(groups, "get", new Class<?>[]{int.class}, group);
            int selected = (Integer)Class.forName("com.google.android.exoplayer2.trackselection.ExoTrackSelection")
                .getMethod("getSelectedIndexInTrackGroup").invoke(selections);
            // A track row is current only when its group equals the selected group and its index
            // is the selected index in that group.
            return selectedGroup.equals(currentGroup) && track == selected;
        } catch (Exception ignored) { return false; }
    }
    /**
     * Applies a choice by building new parameters from the current ones. group < 0 turns the
     * renderer and its track type off; any other value turns them on and pins exactly one track.
     */
    static void select(Activity activity, Object selector, Object groups, int renderer, int group, int track, Dialog dialog) {
        try {
            Object builder = RokuSkin.call(selector, "buildUponParameters");
            // The renderer type is read again from the current mapped info, so
            // setTrackTypeDisabled gets the same audio or text type the list was filtered by.
            int type = (Integer)RokuSkin.invoke(RokuSkin.call(selector, "getCurrentMappedTrackInfo"), "getRendererType",
                new Class<?>[]{int.class}, renderer);
            RokuSkin.invoke(builder, "setTrackTypeDisabled", new Class<?>[]{int.class, boolean.class}, type, group < 0);
            RokuSkin.invoke(builder, "setRendererDisabled", new Class<?>[]{int.class, boolean.class}, renderer, group < 0);
            // Old overrides for this renderer are cleared first, so choosing "off" leaves none
            // behind and a new pick replaces the old one.
            RokuSkin.invoke(builder, "clearSelectionOverrides", new Class<?>[]{int.class}, renderer);
            if (group >= 0) {
                Class<?> overrideClass = Class.forName("com.google.android.exoplayer2.trackselection.DefaultTrackSelector$SelectionOverride");
                // The override lists a single track index within the chosen group.
                Object override = overrideClass.getConstructor(int.class, int[].class).newInstance(group, new int[]{track});
                Class<?> groupsClass = Class.forName("com.google.android.exoplayer2.source.TrackGroupArray");
                RokuSkin.invoke(builder, "setSelectionOverride", new Class<?>[]{int.class, groupsClass, overrideClass}, renderer, groups, override);
            }
            Object parameters = RokuSkin.call(builder, "build");
            RokuSkin.invoke(selector, "setParameters", new Class<?>[]{Class.forName(
                "com.google.android.exoplayer2.trackselection.TrackSelectionParameters")}, parameters);
            // The built parameters are also stored on the activity field, next to the selector.
            RokuSkin.set(activity, "trackSelectionParameters", parameters);
            Log.i("ATV-LiveTracks", "selected type=" + type + " group=" + group + " track=" + track);
            // The dialog closes only on success. On failure the toast below shows and the dialog
            // stays open for another try.
            dialog.dismiss();
        } catch (Exception error) {
            RokuSkin.toast(activity, "No se pudo cambiar la pista");
            Log.e("ATV-LiveTracks", "Selection", error);
        }
    }
}
