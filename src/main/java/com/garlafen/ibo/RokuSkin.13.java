package com.garlafen.ibo;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RokuSkin {
    static int RED = 0xffc21807;
    static int SOFT = 0xffb8bdc3;

    static final Handler main = new Handler(Looper.getMainLooper());

    static class LiveScreen {
        Activity a;
        float s;
        FrameLayout root;
        Guide guide;
        FrameLayout guidePanel;
        boolean guideOpen;
        String guideChannelId = "";
        Object guideChannel;
        int guideChannelPosition;
        int guideGeneration;
        FrameLayout liveNav;
        ImageView liveNavLogo;
        boolean liveNavExpanded;
        Button[] liveNavButtons = new Button[8];
        ScrollView guideChannelScroll;
        ScrollView guideDetailScroll;
        LinearLayout guideDetails;
        List<Object> guideChannels = new ArrayList<>();
        Object focusedChannel;
        Integer focusedChannelPosition;
        FrameLayout fullPanel;
        TextView name;
        TextView group;
        TextView program;
        TextView time;
        TextView description;
        TextView date;
        View categories;
        View categoryHeading;
        View categoryDivider;
        View channels;
        FrameLayout stage;
        boolean groupsOpen;
        boolean panelNavigation;
        boolean explicitFull;
        String currentId = "";
        View guideSavedFocus;
        TimelineGuide timelineGuide;

        // Unwraps up to three nested Base64 layers as long as each result is readable text.
        String decoded(String value) {
            if (value == null) return "";
            // Each pass peels one layer. A 12-character token yields 9 bytes, and at most three
            // layers are unwrapped.
            for (int i = 0; i < 3; i++) {
                String clean = value.replaceAll("\\s+", "");
                // Rejects tokens shorter than 8 characters. A length with remainder 1 mod 4 can
                // never be valid Base64, because one leftover character carries fewer than 8 bits.
                // The pattern accepts both alphabets with up to two '=' pads.
                if (clean.length() < 8 || clean.length() % 4 == 1
                        || !clean.matches("[A-Za-z0-9+/_-]+={0,2}")) break;
                try {
                    // The standard alphabet has no '-' or '_', so either one switches to the
                    // URL-safe alphabet. Mixed input makes decode throw, which ends the loop.
                    int flags = clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0
                            ? Base64.URL_SAFE : Base64.DEFAULT;
                    String text =
                            new String(Base64.decode(clean, flags), "UTF-8");
                    // U+FFFD means the bytes were not valid UTF-8. The input was probably plain
                    // text that only looked like Base64, so the previous layer is kept.
                    if (text.isEmpty() || text.indexOf(0xfffd) >= 0) break;
                    boolean readable = true;
                    for (int j = 0; j < text.length(); j++) {
                        char c = text.charAt(j);
                        // Newline, CR and tab are allowed. Any other control character marks the
                        // result as binary, and the current layer is returned undecoded.
                        if (Character.isISOControl(c) && c != '\n'
                                && c != '\r' && c != '\t') {
                            readable = false;
                            break;
                        }
                    }
                    if (!readable) return value;
                    // Stops when a layer decodes to itself, so the loop cannot cycle.
                    if (text.equals(value)) return value;
                    value = text;
                } catch (Exception ignored) {
                    break;
                }
            }
            return value;
        }

        String eventTime(Object item, String start, String end) {
            try {
                // The start field must hold Unix seconds; it is multiplied by 1000 for Date's
                // milliseconds. A missing or non-numeric value falls through to the catch.
                long stamp =
                        Long.parseLong(RokuSkin.str(item, start));
                return new SimpleDateFormat(RokuSkin.clockPattern(a),
                        new Locale("es", "MX"))
                        .format(new Date(stamp * 1000L));
            } catch (Exception ignored) {
                String text =
                        RokuSkin.str(item, end);
                // Fallback shows the end field as text. When it is longer than 10 characters, the
                // first 11 are dropped: a 19-character value keeps its last 8.
                return text.length() > 10
                        ? text.substring(11) : text;
            }
        }

        class GuideEvent {
            String title;
            String description;
            String start;
            String end;
        }

        /**
         * Builds a new drawable on every call, because one drawable instance holds the state of a
         * single view and cannot be shared between rows.
         */
        StateListDrawable guideFocus() {
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused},
                    RokuSkin.shape(0xff221112, RokuSkin.RED, s * 7f));
            state.addState(new int[0],
                    RokuSkin.shape(0x99111315, 0xff39424a, s * 7f));
            return state;
        }

        void guideAdd(View view, float x, float y, float width,
                      float height) {
            guidePanel.addView(view, RokuSkin.pos(
                    x, y, width, height, s));
        }

        void showGuide() {
            // Opening twice is a no-op. Any earlier panel is removed before a new one is added, so
            // root never holds two guide panels.
            if (guideOpen) return;
            panelNavigation = false;
            MobileSkin.guideTaps.remove(a);
            guideOpen = true;
            if (fullPanel != null) fullPanel.setVisibility(View.GONE);
            if (guidePanel != null) root.removeView(guidePanel);
            guidePanel = new FrameLayout(a);
            guidePanel.setBackgroundColor(0xd0090a0b);
            root.addView(guidePanel, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            guidePanel.bringToFront();

            guideAdd(txt("GUÍA", 11, RED), 20, 36, 300, 24);

            HorizontalScrollView categoryScroll = new HorizontalScrollView(a);
            categoryScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout categoryRow = new LinearLayout(a);
            categoryScroll.addView(categoryRow);
            guideAdd(categoryScroll, 20, 65, 920, 43);
            try {
                List<?> categories = (List<?>) RokuSkin.get(a, "categoryModels");
                // Starts at index 1, so the first category model never gets a button. i is copied
                // to index for use in the click handler.
                for (int i = 1; i < categories.size(); i++) {
                    Object category = categories.get(i); int index = i;
                    Button button = RokuSkin.button(a, RokuSkin.str(category, "getName"), v -> {
                        try {
                            // Reuses the host activity's own category click handler.
                            Method click = a.getClass().getDeclaredMethod("lambda$onCreate$0", Class.forName("com.flextv.livestore.models.CategoryModel"), Integer.class, Boolean.class);
                            click.setAccessible(true); click.invoke(a, category, index, true);
                            // Rebuilds the channel list 450 ms after the category click, and only
                            // if the guide is still open by then.
                            main.postDelayed(() -> {
                                if (guideOpen) populateGuideChannels();
                            }, 450);
                        } catch (Exception ignored) {
                            RokuSkin.toast(a, "No se pudo abrir esta categoría");
                        }
                    });
                    button.setBackground(guideFocus());
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 11f);
                    button.setSingleLine(true);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, (int) (s * 37));
                    params.rightMargin = (int) (s * 7);
                    categoryRow.addView(button, params);
                }
            } catch (Exception ignored) {}

            guideChannelScroll = new ScrollView(a);
            guideChannelScroll.setVerticalScrollBarEnabled(false);
            guideAdd(guideChannelScroll, 20, 125, 300, 350);
            guideDetailScroll = new ScrollView(a);
            guideDetailScroll.setVerticalScrollBarEnabled(false);
            guideDetails = new LinearLayout(a);
            guideDetails.setOrientation(LinearLayout.VERTICAL);
            guideDetailScroll.addView(guideDetails);
            guideAdd(guideDetailScroll, 342, 125, 594, 350);
            TextView hint = txt("OK sintoniza · Atrás vuelve al canal en pantalla completa", 11, 0xfff4f5f7);
            hint.setGravity(Gravity.CENTER); guideAdd(hint, 330, 498, 600, 25);
            populateGuideChannels();
        }

        void showChannelGuide() {
            if (MobileSkin.enabled(a)) return;
            openTimeline(true);
        }

        void openTimeline(boolean focusChannels) {
            if (guideOpen) return;
            MobileSkin.guideTaps.remove(a);
            panelNavigation = false;
            guideOpen = true;
            timelineGuide = new TimelineGuide(this, focusChannels);
            timelineGuide.open();
        }

        void populateGuideChannels() {
            if (!guideOpen) return;
            guideChannelScroll.removeAllViews();
            LinearLayout content = new LinearLayout(a);
            content.setOrientation(LinearLayout.VERTICAL);
            guideChannelScroll.addView(content);
            guideChannels.clear();
            // Any reflection failure leaves guideChannels empty, and the "no channels" message is
            // shown below.
            try {
                Object adapter = RokuSkin.get(a, "channelAdapter");
                List<?> sourceChannels = (List<?>) RokuSkin.get(adapter, "epgChannels");
                guideChannels.addAll(sourceChannels);
            } catch (Exception ignored) {}

            View focused = null;
            for (int i = 0; i < guideChannels.size(); i++) {
                Object channel = guideChannels.get(i);
                FrameLayout row = new FrameLayout(a);
                row.setFocusable(true); row.setClickable(true);
                row.setBackground(guideFocus());
                row.setContentDescription(RokuSkin.str(channel, "getName"));
                ImageView logo = new LiveLogoView(a);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(logo, RokuSkin.pos(8, 6, 39, 31, s));
                RokuSkin.image(logo, RokuSkin.str(channel, "getStream_icon"), 180);
                TextView channelName = txt(RokuSkin.str(channel, "getName"), 12, 0xfff4f5f7);
                channelName.setSingleLine(true); channelName.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(channelName, RokuSkin.pos(55, 12, 230, 26, s));

                int index = i;
                // Gaining focus loads that row's events and remembers the row as the focus to
                // restore.
                row.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        guideSavedFocus = v;
                        requestGuideEvents(channel, index);
                    }
                });
                row.setOnClickListener(v -> tuneFromGuide(channel, index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (int) (s * 45));
                params.bottomMargin = (int) (s * 4);
                content.addView(row, params);
                // The first row is the default focus target. A row whose stream id equals
                // currentId replaces it, and a later match wins over an earlier one.
                if (focused == null || RokuSkin.str(channel, "getStream_id").equals(currentId)) focused = row;
            }
            if (focused != null) {
                focused.requestFocus();
                Rect area = new Rect(); focused.getDrawingRect(area);
                focused.requestRectangleOnScreen(area, true);
            } else {
                guideDetails.removeAllViews();
                guideDetails.addView(txt("No hay canales disponibles", 15, 0xfff4f5f7));
            }
            MobileSkin.guideLayout(this);
        }

        void requestGuideEvents(Object channel, int position) {
            guideChannel = channel; guideChannelPosition = position;
            guideChannelId = RokuSkin.str(channel, "getStream_id");
            final String stream = guideChannelId;
            // The callback runs when events arrive. It does nothing if the guide has closed or
            // another channel has taken focus since; stream holds the id as it was at request
            // time. It re-reads guideChannelPosition rather than the captured position.
            List<LiveEpg.Event> cached = LiveEpg.get(a, stream, () -> {
                if (!guideOpen || !stream.equals(guideChannelId)) return;
                requestGuideEvents(channel, guideChannelPosition);
            });
            // Null means the events are still loading, so only the loading placeholder is drawn.
            if (cached == null) {
                drawGuideEvents(null);
                return;
            }
            List<GuideEvent> guideEvents = new ArrayList<>();
            for (LiveEpg.Event item : cached) {
                GuideEvent converted = new GuideEvent();
                converted.title = item.title; converted.description = item.description;
                converted.start = item.start; converted.end = item.end;
                guideEvents.add(converted);
            }
            drawGuideEvents(guideEvents);
        }

        void refreshEpg() { if (guide != null) guide.invalidate(); }

        LiveEpg.Event currentEpg(String stream) {
            return LiveEpg.now(LiveEpg.get(a, stream, this::refreshEpg));
        }

        void updateLabel(TextView view, String text) {
            // Skips setText when the text is unchanged, so frequent EPG refreshes do not trigger
            // relayouts.
            if (!TextUtils.equals(view.getText(), text)) view.setText(text);
        }

        void applyEpg() {
            PortraitMobile.refreshGuide(this);
            Object channel = null; try { channel = RokuSkin.get(a, "selectedChannel"); } catch (Exception ignored) {}
            // Without a selected channel, or when reflection fails, the labels keep their previous
            // text.
            if (channel == null) return;
            LiveEpg.Event event = currentEpg(RokuSkin.str(channel, "getStream_id"));
            if (event != null) {
                updateLabel(program, event.title);
                updateLabel(time, event.start + " – " + event.end);
                updateLabel(description, event.description.isEmpty() ? "Sin sinopsis disponible" : event.description);
            } else {
                updateLabel(program, "Programación no disponible");
                updateLabel(time, "");
                updateLabel(description, "El proveedor no ha publicado programación para este canal.");
            }
        }

        /**
         * A null list shows the loading text and an empty list shows "no information". Otherwise
         * the first event is drawn in RED.
         */
        void drawGuideEvents(final List<GuideEvent> events) {
            if (MobileSkin.enabled(a)) main.post(() -> MobileSkin.guideLayout(this));
            guideDetails.removeAllViews();
            TextView title = txt(RokuSkin.str(guideChannel, "getName"), 21, 0xfff4f5f7);
            title.setPadding(0, 0, 0, (int) (s * 16)); guideDetails.addView(title);
            if (events == null) {
                guideDetails.addView(txt("Cargando programación…", 13, SOFT));
                return;
            }
            if (events.isEmpty()) {
                guideDetails.addView(txt("Información no disponible", 13, SOFT));
                return;
            }
            for (int i = 0; i < events.size(); i++) {
                GuideEvent event = events.get(i);
                TextView item = txt(event.start + " – " + event.end + "   " + event.title, 13, i == 0 ? RED : 0xfff4f5f7);
                item.setPadding(0, 0, 0, (int) (s * 7)); guideDetails.addView(item);
                TextView body = txt(event.description, 11, 0xfff4f5f7);
                body.setPadding(0, 0, 0, (int) (s * 17)); guideDetails.addView(body);
            }
            // Returns to the top so a newly focused channel's list starts at its first event.
            guideDetailScroll.scrollTo(0, 0);
        }

        boolean previewingGuideChannel(Object channel) {
            try {
                Object playing = RokuSkin.get(a, "selectedChannel");
                return RokuSkin.str(playing, "getStream_id").equals(RokuSkin.str(channel, "getStream_id"));
            } catch (Exception ignored) { return false; }
        }

        void previewFromGuide(Object channel, int position) {
            if (!AtvAdultChannels.allowPreview(a, channel)) return;
            try {
                // Previews only while the timeline guide is open, and playback stays out of
                // fullscreen.
                if (!guideOpen || timelineGuide == null) return;
                explicitFull = false;
                RokuSkin.set(a, "is_full", false);
                focusedChannel = channel;
                focusedChannelPosition = position;
                playFocusedChannel();
                timelineGuide.layoutVideo();
                Log.i("ATV-GuidePreview", "channel="
                        + RokuSkin.str(channel, "getStream_id") + " fullscreen=false");
            } catch (Exception ignored) {
                RokuSkin.toast(a, "No se pudo abrir la vista previa del canal");
            }
        }

        void tuneFromGuide(Object channel, int position) {
            AtvLiveChrome.styleAdultChannelPin(a, channel);
            try {
                // is_full is cleared before playback and set again afterwards. The guide closes
                // only if the selected channel afterwards matches the requested one; otherwise it
                // stays open.
                RokuSkin.set(a, "is_full", false);
                focusedChannel = channel;
                focusedChannelPosition = position;
                playFocusedChannel();
                explicitFull = true;
                RokuSkin.set(a, "is_full", true);
                RokuSkin.privateCall(a, "setFull");
                Object selected = RokuSkin.get(a, "selectedChannel");
                if (selected != null && RokuSkin.str(selected, "getStream_id")
                        .equals(RokuSkin.str(channel, "getStream_id")))
                    closeGuide();
            } catch (Exception ignored) {
                RokuSkin.toast(a, "No se pudo sintonizar el canal");
            }
        }

        void closeGuide() {
            if (timelineGuide != null) {
                // The field and guideOpen are cleared before close(), so anything reached during
                // close already sees the guide as closed.
                TimelineGuide panel = timelineGuide;
                timelineGuide = null;
                guideOpen = false;
                panel.close();
                if (full()) {
                    isolateFullViewport(); showPanel();
                } else {
                    layoutPlayer();
                }
                return;
            }
            // guideGeneration only changes on this classic-panel path.
            guideOpen = false; guideGeneration++;
            if (guidePanel != null) guidePanel.setVisibility(View.GONE);
            if (!Atv4kSkin.guideClosed(this)) showPanel();
        }

        /**
         * Hidden subtrees are skipped entirely. A ViewGroup counts as a target only when it is
         * also clickable.
         */
        void guideFocusables(View view, List<View> sink) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view.isFocusable() && view.isEnabled()
                    && (!(view instanceof ViewGroup) || view.isClickable())) sink.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    guideFocusables(group.getChildAt(i), sink);
            }
        }

        void enterChannels() {
            if (guideOpen && timelineGuide != null) {
                timelineGuide.focusGrid();
                return;
            }
            groupsOpen = false; toggleGroups(false, false); expandLiveNav(false);
            channels.requestFocusFromTouch();
            // Repeats the collapse and focus after the current message, unless the activity is
            // finishing, fullscreen is on, the guide is open or groups were reopened in between.
            main.post(() -> {
                if (!a.isFinishing() && !full() && !guideOpen && !groupsOpen) {
                    toggleGroups(false, false); channels.requestFocusFromTouch();
                    Log.i("ATV-LiveEntry", "channels first categories=false"
                            + " focus=" + inside(a.getCurrentFocus(), channels));
                }
            });
        }

        void expandLiveNav(boolean expanded) {
            if (guideOpen && timelineGuide != null) {
                timelineGuide.expandNav(expanded); return;
            }
            // The checks run in order: timeline guide, then fullscreen, then the mobile and 4K
            // layouts; each one that applies ends the call.
            if (full()) { isolateFullViewport(); return; }
            if (MobileSkin.liveLayout(this)) return;
            if (Atv4kSkin.liveExpand(this, expanded)) return;
            liveNavExpanded = expanded;
            if (expanded || !groupsOpen) toggleGroups(false, false);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) liveNav.getLayoutParams();
            // Width is 150 units expanded and 56 collapsed, scaled by s.
            layout.width = (int) ((expanded ? 150 : 56) * s); liveNav.setLayoutParams(layout);
            liveNavLogo.setLayoutParams(RokuSkin.pos(16, 20, 24, 24, s));
            for (int i = 0; i < liveNavButtons.length; i++) {
                liveNavButtons[i].setText(expanded ? liveNavButtons[i].getContentDescription() : "");
                // Buttons sit 41 units apart from y 67, so the eighth one starts at 67 + 7 × 41 =
                // 354.
                liveNavButtons[i].setLayoutParams(RokuSkin.pos(0, 67 + i * 41, expanded ? 148 : 55, 33, s));
            }
            AtvSidebarProfile.live(this);
            if (!expanded) liveIndicator(1); else liveNav.bringToFront();
        }

        void toggleGroups(boolean open, boolean focus) {
            if (full()) { isolateFullViewport(); return; }
            if (MobileSkin.enabled(a)) {
                groupsOpen = open;
                MobileSkin.liveLayout(this);
                return;
            }
            if (Atv4kSkin.liveGroups(this, open, focus)) return;
            // Opening the groups collapses the side nav first.
            if (open) expandLiveNav(false);
            groupsOpen = open; categories.setVisibility(open ? View.VISIBLE : View.GONE);
            categoryHeading.setVisibility(open ? View.VISIBLE : View.GONE);
            categoryDivider.setVisibility(open ? View.VISIBLE : View.GONE);
            // With groups closed, the offset depends on nav width. The guide grows by the same
            // amount: an offset of -169 gives 432 + 169 = 601 units, and -31 gives 463.
            float offset = open ? -31 : (liveNavExpanded ? -71 : -169);
            View[] moving = {stage, name, this.program, time, description, date, group, channels, guide};
            for (View view : moving) view.setTranslationX(offset * s);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) guide.getLayoutParams();
            layout.width = (int) ((432 - offset) * s); guide.setLayoutParams(layout);
            if (focus) (open ? categories : channels).requestFocus();
        }

    }
}
