// Stands in for the host app (com.flextv.livestore): the movie player.
package com.flextv.livestore.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.flextv.livestore.R;
import com.flextv.livestore.apps.BaseActivity;
import com.flextv.livestore.helper.PreferenceHelper;
import com.flextv.livestore.helper.RealmController;
import com.flextv.livestore.helper.SubtitleClock;
import com.flextv.livestore.models.MovieModel;
import com.garlafen.ibo.RokuSkin;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/**
 * Plays the movie URL from the intent in ExoPlayer, with text tracks disabled unless the saved
 * subtitle preference is on, and the builder passed to RokuSkin before it is built. Playback
 * starts at once, from the position RokuSkin.movieStartPosition gives for the stored time, unless
 * RokuSkin.movieResumeChoice returns true. A one-second timer then copies the position into the
 * stored movie while the player is ready. Reaching the end resets the stored time to zero and
 * closes the activity.
 */
public class MoviePlayerActivity extends BaseActivity {
    ExoPlayer player;
    DefaultTrackSelector trackSelector;
    TrackSelectionParameters trackSelectionParameters;
    StyledPlayerView playerView;
    TextView subtitleView, txt_name;
    View ly_control;
    long last_position;
    String contentUrl = "";
    MovieModel currentMovie;
    SubtitleClock subtitleClock;
    final Handler handler = new Handler(Looper.getMainLooper());
    // Keeps the movie's saved position while it plays.
    final Runnable timer = new Runnable() { public void run() {
        if (player.getPlaybackState() == Player.STATE_READY) { last_position = player.getCurrentPosition(); if (currentMovie != null) currentMovie.setTime(last_position); }
        handler.postDelayed(this, 1000);
    }};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        playerView = findViewById(R.id.player_view); subtitleView = findViewById(R.id.txt_subtitle); txt_name = findViewById(R.id.txt_name); ly_control = findViewById(R.id.ly_control);
        currentMovie = RealmController.with().getMovieByStreamId(getIntent().getStringExtra("stream_id"));
        contentUrl = getIntent().getStringExtra("url");
        txt_name.setText(getIntent().getStringExtra("name"));
        last_position = currentMovie == null ? 0L : currentMovie.getTime();
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(trackSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !preferenceHelper.getSharedPreferenceShowSubtitle()));
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this).setTrackSelector(trackSelector);
        RokuSkin.configurePlayerBuilder(this, builder);
        trackSelectionParameters = trackSelector.getParameters();
        player = builder.build();
        playerView.setPlayer(player);
        // Subtitles show in the host's own view, on the skin's subtitle clock.
        playerView.getSubtitleView().setVisibility(View.GONE);
        subtitleClock = new SubtitleClock(player, subtitleView);
        player.addListener(new Player.Listener() { @Override public void onPlaybackStateChanged(int state) {
            // A movie watched to the end starts over next time.
            if (state == Player.STATE_ENDED) { if (currentMovie != null) currentMovie.setTime(0L); finish(); }
        }});
        findViewById(R.id.btn_tracks).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showTracks(); } });
        if (!RokuSkin.movieResumeChoice(this, contentUrl)) { playVideo(contentUrl, RokuSkin.movieStartPosition(this, last_position)); listTimer(); }
    }

    private void playVideo(String url, long position) {
        contentUrl = url; last_position = position;
        player.setMediaItem(MediaItem.fromUri(url), position); player.prepare(); player.setPlayWhenReady(true);
    }

    private void listTimer() { handler.removeCallbacks(timer); handler.post(timer); }

    // The audio track dialog of the host's control bar.
    void showTracks() {
        Dialog dialog = new TrackSelectionDialogBuilder(this, "Audio", player, C.TRACK_TYPE_AUDIO).build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { trackSelectionParameters = trackSelector.getParameters(); } });
        dialog.show(); RokuSkin.styleTrackDialog(this, dialog);
    }

    @Override protected void onStop() { player.setPlayWhenReady(false); super.onStop(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timer); subtitleClock.release(); player.release();
    }
}
