// Stands in for the host app (com.flextv.livestore): movie details, which the skin draws over.
package com.flextv.livestore.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flextv.livestore.R;
import com.flextv.livestore.apps.BaseActivity;
import com.flextv.livestore.helper.GetSharedInfo;
import com.flextv.livestore.helper.ImageLoader;
import com.flextv.livestore.helper.PreferenceHelper;
import com.flextv.livestore.helper.RealmController;
import com.flextv.livestore.models.CastModel;
import com.flextv.livestore.models.MovieInfoModel;
import com.flextv.livestore.models.MovieInfoResponse;
import com.flextv.livestore.models.MovieModel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one movie's details: the stored record found by the stream_id extra fills name, rating,
 * year and backdrop at once, then loadInfo fetches get_vod_info from player_api.php on a
 * background thread and showInfo fills genre, duration, plot, cast and backdrop on the main
 * thread. Play builds the stream URL from the saved server, username and password, with mp4 when
 * the container extension is empty, and hands it to MoviePlayerActivity. Without a stored record
 * the name comes from the intent and play does nothing.
 */
public class MovieInfoActivity extends BaseActivity {
    String stream_id;
    MovieModel currentMovie;
    MovieInfoResponse movieInfoResponse;
    List<CastModel> castModels = new ArrayList<>();
    ImageView movie_bg;
    Button btn_play;
    TextView txt_name, txt_genre, txt_rating, txt_year, txt_duration, txt_description, str_cast;
    PreferenceHelper preferenceHelper;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_info);
        preferenceHelper = new PreferenceHelper(this);
        movie_bg = findViewById(R.id.movie_bg); btn_play = findViewById(R.id.btn_play);
        txt_name = findViewById(R.id.txt_name); txt_genre = findViewById(R.id.txt_genre); txt_rating = findViewById(R.id.txt_rating); txt_year = findViewById(R.id.txt_year);
        txt_duration = findViewById(R.id.txt_duration); txt_description = findViewById(R.id.txt_description); str_cast = findViewById(R.id.str_cast);
        stream_id = getIntent().getStringExtra("stream_id");
        currentMovie = RealmController.with().getMovieByStreamId(stream_id);
        txt_name.setText(currentMovie != null ? currentMovie.getName() : getIntent().getStringExtra("name"));
        if (currentMovie != null) { txt_rating.setText(currentMovie.getRating()); txt_year.setText(currentMovie.getReleaseDate()); ImageLoader.load(movie_bg, currentMovie.getStream_icon(), 1280); }
        btn_play.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { play(); } });
        loadInfo();
    }

    // Opens the player on the stream's URL.
    void play() {
        if (currentMovie == null) return;
        String url = GetSharedInfo.getMovieUrl(preferenceHelper.getSharedPreferenceServerUrl(), preferenceHelper.getSharedPreferenceUsername(), preferenceHelper.getSharedPreferencePassword(),
                currentMovie.getStream_id(), currentMovie.getContainer_extension().isEmpty() ? "mp4" : currentMovie.getContainer_extension());
        startActivity(new Intent(this, MoviePlayerActivity.class).putExtra("stream_id", currentMovie.getStream_id()).putExtra("name", currentMovie.getName()).putExtra("url", url));
    }

    // Fetches get_vod_info in the background and fills the details on the main thread.
    void loadInfo() {
        final String address = preferenceHelper.getSharedPreferenceServerUrl().replaceAll("/+$", "") + "/player_api.php?username=" + Uri.encode(preferenceHelper.getSharedPreferenceUsername())
                + "&password=" + Uri.encode(preferenceHelper.getSharedPreferencePassword()) + "&action=get_vod_info&vod_id=" + Uri.encode(String.valueOf(stream_id));
        new Thread(new Runnable() { public void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection(); String body;
                try {
                    connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
                    InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    body = out.toString("UTF-8");
                } finally { connection.disconnect(); }
                final MovieInfoResponse response = MovieInfoResponse.fromJson(new JSONObject(body));
                runOnUiThread(new Runnable() { public void run() { if (!isFinishing()) showInfo(response); } });
            } catch (Exception e) { Log.w("ATV-Host", "Movie info unavailable", e); }
        }}, "ATV-Host-MovieInfo").start();
    }

    void showInfo(MovieInfoResponse response) {
        movieInfoResponse = response; MovieInfoModel info = response.getInfo(); if (info == null) return;
        castModels.clear(); for (String name : info.getCast().split(",")) if (!name.trim().isEmpty()) castModels.add(new CastModel(name.trim()));
        txt_genre.setText(info.getGenre()); txt_rating.setText(info.getRating()); txt_year.setText(info.getReleasedate()); txt_duration.setText(info.getDuration());
        txt_description.setText(info.getPlot().isEmpty() ? info.getDescription() : info.getPlot()); str_cast.setText(info.getCast());
        String backdrop = info.getBackdrop().matches("(?i)https?://.+") ? info.getBackdrop() : info.getMovie_image();
        if (backdrop.matches("(?i)https?://.+")) ImageLoader.load(movie_bg, backdrop, 1280);
    }
}
