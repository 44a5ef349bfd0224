// Stands in for the host app (com.flextv.livestore): the movie list.
package com.flextv.livestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flextv.livestore.R;
import com.flextv.livestore.apps.BaseActivity;
import com.flextv.livestore.helper.RealmController;
import com.flextv.livestore.models.MovieModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the names of the movies getMoviesByKey returns for an empty key; a tap opens
 * MovieInfoActivity with that movie's id, name and category as extras.
 */
public class MovieActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        final List<MovieModel> movies = RealmController.with().getMoviesByKey("", true);
        List<String> names = new ArrayList<>(); for (MovieModel movie : movies) names.add(movie.getName());
        ListView list = findViewById(R.id.list_movie);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MovieModel movie = movies.get(position);
            startActivity(new Intent(MovieActivity.this, MovieInfoActivity.class).putExtra("stream_id", movie.getStream_id()).putExtra("name", movie.getName())
                    .putExtra("category_id", movie.getCategory_id()).putExtra("category_name", movie.getCategory_name()));
        }});
    }
}
