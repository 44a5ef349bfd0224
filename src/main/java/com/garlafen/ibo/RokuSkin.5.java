package com.garlafen.ibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class RokuSkin {
	static int BG = 0xFF08090A;
	static int RED = 0xFFC21807;
	static int SOFT = 0xFFB8BCC3;
	static final Handler main = new Handler(Looper.getMainLooper());
	static class Screen {
		Activity a;
		float s;
		String route = "home", profile;
		boolean favorites, homeMenuOnEntry = true;
		FrameLayout body, nav; ScrollView homeScroll; final List<LinearLayout> homeRows = new ArrayList<>(); final List<HorizontalScrollView> homeShelves = new ArrayList<>(); ImageView heroArt; TextView heroTitle, heroRating, heroYear, heroPlot, heroDirector, heroCast; Button homeWatch; List<Item> featured = new ArrayList<>(); int heroIndex;
		int selectedNav;
		View categoryFocus; ReportSearch searchScreen;
		ImageView navLogo;
		boolean navExpanded;
		Button[] navButtons = new Button[8];
		ImageView[] navIcons = new ImageView[8];
		void expandNav(boolean expanded) {
			if (MobileSkin.enabled(a)) return;
			if (nav == null) return;
			if (MultiSkin.settingsOnly(this)) { MultiSkin.settingsLayout(this); return; }
			navExpanded = expanded;
			layoutContentForMenu(expanded);
			if (!expanded) navIndicator(selectedNav);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nav.getLayoutParams();
			params.width = (int) ((expanded ? 150 : 56) * s);
			nav.setLayoutParams(params);
			navLogo.setLayoutParams(pos(16, 20, 24, 24, s));
			for (int i = 0; i < navButtons.length; i++) if (navButtons[i] != null) {
				// When collapsed the label is hidden, and the content description keeps the text
				// for re-expanding.
				navButtons[i].setText(expanded ? navButtons[i].getContentDescription() : "");
				// Rows are 41 units apart and 33 high. The 13-high icon sits 10 down, which is (33
				// - 13) / 2, to centre it.
				navButtons[i].setLayoutParams(pos(0, navTop() + i * 41, expanded ? 148 : 55, 33, s));
				navIcons[i].setLayoutParams(pos(24, navTop() + 10 + i * 41, 13, 13, s));
			}
			Atv4kSkin.navigation(this);
			AtvSidebarProfile.screen(this);
		}
		void layoutContentForMenu(boolean expanded) {
			if (MobileSkin.enabled(a)) return;
			if (body == null) return;
			if (Atv4kSkin.contentLayout(this)) return;
			if (route.equals("home")) {
				body.setScaleX(1f);
				// Home only slides right by 94 * s and is never scaled.
				body.setTranslationX(expanded ? 94f * s : 0f);
			} else {
				float pivot = route.equals("home") ? 48f : 83f;
				boolean scale = route.equals("home") || route.equals("movie") ||
					route.equals("series") || route.equals("search") ||
					route.equals("settings") || route.equals("settings-detail");
				body.setPivotX(s * pivot);
				body.setPivotY(0f);
				// With pivot 83 the body scales by 780 / 877, about 0.889, and shifts right by 97
				// * s. This keeps the scaled content clear of the 150-wide expanded menu.
				body.setScaleX(expanded && scale ? 780f / (960f - pivot) : 1f);
				body.setTranslationX(expanded && scale ? (180f - pivot) * s : 0f);
			}
		}
		View lastContentFocus;
		void contentFocus(View target) {
			if (target == null) return;
			// Once content on home has had focus, a rebuild keeps focus in the content instead of
			// the menu.
			if (route.equals("home")) homeMenuOnEntry = false;
			target.requestFocus();
			lastContentFocus = target;
			if (!route.equals("profiles")) expandNav(false);
			// These steps scroll the newly focused view fully into sight.
			android.graphics.Rect rect = new android.graphics.Rect();
			target.getDrawingRect(rect);
			target.requestRectangleOnScreen(rect, false);
		}
		boolean backNavigation() {
			if (MobileSkin.enabled(a)) return MobileSkin.back(this);
			if (Atv4kSkin.back(this)) return true;
			if (route.equals("settings-detail") && ZenbuSettings.back(a)) return true;
			if (MultiSkin.settingsOnly(this)) { home(); return true; }
			if (route.equals("search") && searchScreen != null && searchScreen.closeKeyboard()) return true;
			View focus = a.getCurrentFocus();
			boolean contentFocus = route.equals("movie") || route.equals("series");
			if (contentFocus && !inNav(focus)) {
				// In a catalog, back first returns focus to the category list. Only when focus is
				// already in that list does the menu open.
				if (categoryFocus != null && !inside(focus, (View) categoryFocus.getParent())) contentFocus(categoryFocus);
				else { lastContentFocus = focus; expandNav(true); if (!Atv4kSkin.focusNavigation(this)) navButtons[selectedNav].requestFocus(); }
				return true;
			}
			if (!inNav(focus) && !route.equals("profiles")) {
				lastContentFocus = focus;
				expandNav(true);
				if (!Atv4kSkin.focusNavigation(this)) navButtons[selectedNav].requestFocus();
				return true;
			}
			// Returning false leaves the back press to the caller. This only happens on home or
			// profiles once focus is in the menu.
			if (route.equals("home") || route.equals("profiles")) return false;
			home();
			return true;
		}
		void navigate(String route) {
			if (MobileSkin.navigate(this, route)) return;
			if (MultiSkin.navigate(this, route)) return;
			// Leaving search disposes of its screen so it is rebuilt on the next visit.
			if (searchScreen != null && !route.equals("search")) {
				searchScreen.dispose();
				searchScreen = null;
			}
			// Only the favorites route sets this. It reuses the movie catalog.
			favorites = false;
			if (route.equals("home")) { homeMenuOnEntry = true; home(); }
			else if (route.equals("movie") || route.equals("series")) catalog(route, "");
			else if (route.equals("multiscreen")) MultiScreen.open(a);
			else if (route.equals("live")) nativeRoute("LiveActivity");
			else if (route.equals("search")) search();
			else if (route.equals("favorites")) { favorites = true; catalog("movie", ""); }
			else settings();
		}
		void nativeRoute(String name) {
			AtvAdultChannels.beforeRoute(a, name);
			AtvNavigationMotion.leavingForNative(this, name);
			try { Intent intent = new Intent(); intent.setClassName(a, "com.flextv.livestore.activities." + name); a.startActivity(intent); } catch (Exception ex) { toast(a, "No se pudo abrir esta opci\u00f3n de IBO."); }
		}
		void home() {
			if (MobileSkin.home(this)) return;
			if (Atv4kSkin.home(this)) return;
			if (MultiSkin.home(this)) return;
			final boolean previous = route.equals("home");
			final int previousScroll = previous && homeScroll != null ? homeScroll.getScrollY() : 0;
			// The menu takes focus unless home is rebuilt while the content already had it
			boolean menuFocus = !previous || inNav(a.getCurrentFocus());
			// The lists are cleared first because shelf() appends to them on every rebuild.
			homeRows.clear(); homeShelves.clear(); route = "home"; base("home", true);
			List<Item> movies = items(a, "movie", "");
			prepareFeatured(movies); heroArt = new ImageView(a); heroArt.setScaleType(ImageView.ScaleType.CENTER_CROP); add(body, heroArt, 48, 0, 912, 280);
			View heroShade = new View(a); heroShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{BG,0xAA101214,0x00101214})); add(body, heroShade, 48, 0, 912, 280);
			View bottomShade = new View(a); bottomShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{BG,0xF2090A0B,0x99090A0B,0x00090A0B})); add(body, bottomShade, 48, 250, 912, 30);
			add(body, label("LO M\u00c1S VISTO", 10, RED), 85, 14, 500, 18); heroTitle = label("", 22, 0xFFF4F5F7); heroTitle.setMaxLines(2); heroTitle.setEllipsize(TextUtils.TruncateAt.END); add(body, heroTitle, 85, 37, 740, 50);
			heroRating = label("", 13, RED); heroRating.setGravity(Gravity.CENTER); heroRating.setBackground(shape(0xAA221112,0,12*s)); add(body, heroRating, 85, 96, 48, 22); heroYear = label("", 13, 0xFFF4F5F7); heroYear.setVisibility(View.VISIBLE); add(body, heroYear, 138, 96, 90, 22);
			heroPlot = label("", 11, 0xFFF4F5F7); heroPlot.setMaxLines(2); heroPlot.setEllipsize(TextUtils.TruncateAt.END); add(body, heroPlot, 85, 126, 630, 34);
			heroDirector = label("", 10, SOFT); heroDirector.setMaxLines(1); heroDirector.setEllipsize(TextUtils.TruncateAt.END); add(body, heroDirector, 85, 167, 700, 17);
			heroCast = label("", 10, SOFT); heroCast.setMaxLines(2); heroCast.setEllipsize(TextUtils.TruncateAt.END); add(body, heroCast, 85, 190, 700, 28);
			// The modulo keeps a stale heroIndex in range. An empty featured list falls back to
			// the native movie screen.
			final Button watch = btn("Ver ahora", new Runnable() { public void run() { if (!featured.isEmpty()) openPlayback(featured.get(heroIndex % featured.size())); else nativeRoute("MovieActivity"); } }); watch.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s); watch.setBackground(roundedAction(a)); add(body, watch, 85, 232, 116, 33); homeWatch = watch;
			Button more = btn("M\u00e1s informaci\u00f3n", new Runnable() { public void run() { if (!featured.isEmpty()) open(featured.get(heroIndex % featured.size())); } }); more.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * s); more.setBackground(roundedAction(a)); add(body, more, 210, 232, 124, 33);
			resumeCarousel();
			final ScrollView scroll = new ScrollView(a); scroll.setClipToPadding(false); LinearLayout rows = new LinearLayout(a); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows); add(body, scroll, 85, 272, 875, 268);
			List<Item> continueWatching = recent(movies);
			if (!continueWatching.isEmpty()) shelf(rows, "Continuar viendo", continueWatching);
			shelf(rows, "Top 10 \u00b7 Pel\u00edculas", topTen(movies), 10, true);
			shelf(rows, "Top 10 \u00b7 Series", topTen(items(a, "series", "")), 10, true);
			shelf(rows, "A\u00f1adido recientemente", latestMovies(movies), 20);
			homeScroll = scroll;
			// This is posted so the restore runs after the new scroll view is laid out. It is
			// skipped if the view was detached in the meantime. previousScroll is 0 unless home
			// was already showing.
			main.post(new Runnable() { public void run() { if (scroll.isAttachedToWindow()) scroll.scrollTo(0, previousScroll); } });
			// This assumes navButtons[0] has been created.
			focus(); if (menuFocus) { homeMenuOnEntry = true; expandNav(true); navButtons[0].requestFocus(); }
		}
		Set<String> favorites() {
			// The set is copied because the one returned by SharedPreferences must not be
			// modified. The long-press toggle writes this copy back.
			return new HashSet<>(store(a).getStringSet("fav-" + profile, new HashSet<String>()));
		}
		List<Item> recent(List<Item> all) {
			List<Item> out = new ArrayList<>();
			try {
				JSONArray ids = new JSONArray(store(a).getString("recent-" + profile, "[]"));
				// Output follows the stored recent order. Ids with no matching item are skipped. A
				// parse error keeps whatever was collected before it.
				for (int i = 0; i < ids.length(); i++) for (Item item : all) if (item.id.equals(ids.getString(i))) { out.add(item); break; }
			} catch (Exception ignored) {}
			return out;
		}
		List<Item> latestMovies(List<Item> all) {
			List<Item> sorted = new ArrayList<>(all);
			Collections.sort(sorted, new Comparator<Item>() {
				public int compare(Item first, Item second) {
					// The newest added comes first. Missing or non-numeric values count as 0 and
					// sort last. Ties fall back to the higher numeric id.
					int byDate = Long.compare(number(second.added), number(first.added));
					return byDate != 0 ? byDate : Long.compare(number(second.id), number(first.id));
				}
				long number(String value) { try { return Long.parseLong(value); } catch (Exception ex) { return 0L; } }
			});
			// The list is copied so the result does not stay a view of the sorted list.
			return new ArrayList<>(sorted.subList(0, Math.min(20, sorted.size())));
		}
		void shelf(LinearLayout parent, String title, List<Item> items) { shelf(parent, title, items, 18); }
		List<Item> topTen(List<Item> all) { return TopPicks.list(this, all); }
		void shelf(LinearLayout parent, String title, List<Item> items, int limit) { shelf(parent, title, items, limit, false); }
		void shelf(LinearLayout parent, String title, List<Item> items, int limit, boolean ranked) {
			// An empty list adds nothing, not even a header.
			if (items.isEmpty()) return;
			TextView header = label("\u25cf   " + title, 12, 0xFFF4F5F7); SpannableString text = new SpannableString("\u25cf   " + title);
			text.setSpan(new ForegroundColorSpan(RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); header.setText(text); header.setPadding(0, (int)(6*s), 0, (int)(6*s)); parent.addView(header);
			if (items.isEmpty()) return;
			// Every shelf row is recorded in homeRows and homeShelves for later lookup.
			HorizontalScrollView scroll = new HorizontalScrollView(a); LinearLayout row = new LinearLayout(a); scroll.addView(row); homeRows.add(row); homeShelves.add(scroll);
			for (int i = 0; i < Math.min(limit, items.size()); i++) { View card = card(items.get(i)); if (ranked) {
						// Ranked cards keep only the poster and sit to the right of a large rank number
						int num = i + 1; float digitLeft = (num == 10 ? 100 : num == 1 ? 38 : 50);
						LinearLayout c = (LinearLayout) card;
						while (c.getChildCount() > 1) c.removeViewAt(1);
						View poster = c.getChildAt(0); poster.setBackground(shape(BG,0xFF343940,9*s));
						LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams((int)(72*s), (int)(102*s)); poster.setLayoutParams(posterParams);
						card.setContentDescription(items.get(i).kind + ":" + items.get(i).id);
						// The cell must let the card inside it take focus, because the card
						// carries the click and long-press handlers.
						FrameLayout cell = new FrameLayout(a); cell.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						// The number spans 72 + digitLeft, so it runs under the poster, which is
						// added after it and draws on top.
						cell.addView(new RankNumber(num), pos(0, 0, 72 + digitLeft, 108, s));
						// 81 is the 72 poster plus the card's 4 left and 5 right padding.
						cell.addView(card, pos(digitLeft, 0, 81, 108, s));
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)((digitLeft + 98) * s), (int)(108 * s)); row.addView(cell, params);
					} else row.addView(card, new LinearLayout.LayoutParams((int)(92*s),(int)(162*s)));
			}
			parent.addView(scroll);
		}
		View card(final Item item) {
			// Movie and series catalogs use the larger 108x161 poster frame. Other routes use
			// 83x120 frames with a 2-unit inset.
			final boolean poster = route.equals("movie") || route.equals("series"); final LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); col.setPadding((int)(4*s),(int)(poster?0:3*s),(int)(5*s),(int)(3*s)); col.setFocusable(true); touchFocus(col); col.setClickable(true);
			final FrameLayout frame = new FrameLayout(a); frame.setPadding((int)((poster?0:2)*s),(int)((poster?0:2)*s),(int)((poster?0:2)*s),(int)((poster?0:2)*s)); frame.setBackground(shape(0,0xFF343940,9*s)); AtvSettingsDetails.spaceAroundCatalogPoster(this, frame, s); LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams((int)((poster ? 108 : 83)*s),(int)((poster ? 161 : 120)*s)); AtvSettingsDetails.sizePoster(a, frameParams); col.addView(frame, frameParams);
			ImageView art = new RoundedPoster(a, 7 * s); art.setScaleType(ImageView.ScaleType.FIT_CENTER); frame.addView(art, new FrameLayout.LayoutParams(-1,-1));
			if (poster) art.setImageDrawable(new PosterArt.Placeholder(AtvSettingsDetails.catalogTitle(this, item.name, item.year))); PosterArt.load(a, art, item, 300, false);
			// When no catalog border is supplied, PosterCorners is the focus border. Selected
			// state drives the caption colour through duplicateParentState.
			col.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean focused) { Drawable border = null; if (focused) { border = AtvSettingsDetails.catalogPosterBorder(Screen.this, s); if (border == null) border = new PosterCorners(s); } frame.setForeground(border); col.setSelected(focused); frame.setElevation(focused ? 8 * s : 0); } });
			// The first matching state wins, so a selected card shows a red caption and the empty
			// state set is the white default.
			TextView caption = label(AtvSettingsDetails.catalogTitle(this, item.name, item.year), 11, 0xFFF4F5F7); caption.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected},new int[0]},new int[]{RED,0xFFF4F5F7})); caption.setDuplicateParentStateEnabled(true); caption.setMaxLines(1); caption.setMinLines(1); caption.setIncludeFontPadding(false); caption.setGravity(Gravity.TOP|Gravity.LEFT); caption.setEllipsize(TextUtils.TruncateAt.END); caption.setPadding((int)(2*s),(int)(4*s),(int)(2*s),0); col.addView(caption,new LinearLayout.LayoutParams((int)((poster?108:83)*s),(int)((poster?16:20)*s)));
			// The year is cut to its first four characters, so "2019-05-01" shows as "2019".
			if (poster && !item.year.isEmpty()) { TextView year = label(item.year.length() > 4 ? item.year.substring(0, 4) : item.year,9,SOFT); year.setIncludeFontPadding(false); year.setGravity(Gravity.LEFT); year.setPadding((int)(2*s),(int)(2*s),0,0); col.addView(year,new LinearLayout.LayoutParams(-1,(int)(14*s))); }
			col.setContentDescription(item.kind + ":" + item.id); col.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { open(item); } });
			// Long press toggles the item in the current profile's favorites
			col.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { Set<String> favorites = favorites(); String key = item.kind + ":" + item.id; boolean added = favorites.add(key); if (!added) favorites.remove(key); store(a).edit().putStringSet("fav-" + profile, favorites).apply(); toast(a, added ? "A\u00f1adido a favoritos de este perfil" : "Eliminado de favoritos"); return true; } });
			return col;
		}
	}
	// Clips the image to rounded corners around the drawn bitmap area
	static class RoundedPoster extends ImageView { final float radius; final Path clip = new Path(); RoundedPoster(Context c, float r) { super(c); radius = r; } @Override protected void onDraw(Canvas canvas) { Drawable d = getDrawable(); if (d == null) { super.onDraw(canvas); return; } RectF box = new RectF(0,0,Math.max(1,d.getIntrinsicWidth()),Math.max(1,d.getIntrinsicHeight())); getImageMatrix().mapRect(box); box.offset(getPaddingLeft(),getPaddingTop()); clip.reset(); clip.addRoundRect(box,radius,radius,Path.Direction.CW); int n = canvas.save(); canvas.clipPath(clip); super.onDraw(canvas); canvas.restoreToCount(n); } }
}
