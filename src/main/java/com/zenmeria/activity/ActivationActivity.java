/*
 * Checks a premium key with the licence server and records it. activer, the click handler, reads
 * the key field and asks LicenceServer.activate for an end date. A null date means refusal: a
 * toast is shown and the screen stays open. Any date is saved with the key in the user's
 * preferences, and the screen then closes.
 */
package com.zenmeria.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmeria.R;
import com.zenmeria.licence.LicenceServer;
import com.zenmeria.user.PrefManager;
import com.zenmeria.user.User;

import java.util.Date;

/**
 * Sends the premium key to the licence server, and saves it with the end date that the server
 * gives when it accepts it.
 */
public class ActivationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
    }

    public void activer(View v) {
        String key = ((EditText) findViewById(R.id.txt_key)).getText().toString();
        Date finPremium = LicenceServer.activate(key);
        if (finPremium == null) {
            Toast.makeText(this, "Clé refusée par le serveur de licence.", Toast.LENGTH_LONG).show();
            return;
        }
        PrefManager pm = new PrefManager(getApplicationContext());
        // Only the key and end date change, so the rest of the saved user is read first and
        // written back as it was.
        User u = pm.getUserFromPref();
        u.setKey(key);
        u.setFinalDate(finPremium);
        pm.saveUserToPref(u).savePref();
        Toast.makeText(this, "Clé premium activée.", Toast.LENGTH_LONG).show();
        finish();
    }
}
