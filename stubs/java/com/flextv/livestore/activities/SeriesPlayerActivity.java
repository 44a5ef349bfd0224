// Stands in for the host app (com.flextv.livestore): the episode player.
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
import com.flextv.livestore.helper.GetSharedInfo;
import com.flextv.livestore.helper.PreferenceHelper;
import com.flextv.livestore.helper.RealmController;
import com.flextv.livestore.helper.SubtitleClock;
import com.flextv.livestore.models.EpisodeModel;
import com.flextv.livestore.models.SeriesModel;
import com.garlafen.ibo.RokuSkin;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one episode from the list saved in preferences, picked by the position extra; an
 * out-of-range position closes the activity at once. The series is found by a case-insensitive
 * name match, the last match winning. The URL is the episode's own, or one built from the saved
 * server credentials with mp4 as the fallback extension. Playback starts from the stored episode
 * position unless RokuSkin.resumeSeriesDirect returns true. A one-second timer stores the position
 * by episode id while ready, reaching the end stores zero and closes, and the episode-selector
 * callback switches episodes on click.
 */
public class SeriesPlayerActivity extends BaseActivity {
    ExoPlayer player;
    DefaultTrackSelector trackSelector;
    TrackSelectionParameters trackSelectionParameters;
    StyledPlayerView playerView;
    TextView subtitleView, txt_name;
    View ly_control;
    long last_position;
    String contentUrl = "", name = "", series_name = "", season_name = "", series_id = "";
    int season_pos, episode_position;
    List<EpisodeModel> episodeModels = new ArrayList<>();
    SeriesModel currentSeries;
    PreferenceHelper preferenceHelper;
    SubtitleClock subtitleClock;
    final Handler handler = new Handler(Looper.getMainLooper());
    // Keeps the episode's saved position while it plays.
    final Runnable timer = new Runnable() { public void run() {
        if (player.getPlaybackState() == Player.STATE_READY && episode_position < episodeModels.size()) {
            last_position = player.getCurrentPosition(); RealmController.with().setEpisodePosition(episodeModels.get(episode_position).getId(), last_position);
        }
        handler.postDelayed(this, 1000);
    }};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        preferenceHelper = new PreferenceHelper(this);
        playerView = findViewById(R.id.player_view); subtitleView = findViewById(R.id.txt_subtitle); txt_name = findViewById(R.id.txt_name); ly_control = findViewById(R.id.ly_control);
        episodeModels = preferenceHelper.getSharedPreferenceEpisodeModels();
        episode_position = getIntent().getIntExtra("position", 0); season_pos = getIntent().getIntExtra("season_pos", 0);
        series_name = String.valueOf(getIntent().getStringExtra("series_name")); season_name = String.valueOf(getIntent().getStringExtra("season_name"));
        for (SeriesModel series : RealmController.with().getSeriesByKey(series_name)) if (series.getName().equalsIgnoreCase(series_name)) { currentSeries = series; series_id = series.getSeries_id(); }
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
            // An episode watched to the end starts over next time.
            if (state == Player.STATE_ENDED) { if (episode_position < episodeModels.size()) RealmController.with().setEpisodePosition(episodeModels.get(episode_position).getId(), 0L); finish(); }
        }});
        findViewById(R.id.btn_tracks).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showTracks(); } });
        if (episode_position < 0 || episode_position >= episodeModels.size()) { finish(); return; }
        EpisodeModel episode = episodeModels.get(episode_position);
        name = episode.getTitle(); txt_name.setText(name); contentUrl = episodeUrl(episode); last_position = RealmController.with().getEpisodePosition(episode.getId());
        if (!RokuSkin.resumeSeriesDirect(this)) playVideo(contentUrl, last_position);
        handler.post(timer);
    }

    // The episode selector: a focused episode shows its title, a clicked one plays from its saved position.
    private void lambda$onCreate$0(EpisodeModel episodeModel, Integer position, Boolean is_clicked) {
        txt_name.setText(episodeModel.getTitle());
        if (!is_clicked) return;
        episode_position = position; name = episodeModel.getTitle(); contentUrl = episodeUrl(episodeModel);
        playVideo(contentUrl, RealmController.with().getEpisodePosition(episodeModel.getId()));
    }

    String episodeUrl(EpisodeModel episode) {
        if (!episode.getUrl().isEmpty()) return episode.getUrl();
        return GetSharedInfo.getSeriesUrl(preferenceHelper.getSharedPreferenceServerUrl(), preferenceHelper.getSharedPreferenceUsername(), preferenceHelper.getSharedPreferencePassword(),
                episode.getId(), episode.getContainer_extension().isEmpty() ? "mp4" : episode.getContainer_extension());
    }

    private void playVideo(String url, long position) {
        contentUrl = url; last_position = position;
        player.setMediaItem(MediaItem.fromUri(url), position); player.prepare(); player.setPlayWhenReady(true);
    }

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
