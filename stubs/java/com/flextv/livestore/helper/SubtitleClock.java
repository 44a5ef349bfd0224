// Stands in for the host app (com.flextv.livestore): shows the player's subtitles in the host's subtitle
// view, on the subtitle clock the skin shifts by its caption delay.
package com.flextv.livestore.helper;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.garlafen.ibo.RokuSkin;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;

import java.util.ArrayDeque;

public class SubtitleClock implements Player.Listener {
    final Player player;
    final TextView view;
    final Handler main = new Handler(Looper.getMainLooper());
    // Cue groups not shown yet, each with the player position (ms) it arrived at.
    final ArrayDeque<Object[]> pending = new ArrayDeque<>();
    final Runnable tick = new Runnable() { public void run() { update(); main.postDelayed(this, 100); } };

    public SubtitleClock(Player player, TextView view) { this.player = player; this.view = view; player.addListener(this); main.post(tick); }

    public void release() { main.removeCallbacks(tick); player.removeListener(this); }

    @Override public void onCues(CueGroup cueGroup) { pending.add(new Object[]{cueGroup, player.getCurrentPosition()}); }

    @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) { pending.clear(); view.setText(""); }
    }

    // Shows the newest group that is due: by its presentation time on the microsecond clock, or, without
    // one, by its arrival on the millisecond clock.
    void update() {
        long position = player.getCurrentPosition(), clockUs = RokuSkin.subtitleTimeUs(position * 1000L), clockMs = RokuSkin.subtitleTimeMs(position);
        CueGroup due = null;
        while (!pending.isEmpty()) {
            CueGroup group = (CueGroup) pending.peek()[0]; long arrival = (Long) pending.peek()[1];
            if (group.presentationTimeUs != C.TIME_UNSET ? group.presentationTimeUs > clockUs : arrival > clockMs) break;
            due = group; pending.poll();
        }
        if (due == null) return;
        StringBuilder text = new StringBuilder();
        for (Cue cue : due.cues) if (cue.text != null) { if (text.length() > 0) text.append('\n'); text.append(cue.text); }
        view.setText(text);
    }
}
