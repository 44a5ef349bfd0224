// Stands in for the host app (com.flextv.livestore): the base of its activities.
package com.flextv.livestore.apps;

import android.app.Activity;

public class BaseActivity extends Activity {
    // True while the activity is stopped; the skin waits for it before a content reload.
    protected boolean is_stop;

    @Override protected void onStart() { super.onStart(); is_stop = false; }
    @Override protected void onStop() { is_stop = true; super.onStop(); }
}
