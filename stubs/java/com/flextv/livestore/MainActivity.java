// Stands in for the host app (com.flextv.livestore): the launcher.
package com.flextv.livestore;

import android.content.Intent;
import android.os.Bundle;

import com.flextv.livestore.activities.HomeActivity;
import com.flextv.livestore.apps.BaseActivity;
import com.flextv.livestore.helper.PreferenceHelper;
import com.garlafen.ibo.RokuSkin;

public class MainActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RokuSkin.install(this);
        RokuSkin.splash(this);
        PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        // A linked device holds the provider, the account and its login model.
        boolean linked = !preferenceHelper.getSharedPreferenceServerUrl().isEmpty() && !preferenceHelper.getSharedPreferenceUsername().isEmpty()
                && !preferenceHelper.getSharedPreferencePassword().isEmpty() && preferenceHelper.getSharedPreferenceLoginModel() != null;
        Intent intent = new Intent();
        if (linked) intent.setClass(this, HomeActivity.class); else intent.setClassName(this, "com.garlafen.ibo.MacLoginActivity");
        startActivity(intent);
        finish();
    }
}
