/*
 * Checks the home screen and start-up path against the "account" preferences that MainActivity
 * reads. These cover the first-start dates, the date format and phone name, a clock set back, the
 * trial's photo and day limits, a premium key, menu navigation and the permission request. Most
 * tests write preferences through Helper.account before building MainActivity. They then look at
 * the shown dialog or at the next started activity.
 */
package com.zenmeria.activity;

import static com.zenmeria.activity.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.karumi.dexter.Dexter;
import com.zenmeria.R;

import java.lang.reflect.Field;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The expected title is this prefix plus today's date in the given pattern.
     */
    private static String today(String pattern) {
        return "date-hit -> " + new SimpleDateFormat(pattern).format(new Date());
    }

    /** The start: the launcher intent opens the splash, which hands over to the home screen. */
    @Test
    public void start() throws Exception {
        // Taking the class from the launcher intent ties the test to the manifest's entry point,
        // which must be a SplashScreenActivity.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.zenmeria");
        SplashScreenActivity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(SplashScreenActivity.class), launch).setup().get();
        // Joining the splash thread waits for the hand-over; after it the splash has finished and
        // started MainActivity.
        splash.splashThread.join();
        assertTrue(splash.isFinishing());
        Intent home = next();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        String title = main.getSupportActionBar().getTitle().toString();
        System.out.println(title);
        assertEquals(today("dd/MM/yyyy"), title);
    }

    @Test
    public void homeShowsFormatAndPhoneName() {
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = app().getSharedPreferences("account", 0);
        // A first start records install and last-connection times no earlier than the moment the
        // test began.
        assertTrue(prefs.getLong("installDate", 0) >= before);
        assertTrue(prefs.getLong("lastConnexionDate", 0) >= before);

        // formatDate 3 gives yyyy/MM/dd titles.
        account().putInt("formatDate", 3).putString("telName", "Atelier").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(today("yyyy/MM/dd"), main.getSupportActionBar().getTitle().toString());
        assertEquals("Atelier", ((TextView) main.findViewById(R.id.nameTel)).getText().toString());
    }

    @Test
    public void clockSetBackCloses() {
        // A last connection one day in the future reads as a clock set back: a dialog shows, and
        // its Ok closes the home screen.
        account().putLong("lastConnexionDate", System.currentTimeMillis() + DAY).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = dialog();
        assertTrue(d.isShowing());
        click(d.getWindow().getDecorView(), "Ok");
        assertTrue(main.isFinishing());
    }

    @Test
    public void trialLimits() {
        // 200 photos taken is past the trial's count, so Photo only shows a dialog.
        account().putInt("photoTaken", 200).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(content(main), "Photo");
        assertTrue(dialog().isShowing());
        assertNull(next());

        // 51 days since install is past the trial and 49 days is not. The expired start warns and
        // offers activation, and Photo stays blocked.
        account().putInt("photoTaken", 0).putLong("installDate", System.currentTimeMillis() - 51 * DAY).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog warning = dialog();
        assertTrue(warning.isShowing());
        click(warning.getWindow().getDecorView(), "Oui");
        assertEquals(ActivationActivity.class.getName(), next().getComponent().getClassName());
        click(content(main), "Photo");
        assertNull(next());

        account().putLong("installDate", System.currentTimeMillis() - 49 * DAY).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(content(main), "Photo");
        assertEquals(CameraActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void premiumKey() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // With a key and an end date of today at noon, an install date of 0 and 500 photos do not
        // block the camera, though a dialog still shows at start.
        account().putString("key", "K").putInt("photoTaken", 500).putLong("installDate", 0)
                .putLong("finalDate", noon.getTimeInMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(dialog().isShowing());
        click(content(main), "Photo");
        assertEquals(CameraActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void navigation() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(ParametersActivity.class.getName(), next().getComponent().getClassName());
        click(content(main), "Agenda");
        assertEquals(AgendaActivity.class.getName(), next().getComponent().getClassName());
        // Back asks for confirmation before closing.
        main.onBackPressed();
        click(dialog().getWindow().getDecorView(), "Oui");
        assertTrue(main.isFinishing());
    }

    @Test
    public void startAsksPermissionsThroughDexter() throws Exception {
        // Dexter keeps one request for the whole process, and none of the other tests ends theirs.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Read directly, not through next, because next skips Dexter's own activity.
        Intent dexter = shadowOf(app()).getNextStartedActivity();
        Activity asking = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // Compared as sets, so the order of the requested permissions does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        Manifest.permission.INSTALL_PACKAGES)),
                new HashSet<>(Arrays.asList(shadowOf(asking).getLastRequestedPermission().requestedPermissions)));
    }
}
