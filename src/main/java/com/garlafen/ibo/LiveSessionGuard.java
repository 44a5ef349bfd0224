package com.garlafen.ibo;

/**
 * Live-stream session state. Every new viewing session gets an increasing
 * generation, so delayed callbacks can check whether they are still current,
 * and each channel session may fall back from HLS to TS once.
 */
public final class LiveSessionGuard {
    private String channel = "";
    private String transport = "";
    private int generation;
    private boolean retried;

    /**
     * Every call starts a new session and returns its token. Fallback state is kept only when both
     * the channel and the original manifest are the same.
     */
    public int begin(String nextChannel, String nextTransport, boolean sameOriginalManifest) {
        // The used fallback carries over only when the same channel is restarted.
        if (!sameOriginalManifest || !channel.equals(nextChannel)) {
            retried = false;
        }
        channel = nextChannel;
        transport = nextTransport;
        return ++generation;
    }

    public int generation() {
        return generation;
    }

    public boolean isCurrent(int token) {
        return token == generation;
    }

    /**
     * Grants the TS fallback once, only for the current session and only while
     * its transport is HLS.
     */
    public boolean tryTsFallback(int token) {
        // Once granted, later calls return false until begin() resets the flag.
        if (!isCurrent(token) || retried || !transport.equals("hls")) return false;
        retried = true;
        return true;
    }

    /**
     * Invalidates callbacks from the current session.
     */
    public void cancel() {
        // Bumps the generation without starting a channel session, so outstanding tokens fail
        // isCurrent while the fallback flag is kept.
        generation++;
    }

    /**
     * Treats null, blank, "0", "false", "null" and "no" as an absent source.
     */
    public static boolean hasDirectSource(String value) {
        if (value == null) return false;
        String id = value.trim();
        return !id.isEmpty() && !id.equals("0") && !id.equalsIgnoreCase("false")
                && !id.equalsIgnoreCase("null") && !id.equalsIgnoreCase("no");
    }
}
