/*
 * Picks the live stream URL and format for an activity's selected channel, and handles player
 * state and failures with a single TS retry. selectUrl keeps a per-activity State whose guard
 * generation stamps each start. bind records that generation and the current player for a
 * listener, and consumeState and failure ignore listeners whose activity, generation or player no
 * longer match. After a failure, a TS URL is stored as pending and playback restarts, so a
 * matching selectUrl then forces TS.
 */
package com.garlafen.ibo;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class ReportLiveTransport {
    private static final WeakHashMap<Activity, State> sessions = new WeakHashMap<>();
    /**
     * Weakly keyed by listener, so a binding goes away once its listener is collected.
     */
    private static final WeakHashMap<Object, Binding> listeners = new WeakHashMap<>();
    /**
     * A paused activity makes failure do nothing, including inside the posted retry.
     */
    private static final WeakHashMap<Activity, Boolean> paused = new WeakHashMap<>();

    public static void paused(Activity activity, boolean value) { paused.put(activity, value); }
    public static void destroy(Activity activity) {
        State state = sessions.remove(activity);
        if (state != null) state.guard.cancel();
        paused.remove(activity);
    }

    public static String selectUrl(Activity activity, String url) {
        // Any exception returns the given URL unchanged.
        try {
            State state = sessions.get(activity);
            if (state == null) sessions.put(activity, state = new State());
            Object channel = RokuSkin.get(activity, "selectedChannel");
            String streamId = RokuSkin.str(channel, "getStream_id");
            // A channel the profile does not allow returns an empty URL after a toast, leaving the
            // session state as it was.
            if (channel != null && !RokuSkin.allowedItem(activity, new RokuSkin.Item(channel, "live"))) {
                RokuSkin.toast(activity, "Este canal no está disponible en este perfil");
                return "";
            }
            // A pending TS retry for the same channel and generation forces the TS format
            boolean reconnection = state.retryGeneration == state.guard.generation()
                    && state.channel.equals(streamId) && state.pending.equals(url);
            // TS is forced for a matching pending retry or a channel with a direct source;
            // otherwise the stored liveFormat preference is used, defaulting to hls.
            String format = reconnection || LiveSessionGuard.hasDirectSource(
                    RokuSkin.str(channel, "getDirect_source")) ? "ts"
                    : RokuSkin.store(activity).getString("liveFormat", "hls");
            String resolved = authenticatedUrl(activity, url, streamId, format);
            // Clearing pending and retryGeneration makes the TS override one-shot.
            state.pending = ""; state.retryGeneration = -1; state.channel = streamId; state.url = resolved;
            state.guard.begin(streamId, format, reconnection);
            RokuSkin.set(activity, "content_url", resolved);
            Log.i("ATV-Transport", "channel=" + streamId + " format=" + format
                    + " generation=" + state.guard.generation() + " fallback=" + reconnection);
            return resolved;
        } catch (Exception e) { Log.w("ATV-Transport", "Transport selection unavailable"); return url; }
    }
    private static String authenticatedUrl(Activity activity, String url, String streamId, String format) throws Exception {
        Object p = RokuSkin.prefs(activity);
        // For example, /live/7.m3u8 with format ts becomes /live/7.ts; a path ending in neither
        // extension is returned as is.
        if (Boolean.TRUE.equals(RokuSkin.call(p, "getSharedPreferenceISM3U")) || streamId.isEmpty()) {
            // M3U playlists: only swap the stream extension in the given URL
            Uri uri = Uri.parse(url); String path = uri.getPath();
            if (path == null || !path.matches(".*\\.(m3u8|ts)$")) return url;
            return uri.buildUpon().path(path.replaceFirst("\\.(m3u8|ts)$", format.equals("ts") ? ".ts" : ".m3u8")).build().toString();
        }
        // Otherwise a helper loaded by reflection builds the URL from server, username, password,
        // stream id and a ts or m3u8 extension.
        Class<?> helper = Class.forName("com.flextv.livestore.helper.GetSharedInfo");
        return (String) helper.getMethod("getLiveChannelUrl", String.class, String.class, String.class, String.class, String.class)
                .invoke(null,RokuSkin.str(p,"getSharedPreferenceServerUrl"),RokuSkin.str(p,"getSharedPreferenceUsername"),
                RokuSkin.str(p,"getSharedPreferencePassword"),streamId,format.equals("ts")?"ts":"m3u8");
    }

    public static void bind(Activity activity, Object listener) {
        // Binds only when a session exists; the token is the guard generation at bind time.
        try { State s = sessions.get(activity); if (s != null) listeners.put(listener, new Binding(activity, RokuSkin.get(activity, "player"), s.guard.generation())); }
        catch (Exception ignored) {}
    }
    private static boolean current(Activity activity, Object listener) {
        Binding b = listeners.get(listener); State s = sessions.get(activity);
        // Current means bound to this activity, token still current in the guard, and the same
        // player object the activity holds now.
        if (b == null || s == null || b.activity.get() != activity || !s.guard.isCurrent(b.token)) return false;
        try { return b.player.get() == RokuSkin.get(activity,"player"); } catch (Exception ignored) { return false; }
    }
    public static boolean consumeState(Activity activity, Object listener, int state) {
        // Stale listeners get true, so their states are treated as consumed and ignored.
        if (!current(activity, listener)) return true;
        // State 4 shows the stream-ended message and is consumed; other states return false for
        // the caller.
        if (state == 4) { showError(activity, "La transmisión terminó. Puedes recargar el canal."); return true; }
        return false;
    }
    public static void failure(Activity activity, Object listener) {
        if (!current(activity, listener) || Boolean.TRUE.equals(paused.get(activity))) return;
        State state = sessions.get(activity); Binding binding = listeners.get(listener);
        if (state == null || binding == null) return;
        // If the guard refuses a TS fallback for this token, the user gets a retry message
        // instead.
        if (!state.guard.tryTsFallback(binding.token)) {
            showError(activity, "No se pudo reproducir el canal. Puedes reintentar."); return;
        }
        // The retry runs later on the main handler, so activity, pause and currency are checked
        // again inside it.
        RokuSkin.main.post(new Runnable(){@Override public void run(){
            if(activity.isFinishing()||activity.isDestroyed()||Boolean.TRUE.equals(paused.get(activity))||!current(activity,listener)) return;
            try { String ts=authenticatedUrl(activity,state.url,state.channel,"ts");
                // An unchanged URL means there is no separate TS route to try.
                if(ts.equals(state.url)){showError(activity,"No hay una ruta TS disponible para este canal.");return;}
                // Set before playVideo so a selectUrl for this URL in the same generation sees a
                // reconnection and uses TS.
                state.pending=ts; state.retryGeneration=binding.token;
                // Restart playback through the activity's private playVideo(String)
                Method m=activity.getClass().getDeclaredMethod("playVideo",String.class);m.setAccessible(true);m.invoke(activity,ts);
            }catch(Exception ignored){showError(activity,"No se pudo recuperar la transmisión.");}
        }});
    }
    private static void showError(Activity activity, final String message) {
        try {
            View imageDef = (View) RokuSkin.get(activity, "image_def");
            imageDef.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
        RokuSkin.toast(activity, message);
    }
    private static final class State {
        final LiveSessionGuard guard = new LiveSessionGuard();
        /**
         * retryGeneration of -1 means no pending retry.
         */
        String channel = "", url = "", pending = ""; int retryGeneration = -1;
    }
    private static final class Binding {
        /**
         * Weak references stop a binding from keeping its activity or player alive.
         */
        final WeakReference<Activity> activity; final WeakReference<Object> player; final int token;
        Binding(Activity a,Object p,int t){activity=new WeakReference<Activity>(a);player=new WeakReference<Object>(p);token=t;}
    }
}
