// Stands in for the host app (com.flextv.livestore): live TV, whose surface and lists the skin takes over.
package com.flextv.livestore.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flextv.livestore.R;
import com.flextv.livestore.adapter.CategoryAdapter;
import com.flextv.livestore.adapter.ChannelAdapter;
import com.flextv.livestore.apps.BaseActivity;
import com.flextv.livestore.apps.Constants;
import com.flextv.livestore.helper.GetSharedInfo;
import com.flextv.livestore.helper.PreferenceHelper;
import com.flextv.livestore.helper.RealmController;
import com.flextv.livestore.models.CategoryModel;
import com.flextv.livestore.models.EPGChannel;
import com.garlafen.ibo.ReportLiveTransport;
import com.garlafen.ibo.RokuSkin;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends BaseActivity {
    View ly_surface, ly_control;
    RecyclerView recycler_category, recycler_channel;
    StyledPlayerView playerView;
    ImageView image_fav, image_def;
    TextView txt_channel;
    boolean is_full, is_m3u;
    EPGChannel selectedChannel;
    String stream_id = "", categoryName = "", content_url = "";
    List<CategoryModel> categoryModels = new ArrayList<>();
    List<EPGChannel> epgChannels = new ArrayList<>();
    int category_pos, pre_category_pos, channel_pos, pre_channel_pos;
    CategoryAdapter categoryAdapter;
    ChannelAdapter channelAdapter;
    ExoPlayer player;
    DefaultTrackSelector trackSelector;
    TrackSelectionParameters trackSelectionParameters;
    PreferenceHelper preferenceHelper;
    PlayerListener playerListener;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        preferenceHelper = new PreferenceHelper(this);
        is_m3u = preferenceHelper.getSharedPreferenceISM3U();
        ly_surface = findViewById(R.id.ly_surface); ly_control = findViewById(R.id.ly_control); playerView = findViewById(R.id.player_view);
        recycler_category = findViewById(R.id.recycler_category); recycler_channel = findViewById(R.id.recycler_channel);
        image_fav = findViewById(R.id.btn_fav); image_def = findViewById(R.id.image_def); txt_channel = findViewById(R.id.txt_channel);
        trackSelector = new DefaultTrackSelector(this);
        trackSelectionParameters = trackSelector.getParameters();
        // A public player class, so the skin's reflective calls on it (multi-screen pause and resume) are allowed.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        playerView.setPlayer(player); playerView.setUseController(false);
        fillCategories();
        categoryAdapter = new CategoryAdapter(categoryModels, is_m3u, new CategoryAdapter.Counter() { public int count(CategoryModel categoryModel) {
            return RealmController.with().getLiveChannelsByCategory(categoryModel, "", is_m3u, preferenceHelper.getSharedPreferenceLiveOrder()).size();
        }}, new CategoryAdapter.OnCategory() { public void onCategory(CategoryModel categoryModel, Integer position, Boolean is_clicked) { lambda$onCreate$0(categoryModel, position, is_clicked); } });
        channelAdapter = new ChannelAdapter(epgChannels, new ChannelAdapter.OnChannel() { public void onChannel(EPGChannel epgChannel, Integer position, Boolean is_clicked, Boolean is_long_clicked) {
            lambda$onCreate$1(epgChannel, position, is_clicked, is_long_clicked);
        }});
        recycler_category.setLayoutManager(new LinearLayoutManager(this)); recycler_category.setAdapter(categoryAdapter);
        recycler_channel.setLayoutManager(new LinearLayoutManager(this)); recycler_channel.setAdapter(channelAdapter);
        image_fav.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (selectedChannel != null) controlFav(selectedChannel, epgChannels.indexOf(selectedChannel)); } });
        showCategory(0);
        if (!epgChannels.isEmpty()) playSelectedChannel(epgChannels.get(0));
        // A catalog still loading fills the lists once it is there.
        if (RealmController.isLoading()) new Thread(new Runnable() { public void run() {
            new RealmController().getLiveChannelsByKey("", true);
            runOnUiThread(new Runnable() { public void run() { if (!isFinishing()) reloadLists(); } });
        }}, "ATV-Host-LiveWait").start();
    }

    // The fixed categories, then the provider's.
    void fillCategories() {
        categoryModels.clear();
        categoryModels.add(new CategoryModel(Constants.all_id, "Todos los canales")); categoryModels.add(new CategoryModel(Constants.fav_id, "Favoritos"));
        categoryModels.addAll(preferenceHelper.getSharedLiveCategoryModels());
    }

    void reloadLists() {
        fillCategories(); categoryAdapter.notifyDataSetChanged(); showCategory(Math.min(category_pos, categoryModels.size() - 1));
        if (selectedChannel == null && !epgChannels.isEmpty()) playSelectedChannel(epgChannels.get(0));
    }

    // Shows the channels of the category at position.
    void showCategory(int position) {
        category_pos = pre_category_pos = position; CategoryModel category = categoryModels.get(position); categoryName = category.getName();
        categoryAdapter.setSelected(position);
        epgChannels.clear(); epgChannels.addAll(RealmController.with().getLiveChannelsByCategory(category, "", is_m3u, preferenceHelper.getSharedPreferenceLiveOrder()));
        channelAdapter.notifyDataSetChanged();
    }

    // The category list: a focused category is the pending one, a clicked one shows its channels.
    private void lambda$onCreate$0(CategoryModel categoryModel, Integer position, Boolean is_clicked) {
        pre_category_pos = position;
        if (!is_clicked) { RokuSkin.categoryVisualChanged(this); return; }
        showCategory(position);
        RokuSkin.liveCategoryConfirmed(this);
    }

    // The channel list: focus previews nothing but tells the skin, a click plays the channel (or goes full
    // screen on the one playing), a long click marks it as favourite.
    private void lambda$onCreate$1(EPGChannel epgChannel, Integer position, Boolean is_clicked, Boolean is_long_clicked) {
        if (is_long_clicked) { controlFav(epgChannel, position); return; }
        pre_channel_pos = position;
        if (!is_clicked) { RokuSkin.liveChannelFocused(this, epgChannel, position); return; }
        channel_pos = position;
        if (epgChannel.getStream_id().equals(stream_id)) { is_full = true; setFull(); } else playSelectedChannel(epgChannel);
    }

    // A channel of an adult category (Constants.xxx_live_categories) plays only after the parental PIN, the
    // "parent_control" setting; a wrong PIN keeps the channel that is playing.
    private void playSelectedChannel(final EPGChannel epgChannel) {
        if (!Constants.xxx_live_categories.contains(epgChannel.getCategory_id()) || epgChannel.getStream_id().equals(stream_id)) { playChannel(epgChannel); return; }
        final EditText input = new EditText(this);
        input.setHint("PIN"); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        new AlertDialog.Builder(this).setTitle("Control parental").setView(input).setNegativeButton("Cancelar", null)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    if (input.getText().toString().equals(preferenceHelper.getSharedPreferenceParentPassword())) playChannel(epgChannel);
                    else Toast.makeText(LiveActivity.this, "PIN incorrecto", Toast.LENGTH_LONG).show();
                }}).show();
    }

    void playChannel(EPGChannel epgChannel) {
        selectedChannel = epgChannel; stream_id = epgChannel.getStream_id();
        int index = epgChannels.indexOf(epgChannel); if (index >= 0) channel_pos = index;
        txt_channel.setText(epgChannel.getNum() + "  " + epgChannel.getName());
        image_fav.setImageResource(epgChannel.isIs_favorite() ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
        image_def.setVisibility(View.GONE);
        String url = is_m3u ? epgChannel.getDirect_source() : GetSharedInfo.getLiveChannelUrl(preferenceHelper.getSharedPreferenceServerUrl(), preferenceHelper.getSharedPreferenceUsername(),
                preferenceHelper.getSharedPreferencePassword(), stream_id, "m3u8");
        playVideo(url);
    }

    private void playPreviousChannel() { if (!epgChannels.isEmpty()) playSelectedChannel(epgChannels.get((current() - 1 + epgChannels.size()) % epgChannels.size())); }
    private void playNextChannel() { if (!epgChannels.isEmpty()) playSelectedChannel(epgChannels.get((current() + 1) % epgChannels.size())); }
    int current() { int index = epgChannels.indexOf(selectedChannel); return index >= 0 ? index : Math.min(channel_pos, epgChannels.size() - 1); }

    // Plays url once the skin has chosen the transport; an empty answer means the channel is refused.
    private void playVideo(String url) {
        String path = ReportLiveTransport.selectUrl(this, url);
        if (path.isEmpty()) { player.stop(); return; }
        content_url = path;
        if (playerListener != null) player.removeListener(playerListener);
        playerListener = new PlayerListener(); player.addListener(playerListener);
        ReportLiveTransport.bind(this, playerListener);
        player.setMediaItem(MediaItem.fromUri(path)); player.prepare(); player.setPlayWhenReady(true);
    }

    class PlayerListener implements Player.Listener {
        @Override public void onPlaybackStateChanged(int state) {
            if (ReportLiveTransport.consumeState(LiveActivity.this, this, state)) return;
            if (state == Player.STATE_READY) image_def.setVisibility(View.GONE);
        }
        @Override public void onPlayerError(PlaybackException error) { ReportLiveTransport.failure(LiveActivity.this, this); }
    }

    // Channels of the current category whose name contains key.
    private void searchChannelsInCategory(String key) {
        CategoryModel category = categoryModels.get(Math.max(0, Math.min(category_pos, categoryModels.size() - 1)));
        epgChannels.clear(); epgChannels.addAll(RealmController.with().getLiveChannelsByCategory(category, key, is_m3u, preferenceHelper.getSharedPreferenceLiveOrder()));
        channelAdapter.notifyDataSetChanged();
    }

    // Marks or unmarks the channel as favourite and keeps the marks in the host's preferences.
    private void controlFav(EPGChannel epgChannel, int position) {
        epgChannel.setIs_favorite(!epgChannel.isIs_favorite());
        preferenceHelper.setSharedPreferenceFavoriteChannels(RealmController.with().getFavoriteChannelIds());
        if (position >= 0 && position < epgChannels.size()) channelAdapter.notifyItemChanged(position);
        if (epgChannel == selectedChannel) image_fav.setImageResource(epgChannel.isIs_favorite() ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
    }

    // Applies is_full: the control bar in full screen, the lists otherwise.
    private void setFull() {
        ly_control.setVisibility(is_full ? View.VISIBLE : View.GONE);
        recycler_category.setVisibility(is_full ? View.GONE : View.VISIBLE); recycler_channel.setVisibility(is_full ? View.GONE : View.VISIBLE);
        RokuSkin.liveFull(this);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) { return RokuSkin.liveKey(this, event) || super.dispatchKeyEvent(event); }

    @Override public void onBackPressed() { if (is_full) { is_full = false; setFull(); } else super.onBackPressed(); }

    @Override protected void onDestroy() { super.onDestroy(); player.release(); }
}
