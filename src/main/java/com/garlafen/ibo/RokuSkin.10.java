package com.garlafen.ibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import org.json.JSONObject;

public final class RokuSkin {
    /**
     * Packed ARGB colours; they are negative because the alpha byte is set.
     */
    static int RED = -4057081;
    static int SOFT = -4670013;

    static class MoviePlayerScreen {
        final Activity a;
        final float s;
        FrameLayout root;
        FrameLayout panel;
        FrameLayout bar;
        TextView notice;
        TextView controlHint;
        SeekBar progress;
        Button[] buttons;
        int control = 0;
        boolean settingsOpen, firstFrame;
        final List<View> options = new ArrayList<>();
        ScrollView settingsScroll;
        LinearLayout settingsContent;
        TextView settingsHelp;
        final List<LinearLayout> dropdownBodies = new ArrayList<>();
        final Map<LinearLayout, Button> dropdownHeaders = new HashMap<>();
        LinearLayout trackChoices;
        Button trackDisclosure;
        int sizeChoice = 1;
        int bgChoice = 0;
        int colorChoice = 0;
        int heightChoice = 1;
        float subtitleSize = 0.0533f;
        float subtitleBottom = 0.08f;
        int subtitleColor = 0xfff4f5f7;
        int subtitleBg = Color.TRANSPARENT;
        int subtitleEdge = 2;
        final Map<Button, int[]> trackButtons = new HashMap<>();

        /**
         * Returns true when at least one open list was closed. Back uses this so that it first
         * closes a list and only on a later press closes the panel. Focus goes back to the header
         * of each closed list.
         */
        boolean collapseDropdowns() {
            boolean changed = false;
            for (LinearLayout body : dropdownBodies) {
                if (body.getVisibility() == View.VISIBLE) {
                    body.setVisibility(View.GONE);
                    headerState(body, false);
                    Button header = dropdownHeaders.get(body);
                    if (header != null) header.requestFocus();
                    changed = true;
                }
            }
            // The panel is re-measured only when a body was hidden, because closing a list changes
            // the content height.
            if (changed) resizeSettingsPanel();
            return changed;
        }

        void settings(final int section) {
            settingsOpen = true;
            boolean subtitles = section == 3;
            // Every button and list is rebuilt on each open, so maps keyed by the old views are
            // cleared first. The old panel is removed so reopening does not stack panels.
            bar.setVisibility(View.GONE); options.clear();
            trackButtons.clear(); dropdownBodies.clear(); dropdownHeaders.clear();
            if (panel != null) root.removeView(panel);

            panel = new FrameLayout(a);
            panel.setBackground(shape(0xf2080a0d, 0xff343b43, 10 * s));
            panel.setElevation(16 * s);
            root.setBackgroundColor(0x33000000);
            // This size is only a starting point; resizeSettingsPanel replaces it. Its horizontal
            // centre is 315 + 330/2 = 480 units.
            place(root, panel, 315, 175, 330, 190);

            settingsScroll = new ScrollView(a);
            settingsScroll.setVerticalScrollBarEnabled(false);
            place(panel, settingsScroll, 14, 14, 302, 145);
            LinearLayout content = new LinearLayout(a);
            settingsContent = content;
            content.setOrientation(LinearLayout.VERTICAL);
            settingsScroll.addView(content);

            TextView title = textAt(subtitles ? "SUBTÍTULOS" : "AUDIO", 13, RED);
            title.setLetterSpacing(.12f);
            content.addView(title);
            title.setPadding(0, 0, 0, (int)(12 * s));
            trackChoices = dropdown(content, subtitles ? "Pista de subtítulos" : "Pista de audio");
            trackDisclosure = dropdownHeaders.get(trackChoices);
            trackOptions(trackChoices, section);
            if (subtitles) {
                // Each value is an index into its labels, so every lookup array must be the same
                // length as the labels. The choice is stored right away and reread from the same
                // keys elsewhere.
                settingDropdown(content, "Tamaño", new String[]{"Pequeños","Normales","Grandes","Enormes"}, sizeChoice, value -> {
                    sizeChoice = value; store(a).edit().putInt("captionSize", value).apply();
                    subtitleSize = new float[]{.04f, .0533f, .065f, .08f}[value];
                });
                settingDropdown(content, "Fondo", new String[]{"Sombra","Caja","Limpio"}, bgChoice, value -> {
                    bgChoice = value; store(a).edit().putInt("captionBackground", value).apply();
                    // Shadow (0) draws an edge of type 2 with no background. Box (1) draws a
                    // translucent black box with no edge. Plain (2) draws neither.
                    subtitleBg = value == 1 ? 0xcc000000 : Color.TRANSPARENT; subtitleEdge = value == 0 ? 2 : 0;
                });
                settingDropdown(content, "Color", new String[]{"Blanco","Amarillo","Lima","Cian"}, colorChoice, value -> {
                    colorChoice = value; store(a).edit().putInt("captionColor", value).apply();
                    subtitleColor = new int[]{0xfff4f5f7, 0xffffff00, 0xffbfff00, 0xff00ffff}[value];
                });
                settingDropdown(content, "Altura", new String[]{"Bajo","Normal","Alto","Muy alto"}, heightChoice, value -> {
                    heightChoice = value; store(a).edit().putInt("captionHeight", value).apply();
                    subtitleBottom = new float[]{.03f, .08f, .16f, .24f}[value];
                });
            }
            settingsHelp = textAt("OK despliega · Atrás vuelve", 10, SOFT);
            place(panel, settingsHelp, 14, 166, 302, 18);
            // The notice is raised again so the newly added panel does not cover it.
            notice.bringToFront();
            // Checkmarks and header text are set before focus goes to the track header.
            updateTrackSelection();
            trackDisclosure.requestFocus();
            resizeSettingsPanel();
        }

        void resizeSettingsPanel() {
            // The mobile layout does its own sizing when this returns true.
            if (MobileSkin.settingsPanel(this)) return;
            if (panel == null || settingsContent == null || settingsScroll == null || settingsHelp == null) return;
            int contentWidth = (int) (302 * s);
            settingsContent.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The panel fits its content up to a 390-unit cap; 54 units are reserved for the top
            // inset and the help line. For example, 200 units of content gives a 254-unit panel at
            // top (540-254)/2 = 143, a 200-unit scroll area and help text at 224. At the cap, the
            // panel sits at 75 and the content scrolls within 336 units.
            float panelHeight = Math.min(390f, (settingsContent.getMeasuredHeight() / s) + 54f);
            panel.setLayoutParams(pos(315, (540f - panelHeight) / 2f, 330, panelHeight, s));
            settingsScroll.setLayoutParams(pos(14, 14, 302, panelHeight - 54f, s));
            settingsHelp.setLayoutParams(pos(14, panelHeight - 30f, 302, 18, s));
            panel.requestLayout();
        }

        void settingDropdown(LinearLayout parent, final String name, final String[] values, final int current, final IntConsumer action) {
            LinearLayout body = dropdown(parent, name + " · " + values[current]);
            final Button header = dropdownHeaders.get(body);
            for (int i = 0; i < values.length; i++) {
                final int value = i; final String note = name; final String[] labels = values;
                final Button row = option(values[i], i == current, new Runnable() { public void run() {
                    action.accept(value);
                    // A row's child index equals its value only because rows are added in order
                    // and the body holds nothing else.
                    for (int item = 0; item < body.getChildCount(); item++) body.getChildAt(item).setSelected(item == value);
                    header.setText(note + " · " + labels[value] + "  ▾");
                    // The list is closed before focus returns to its header, and the new style is
                    // applied at once.
                    collapseDropdowns(); applySubtitleStyle(); header.requestFocus();
                }});
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, (int)(30 * s));
                layout.bottomMargin = (int)(3 * s); body.addView(row, layout);
            }
        }

        void updateTrackSelection() {
            try {
                Object selector = get(a, "trackSelector");
                Object parameters = call(selector, "getParameters");
                Object tracks = call(selector, "getCurrentMappedTrackInfo");
                Object selections = Class.forName("com.google.android.exoplayer2.ExoPlayer")
                        .getMethod("getCurrentTrackSelections").invoke(player());
                Class<?> groupType = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelection");
                Class<?> fixed = Class.forName("com.google.android.exoplayer2.trackselection.ExoTrackSelection");
                for (Map.Entry<Button, int[]> item : trackButtons.entrySet()) {
                    /* data: renderizador, grupo y pista; un grupo negativo es la opción sin pista. */
                    int[] data = item.getValue();
                    boolean disabled = Boolean.TRUE.equals(invoke(parameters, "getRendererDisabled", new Class[]{int.class}, data[0]));
                    Object selection = invoke(selections, "get", new Class[]{int.class}, data[0]);
                    boolean current;
                    // The no-track option counts as current when the renderer is disabled or has
                    // no selection.
                    if (data[1] < 0) {
                        current = disabled || selection == null;
                    } else if (disabled || selection == null || tracks == null) {
                        current = false;
                    } else {
                        Object groups = invoke(tracks, "getTrackGroups", new Class[]{int.class}, data[0]);
                        Object selected = invoke(groups, "get", new Class[]{int.class}, data[1]);
                        Object selectedGroup = groupType.getMethod("getTrackGroup").invoke(selection);
                        int index = (Integer) fixed.getMethod("getSelectedIndexInTrackGroup").invoke(selection);
                        current = selected.equals(selectedGroup) && index == data[2];
                    }
                    if (current && trackDisclosure != null) {
                        boolean open = trackChoices != null && trackChoices.getVisibility() == View.VISIBLE;
                        // The tag holds the bare label, while the button text gets a checkmark
                        // added. A tab in the tag is shown as " · " in the header.
                        String prefix = String.valueOf(item.getKey().getTag()).startsWith("Ninguno") ? "Pista · " : "Idioma · ";
                        trackDisclosure.setText(prefix + String.valueOf(item.getKey().getTag()).replace("\t", " · ") + "  " + (open ? "▴" : "▾"));
                    }
                    item.getKey().setSelected(current);
                    item.getKey().setText(item.getKey().getTag() + (current ? "   ✓" : ""));
                }
            } catch (Exception e) { Log.w("ATV-MoviePlayer", "Current track", e); }
        }

        void applySubtitleStyle() {
            try {
                Object view = call(get(a, "playerView"), "getSubtitleView");
                if (view == null) return;
                Class<?> style = Class.forName("com.google.android.exoplayer2.ui.CaptionStyleCompat");
                Object caption = style.getConstructor(int.class, int.class, int.class, int.class, int.class, Typeface.class)
                        .newInstance(subtitleColor, subtitleBg, Color.TRANSPARENT, subtitleEdge, Color.BLACK, type(a));
                invoke(view, "setStyle", new Class[]{style}, caption);
                // Embedded styles are turned off so the viewer's choices are not overridden by the
                // stream.
                invoke(view, "setApplyEmbeddedStyles", new Class[]{boolean.class}, false);
                invoke(view, "setFractionalTextSize", new Class[]{float.class}, subtitleSize);
                invoke(view, "setBottomPaddingFraction", new Class[]{float.class}, subtitleBottom);
                Object plain = get(a, "subtitleView");
                if (plain instanceof TextView) {
                    TextView label = (TextView) plain;
                    label.setTextColor(subtitleColor); label.setBackgroundColor(subtitleBg);
                    // Size is a fraction of the 540-unit height; the default 0.0533 gives about
                    // 28.8 units times s in pixels. The lift uses 300 units, so the default 0.08
                    // moves the text up 24 units times s.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize * 540 * s);
                    label.setTranslationY(-subtitleBottom * 300 * s);
                }
            } catch (Exception e) { Log.w("ATV-MoviePlayer", "Subtitle style", e); }
        }

        boolean key(KeyEvent event) {
            if (MobileExperience.playerBack(this, event)) return true;
            int code = event.getKeyCode();
            /* Hasta el primer cuadro solo Atrás actúa; la cruceta y OK se consumen. */
            if (!firstFrame) {
                if (code == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) a.finish();
                    return true;
                }
                return code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER
                        || code == KeyEvent.KEYCODE_ENTER;
            }
            if (code == KeyEvent.KEYCODE_BACK) {
                // Back acts only on key-up. The order is: close an open list, then close the
                // panel, then hide the bar, then finish.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (settingsOpen) {
                        if (collapseDropdowns()) return true;
                        settingsOpen=false; panel.setVisibility(View.GONE);
                        root.setBackgroundColor(Color.TRANSPARENT); notice.setText("");
                        show(); buttons[control].requestFocus();
                    }
                    else if (bar.getVisibility()==View.VISIBLE) bar.setVisibility(View.GONE);
                    else a.finish();
                }
                return true;
            }
            if (code != KeyEvent.KEYCODE_DPAD_RIGHT && code != KeyEvent.KEYCODE_DPAD_LEFT
                    && code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_UP
                    && code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) return false;
            // Only key-down acts; key-up and repeats of handled keys are consumed so the focus
            // system does not move focus a second time.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

            if (settingsOpen) {
                View focused = a.getCurrentFocus();
                if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                    if (focused != null) focused.performClick();
                    return true;
                }
                if (focused != null) {
                    /* Mueve el foco nativo solo dentro del panel y lo desplaza a la vista. */
                    int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                            : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                            : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                    View next = focused.focusSearch(direction);
                    // Focus can never leave the panel, and requestRectangleOnScreen scrolls the
                    // ScrollView to the new view.
                    if (next != null && inside(next, panel)) {
                        next.requestFocus();
                        Rect rect = new Rect(); next.getDrawingRect(rect);
                        next.requestRectangleOnScreen(rect, false);
                    }
                }
                return true;
            }

            if (progress.hasFocus()) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    seek(code == KeyEvent.KEYCODE_DPAD_LEFT ? -seekStep(a) : seekStep(a));
                    return true;
                }
                // Down leaves the bar for the selected button; Left and Right seek by seekStep
                // without moving focus.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) { show(); buttons[control].requestFocus(); }
                else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                    toggle(); show();
                }
                return true;
            }

            boolean onButtons = false; for (Button b : buttons) if (b.hasFocus()) onButtons = true;
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) { show(); buttons[control].requestFocus(); }
            else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                show(); progress.requestFocus();
                controlHint.setText("Barra · Izquierda y derecha retroceden o adelantan");
            }
            else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (onButtons && bar.getVisibility()==View.VISIBLE) perform(control); else { toggle(); show(); } }
            else if (onButtons && bar.getVisibility()==View.VISIBLE) {
                // The selection stops at both ends and does not wrap. With 6 buttons, Right on
                // index 5 stays on 5.
                control = Math.max(0, Math.min(buttons.length - 1, control + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
                buttons[control].requestFocus();
            } else seek(code == KeyEvent.KEYCODE_DPAD_LEFT ? -seekStep(a) : seekStep(a));
            return true;
        }

        class MovieControl extends Button {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            final int icon;
            MovieControl(Context context, int icon) {
                super(context); this.icon = icon; setFocusable(true); touchFocus(this); setBackgroundColor(Color.TRANSPARENT);
                setPadding(0,0,0,0);
            }
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                paint.setStyle(Paint.Style.FILL); paint.setColor(hasFocus() ? RED : 0x77303b42);
                canvas.drawCircle(w/2f,h/2f,w*.46f,paint); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f * s); paint.setColor(0xfff4f5f7);
                if (icon == 0) {
                    boolean playing = false;
                    // The player is queried on every draw; if the call fails, the play triangle is
                    // shown.
                    try { playing = Boolean.TRUE.equals(playerCall("getPlayWhenReady", new Class[0])); } catch (Exception ignored) {}
                    paint.setStyle(Paint.Style.FILL);
                    if (playing) {
                        canvas.drawRect(w*.36f,h*.30f,w*.44f,h*.70f,paint);
                        canvas.drawRect(w*.56f,h*.30f,w*.64f,h*.70f,paint);
                    } else {
                        Path triangle = new Path();
                        triangle.moveTo(w*.39f,h*.28f); triangle.lineTo(w*.70f,h*.50f); triangle.lineTo(w*.39f,h*.72f); triangle.close();
                        canvas.drawPath(triangle,paint);
                    }
                } else if (icon==1 || icon==2) {
                    // A 280-degree sweep leaves an 80-degree gap. The two start angles (220 and
                    // 20) put that gap at opposite sides.
                    canvas.drawArc(w*.22f,h*.22f,w*.78f,h*.78f, icon==1?220:20, 280, false, paint);
                    paint.setStyle(Paint.Style.FILL); paint.setTextSize(11*s); paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("10", w/2f, h*.61f, paint);
                } else if (icon==6) {
                    Path triangle = new Path(); triangle.moveTo(w*.25f,h*.30f); triangle.lineTo(w*.49f,h*.50f); triangle.lineTo(w*.25f,h*.70f); triangle.close(); canvas.drawPath(triangle,paint);
                    triangle = new Path(); triangle.moveTo(w*.49f,h*.30f); triangle.lineTo(w*.73f,h*.50f); triangle.lineTo(w*.49f,h*.70f); triangle.close(); canvas.drawPath(triangle,paint);
                } else if (icon==7) {
                    canvas.drawRoundRect(w*.22f,h*.25f,w*.78f,h*.75f,3*s,3*s,paint);
                    for(int i=0;i<3;i++){ float y=h*(.37f+i*.13f); canvas.drawLine(w*.32f,y,w*.38f,y,paint); canvas.drawLine(w*.46f,y,w*.68f,y,paint); }
                } else if (icon==3) {
                    canvas.drawRect(w*.24f,h*.40f,w*.36f,h*.62f,paint);
                    canvas.drawLine(w*.36f,h*.40f,w*.51f,h*.28f,paint); canvas.drawLine(w*.51f,h*.28f,w*.51f,h*.73f,paint);
                    canvas.drawLine(w*.51f,h*.73f,w*.36f,h*.62f,paint); canvas.drawArc(w*.43f,h*.26f,w*.79f,h*.75f,-60,120,false,paint);
                } else if (icon==5) {
                    canvas.drawRoundRect(w*.23f,h*.27f,w*.77f,h*.73f,2*s,2*s,paint); canvas.drawRect(w*.33f,h*.37f,w*.67f,h*.63f,paint);
                } else {
                    canvas.drawRoundRect(w*.23f,h*.32f,w*.77f,h*.68f,2*s,2*s,paint);
                    canvas.drawLine(w*.30f,h*.44f,w*.70f,h*.44f,paint); canvas.drawLine(w*.30f,h*.56f,w*.70f,h*.56f,paint);
                }
            }
        }

        class TrackChoice extends Button {
            final Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            TrackChoice(Context context){ super(context); setElevation(0); setStateListAnimator(null); }
            /* Un tabulador separa el texto alineado a la izquierda del alineado a la derecha. */
            @Override protected void onDraw(Canvas canvas){
                String text=getText().toString(); int split=text.indexOf('\t');
                // Text with no tab falls back to normal Button drawing.
                if(split<0){ super.onDraw(canvas); return; }
                ink.setTypeface(type(a)); ink.setTextSize(getTextSize()); ink.setColor(getCurrentTextColor());
                float y=(getHeight()-ink.ascent()-ink.descent())/2f; ink.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text.substring(0,split),12*s,y,ink); ink.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(text.substring(split+1),getWidth()-12*s,y,ink);
            }
        }
    }

    static class MovieScreen {
        ImageView art; TextView director,cast; Button favorite; JSONObject detailInfo;
    }

}
