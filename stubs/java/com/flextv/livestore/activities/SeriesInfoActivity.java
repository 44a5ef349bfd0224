// Stands in for the host app (com.flextv.livestore): series details, which the skin draws over.
package com.flextv.livestore.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.flextv.livestore.R;
import com.flextv.livestore.apps.BaseActivity;

public class SeriesInfoActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_info);
        ((TextView) findViewById(R.id.txt_name)).setText(getIntent().getStringExtra("name"));
    }
}
