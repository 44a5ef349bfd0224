// Stands in for the host app (com.flextv.livestore): settings with the parental PIN and subtitle dialogs.
package com.flextv.livestore.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.flextv.livestore.R;
import com.flextv.livestore.apps.BaseActivity;
import com.flextv.livestore.helper.PreferenceHelper;

/**
 * Two buttons open dialogs: one saves a parental PIN only when exactly four digits are entered,
 * otherwise it shows an error toast; the other saves whether subtitles show, preselecting the
 * current choice and closing on selection.
 */
public class SettingActivity extends BaseActivity {
    PreferenceHelper preferenceHelper;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        preferenceHelper = new PreferenceHelper(this);
        findViewById(R.id.btn_parent).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showParentalControlDlgFragment(); } });
        findViewById(R.id.btn_subtitle).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showSubTitleSettingDlgFragment(); } });
    }

    // Sets the 4-digit parental PIN.
    private void showParentalControlDlgFragment() {
        final EditText input = new EditText(this);
        input.setHint("Nuevo PIN de 4 dígitos"); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        new AlertDialog.Builder(this).setTitle("Control parental").setView(input).setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    String pin = input.getText().toString();
                    if (!pin.matches("[0-9]{4}")) { Toast.makeText(SettingActivity.this, "El PIN debe tener 4 dígitos", Toast.LENGTH_LONG).show(); return; }
                    preferenceHelper.setSharedPreferenceParentPassword(pin); Toast.makeText(SettingActivity.this, "PIN parental guardado", Toast.LENGTH_LONG).show();
                }}).show();
    }

    // Whether the players start with subtitles on.
    private void showSubTitleSettingDlgFragment() {
        new AlertDialog.Builder(this).setTitle("Subtítulos").setNegativeButton("Cancelar", null)
                .setSingleChoiceItems(new String[]{"Mostrar subtítulos", "Ocultar subtítulos"}, preferenceHelper.getSharedPreferenceShowSubtitle() ? 0 : 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { preferenceHelper.setSharedPreferenceShowSubtitle(which == 0); dialog.dismiss(); }
                }).show();
    }
}
