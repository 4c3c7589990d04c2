/*
 * Lets the user pick a date range with two pickers, shows how many stored photos fall in it, and
 * after confirmation deletes them on a background thread. The user read from preferences in
 * onResume supplies the date format for the confirmation text. The PhotoDAO opened before the
 * dialog stays open until the user declines, cancels the dialog, or the deletion finishes.
 */
package com.zenmeria.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.zenmeria.R;
import com.zenmeria.db.Photo;
import com.zenmeria.db.PhotoDAO;
import com.zenmeria.user.PrefManager;
import com.zenmeria.user.User;
import com.zenmeria.utils.DateFormater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PurgeActivity extends AppCompatActivity {

    /**
     * Reloaded in onResume, which runs before any click, so it is set when supprimer reads its
     * date format.
     */
    private User u;
    private DatePicker datePhoto;
    private DatePicker datePhoto2;
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_delete);

        datePhoto = findViewById(R.id.datePhoto);
        datePhoto2 = findViewById(R.id.datePhoto2);

    }

    /**
     * Start is 00:00:00 of the first picker's day and end is 23:59:59 of the second's. Choosing
     * the same day twice gives a valid one-day range.
     */
    public void supprimer(View v) {
        Calendar d1 = Calendar.getInstance();
        d1.set(datePhoto.getYear(), datePhoto.getMonth(), datePhoto.getDayOfMonth(), 0, 0, 0);
        Calendar d2 = Calendar.getInstance();
        d2.set(datePhoto2.getYear(), datePhoto2.getMonth(), datePhoto2.getDayOfMonth(), 23, 59, 59);

        Date start = d1.getTime();
        Date end = d2.getTime();

        // The error shows only when the first day is after the second, e.g. first on the 5th and
        // second on the 4th gives start 5th 00:00:00 after end 4th 23:59:59.
        if (start.getTime() >= end.getTime()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(PurgeActivity.this);

            alert.setTitle("Erreur");
            alert.setIcon(R.drawable.ic_launcher);

            alert.setMessage("Le début de la sélection ne doit pas être supérieur à la fin.");

            alert.setPositiveButton(R.string.positive_btn, (dialog, which) -> {
                dialog.dismiss();
            });

            alert.show();
        } else {
            // The DAO is opened here and must be closed by one of the three exits below: decline,
            // cancel or finished purge.
            PhotoDAO dao = new PhotoDAO(getApplicationContext());
            dao.open();
            ArrayList<Photo> al = dao.findBetween(start, end);
            final DateFormater df = new DateFormater(u.getFormatDate());

            AlertDialog.Builder alert = new AlertDialog.Builder(PurgeActivity.this);

            alert.setTitle("Purge");

            // An empty selection is shown as "∅" rather than 0; both bounds use the user's date
            // format.
            alert.setMessage("Vous allez supprimer " + ((al.size() == 0) ? "∅" : al.size()) + " photo(s)." + "\n" + "Du " + df.getFormatedDate(start) + " au " + df.getFormatedDate(end) + "." + "\n" + "Êtes-vous sur de vouloir supprimer ?");

            alert.setIcon(R.drawable.ic_launcher);

            alert.setNegativeButton(R.string.negative_btn, (dialog, which) -> {
                dao.close();
                dialog.dismiss();
            });
            alert.setOnCancelListener(dialog -> dao.close());

            alert.setPositiveButton(R.string.positive_btn, (dialog, which) -> {

                pd = new ProgressDialog(PurgeActivity.this);
                pd.setTitle("Purge");
                pd.setMessage("Veuillez patientez PURGE en cours ...");
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.setProgressNumberFormat(null);
                pd.setProgressPercentFormat(null);
                pd.show();

                (new Thread(() -> {
                    // Deletes the photos counted for the dialog, so the purge matches the number
                    // that was confirmed.
                    for (Photo photo : al) {
                        dao.delete(photo, true);
                    }

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The DAO is closed on the worker thread only after every delete and the
                    // two-second pause.
                    dao.close();
                    runOnUiThread(() -> {
                        Toast.makeText(PurgeActivity.this, "Vous avez purgé votre sélection d'enregistrements.", Toast.LENGTH_LONG).show();
                        pd.cancel();
                    });
                })).start();
            });

            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        u = new PrefManager(getApplicationContext()).getUserFromPref();
        getSupportActionBar().setTitle("Purge");
    }
}
