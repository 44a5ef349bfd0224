/*
 * Rebuilds existing movie detail, series detail and player screens into a portrait phone layout
 * when PortraitMobile.selected reports it is chosen. It reuses the screens' own views, detaching
 * and re-parenting them instead of creating replacements. Detail screens get a hero block with art
 * under a gradient, two rows of weighted action buttons and a bottom navigation bar. The player is
 * wrapped by PlayerLayout, which sizes the video as a band at the top, places a recommendation
 * list below and handles Back through leave. A restart chosen on the series screen waits in three
 * static fields until the player shows its first frame, and becomes a seek to zero only if the
 * playing episode matches within 45 seconds.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers; state that outlives a call is kept in the three restart fields and in the
 * PlayerLayout stored as the player root's tag.
 */
final class MobileExperience {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int WHITE = RokuSkin.WHITE;

    /**
     * Returns false without touching the screen when portrait mode is not selected, so the caller
     * keeps its own layout; otherwise it rebuilds movie.root and returns true. The page is a
     * column whose scroll area has weight 1 and takes all height left over by the 56dp navigation
     * bar added last.
     */
    static boolean movie(RokuSkin.MovieScreen movie) {
        Activity a = movie.a;
        if (!PortraitMobile.selected(a)) return false;
        // Clearing the root drops the old tree, but art, text views, buttons and shelf may still
        // sit in old parents, so each is detached before being re-added.
        movie.root.removeAllViews();
        LinearLayout page = column(a);
        page.setBackgroundColor(RokuSkin.BG);
        movie.root.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));

        ScrollView scroll = new ScrollView(a);
        // Fill-viewport stretches the body to the scroll height when the content is shorter than
        // the screen.
        scroll.setFillViewport(true);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        LinearLayout body = column(a);
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));

        DetailHero hero = new DetailHero(a);
        body.addView(hero, new LinearLayout.LayoutParams(MATCH, WRAP));
        // A view can have only one parent, and addView throws IllegalStateException for one that
        // still has a parent, hence the detach.
        detach(movie.art);
        movie.art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(movie.art, new FrameLayout.LayoutParams(MATCH, MATCH));
        View shade = new View(a);
        // Gradient runs from about 14% (35/255) to about 65% (166/255) opaque background to fully
        // opaque, so the text at the bottom of the hero reads over the art.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                alpha(RokuSkin.BG, 35), alpha(RokuSkin.BG, 166), RokuSkin.BG}));
        hero.addView(shade, new FrameLayout.LayoutParams(MATCH, MATCH));

        LinearLayout text = column(a);
        // The 92dp top padding leaves art visible above the text; because DetailHero sizes itself
        // from this column, the padding feeds straight into the hero height.
        text.setPadding(dp(a, 17), dp(a, 92), dp(a, 17), dp(a, 14));
        hero.addView(text, new FrameLayout.LayoutParams(MATCH, WRAP));
        // info skips null views, so a missing genre or plot just leaves no line.
        info(text, movie.title, 29, 2, WHITE);
        info(text, movie.genre, 13, 2, WHITE);
        info(text, movie.meta, 13, 2, RokuSkin.SOFT);
        info(text, movie.plot, 14, 4, WHITE);
        LinearLayout primary = row(a);
        LinearLayout secondary = row(a);
        text.addView(primary, new LinearLayout.LayoutParams(MATCH, WRAP));
        text.addView(secondary, new LinearLayout.LayoutParams(MATCH, WRAP));
        action(primary, movie.watch, true, 1f);
        action(primary, movie.restart, false, 1f);
        // Weight .55 against two siblings of weight 1 gives the favorite button .55/2.55, about
        // 22% of the second row.
        movie.favorite.setContentDescription("Cambiar favorito");
        action(secondary, movie.favorite, false, .55f);
        // The dialog text is read from the views when the button is clicked, so it reflects
        // whatever those fields show at that moment.
        action(secondary, button(a, "Detalles", () -> details(a, movie.title, movie.genre,
                movie.meta, movie.plot, movie.director, movie.cast)), false, 1f);
        action(secondary, movie.returnButton, false, 1f);

        TextView title = text(a, "También te puede interesar", 16, WHITE);
        title.setPadding(dp(a, 17), dp(a, 10), dp(a, 17), dp(a, 7));
        body.addView(title);
        // The shelf gets a fixed 171dp height; with clip-to-padding off, its items can scroll into
        // the side padding instead of being cut at the edge.
        detach(movie.shelf);
        movie.shelf.setPadding(dp(a, 13), 0, dp(a, 13), dp(a, 12));
        movie.shelf.setClipToPadding(false);
        body.addView(movie.shelf, new LinearLayout.LayoutParams(MATCH, dp(a, 171)));
        // Added to the page after the scroll view, so the navigation bar stays pinned below the
        // scrolling body.
        page.addView(PortraitMobile.detailNav(a, "movie"),
                new LinearLayout.LayoutParams(MATCH, dp(a, 56)));
        return true;
    }

    /**
     * Shrinks an already filled recommendation list: in each LinearLayout child, the first child
     * becomes an 86x123dp poster and any later TextViews drop to 11sp. Other child types and empty
     * rows are skipped. The poster's previous layout params, including any weight or margins, are
     * replaced.
     */
    static void movieRecommendations(RokuSkin.MovieScreen movie) {
        if (!PortraitMobile.selected(movie.a) || movie.recommendations == null) return;
        for (int i = 0; i < movie.recommendations.getChildCount(); i++) {
            View row = movie.recommendations.getChildAt(i);
            if (!(row instanceof LinearLayout)) continue;
            ViewGroup item = (ViewGroup) row;
            View poster = item.getChildAt(0);
            if (poster != null) {
                poster.setLayoutParams(new LinearLayout.LayoutParams(
                        dp(movie.a, 86), dp(movie.a, 123)));
                for (int j = 1; j < item.getChildCount(); j++) {
                    if (item.getChildAt(j) instanceof TextView) {
                        ((TextView) item.getChildAt(j)).setTextSize(11f);
                    }
                }
            }
        }
    }

    /**
     * The tag check makes repeated calls do nothing once the navigation bar is present; the watch
     * button's parent must be a LinearLayout so its row can be split.
     */
    static void series(ZenbuSeries.Detail detail) {
        Activity a = detail.a;
        if (!PortraitMobile.selected(a)
                || detail.root.findViewWithTag("atv-series-navigation") != null
                || !(detail.watch.getParent() instanceof LinearLayout)) return;
        View nav = PortraitMobile.detailNav(a, "series");
        nav.setTag("atv-series-navigation");
        // The bar overlays the bottom of the root FrameLayout; the scroll view gets 60dp bottom
        // padding, 4dp more than the bar, so its last content can scroll clear of it.
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(MATCH, dp(a, 56));
        navParams.gravity = Gravity.BOTTOM;
        detail.root.addView(nav, navParams);
        detail.scroll.setPadding(detail.scroll.getPaddingLeft(), detail.scroll.getPaddingTop(),
                detail.scroll.getPaddingRight(), dp(a, 60));
        detail.scroll.setClipToPadding(false);

        LinearLayout oldRow = (LinearLayout) detail.watch.getParent();
        // If the row's parent is not a LinearLayout the method stops here, with the bar and
        // padding already added but the buttons left as they were.
        if (!(oldRow.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) oldRow.getParent();
        // Buttons are collected before the row is removed so those other than watch and favorite
        // can be re-added afterwards.
        ArrayList<Button> buttons = new ArrayList<>();
        for (int i = 0; i < oldRow.getChildCount(); i++) {
            if (oldRow.getChildAt(i) instanceof Button) buttons.add((Button) oldRow.getChildAt(i));
        }
        // The new rows take the old row's slot: primary at its index, secondary right after it.
        int index = parent.indexOfChild(oldRow);
        parent.removeView(oldRow);
        LinearLayout primary = row(a);
        LinearLayout secondary = row(a);
        parent.addView(primary, index, new LinearLayout.LayoutParams(MATCH, WRAP));
        parent.addView(secondary, index + 1, new LinearLayout.LayoutParams(MATCH, WRAP));
        action(primary, detail.watch, true, 1f);
        action(primary, button(a, "Desde el principio", () -> restartSeries(detail)), false, 1f);
        action(secondary, detail.favorite, false, .55f);
        action(secondary, button(a, "Detalles", () -> details(a, detail.title, detail.genre,
                detail.meta, detail.plot, detail.people)), false, 1f);
        // Extra buttons keep their original order and follow the favorite and Details buttons in
        // the secondary row.
        for (Button button : buttons) {
            if (button != detail.watch && button != detail.favorite) action(secondary, button, false, 1f);
        }
    }

    /**
     * Episode id waiting for a seek to zero; empty means no restart is pending.
     */
    private static String restartEpisode = "";
    /**
     * Task id of the activity that asked, so a player in another task ignores the request.
     */
    private static int restartTask;
    /**
     * Deadline on the elapsedRealtime clock, which is unaffected by wall-clock changes.
     */
    private static long restartUntil;

    /**
     * Picks the first episode of the selected season and plays it, recording it as a pending
     * restart for onPlayerShown. If the season is absent or empty it only shows a toast; a missing
     * first object or empty id ends it silently.
     */
    private static void restartSeries(ZenbuSeries.Detail detail) {
        JSONArray episodes = detail.episodeGroups == null ? null
                : detail.episodeGroups.optJSONArray(detail.selectedSeason);
        if (episodes == null || episodes.length() == 0) {
            Toast.makeText(detail.a, "Espera a que se carguen los episodios", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject first = episodes.optJSONObject(0);
        if (first == null) return;
        String id = first.optString("id");
        if (id.isEmpty()) return;
        restartEpisode = id;
        restartTask = detail.a.getTaskId();
        // Example: requested at elapsedRealtime 100000 ms, the restart stays valid until 145000
        // ms.
        restartUntil = SystemClock.elapsedRealtime() + 45_000L;
        detail.play(id);
    }

    /**
     * Looks up the activity's "playerView" field reflectively; a missing field, null or non-View
     * value returns false and leaves the default player layout.
     */
    static boolean player(RokuSkin.MoviePlayerScreen playerScreen) {
        Activity a = playerScreen.a;
        if (!PortraitMobile.selected(a)) return false;
        Object value = safeGet(a, "playerView");
        if (!(value instanceof View)) return false;
        return player(playerScreen, (View) value);
    }

    /**
     * Returns false when the video has no ViewGroup parent, since PlayerLayout positions the video
     * by editing its params in that parent.
     */
    static boolean player(RokuSkin.MoviePlayerScreen playerScreen, View video) {
        if (!(video.getParent() instanceof ViewGroup)) return false;
        new PlayerLayout(playerScreen, video).install();
        return true;
    }

    /**
     * Both the down and up Back events are consumed, but leave runs only on ACTION_UP, so one
     * press leaves once. Back passes through when settings are open or no PlayerLayout has been
     * installed on the root.
     */
    static boolean playerBack(RokuSkin.MoviePlayerScreen playerScreen, KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if (playerScreen.root == null || !(playerScreen.root.getTag() instanceof PlayerLayout)
                || playerScreen.settingsOpen) return false;
        PlayerLayout layout = (PlayerLayout) playerScreen.root.getTag();
        if (event.getAction() == KeyEvent.ACTION_UP) layout.leave();
        return true;
    }

    /**
     * Runs only after the first frame. If the list install filled has no rows, it is filled once
     * more; setting the content description first marks the retry so it never repeats, even when
     * it adds nothing.
     */
    static void onPlayerShown(RokuSkin.MoviePlayerScreen playerScreen) {
        if (!playerScreen.firstFrame || !PortraitMobile.selected(playerScreen.a)) return;
        LinearLayout matches = playerScreen.root.findViewWithTag("atv-related-videos");
        if (matches != null && matches.getChildCount() == 0 && matches.getContentDescription() == null) {
            matches.setContentDescription("Recomendaciones");
            recommendations(matches, playerScreen);
        }
        // A pending restart applies only to a series player in the task that requested it.
        if (restartEpisode.isEmpty() || !playerScreen.isSeriesPlayer()
                || restartTask != playerScreen.a.getTaskId()) return;
        // An expired request is cleared so a later player does not seek.
        if (SystemClock.elapsedRealtime() > restartUntil) {
            restartEpisode = "";
            return;
        }
        // Both values are read reflectively; the position must index into the list and the episode
        // there must report the pending id through getId.
        Object episodes = safeGet(playerScreen.a, "episodeModels");
        Object position = safeGet(playerScreen.a, "episode_position");
        if (!(episodes instanceof List) || !(position instanceof Integer)
                || (Integer) position < 0 || (Integer) position >= ((List<?>) episodes).size()
                || !restartEpisode.equals(RokuSkin.str(((List<?>) episodes).get((Integer) position),
                        "getId"))) return;
        // Cleared before seeking, so the restart fires at most once even when seekTo throws.
        restartEpisode = "";
        try {
            playerScreen.playerCall("seekTo", new Class<?>[]{long.class}, 0L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Any exception becomes null, so callers see a missing field and a null value the same way.
     */
    private static Object safeGet(Object target, String name) {
        try {
            return RokuSkin.get(target, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills results with up to 12 catalog items sharing the current title's category, skipping the
     * current id and items allowedItem rejects. The current title comes from the activity's
     * current movie or series field; a series player without one falls back to the first catalog
     * item whose id equals series_id or whose name equals the heading. No home screen, no current
     * title or an empty category leaves the list untouched.
     */
    private static void recommendations(LinearLayout results, RokuSkin.MoviePlayerScreen playerScreen) {
        Activity a = playerScreen.a;
        String section = playerScreen.isSeriesPlayer() ? "series" : "movie";
        RokuSkin.Screen screen = RokuSkin.homeFor(a);
        if (screen == null) return;
        List<RokuSkin.Item> catalog = RokuSkin.items(screen.a, section, "");
        Object currentValue = safeGet(a, playerScreen.isSeriesPlayer() ? "currentSeries" : "currentMovie");
        RokuSkin.Item current = currentValue == null ? null : new RokuSkin.Item(currentValue, section);
        if (current == null && playerScreen.isSeriesPlayer()) {
            Object id = safeGet(a, "series_id");
            for (RokuSkin.Item option : catalog) {
                if (option.id.equals(String.valueOf(id))
                        || option.name.equals(playerScreen.playerHeading())) {
                    current = option;
                    break;
                }
            }
        }
        if (current == null || current.category.isEmpty()) return;
        int count = 0;
        for (RokuSkin.Item match : catalog) {
            if (match.id.equals(current.id) || !match.category.equals(current.category)
                    || !RokuSkin.allowedItem(a, match)) continue;
            // count++ == 0 holds only for the first accepted match, so the header is added once
            // and only when at least one row follows.
            if (count++ == 0) results.addView(text(a, "Más como este título", 13, RokuSkin.SOFT));
            LinearLayout row = row(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(a, 4), dp(a, 4), dp(a, 4), dp(a, 4));
            ImageView poster = new ImageView(a);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RokuSkin.image(poster, match.art, 200);
            row.addView(poster, new LinearLayout.LayoutParams(dp(a, 43), dp(a, 61)));
            TextView label = text(a, match.name, 13, WHITE);
            label.setPadding(dp(a, 10), 0, 0, 0);
            row.addView(label, new LinearLayout.LayoutParams(0, WRAP, 1f));
            row.setFocusable(true);
            // Saves the position, finishes the player, then posts the open on the home activity's
            // decor view so it runs from that window's message queue after this click returns.
            row.setOnClickListener(view -> {
                playerScreen.savePosition();
                a.finish();
                screen.a.getWindow().getDecorView().post(() -> screen.open(match));
            });
            results.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
            // count is checked after the row is added, so the loop stops right after the twelfth
            // row.
            if (count >= 12) break;
        }
    }

    /**
     * Joins the non-empty field texts with blank lines; e.g. genre "Drama", empty meta and plot
     * "X" give "Drama\n\nX". When all are empty a fixed message is shown.
     */
    private static void details(Activity a, TextView title, TextView... fields) {
        StringBuilder text = new StringBuilder();
        for (TextView field : fields) {
            CharSequence value = field.getText();
            if (!TextUtils.isEmpty(value)) {
                if (text.length() != 0) text.append("\n\n");
                text.append(value);
            }
        }
        new AlertDialog.Builder(a).setTitle(title.getText()).setMessage(text.length() > 0
                ? text : "Todavía no hay detalles disponibles.").setPositiveButton("Listo", null).show();
    }

    /**
     * Restyles an existing TextView and moves it into parent, wrapping to at most lines lines with
     * an end ellipsis. The cast requires parent to have been built with an Activity context, as
     * every layout here is.
     */
    private static void info(LinearLayout parent, TextView child, int size, int lines, int color) {
        if (child == null) return;
        detach(child);
        Activity a = (Activity) parent.getContext();
        child.setTextColor(color);
        child.setTextSize(size);
        child.setSingleLine(false);
        child.setMaxLines(lines);
        child.setEllipsize(TextUtils.TruncateAt.END);
        child.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        child.setPadding(0, dp(a, 3), 0, dp(a, 3));
        parent.addView(child, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /**
     * Width 0 with a weight makes the row share its space among buttons by weight; every button is
     * 44dp tall with 6dp top and right margins.
     */
    private static void action(LinearLayout parent, Button button, boolean primary, float width) {
        Activity a = (Activity) parent.getContext();
        detach(button);
        button.setAllCaps(false);
        button.setTextColor(WHITE);
        button.setTextSize(12f);
        button.setMinWidth(0);
        button.setPadding(dp(a, 4), 0, dp(a, 4), 0);
        // Clearing the tint list keeps a background tint from recoloring the shape set next.
        button.setBackgroundTintList(null);
        // Primary buttons pass red for both shape colors; others pass the panel color and the soft
        // color at alpha 88, about 35%.
        button.setBackground(RokuSkin.shape(primary ? RokuSkin.RED : RokuSkin.PANEL,
                primary ? RokuSkin.RED : alpha(RokuSkin.SOFT, 88), dp(a, 13)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(a, 44), width);
        params.setMargins(0, dp(a, 6), dp(a, 6), 0);
        parent.addView(button, params);
    }

    private static Button button(Activity a, String label, Runnable action) {
        Button button = new Button(a);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private static TextView text(Activity a, String value, int size, int color) {
        TextView text = new TextView(a);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setTypeface(RokuSkin.type(a), Typeface.BOLD);
        return text;
    }

    private static LinearLayout column(Activity a) {
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * A plain LinearLayout is horizontal by default, so no orientation is set.
     */
    private static LinearLayout row(Activity a) {
        return new LinearLayout(a);
    }

    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Positions a view absolutely in a FrameLayout using top-left gravity and margins, replacing
     * its previous params.
     */
    private static void frame(View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
    }

    /**
     * E.g. at density 2.75, 44dp gives round(121.0) = 121 pixels.
     */
    private static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }

    /**
     * & binds tighter than |, so the RGB bits are kept and value becomes the alpha byte:
     * alpha(0xff112233, 88) gives 0x58112233. value is expected in 0..255.
     */
    private static int alpha(int color, int value) {
        return color & 0x00ffffff | value << 24;
    }

    private static final class PlayerLayout {
        final RokuSkin.MoviePlayerScreen player;
        final Activity a;
        final View video;
        /**
         * The video's own params object, mutated by configureVideo so the video stays in its
         * original parent with that parent's params type.
         */
        final ViewGroup.LayoutParams nativeParams;
        final FrameLayout videoStage;
        final LinearLayout below;
        final LinearLayout quick;
        final LinearLayout times;
        final LinearLayout controls;
        final TextView heading;
        final LinearLayout matches;
        final TextView loading;
        final TextView fullscreen;
        final TextView compact;
        final TextView close;
        final TextView playback;
        final TextView options;
        final PlaybackRotation.Back back;
        /**
         * Video shown as the reduced in-page band.
         */
        boolean small;
        /**
         * Video handed to PlaybackRotation's floating view; relayout does nothing while set.
         */
        boolean floating;
        /**
         * Full-screen mode; below, compact and close are hidden.
         */
        boolean full;

        PlayerLayout(RokuSkin.MoviePlayerScreen playerScreen, View video) {
            player = playerScreen;
            a = playerScreen.a;
            this.video = video;
            nativeParams = video.getLayoutParams();
            videoStage = new FrameLayout(a);
            below = column(a);
            quick = row(a);
            times = row(a);
            controls = row(a);
            heading = text(a, "", 17, WHITE);
            matches = column(a);
            // The tag lets onPlayerShown find this list later.
            matches.setTag("atv-related-videos");
            loading = text(a, "", 14, RokuSkin.SOFT);
            loading.setGravity(Gravity.CENTER);
            loading.setMaxLines(2);
            loading.setEllipsize(TextUtils.TruncateAt.END);
            fullscreen = icon("⛶", "Pantalla completa", () -> setFullscreen(!full));
            compact = icon("▣", "Pantalla pequeña", this::openFloating);
            close = icon("×", "Cerrar", this::leave);
            playback = icon("Ⅱ", "Pausar o reanudar", () -> player.perform(0));
            options = icon("⚙", "Opciones de reproducción", this::showOptions);
            back = new PlaybackRotation.Back(a, () -> PlaybackRotation.dispatchBack(player));
        }

        /**
         * Tags the root first so playerBack can find this layout, then builds the stage, icon row,
         * lower panel and control bar and lays them out once.
         */
        void install() {
            FrameLayout root = player.root;
            root.setTag(this);
            videoStage.setClickable(false);
            below.setBackgroundColor(RokuSkin.BG);
            below.setPadding(dp(a, 16), 0, dp(a, 16), 0);
            quick.setGravity(Gravity.END);
            player.opening.setBackgroundColor(0xff000000);
            player.openingTitle.setVisibility(View.GONE);
            player.openingStatus.setVisibility(View.GONE);
            // The own loading text replaces the hidden title and status, but follows the status
            // through the watcher below.
            player.opening.addView(loading, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER));
            loading.setPadding(dp(a, 20), 0, dp(a, 20), 0);
            player.openingStatus.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateLoading();
                }
                public void afterTextChanged(Editable s) {
                }
            });

            for (TextView icon : new TextView[]{playback, options, compact, fullscreen}) {
                // Four icons of 46dp fill exactly the 184dp width relayout gives this row.
                quick.addView(icon, new LinearLayout.LayoutParams(dp(a, 46), dp(a, 44)));
            }
            // Index 0 puts the stage beneath the other children; height 0 until relayout sizes it.
            root.addView(videoStage, 0, new FrameLayout.LayoutParams(MATCH, 0));
            root.addView(quick, new FrameLayout.LayoutParams(MATCH, dp(a, 52)));
            root.addView(below, new FrameLayout.LayoutParams(MATCH, WRAP));
            root.addView(close, new FrameLayout.LayoutParams(dp(a, 44), dp(a, 44)));
            // These calls set the stacking order: the opening overlay, then the icon row, with
            // close on top.
            root.bringChildToFront(player.opening);
            root.bringChildToFront(quick);
            root.bringChildToFront(close);
            root.setOnClickListener(view -> player.show());

            below.addView(heading);
            ScrollView scroll = new ScrollView(a);
            below.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
            scroll.addView(matches);
            // First fill of the list; onPlayerShown retries once if this added nothing.
            recommendations(matches, player);

            // The control bar is rebuilt as a column: title, optional episode line, time row with
            // progress between the two times, then the player's buttons at equal weight.
            player.bar.removeAllViews();
            player.bar.setBackgroundColor(alpha(RokuSkin.BG, 228));
            LinearLayout details = column(a);
            details.setPadding(dp(a, 10), 0, dp(a, 10), dp(a, 4));
            player.bar.addView(details, new FrameLayout.LayoutParams(MATCH, WRAP));
            info(details, player.name, 15, 1, WHITE);
            if (player.episodeLine != null) info(details, player.episodeLine, 11, 1, RokuSkin.SOFT);
            detach(player.elapsed);
            detach(player.remaining);
            detach(player.progress);
            player.elapsed.setTextSize(11f);
            player.remaining.setTextSize(11f);
            times.addView(player.elapsed, new LinearLayout.LayoutParams(dp(a, 47), dp(a, 34)));
            times.addView(player.progress, new LinearLayout.LayoutParams(0, dp(a, 36), 1f));
            times.addView(player.remaining, new LinearLayout.LayoutParams(dp(a, 52), dp(a, 34)));
            details.addView(times);
            details.addView(controls);
            for (Button button : player.buttons) {
                detach(button);
                controls.addView(button, new LinearLayout.LayoutParams(0, dp(a, 43), 1f));
            }
            // Relayout only on a size change, e.g. rotation; relayout itself sets params and
            // triggers layout passes, which would otherwise call it again.
            root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) relayout();
            });
            back.setEnabled(true);
            // Before the first layout the root has zero size, so relayout falls back to display
            // metrics.
            relayout();
        }

        /**
         * Audio and subtitles open player settings 1 and 3, video size runs the last player
         * button, and screen output opens the system cast settings, with a toast when no activity
         * handles that intent.
         */
        void showOptions() {
            new AlertDialog.Builder(a)
                    .setTitle("Reproducción")
                    .setItems(new String[]{"Audio", "Subtítulos", "Tamaño de video", "Salida de pantalla"},
                            (dialog, which) -> {
                                if (which == 0) player.settings(1);
                                if (which == 1) player.settings(3);
                                if (which == 2) player.perform(player.buttons.length - 1);
                                if (which == 3) {
                                    try {
                                        a.startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
                                    } catch (ActivityNotFoundException ignored) {
                                        Toast.makeText(a, "El dispositivo no ofrece salida de pantalla",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
        }

        /**
         * When PlaybackRotation takes the video into a floating view it reports through
         * showFloating; otherwise the in-page band toggles between normal and small.
         */
        void openFloating() {
            if (PlaybackRotation.floatVideo(a, video, this::showFloating)) return;
            small = !small;
            relayout();
        }

        /**
         * While floating, the root is hidden and the video fills its parent with no offset; when
         * floating ends the normal layout is rebuilt.
         */
        void showFloating(boolean shown) {
            floating = shown;
            player.root.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
            if (shown) configureVideo(MATCH, MATCH, 0);
            else relayout();
        }

        TextView icon(String symbol, String description, Runnable action) {
            TextView icon = text(a, symbol, 24, WHITE);
            icon.setGravity(Gravity.CENTER);
            icon.setContentDescription(description);
            icon.setFocusable(true);
            icon.setOnClickListener(view -> action.run());
            icon.setBackground(RokuSkin.shape(alpha(0xff000000, 160), 0, dp(a, 22)));
            return icon;
        }

        /**
         * A status starting with "No se pudo" is shown unchanged; anything else becomes "Cargando"
         * plus the current heading.
         */
        void updateLoading() {
            String status = player.openingStatus.getText().toString();
            loading.setText(status.startsWith("No se pudo") ? status : "Cargando "
                    + player.playerHeading() + "…");
        }

        /**
         * In full screen the first leave only exits full screen. Otherwise the orientation request
         * is dropped, the position is saved only once a frame has been shown, and the activity
         * closes without a transition.
         */
        void leave() {
            if (a.isFinishing()) return;
            if (full) {
                setFullscreen(false);
                return;
            }
            PlaybackRotation.request(a, false);
            if (player.firstFrame) player.savePosition();
            a.finish();
            a.overridePendingTransition(0, 0);
        }

        /**
         * Ignores a repeated value, so no extra orientation request or layout happens.
         */
        void setFullscreen(boolean value) {
            if (full == value) return;
            full = value;
            PlaybackRotation.request(a, value);
            relayout();
        }

        /**
         * Example at 1080x2340 pixels and density 2.75: normal mode gives a 1080x608 video
         * (1080·9/16 rounded); small gives 767 wide, 432 high, x 156. The stage is max(358, 608) =
         * 608 high, a 112dp bar (308) starts at 608 - 308 - 121 = 179, the icon row fills the
         * stage's bottom 44dp ending 10dp from the right, and the lower panel gets the remaining
         * 1732.
         */
        void relayout() {
            if (floating) return;
            FrameLayout root = player.root;
            int width = root.getWidth() > 0 ? root.getWidth() : a.getResources().getDisplayMetrics().widthPixels;
            int height = root.getHeight() > 0 ? root.getHeight() : a.getResources().getDisplayMetrics().heightPixels;
            int videoHeight = full ? height : Math.round(width * (small ? .4f : 9f / 16f));
            int videoWidth = small && !full ? Math.round(width * .71f) : width;
            int videoX = (width - videoWidth) / 2;
            int barHeight = dp(a, player.episodeLine == null ? 112 : 129);
            // The 130dp minimum keeps room for the overlay even for a short small band; barTop is
            // clamped to 0 when bar and icon row do not fit above it.
            int statusHeight = Math.max(dp(a, 130), videoHeight);
            int barTop = Math.max(0, statusHeight - barHeight - dp(a, 44));
            configureVideo(videoWidth, statusHeight, videoX);
            frame(videoStage, videoX, 0, videoWidth, statusHeight);
            frame(player.bar, 0, barTop, width, barHeight);
            frame(quick, Math.max(0, width - dp(a, 194)), statusHeight - dp(a, 44),
                    dp(a, 184), dp(a, 44));
            frame(close, Math.max(0, width - dp(a, 54)), dp(a, 6), dp(a, 44), dp(a, 44));
            frame(below, 0, statusHeight, width, Math.max(0, height - statusHeight));
            below.setVisibility(full ? View.GONE : View.VISIBLE);
            compact.setVisibility(full ? View.GONE : View.VISIBLE);
            close.setVisibility(full ? View.GONE : View.VISIBLE);
            compact.setContentDescription(small ? "Ampliar video" : "Pantalla pequeña");
            fullscreen.setContentDescription(full ? "Salir de pantalla completa" : "Pantalla completa");
            heading.setText(player.playerHeading());
            frame(player.opening, videoX, 0, videoWidth, statusHeight);
            updateLoading();
            // The notice sits just under the video, kept between 53dp from the top and 34dp above
            // the bottom.
            frame(player.notice, dp(a, 12),
                    Math.min(height - dp(a, 34), Math.max(dp(a, 53), videoHeight)),
                    width - dp(a, 24), dp(a, 31));
            root.bringChildToFront(quick);
            root.bringChildToFront(close);
            player.show();
        }

        /**
         * FrameLayout params get top-left gravity and a left margin so the video sits at x; other
         * margin params only have margins zeroed, so no horizontal offset applies; other params
         * types get size only. setLayoutParams is needed because the fields are changed in place.
         */
        void configureVideo(int width, int height, int x) {
            nativeParams.width = width;
            nativeParams.height = height;
            if (nativeParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nativeParams;
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = x;
                params.topMargin = 0;
            } else if (nativeParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nativeParams;
                params.leftMargin = 0;
                params.topMargin = 0;
            }
            video.setLayoutParams(nativeParams);
        }
    }

    private static final class DetailHero extends FrameLayout {
        DetailHero(Activity a) {
            super(a);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Relies on the add order in movie(): art at 0, shade at 1, text column at 2; before
            // the column is added it measures normally.
            View content = getChildAt(2);
            if (content == null) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            // The hero takes the height of its text column; the art and shade fill it.
            content.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    content.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }
}
