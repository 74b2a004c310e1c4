/*
 * Collects a new radar entry from a form and stores it locally. onCreate may preselect the
 * department spinner from the launching intent. The validate button then builds a Radar from the
 * spinners and text fields and refuses an empty plate. On API 14 and above it reads the device
 * profile name. It then writes the Radar through RadarBDD and closes the screen.
 */
package net.quanelix.radarmobilemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import net.quanelix.radarmobilemobilev2.R;

public class AddCarActivity extends Activity {
    Button validateBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);
        // Position is one-based: 0 or a missing extra keeps the spinner's default, and for example
        // Position 3 selects spinner entry 2.
        int idx = getIntent().getIntExtra("Position", 0);
        if (idx > 0) {
            Spinner s = (Spinner) findViewById(R.id.addCarSpinnerDpt);
            s.setSelection(idx - 1);
        }
        this.validateBtn = (Button) findViewById(R.id.buttonValidate);
        this.validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Radar r = new Radar();
                // Keeps the first three characters of the chosen department entry, trimmed, so an
                // entry such as "75 - ..." stores "75"; an entry shorter than three characters
                // throws here.
                r.setDpt(((String) ((Spinner) findViewById(R.id.addCarSpinnerDpt)).getSelectedItem()).substring(0, 3).trim());
                r.setMarque((String) ((Spinner) findViewById(R.id.addCarSpinnerMarque)).getSelectedItem());
                r.setType(((EditText) findViewById(R.id.editTextType)).getText().toString());
                r.setCouleur((String) ((Spinner) findViewById(R.id.addCarspinnerCouleur)).getSelectedItem());
                r.setPlaque(((EditText) findViewById(R.id.editTextPlaque)).getText().toString());
                // Only an exactly empty plate is refused; the dialog is shown, nothing is stored
                // and the screen stays open.
                if (r.getPlaque().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddCarActivity.this);
                    builder.setTitle("Plaque obligatoire");
                    builder.setMessage("Merci de renseigner la plaque");
                    builder.show();
                    return;
                }
                // Build.VERSION.SDK holds the API level as a string, parsed here to compare with
                // ICE_CREAM_SANDWICH (14).
                float fCurrentAPI = Float.valueOf(Build.VERSION.SDK);
                if (fCurrentAPI >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        // Reads the device owner's profile name (value is not used)
                        ContentResolver cr = getContentResolver();
                        Cursor cursor = cr.query(ContactsContract.Profile.CONTENT_URI, new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            cursor.getString(0);
                        }
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The database is opened for writing, given the one insert and closed before
                // finish() leaves the screen.
                RadarBDD radarBDD = new RadarBDD(AddCarActivity.this);
                radarBDD.open(RadarBDD.WRITE_MODE);
                radarBDD.insertRadar(r);
                radarBDD.close();
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_car, menu);
        return true;
    }
}
