// Stands in for the host app (com.flextv.livestore): the home screen with its menu of the host's sections, which the skin draws over.
package com.flextv.livestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.flextv.livestore.R;
import com.flextv.livestore.apps.BaseActivity;
import com.flextv.livestore.helper.PreferenceHelper;
import com.flextv.livestore.helper.RealmController;
import com.garlafen.ibo.RokuSkin;

public class HomeActivity extends BaseActivity {
    // Visible while the catalog reloads.
    View progressBar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RokuSkin.homeLayout(this, R.layout.activity_home));
        progressBar = findViewById(R.id.progressBar);
        open(R.id.btn_live, LiveActivity.class); open(R.id.btn_movie, MovieActivity.class); open(R.id.btn_setting, SettingActivity.class);
        if (!RealmController.isLoaded() && !RealmController.isLoading()) reloadPortal();
        RokuSkin.homeCreated(this);
    }

    // A menu entry opens one of the host's own sections.
    private void open(int id, final Class<?> section) {
        findViewById(id).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(HomeActivity.this, section)); } });
    }

    // Reloads the catalog from the provider in the background and records when it was loaded.
    private void reloadPortal() {
        progressBar.setVisibility(View.VISIBLE);
        final PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        RealmController.beginLoad();
        new Thread(new Runnable() { public void run() {
            boolean done = false;
            try { RealmController.with().loadCatalog(preferenceHelper); done = true; } catch (Exception e) { Log.w("ATV-Host", "Catalog load failed", e); }
            final boolean loaded = done;
            runOnUiThread(new Runnable() { public void run() {
                if (loaded) preferenceHelper.setSharedPreferenceLastPlaylistDate(System.currentTimeMillis());
                else Toast.makeText(HomeActivity.this, "No se pudo cargar la lista del proveedor", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }});
        }}, "ATV-Host-Portal").start();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) { return RokuSkin.key(this, event) || super.dispatchKeyEvent(event); }

    // While the skin draws home, Back is its own and never finishes the activity here.
    @Override public void onBackPressed() { if (RokuSkin.back(this) || RokuSkin.active(this)) return; super.onBackPressed(); }
}
