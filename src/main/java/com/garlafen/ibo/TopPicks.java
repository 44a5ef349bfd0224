/*
 * Chooses up to ten titles per kind (movie or series) for a Home row. It matches a cached top-ten
 * ranking against the catalog, then fills the rest with the newest, highest-rated items. data
 * loads the ranking from preferences or a bundled asset, and refresh re-fetches it in the
 * background at most every twelve hours, storing it for the next load. list creates a Job per
 * activity and kind on first call and starts prepare, which builds or restores a candidate plan on
 * a worker thread, then on the main thread warms posters, marks the job prepared and calls
 * imageReady. Until then list returns an empty list; settled reports when covers have finished,
 * and destroy drops per-activity state.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TopPicks {
	/**
	 * Parsed ranking kept for the process; data loads it once and refresh never replaces it, only
	 * writing preferences.
	 */
	static JSONObject ranking;
	/**
	 * Set while a background fetch runs so overlapping refresh calls return at once.
	 */
	static boolean refreshing;

	/**
	 * Jobs per activity, keyed by kind; weak keys let a discarded activity's entry be collected
	 * even if destroy is not called.
	 */
	static final Map<Activity, Map<String, Job>> jobs = new WeakHashMap<>();
	/**
	 * At most one pending debounced redraw per activity, replaced by each imageReady call.
	 */
	static final Map<Activity, Runnable> redraws = new WeakHashMap<>();
	static final Pattern MARKS = Pattern.compile("\\p{M}");
	/**
	 * Removes parenthesized or bracketed text such as a year in parentheses.
	 */
	static final Pattern BRACKETS = Pattern.compile("\\([^)]*\\)|\\[[^]]*\\]");
	/**
	 * Cuts everything from a colon followed by a season, part or series marker to the end, so
	 * "foo: temporada 2" becomes "foo".
	 */
	static final Pattern EDITION = Pattern.compile(":\\s*(miniserie|limited series|temporada \\d+|season \\d+|parte \\d+|part \\d+).*$");
	static final Pattern DE_EL = Pattern.compile("\\bde el\\b");
	static final Pattern QUALITY = Pattern.compile("\\b(4k|uhd|hd|fhd|1080p|720p|latino|castellano|dual)\\b");
	static final Pattern NON_NAME = Pattern.compile("[^a-z0-9]");
	/**
	 * Matches only years 2000 to 2099.
	 */
	static final Pattern YEAR = Pattern.compile("(20[0-9]{2})");
	/**
	 * Maps the normalized form of every name in a group to the normalized first name, so alternate
	 * titles compare equal.
	 */
	static final Map<String, String> aliasKeys = new HashMap<>();
	static {
		String[][] groups = {
			{"Viernes negro", "Thanksgiving", "Dia de accion de gracias"},
			{"Destino final: Lazos de sangre", "Destino final 6: Lazos de sangre", "Final Destination: Bloodlines"},
			{"Contra el huracan", "Sobrevivir al huracan Otis", "Surviving Hurricane Otis"},
			{"Sing 2", "Sing 2: Ven y canta de nuevo"},
			{"Un plan perfecto", "Heist", "Bus 657"},
			{"Francotirador: La batalla final", "Sniper: The Last Stand"},
			{"Mi mejor amiga", "My Best Friend"},
			{"La caida del vuelo 811: La sobreviviente", "The One"},
			{"La razon de estar contigo: Una Navidad perfecta", "A Dog's Perfect Christmas"},
			{"La caida de El Mayo", "The Fall of El Mayo"},
			{"Un trabajo maldito", "Dead-End Job"},
			{"El intercambio", "A Couple of Lies"},
			{"Desaparecida: Natalee Holloway", "Taken: Natalee Holloway"},
			{"Doctora X", "Doctor X", "Doctor X: Mafia in White"},
			{"Anestesia", "Anaesthesia"}
		};
		for (String[] group : groups) {
			String key = normalize(group[0]);
			for (String name : group) aliasKeys.put(normalize(name), key);
		}
	}

	static String normalize(String v) {
		if (v == null) return "";
		// Decomposes accented letters and drops the marks, so "Día" becomes "dia"; lowercasing
		// comes first because the later patterns are all lowercase.
		v = MARKS.matcher(Normalizer.normalize(v, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
		v = BRACKETS.matcher(v).replaceAll("");
		v = EDITION.matcher(v).replaceAll("");
		v = DE_EL.matcher(v).replaceAll("del");
		v = QUALITY.matcher(v).replaceAll("");
		// Dropping everything but a-z and 0-9 removes spaces and punctuation, e.g. "Sing 2: Ven y
		// canta de nuevo" ends as "sing2venycantadenuevo", which the alias table maps to "sing2".
		return NON_NAME.matcher(v).replaceAll("");
	}

	static final ConcurrentHashMap<String, String> canonicalNames = new ConcurrentHashMap<>();
	static String canonical(String v) {
		if (v == null) return "";
		// Worker threads and the main thread both call this, hence the concurrent map; clearing it
		// only costs recomputation.
		String cached = canonicalNames.get(v);
		if (cached != null) return cached;
		String key = normalize(v);
		String alias = aliasKeys.get(key);
		if (alias != null) key = alias;
		// Keep the cache bounded.
		if (canonicalNames.size() > 40000) canonicalNames.clear();
		canonicalNames.put(v, key);
		return key;
	}

	static JSONObject data(Activity activity) {
		if (ranking == null) {
			try {
				SharedPreferences p = activity.getSharedPreferences("atv_netflix_top10", Context.MODE_PRIVATE);
				String cached = p.getString("ranking", "");
				// With nothing saved yet, the bundled asset (read up to 262144 bytes) seeds the
				// ranking; a read or parse failure leaves an empty object, so later "rankings"
				// lookups return null.
				ranking = cached.isEmpty() ? new JSONObject(RokuSkin.readStream(activity.getAssets().open("roku/netflix-mx-top10.json"), 262144))
					: new JSONObject(cached);
			} catch (Exception e) { ranking = new JSONObject(); }
		}
		// Runs on every access; refresh itself enforces the twelve-hour gap.
		refresh(activity);
		return ranking;
	}

	static void refresh(Activity activity) {
		// 43200000 ms is twelve hours, measured from the last attempt rather than the last
		// success.
		if (refreshing || System.currentTimeMillis() - activity.getSharedPreferences("atv_netflix_top10", Context.MODE_PRIVATE).getLong("attempt", 0) < 43200000L) return;
		refreshing = true;
		// The attempt time is saved before fetching, so a failed fetch also waits twelve hours
		// before retrying.
		activity.getSharedPreferences("atv_netflix_top10", Context.MODE_PRIVATE).edit().putLong("attempt", System.currentTimeMillis()).apply();
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject top10 = new JSONObject().put("country", "MX").put("source", "Netflix Tudum"), rankings = new JSONObject();
					for (String kind : new String[]{"movie", "series"}) {
						String source = "https://www.netflix.com/tudum/top10/es/mexico/" + (kind.equals("movie") ? "films" : "tv");
						HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
						try {
							c.setConnectTimeout(7000); c.setReadTimeout(9000); c.setRequestProperty("User-Agent", "Mozilla/5.0");
							// Any non-200 response, missing block or short list throws, abandoning
							// both kinds and keeping the previously saved ranking.
							if (c.getResponseCode() != 200) throw new IllegalStateException();
							String html = RokuSkin.readStream(c.getInputStream(), 5 << 20);
							java.util.regex.Matcher block = Pattern.compile("<ul[^>]*data-uia=\"top10-cards\"[^>]*>(.*?)</ul>", Pattern.DOTALL).matcher(html);
							if (!block.find()) throw new IllegalStateException();
							// Each card image's alt text, with HTML entities decoded, is taken as
							// a title; exactly ten are required.
							java.util.regex.Matcher alt = Pattern.compile("<img[^>]*alt=\"([^\"]+)\"").matcher(block.group(1));
							JSONArray list = new JSONArray();
							while (alt.find() && list.length() < 10) list.put(Html.fromHtml(alt.group(1)).toString());
							if (list.length() != 10) throw new IllegalStateException();
							rankings.put(kind, list); top10.put(kind + "Source", source);
							// The week range is optional and may come from anywhere in the page.
							java.util.regex.Matcher week = Pattern.compile("[0-9]{1,2}/[0-9]{1,2}/[0-9]{2} - [0-9]{1,2}/[0-9]{1,2}/[0-9]{2}").matcher(html);
							if (week.find()) top10.put("week", week.group());
						} finally { c.disconnect(); }
					}
					top10.put("rankings", rankings);
					// Only preferences are written; the in-memory ranking keeps its value until a
					// later process loads it.
					activity.getSharedPreferences("atv_netflix_top10", Context.MODE_PRIVATE).edit().putString("ranking", top10.toString()).apply();
					Log.i("ATV-Top10", "Official Mexico ranking refreshed for next opening");
				} catch (Exception ignored) { Log.i("ATV-Top10", "Using last verified Mexico ranking");
				} finally { refreshing = false; }
			}
		}, "ATV-Netflix-MX").start();
	}

	/**
	 * Per activity and kind: candidates holds up to 30 items in display priority, preferred the
	 * ids matched from the ranking, retained the off-screen views warming posters, signature the
	 * last visible id list, and prepared turns true once list may use the candidates.
	 */
	static class Job {
		final List<RokuSkin.Item> candidates = new ArrayList<>(); boolean prepared;
		final Set<String> preferred = new HashSet<>();
		final List<ImageView> retained = new ArrayList<>(); String signature = "";
	}

	// Fingerprint of the catalog and the current ranking; a cached plan is
	// reused only while this stamp matches.
	static String planStamp(Activity a, List<RokuSkin.Item> items) {
		// Folds six fields of every item into a 64-bit rolling hash, so a change in any field or
		// in item order changes the stamp.
		long h = 1125899906842597L;
		for (RokuSkin.Item item : items) for (String value : new String[]{item.id, item.name, item.art, item.year, item.rating, item.added})
			h = h * 31L + (value == null ? 0 : value.hashCode());
		// Calling data here may trigger a refresh; including the ranking's hash means a new
		// ranking invalidates stored plans.
		return items.size() + ":" + Long.toHexString(h) + ":" + Integer.toHexString(data(a).toString().hashCode());
	}

	/**
	 * Fills job from the plan stored under key, returning true only when the stamp matches and
	 * every id resolves; any parse error returns false so prepare rebuilds.
	 */
	static boolean restorePlan(RokuSkin.Screen s, List<RokuSkin.Item> all, Job job, String key, String stamp) {
		try {
			SharedPreferences prefs = s.activity.getSharedPreferences("atv_top10_plans", Context.MODE_PRIVATE);
			String raw = prefs.getString(key, "");
			if (raw.isEmpty()) return false;
			JSONObject plan = new JSONObject(raw);
			JSONArray ids = plan.getJSONArray("ids"), preferredIds = plan.getJSONArray("preferred");
			// Cached ids are re-resolved against the current catalog; any missing
			// or disallowed item rejects the whole plan.
			if (!stamp.equals(plan.getString("stamp")) || ids.length() < 1 || ids.length() > 30 || preferredIds.length() > 30)
				return false;
			Map<String, RokuSkin.Item> current = new HashMap<>();
			for (RokuSkin.Item item : all) current.put(item.id, item);
			List<RokuSkin.Item> restored = new ArrayList<>();
			for (int i = 0; i < ids.length(); i++) {
				RokuSkin.Item item = current.get(ids.getString(i));
				if (item == null || !RokuSkin.allowedItem(s.activity, item)) return false;
				restored.add(item);
			}
			// Candidates are added only after every id has resolved, so a rejected plan leaves
			// them empty.
			job.candidates.addAll(restored);
			for (int i = 0; i < preferredIds.length(); i++) job.preferred.add(preferredIds.getString(i));
			Log.i("ATV-Top10", all.get(0).kind + " candidatePlan=cache");
			return true;
		} catch (Exception ignored) { return false; }
	}

	static void savePlan(Activity a, Job job, String key, String stamp) {
		try {
			// Empty or oversized plans are not stored; restorePlan would reject them anyway.
			if (job.candidates.isEmpty() || job.candidates.size() > 30) return;
			JSONArray ids = new JSONArray();
			for (RokuSkin.Item item : job.candidates) ids.put(item.id);
			JSONObject plan = new JSONObject().put("stamp", stamp).put("ids", ids).put("preferred", new JSONArray(job.preferred));
			SharedPreferences prefs = a.getSharedPreferences("atv_top10_plans", Context.MODE_PRIVATE);
			// Plans for older stamps accumulate; clear them once the store grows.
			SharedPreferences.Editor edit = prefs.edit();
			// SharedPreferences applies clear before puts in the same editor, so the new plan
			// survives the wipe.
			if (prefs.getAll().size() > 24) edit.clear();
			edit.putString(key, plan.toString()).apply();
		} catch (Exception ignored) {}
	}

	// Builds the candidate plan off the main thread, then warms the posters and
	// schedules a Home redraw.
	static void prepare(final RokuSkin.Screen s, final List<RokuSkin.Item> all,
		final String kind, final Job job) {
		new Thread(new Runnable() { public void run() { try {
			String stamp = planStamp(s.activity, all);
			String key = RokuSkin.hash(RokuSkin.featuredKey(s.activity) + ":" + s.profile + ":" + kind);
			// The fresh build runs only when no matching stored plan exists.
			if (!restorePlan(s, all, job, key, stamp)) {
			Map<String, RokuSkin.Item> byName = new HashMap<>();
			// The first allowed item wins for each canonical name.
			for (RokuSkin.Item item : all) if (RokuSkin.allowedItem(s.activity, item)) {
				String name = canonical(item.name);
				if (!byName.containsKey(name)) byName.put(name, item);
			}
			JSONObject rankings = data(s.activity).optJSONObject("rankings");
			JSONArray official = rankings == null ? null : rankings.optJSONArray(kind);
			Set<String> selected = new HashSet<>();
			// Ranked titles come first, in ranking order; unmatched titles are skipped, and
			// selected keeps an id once even if two entries resolve to the same item.
			if (official != null) for (int i = 0; i < official.length(); i++) {
				RokuSkin.Item item = byName.get(canonical(official.optString(i)));
				if (item != null && selected.add(item.id)) {
					job.candidates.add(item); job.preferred.add(item.id);
				}
			}
			// Items already shown among the latest movies are skipped below.
			Set<String> latest = new HashSet<>();
			for (RokuSkin.Item item : s.latestMovies(all)) latest.add(item.id);
			List<RokuSkin.Item> ordered = new ArrayList<>(all);
			// Year and rating are parsed once per item before sorting.
			final Map<RokuSkin.Item, Integer> years = new IdentityHashMap<>();
			final Map<RokuSkin.Item, Double> ratings = new IdentityHashMap<>();
			for (RokuSkin.Item item : ordered) {
				int year = 0;
				// A null, short or non-numeric year field throws and falls back to the title, e.g.
				// "Title 2019 2023" gives 2023; no match leaves 0, which sorts last.
				try { year = Integer.parseInt(item.year.substring(0, 4)); }
				catch (Exception e) {
					// Fall back to the last year found in the title.
					java.util.regex.Matcher y = YEAR.matcher(item.name);
					while (y.find()) year = Integer.parseInt(y.group(1));
				}
				years.put(item, year);
				// Missing or unparseable ratings count as 0.
				double rating = 0; try { rating = Double.parseDouble(item.rating); } catch (Exception ignored) {}
				ratings.put(item, rating);
			}
			// Newest year first, ties by higher rating: (2024, 6.1) precedes (2023, 9.0), which
			// precedes (2023, 7.5).
			Collections.sort(ordered, new Comparator<RokuSkin.Item>() {
				public int compare(RokuSkin.Item a, RokuSkin.Item b) {
					int year = Integer.compare(years.get(b), years.get(a));
					return year == 0 ? Double.compare(ratings.get(b), ratings.get(a)) : year;
				}
			});
			// Fill items need allowance, non-blank art and an id not yet selected; the cap of 30
			// counts the ranked items too.
			for (RokuSkin.Item item : ordered) {
				if (latest.contains(item.id) || !RokuSkin.allowedItem(s.activity, item) || item.art == null
					|| item.art.trim().isEmpty()
					|| !selected.add(item.id)) continue;
				job.candidates.add(item);
				if (job.candidates.size() >= 30) break;
			}
			savePlan(s.activity, job, key, stamp);
			}
				} catch (Exception e) { Log.w("ATV-Top10", "Catalog matching failed", e); }
				RokuSkin.main.post(new Runnable() { public void run() {
					// Retained off-screen views keep the warmed posters referenced.
					if (s.activity.isFinishing() || s.activity.isDestroyed()) return;
					for (RokuSkin.Item item : job.candidates) {
						ImageView warm = new ImageView(s.activity);
						job.retained.add(warm);
						PosterArt.load(s.activity, warm, item, 300, true);
					}
					job.prepared = true;
					Log.i("ATV-Top10", kind + " matched=" + job.preferred.size()
						+ " candidates=" + job.candidates.size());
					imageReady(s.activity);
				} });
			}
		}, "ATV-Top10-match-" + kind).start();
	}

	static List<RokuSkin.Item> list(RokuSkin.Screen s, List<RokuSkin.Item> all) {
		if (all.isEmpty()) return new ArrayList<>();
		// The kind comes from the first item, so all is expected to hold a single kind.
		String kind = all.get(0).kind;
		Map<String, Job> byKind = jobs.get(s.activity);
		if (byKind == null) jobs.put(s.activity, byKind = new HashMap<>());
		Job job = byKind.get(kind);
		if (job == null) {
			byKind.put(kind, job = new Job());
			// prepare receives a copy, so later changes to the caller's list do not reach the
			// worker thread.
			prepare(s, new ArrayList<>(all), kind, job);
		}
		// Nothing is shown until the plan is ready.
		if (!job.prepared) return new ArrayList<>();
		List<RokuSkin.Item> out = new ArrayList<>();
		Set<String> titles = new HashSet<>();
		int verified = 0;
		// Candidates are re-filtered on every call because allowance and poster validity can
		// change; titles drops repeats by canonical name, and the loop stops at ten.
		for (RokuSkin.Item item : job.candidates) {
			if (!RokuSkin.allowedItem(s.activity, item) || !PosterArt.valid(s.activity, item)
				|| !titles.add(TopPicks.canonical(item.name))) continue;
			out.add(item);
			if (out.size() == 10) break;
		}
		// The id signature limits logging to changes in the visible set.
		String sig = ""; for (RokuSkin.Item item : out) sig += item.id + ",";
		if (!sig.equals(job.signature)) {
			job.signature = sig;
			for (RokuSkin.Item item : out) if (job.preferred.contains(item.id)) verified++;
			Log.i("ATV-Top10", kind + " visible=" + out.size() + " netflix=" + verified
				+ " validCovers=true ids=" + sig);
		}
		return out;
	}

	/**
	 * Returns false until the job is prepared; e.g. 14 candidates with 10 valid covers and two
	 * unranked covers still loading is settled, but one ranked cover still loading is not.
	 */
	static boolean settled(Activity a, String kind) {
		Map<String, Job> byKind = jobs.get(a); Job job = byKind == null ? null : byKind.get(kind);
		if (job == null || !job.prepared) return false;
		int verified = 0; boolean netflixPending = false, allDone = true;
		for (RokuSkin.Item item : job.candidates) {
			if (!RokuSkin.allowedItem(a, item)) continue;
			if (PosterArt.valid(a, item)) verified++;
			if (!PosterArt.done(a, item)) {
				allDone = false; if (job.preferred.contains(item.id)) netflixPending = true;
			}
		}
		// Settled once no ranked cover is still loading and either ten covers are
		// valid or every cover has finished loading.
		return !netflixPending && (verified >= 10 || allDone);
	}

	/**
	 * A kind with no job yet counts as unsettled, so both must have been listed.
	 */
	static boolean settled(Activity a) {
		return settled(a, "movie") && settled(a, "series");
	}

	static void imageReady(final Activity a) {
		RokuSkin.Screen s = RokuSkin.screens.get(a);
		// Redraws only while the screen shows the home route and startup screens are not running.
		if (s == null || !s.route.equals("home") || StartupScreens.running) return;
		// Cancelling the pending runnable debounces bursts: covers arriving within 400 ms of each
		// other yield one home() call.
		Runnable old = redraws.remove(a); if (old != null) RokuSkin.main.removeCallbacks(old);
		final Runnable r = new Runnable() { public void run() {
			redraws.remove(a); RokuSkin.Screen current = RokuSkin.screens.get(a);
			// Redraw Home after a short debounce once new covers have arrived.
			if (current != null && current.route.equals("home") && !a.isFinishing()) current.home();
		}};
		redraws.put(a, r); RokuSkin.main.postDelayed(r, 400);
	}

	/**
	 * Drops the activity's jobs and cancels its pending redraw so neither outlives it.
	 */
	static void destroy(Activity a) {
		jobs.remove(a); Runnable r = redraws.remove(a); if (r != null) RokuSkin.main.removeCallbacks(r);
	}
}
