/*
 * Opens a chosen episode of a series directly in the host app's series player and shows a chapter
 * list inside a running player, driving host classes through reflection. Series JSON is wrapped in
 * a Session and cached in sessions under a key tied to the current account and profile. The
 * session key travels in the player intent so current() can find the session again. launch() turns
 * one season's episodes into host episode models, stores them in preferences and starts the
 * player, while play() first locates an episode by id. recordViewed() saves the watched season per
 * profile and adds the series to the recent list once per episode and activity.
 */
package com.garlafen.ibo;

import static com.garlafen.ibo.RokuSkin.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeriesPlayback {
    /**
     * Insertion order makes the first key the least recently remembered, because get() does not
     * reorder entries. Every access is synchronized on the map itself.
     */
    static final LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
    /**
     * Weak keys let finished activities drop out. Each player activity maps to the last episode id
     * it recorded, so repeated calls for the same episode do nothing.
     */
    static final Map<Activity, String> recordedEpisodes = new WeakHashMap<>();

    /**
     * Owner tag is featuredKey plus the active profile, which defaults to "principal". current()
     * ignores a session built under another tag and launch() rejects it.
     */
    static String scope(Activity a) {
        return featuredKey(a) + ":" + store(a).getString("profile", "principal");
    }

    static Session remember(Activity a, String id, String nativeName, JSONObject info) throws Exception {
        Session s = new Session(a, id, nativeName, info);
        synchronized (sessions) {
            // Removing first moves a re-remembered key to the newest end, so the eviction loop
            // drops older entries rather than this one.
            sessions.remove(s.key);
            sessions.put(s.key, s);
            // Keep only the three most recently used sessions
            while (sessions.size() > 3) sessions.remove(sessions.keySet().iterator().next());
            return s;
        }
    }

    static Session current(Activity a) {
        // launch() or the chapter dialog writes this extra. A missing or unknown key yields null.
        String key = a.getIntent().getStringExtra("atv_series_session");
        synchronized (sessions) {
            Session s = sessions.get(key);
            return s != null && s.owner.equals(scope(a)) ? s : null;
        }
    }

    static String findId(Activity a) {
        // An explicit id extra wins. Otherwise the series_name field is matched case-insensitively
        // against the lookup results, and the first match is returned. The method returns "" when
        // nothing matches or reflection fails.
        String id = a.getIntent().getStringExtra("atv_series_id");
        if (id != null && !id.isEmpty()) return id;
        try {
            // A null field becomes the text "null" here, and the lookup still runs with it.
            String name = String.valueOf(get(a, "series_name"));
            Iterable<?> all = (Iterable<?>) invoke(realm(), "getSeriesByKey", new Class<?>[]{String.class}, name);
            if (all == null) return "";
            for (Object item : all) if (name.equalsIgnoreCase(str(item, "getName"))) return str(item, "getSeries_id");
        } catch (Exception ignored) {
        }
        return "";
    }

    static String nativeSeason(Activity a, Session s) {
        // Tries, in order: the season extra if the session has it, a season whose display name
        // equals season_name, the season_pos index, then the first season. It returns "" when
        // there are no seasons. Example: with seasons ["1","2"] and no custom names, season_name
        // "Temporada 2" matches seasonName("2") and gives "2".
        String id = a.getIntent().getStringExtra("atv_season_key");
        if (id != null && s.seasons.contains(id)) return id;
        try {
            String name = String.valueOf(get(a, "season_name"));
            for (String k : s.seasons) if (name.equalsIgnoreCase(s.seasonName(k))) return k;
            // A null season_pos makes this cast throw, which falls through to the first season.
            int pos = (Integer) get(a, "season_pos");
            if (pos >= 0 && pos < s.seasons.size()) return s.seasons.get(pos);
        } catch (Exception ignored) {
        }
        return s.seasons.isEmpty() ? "" : s.seasons.get(0);
    }

    static Object model(Activity a, Session s, String season, JSONObject e) throws Exception {
        Class<?> cls = Class.forName("com.flextv.livestore.models.EpisodeModel");
        Object m = cls.getConstructor().newInstance();
        invoke(m, "setId", new Class<?>[]{String.class}, e.optString("id"));
        // A missing title becomes "Episodio " plus episode_num.
        invoke(m, "setTitle", new Class<?>[]{String.class}, e.optString("title", "Episodio " + e.optString("episode_num")));
        invoke(m, "setEpisode_num", new Class<?>[]{String.class}, e.optString("episode_num"));
        // Without a season number in the JSON, the season key is parsed, and a non-numeric key
        // gives 0.
        invoke(m, "setSeason", new Class<?>[]{int.class}, e.optInt("season", number(season)));
        invoke(m, "setSeason_name", new Class<?>[]{String.class}, s.seasonName(season));
        invoke(m, "setSeries_name", new Class<?>[]{String.class}, s.name);
        invoke(m, "setContainer_extension", new Class<?>[]{String.class}, e.optString("container_extension", "mp4"));
        // Falls back to direct_source, then to "".
        invoke(m, "setUrl", new Class<?>[]{String.class}, e.optString("url", e.optString("direct_source")));
        Class<?> infoCls = Class.forName("com.flextv.livestore.models.EpisodeInfoModel");
        Object info = infoCls.getConstructor().newInstance();
        JSONObject i = e.optJSONObject("info");
        if (i != null) {
            invoke(info, "setTmdb_id", new Class<?>[]{String.class}, i.optString("tmdb_id"));
            invoke(info, "setMovie_image", new Class<?>[]{String.class}, i.optString("movie_image"));
            invoke(info, "setPlot", new Class<?>[]{String.class}, i.optString("plot"));
        }
        // An info model is always attached and is left empty when the episode JSON has no info
        // object.
        invoke(m, "setInfo", new Class<?>[]{infoCls}, info);
        return m;
    }

    static int number(String s) {
        try {
            // Null or non-numeric text throws inside parseInt and yields 0.
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return 0;
        }
    }

    static boolean launch(Activity a, Session s, String season, int position) {
        try {
            // Throwing routes to the catch, so the user gets a toast and the caller gets false.
            if (!s.owner.equals(scope(a))) throw new IllegalStateException("Account changed");
            JSONArray eps = s.groups == null ? null : s.groups.optJSONArray(season);
            // A missing season or an out-of-range position returns false without any toast.
            if (eps == null || position < 0 || position >= eps.length()) return false;
            List<Object> models = new ArrayList<>();
            // The whole season is converted, not just the chosen episode. One entry without an id
            // aborts the launch.
            for (int i = 0; i < eps.length(); i++) {
                JSONObject e = eps.optJSONObject(i);
                if (e == null || e.optString("id").isEmpty()) throw new IllegalStateException("Invalid episode");
                models.add(model(a, s, season, e));
            }
            // The episode list reaches the player through preferences, and the intent carries only
            // the index into it.
            invoke(prefs(a), "setSharedPreferenceEpisodeModels", new Class<?>[]{List.class}, models);

            Intent i = new Intent();
            i.setClassName(a, "com.flextv.livestore.activities.SeriesPlayerActivity");
            i.putExtra("position", position);
            i.putExtra("season_pos", s.seasons.indexOf(season));
            i.putExtra("series_name", s.name);
            i.putExtra("season_name", s.seasonName(season));
            i.putExtra("tmdb_id", s.tmdb);
            // These extras let resumeDirect(), current(), findId() and nativeSeason() recognise
            // and rebuild the direct session inside the player.
            i.putExtra("atv_series_direct", true);
            i.putExtra("atv_series_id", s.id);
            i.putExtra("atv_series_session", s.key);
            i.putExtra("atv_season_key", season);
            a.startActivity(i);
            // When called from inside a player, the old player finishes so the new one replaces it
            // instead of stacking.
            if (a.getClass().getSimpleName().equals("SeriesPlayerActivity")) a.finish();
            Log.i("ATV-SeriesDirect", "Player opened season=" + season + " episode=" + position);
            return true;
        } catch (Exception ex) {
            toast(a, "No se pudo abrir el capítulo. Inténtalo de nuevo.");
            Log.w("ATV-SeriesDirect", "Direct playback", ex);
            return false;
        }
    }

    static boolean play(Activity a, String id, String nativeName, JSONObject info, String episodeId) {
        try {
            // Any older session with the same key is replaced before the sorted seasons are
            // scanned for the episode id.
            Session s = remember(a, id, nativeName, info);
            for (String season : s.seasons) {
                // seasons only lists keys with non-empty arrays, so eps is non-null here.
                JSONArray eps = s.groups.optJSONArray(season);
                for (int i = 0; i < eps.length(); i++) {
                    if (episodeId.equals(eps.optJSONObject(i).optString("id")))
                        return launch(a, s, season, i);
                }
            }
        } catch (Exception e) {
            Log.w("ATV-SeriesDirect", "Episode data", e);
        }
        // Reached when the id is not found or the data cannot be parsed. A failed launch returns
        // early with its own toast.
        toast(a, "Este capítulo no está disponible");
        return false;
    }

    static boolean resumeDirect(Activity a) {
        // Only acts in players opened by launch() or in activities registered in moviePlayers.
        if (!a.getIntent().getBooleanExtra("atv_series_direct", false)
            && !moviePlayers.containsKey(a)) return false;
        try {
            // With resumePlayback on (the default), playback resumes from last_position. With it
            // off, playback starts at 0.
            long last = store(a).getBoolean("resumePlayback", true)
                ? (Long) get(a, "last_position") : 0L;
            Method m = a.getClass().getDeclaredMethod("playVideo", String.class, long.class);
            m.setAccessible(true);
            // Calls the activity's private playVideo with its current contentUrl.
            m.invoke(a, String.valueOf(get(a, "contentUrl")), last);
            Log.i("ATV-SeriesDirect", "Resumed directly without legacy dialog");
            return true;
        } catch (Exception e) {
            Log.e("ATV-SeriesDirect", "Direct resume", e);
            toast(a, "No se pudo reanudar el capítulo");
            return true;
        }
    }

    static void chapters(RokuSkin.MoviePlayerScreen player) { new Chapters(player).show(); }

    static void recordViewed(Activity target) {
        try {
            Session s = current(target);
            if (s == null) return;
            List<?> episodes = (List<?>) get(target, "episodeModels");
            int position = (Integer) get(target, "episode_position");
            if (episodes == null || position < 0 || position >= episodes.size()) return;
            String episodeId = str(episodes.get(position), "getId");
            // Skips the work when this activity already recorded this episode, so the preference
            // write and recent-list update happen once per episode.
            if (episodeId.equals(recordedEpisodes.get(target))) return;
            recordedEpisodes.put(target, episodeId);

            String season = nativeSeason(target, s);
            // The key is "series-season-" plus profile, a dash and series id, so each profile
            // remembers its own season per series.
            store(target).edit().putString("series-season-"
                + store(target).getString("profile", "principal") + "-" + s.id, season).apply();
            Class<?> listenerClass = Class.forName("com.flextv.livestore.helper.RealmChangeItemListener");
            // Listener that refreshes the stored recent series names once the realm item changes
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onItemChanged")) {
                            try {
                                Object recents = call(realm(), "getResentSeriesNames");
                                RokuSkin.invoke(prefs(target), "setSharedPreferenceRecentSeriesNames",
                                    new Class<?>[]{List.class}, recents);
                            } catch (Exception ignored) {
                            }
                        }
                        // Identity-based hashCode and equals keep the proxy usable in hashed
                        // collections. Every other method returns null.
                        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (method.getName().equals("equals")) return proxy == args[0];
                        return null;
                    }
                });
            // Passes the series name, true, the season's index in sorted order, the episode
            // position and the listener.
            invoke(realm(), "addToRecentSeries", new Class<?>[]{String.class, boolean.class,
                    int.class, int.class, listenerClass}, s.name, true,
                s.seasons.indexOf(season), position, listener);
        } catch (Exception ignored) {
            Log.w("ATV-SeriesDirect", "Recent episode update unavailable");
        }
    }

    /**
     * Parsed series data with a non-empty, sorted season list and optional custom season names.
     */
    static class Session {
        final String owner, key, id, name, tmdb;
        final JSONObject data, groups;
        final List<String> seasons = new ArrayList<>();
        final Map<String, String> names = new HashMap<>();
        Session(Activity a, String sid, String nativeName, JSONObject c) throws Exception {
            owner = scope(a);
            id = sid;
            // The key combines owner and series id, so the same series under two profiles gets
            // separate entries.
            key = owner + ":" + id;
            data = c;
            JSONObject info = c.optJSONObject("info");
            name = info == null ? nativeName : info.optString("name", nativeName);
            // Uses tmdb_id, then tmdb, then "" when there is no info object.
            tmdb = info == null ? "" : info.optString("tmdb_id", info.optString("tmdb"));
            groups = c.optJSONObject("episodes");
            if (groups != null) {
                Iterator<String> keys = groups.keys();
                // Only seasons with at least one episode are kept. The sort below orders
                // "10","2","S1" as "2","10","S1", because any pair with a non-number falls back to
                // string order.
                while (keys.hasNext()) { String k = keys.next(); if (groups.optJSONArray(k) != null && groups.optJSONArray(k).length() > 0) seasons.add(k); }
            }
            // Numeric season keys sort by value, others alphabetically
            Collections.sort(seasons, new Comparator<String>() { public int compare(String x,String y){ try { return Integer.compare(Integer.parseInt(x), Integer.parseInt(y)); } catch (Exception e){ return x.compareTo(y); } } });
            JSONArray arr = c.optJSONArray("seasons");
            // Names are keyed by season_number as text, so they apply only where it equals an
            // episodes key.
            if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) names.put(o.optString("season_number"), o.optString("name")); }
        }
        /**
         * A missing or blank name becomes "Temporada " plus the key.
         */
        String seasonName(String key){ String n = names.get(key); return n == null || n.trim().isEmpty() ? "Temporada " + key : n; }
    }

    static class Chapters {
        final RokuSkin.MoviePlayerScreen player; final Activity a; final float s; final String owner; final Dialog dialog; LinearLayout rows; Session session;
        /**
         * expanded holds the open season's key, or "" when all are closed. activeEpisode is the id
         * now playing and stays "" if the player fields can't be read.
         */
        String expanded = ""; String activeSeason = ""; String activeEpisode = "";
        final Map<String, LinearLayout> bodies = new LinkedHashMap<>(); final Map<String, Button> headers = new LinkedHashMap<>();
        /**
         * owner is captured at construction so a background load that finishes after a profile
         * change is discarded.
         */
        Chapters(RokuSkin.MoviePlayerScreen p){ player=p; a=p.a; s=p.s; owner=scope(a); dialog=new Dialog(a); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            try { List<?> eps=(List<?>)get(a,"episodeModels"); int i=(Integer)get(a,"episode_position"); if(eps!=null&&i>=0&&i<eps.size()) activeEpisode=str(eps.get(i),"getId"); } catch(Exception ignored){} }
        TextView words(String text,int sp,int color){ return player.textAt(text,sp,color); }
        /**
         * Builds a left-aligned, focusable row button whose click runs r, with text scaled by s.
         */
        Button action(String text,final Runnable r){ Button b=button(a,text,new android.view.View.OnClickListener(){ public void onClick(android.view.View v){r.run();}}); b.setTextSize(TypedValue.COMPLEX_UNIT_PX,s*12F); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); touchFocus(b); return b; }
        /**
         * All sizes are multiplied by the player's scale s.
         */
        void show(){ LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setPadding((int)(16*s),(int)(16*s),(int)(16*s),(int)(16*s)); root.setBackground(shape(PANEL,0xFF39424A,14*s));
            TextView title=words("CAPÍTULOS",14,RED); title.setPadding(0,0,0,(int)(12*s)); root.addView(title);
            ScrollView scroll=new ScrollView(a); scroll.setVerticalScrollBarEnabled(false); rows=new LinearLayout(a); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
            TextView hint=words("OK despliega o reproduce · Atrás cierra",10,SOFT); hint.setPadding(0,(int)(10*s),0,0); root.addView(hint);
            // The window is set after show(), sized to 420 by 400 scaled units, right-aligned and
            // inset 24 units from the edge.
            dialog.setContentView(root); dialog.show(); Window w=dialog.getWindow(); if(w!=null){ w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout((int)(420*s),(int)(400*s)); w.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); WindowManager.LayoutParams p=w.getAttributes(); p.x=(int)(24*s); w.setAttributes(p); }
            // A cached session renders at once. Otherwise a placeholder is shown while the id is
            // resolved.
            session=current(a); if(session!=null){ render(); return; } rows.addView(words("Cargando temporadas…",12,SOFT)); final String id=findId(a);
            // Without an id nothing is fetched. Otherwise the request uses the stored server URL
            // with trailing slashes removed and URL-encoded credentials, 10 s connect and 12 s
            // read timeouts, and passes 4*1024*1024 to readStream. Its result is applied only if
            // the dialog is still showing, the activity isn't finishing and the scope still equals
            // owner. The session key and id are then written into the intent so later current()
            // calls find the session.
            if(id.isEmpty()){ rows.removeAllViews(); rows.addView(words("Vuelve a abrir la serie desde su ficha para ver todas las temporadas.",12,SOFT)); return; }
            // Load the series info from the server in the background, then render on the main thread
            new Thread(new Runnable(){public void run(){ try { Object p=prefs(a); String server=str(p,"getSharedPreferenceServerUrl").replaceAll("/+$",""); HttpURLConnection c=(HttpURLConnection)new URL(server+"/player_api.php?action=get_series_info&username="+URLEncoder.encode(str(p,"getSharedPreferenceUsername"),"UTF-8")+"&password="+URLEncoder.encode(str(p,"getSharedPreferencePassword"),"UTF-8")+"&series_id="+URLEncoder.encode(id,"UTF-8")).openConnection(); final JSONObject data; try { c.setConnectTimeout(10_000); c.setReadTimeout(12_000); if(c.getResponseCode()!=200) throw new IllegalStateException(); data=new JSONObject(readStream(c.getInputStream(),4*1024*1024)); } finally { c.disconnect(); } main.post(new Runnable(){public void run(){ if(dialog.isShowing() && !a.isFinishing() && owner.equals(scope(a))){ try { session=remember(a,id,String.valueOf(get(a,"series_name")),data); a.getIntent().putExtra("atv_series_session", session.key); a.getIntent().putExtra("atv_series_id", session.id); render(); } catch(Exception e){ failed(); } } }}); } catch(Exception e){ main.post(new Runnable(){public void run(){ if(dialog.isShowing()) failed(); }}); } } },"ATV-Chapter-seasons").start(); }
        /**
         * Shown after a non-200 response, timeout, read or JSON error while the dialog is open, or
         * when building the session fails.
         */
        void failed(){ rows.removeAllViews(); rows.addView(words("No se pudieron cargar las temporadas. Cierra y vuelve a intentarlo.",12,SOFT)); }
        /**
         * Rebuilds every header from scratch. A header tap collapses and empties all bodies, then
         * fills only the chosen one, so one season's buttons exist at a time, and tapping the open
         * season just closes it. Example: key "2" with custom name "Final" and 10 episodes gives
         * "Temporada 2 · Final · 10 capítulos". A custom name equal to "Temporada 2" is not
         * repeated. Focus goes to the active season's header, or the first header, and scrolling
         * is posted so it runs after layout.
         */
        void render(){ rows.removeAllViews(); bodies.clear(); headers.clear(); activeSeason=nativeSeason(a,session); if(session.seasons.isEmpty()){rows.addView(words("No hay capítulos disponibles",12,SOFT));return;} for(final String key:session.seasons){ JSONArray eps=session.groups.optJSONArray(key); LinearLayout body=new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL); body.setVisibility(android.view.View.GONE); String label="Temporada "+key; String custom=session.seasonName(key); if(!custom.equalsIgnoreCase(label)) label+=" · "+custom; final String caption=label+" · "+eps.length()+" capítulos"; Button h=action(caption+"  ▾",new Runnable(){public void run(){ boolean open=key.equals(expanded); for(Map.Entry<String, LinearLayout> e:bodies.entrySet()){ e.getValue().setVisibility(android.view.View.GONE); e.getValue().removeAllViews(); String base=headers.get(e.getKey()).getText().toString(); headers.get(e.getKey()).setText(base.replace('▴','▾')); } expanded=open?"":key; if(!open){ fill(key,body); body.setVisibility(android.view.View.VISIBLE); headers.get(key).setText(caption+"  ▴"); } }}); h.setContentDescription("chapters-season:"+key); h.setSelected(key.equals(activeSeason)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,(int)(46*s)); p.bottomMargin=(int)(7*s); rows.addView(h,p); rows.addView(body,new LinearLayout.LayoutParams(-1,-2)); headers.put(key,h); bodies.put(key,body);} final Button selected=headers.containsKey(activeSeason)?headers.get(activeSeason):headers.values().iterator().next(); selected.requestFocus(); main.post(new Runnable(){public void run(){Rect r=new Rect(); selected.getDrawingRect(r); selected.requestRectangleOnScreen(r,true);}}); }
        /**
         * Only the row whose season is activeSeason and whose id is activeEpisode counts as
         * current, and tapping it dismisses the dialog and resumes the existing player. Other rows
         * call launch() and dismiss only on success, so a failure leaves the dialog open. Labels
         * use episode_num, or the 1-based index when it is missing.
         */
        void fill(String key,LinearLayout body){ JSONArray eps=session.groups.optJSONArray(key); for(int i=0;i<eps.length();i++){ JSONObject e=eps.optJSONObject(i); if(e==null) continue; final boolean current=key.equals(activeSeason)&&activeEpisode.equals(e.optString("id")); final int position=i; Button b=action((e.optString("episode_num", String.valueOf(i+1)))+". "+e.optString("title","Episodio "+(i+1)),new Runnable(){public void run(){ if(current){ dialog.dismiss(); try { player.playerCall("setPlayWhenReady",new Class<?>[]{boolean.class},true); player.show(); } catch(Exception ignored){} } else if(launch(a,session,key,position)) dialog.dismiss(); }}); b.setTextSize(TypedValue.COMPLEX_UNIT_PX,11*s); b.setSelected(current); b.setContentDescription("chapters-episode:"+key+":"+e.optString("id")); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,(int)(44*s)); p.leftMargin=(int)(10*s); p.bottomMargin=(int)(5*s); body.addView(b,p);} }
    }
}
