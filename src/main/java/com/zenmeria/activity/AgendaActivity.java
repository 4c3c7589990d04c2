/*
 * Opens the photo list from a calendar. Picking a day starts the list with that day's local
 * midnight in milliseconds. The menu opens the date search, or starts the list with -1 in both
 * date extras for all photos, or closes this screen. Each resume sets the action bar title from
 * the saved date format.
 */
package com.zenmeria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CalendarView;

import com.zenmeria.R;
import com.zenmeria.user.PrefManager;
import com.zenmeria.utils.DateFormater;
import com.zenmeria.utils.Utils;

import java.util.Calendar;

/**
 * A calendar: choosing a day lists its photos. The menu opens the search by dates or all photos.
 */
public class AgendaActivity extends AppCompatActivity implements CalendarView.OnDateChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        ((CalendarView) findViewById(R.id.calendar)).setOnDateChangeListener(this);
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        Calendar day = Calendar.getInstance();
        // clear() drops the current time of day, so picking 5 March 2024 at any hour sends
        // 00:00:00.000 of that day. CalendarView's month is zero-based like Calendar's, so it is
        // passed as is.
        day.clear();
        day.set(year, month, dayOfMonth);
        Intent i = new Intent(this, ListPhotoActivity.class);
        i.putExtra(Utils.INTENT_ID_DATE, day.getTimeInMillis());
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.agenda, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (id == R.id.action_all) {
            Intent i = new Intent(this, ListPhotoActivity.class);
            i.putExtra(Utils.INTENT_ID_DATE, -1L);
            i.putExtra(Utils.INTENT_ID_DATE_2, -1L);
            startActivity(i);
            return true;
        } else if (id == R.id.action_home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        DateFormater df = new DateFormater(new PrefManager(getApplicationContext()).getUserFromPref().getFormatDate());
        // This runs on every resume, not only on create, so a date format changed in the settings
        // shows when the user comes back.
        getSupportActionBar().setTitle(df.actionBarDate());
    }
}
