/*
 * Drives the settings screen under Robolectric and checks each of its buttons from click to
 * effect. The date format and phone name reach the preferences and the main screen. Without a
 * stored key, the six premium buttons only show the premium alert. Purge, export, factory reset
 * and import change the photos, files and preferences. Update fetches a zip from a local mock
 * server on port 8642 and asks to install the apk inside it. Activation, conditions and videos
 * open their own screens. A stored "key" string turns premium on, and started screens are followed
 * one intent at a time.
 */
package com.zenmeria.activity;

import static com.zenmeria.activity.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenmeria.R;
import com.zenmeria.db.Photo;
import com.zenmeria.db.PhotoDAO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParametersActivityTest {

    /**
     * Writes the key before setup() so the screen is created already in premium state; passing
     * false leaves the preferences as the test found them.
     */
    private static ActivityController<ParametersActivity> open(boolean premium) {
        if (premium) account().putString("key", "K").commit();
        return Robolectric.buildActivity(ParametersActivity.class).setup();
    }

    private static SharedPreferences prefs() { return app().getSharedPreferences("account", 0); }

    /**
     * Takes the next started intent, checks that it targets the expected class, and builds that
     * activity from it, so a different screen being opened fails here.
     */
    private static <T extends Activity> T opened(Class<T> type) {
        Intent i = next();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /**
     * Polls instead of asserting at once, so a toast shown after background work is still seen.
     */
    private static void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dateFormat() {
        ActivityController<ParametersActivity> c = open(true);
        click(content(c.get()), "mm/jj/aaaa");
        // The chosen "mm/jj/aaaa" button must give the pattern MM/dd/yyyy, shown after the
        // "date-hit -> " prefix with today's date.
        String title = "date-hit -> " + new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertEquals(title, c.get().getSupportActionBar().getTitle().toString());
        // The preference is read after pause, so the choice must be saved by then; 2 is stored for
        // this format, while 1 is what an untouched screen keeps (see withoutKeyNothing).
        c.pause();
        assertEquals(2, prefs().getInt("formatDate", 0));
        // A freshly built main screen must show the same title, so the setting is read back from
        // preferences and not just held by this screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(title, main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void phoneName() {
        ActivityController<ParametersActivity> c = open(true);
        click(content(c.get()), "Nom du téléphone");
        // The rename dialog is filled and confirmed like a user would, through its text field and
        // "Modifier" button.
        Dialog d = dialog();
        ((TextView) d.findViewById(R.id.txt_modifName)).setText("Atelier");
        click(d.getWindow().getDecorView(), "Modifier");
        c.pause();
        assertEquals("Atelier", prefs().getString("telName", null));
        // The main screen shows the saved name in its nameTel view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Atelier", ((TextView) main.findViewById(R.id.nameTel)).getText().toString());
    }

    @Test
    public void withoutKeyNothing() {
        ActivityController<ParametersActivity> c = open(false);
        String title = c.get().getSupportActionBar().getTitle().toString();
        // Each button is tried in turn and must answer with the premium alert instead of acting.
        for (String b : new String[]{"mm/jj/aaaa", "Nom du téléphone", "Purge", "Export", "Import", "État usine"}) {
            click(content(c.get()), b);
            Dialog d = dialog();
            assertTrue(b, d.isShowing());
            assertEquals(app().getString(R.string.alert_premium),
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        }
        // After pause nothing may have changed: same title, formatDate still 1, no screen started
        // and no toast shown.
        c.pause();
        assertEquals(title, c.get().getSupportActionBar().getTitle().toString());
        assertEquals(1, prefs().getInt("formatDate", 0));
        assertNull(next());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets both pickers to days of March 2020 (month 2 is March, counted from 0), from as the
     * start day and to as the end day, then presses delete.
     */
    private static void supprimer(PurgeActivity purge, int from, int to) {
        ((DatePicker) purge.findViewById(R.id.datePhoto)).updateDate(2020, 2, from);
        ((DatePicker) purge.findViewById(R.id.datePhoto2)).updateDate(2020, 2, to);
        click(content(purge), "Supprimer");
    }

    @Test
    public void purge() throws Exception {
        // Four photos at noon on 10, 11, 12 and 13 March 2020; only p[1] and p[2] fall in the 11
        // to 12 range used below.
        Photo[] p = new Photo[4];
        for (int i = 0; i < 4; i++) {
            p[i] = photo(new GregorianCalendar(2020, 2, 10 + i, 12, 0).getTimeInMillis(), "p");
        }
        click(content(open(true).get()), "Purge");
        PurgeActivity purge = opened(PurgeActivity.class);
        // A start after the end (13, then 10) must raise the error dialog and delete nothing.
        supprimer(purge, 13, 10);
        assertEquals("Erreur", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(4, all().size());

        // From 11 to 12 must count 2 photos, although p[2] is at noon on the 12th, so the end day
        // is counted in whole.
        supprimer(purge, 11, 12);
        Dialog d = dialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("Vous allez supprimer 2 photo(s)."));
        click(d.getWindow().getDecorView(), "Oui");
        toast("Vous avez purgé votre sélection d'enregistrements.");
        assertEquals(2, all().size());
        // The survivors are p[0] and p[3], in that order.
        assertEquals(p[0].getKey(), all().get(0).getKey());
        assertEquals(p[3].getKey(), all().get(1).getKey());
        // Only the deleted photos lose their files: the files of i 0 and 3 still exist.
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 0 || i == 3, new File(p[i].getPhotoPath()).exists());
        }
    }

    @Test
    public void exportResetImport() throws Exception {
        Photo p = photo(1600000000000L, "x");
        // Each preference gets a value other than its default, so the reset can be seen clearing
        // or restoring every one.
        account().putLong("finalDate", 99).putInt("formatDate", 3).putString("telName", "Atelier").putLong("installDate", 5).commit();
        ActivityController<ParametersActivity> c = open(true);
        click(content(c.get()), "Export");
        toast("Export des données effectué avec succès");

        // Taken before the reset so installDate can be checked as rewritten at or after this
        // moment.
        long before = System.currentTimeMillis();
        click(content(c.get()), "État usine");
        click(dialog().getWindow().getDecorView(), "Oui");
        // Confirming the reset finishes the settings screen.
        assertTrue(c.get().isFinishing());
        c.pause();
        toast("Retour à l'état USINE effectué.");
        // After the reset the key and name are gone, finalDate is 0, formatDate is back to 1,
        // installDate is new, and both the photo row and its file are removed.
        assertNull(prefs().getString("key", null));
        assertEquals(0, prefs().getLong("finalDate", -1));
        assertEquals(1, prefs().getInt("formatDate", 0));
        assertNull(prefs().getString("telName", null));
        assertTrue(prefs().getLong("installDate", 0) >= before);
        assertTrue(all().isEmpty());
        assertFalse(new File(p.getPhotoPath()).exists());

        // Import needs premium again, since the reset removed the key.
        click(content(open(true).get()), "Import");
        toast("Import des données effectué avec succès");
        Photo back = all().get(0);
        assertEquals(p.getKey(), back.getKey());
        // The photo comes back into the app's Pictures folder, named after its time in
        // milliseconds.
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/com.zenmeria/files/Pictures/1600000000000.jpg", back.getPhotoPath());
        // A decodable bitmap 4 pixels wide shows the image bytes came back along with the row.
        assertEquals(4, new PhotoDAO(app()).getBitmap(back).getWidth());
    }

    @Test
    public void importWithoutExport() throws Exception {
        // With no earlier export in this test, import must report the error toast.
        click(content(open(true).get()), "Import");
        toast("Erreur lors de l'Import des données");
    }

    @Test
    public void update() throws Exception {
        forgetFileProviderRoots();
        byte[] apk = "fake apk".getBytes();
        // A zip holding one entry named date-hit-release.apk, whose bytes must end up in the
        // Downloads folder.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("date-hit-release.apk"));
            z.write(apk);
        }
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        // The update request must reach this fixed address and port; a request sent elsewhere
        // fails the test.
        server.start(InetAddress.getByName("127.0.0.1"), 8642);
        try {
            // Update works without a key.
            click(content(open(false).get()), "Mise à jour");
            Intent[] i = new Intent[1];
            // The array lets the lambda keep the first intent it takes, so later polls don't take
            // another.
            waitFor(() -> i[0] != null || (i[0] = next()) != null);
            // The app asks for the zip, not the apk.
            assertEquals("/date-hit-release.zip", server.takeRequest().getPath());
            File f = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "date-hit-release.apk");
            assertArrayEquals(apk, Files.readAllBytes(f.toPath()));
            assertEquals(Intent.ACTION_VIEW, i[0].getAction());
            assertEquals("application/vnd.android.package-archive", i[0].getType());
            // The install intent points at a content URI from the app's file provider, not at a
            // file path.
            assertEquals("content", i[0].getData().getScheme());
            assertEquals("com.zenmeria.android.fileprovider", i[0].getData().getAuthority());
            // The progress dialog must close once the install is launched.
            waitFor(() -> !dialog().isShowing());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void updateWithoutServer() throws Exception {
        // No server listens, so the progress dialog must show, then close, and no install intent
        // may be started.
        click(content(open(false).get()), "Mise à jour");
        Dialog pd = dialog();
        assertTrue(pd.isShowing());
        waitFor(() -> !pd.isShowing());
        assertNull(next());
    }

    @Test
    public void updateServerFails() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two failures queued in order: a 404, then a 100000-byte body cut off mid-transfer; each
        // click consumes the next one.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("absent"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100000]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.start(InetAddress.getByName("127.0.0.1"), 8642);
        try {
            // One round per queued response; each round the dialog must close and nothing may be
            // launched.
            for (int k = 0; k < 2; k++) {
                click(content(open(false).get()), "Mise à jour");
                Dialog pd = dialog();
                waitFor(() -> !pd.isShowing());
                assertNull(next());
            }
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void activationRefused() {
        click(content(open(false).get()), "Activation");
        ActivationActivity a = opened(ActivationActivity.class);
        ((TextView) a.findViewById(R.id.txt_key)).setText("ABC");
        // The licence check refuses the key, so the toast shows, no key is stored and the screen
        // stays open for another try.
        click(content(a), "Activer");
        assertEquals("Clé refusée par le serveur de licence.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("key", null));
        assertFalse(a.isFinishing());
    }

    @Test
    public void conditions() {
        click(content(open(false).get()), "Conditions");
        // The conditions text is the first child of the scroll container, which is itself the
        // first child of the content view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) content(opened(ConditionActivity.class))).getChildAt(0);
        assertEquals(app().getString(R.string.conditions), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void videos() {
        click(content(open(false).get()), "Vidéos");
        VideoView v = opened(VideoActivity.class).findViewById(R.id.videoView);
        // The video URI must end with the raw resource id, and playback must already have started.
        assertTrue(shadowOf(v).getVideoURIString().endsWith("/" + R.raw.tutorial));
        assertTrue(v.isPlaying());
    }
}
