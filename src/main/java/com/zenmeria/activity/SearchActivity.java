/*
 * Turns two date pickers into a whole-day range and opens the photo list for it, passing both
 * bounds as epoch milliseconds. A result code of 201 from the list is passed on as this screen's
 * own result. The action bar title follows the stored date format.
 */
package com.zenmeria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.zenmeria.R;
import com.zenmeria.user.PrefManager;
import com.zenmeria.user.User;
import com.zenmeria.utils.DateFormater;
import com.zenmeria.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class SearchActivity extends AppCompatActivity {

    private DatePicker datePhoto;
    private DatePicker datePhoto2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        datePhoto = findViewById(R.id.datePhoto);
        datePhoto2 = findViewById(R.id.datePhoto2);

    }

    /**
     * Start is 00:00:00 of the first day and end is 23:59:59 of the second, so picking the same
     * day twice searches that single day.
     */
    public void rechercher(View v) {
        Calendar d1 = Calendar.getInstance();
        d1.set(datePhoto.getYear(), datePhoto.getMonth(), datePhoto.getDayOfMonth(), 0, 0, 0);
        Calendar d2 = Calendar.getInstance();
        d2.set(datePhoto2.getYear(), datePhoto2.getMonth(), datePhoto2.getDayOfMonth(), 23, 59, 59);

        Date start = d1.getTime();
        Date end = d2.getTime();

        // Fails only when the first day is later than the second.
        if (start.getTime() >= end.getTime()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SearchActivity.this);

            alert.setTitle("Erreur");
            alert.setIcon(R.drawable.ic_launcher);

            alert.setMessage("La date de départ de la sélection ne doit pas être supérieure à la date de fin.");

            alert.setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
            });

            alert.show();

        } else {
            Intent i = new Intent(SearchActivity.this, ListPhotoActivity.class);

            i.putExtra(Utils.INTENT_ID_DATE, start.getTime());
            i.putExtra(Utils.INTENT_ID_DATE_2, end.getTime());
            // Request code 420 is passed along, but onActivityResult below checks only the result
            // code.
            startActivityForResult(i, 420);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Any other result code leaves this screen's result unset.
        if(resultCode == 201) {
            setResult(201);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PrefManager pm = new PrefManager(getApplicationContext());
        User me = pm.getUserFromPref();
        DateFormater df = new DateFormater(me.getFormatDate());
        String newTitle = df.actionBarDate();
        // The title is replaced only when the formatter returns a date string.
        if(newTitle != null) {
            getSupportActionBar().setTitle(newTitle);
        }
    }
}
