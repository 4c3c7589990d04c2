/*
 * Checks the path from the main screen's photo button to stored photos, and the queries and
 * deletion of the photo DAO. shoot walks from the main screen to the camera screen and its capture
 * intent. When the result is OK, it writes a real JPEG into the requested output file, then
 * delivers the result. The tests check the stored row, the photo counter in the "account"
 * preferences, day and range lookups at their exact bounds, and deletion with or without the image
 * file.
 */
package com.zenmeria.activity;

import static com.zenmeria.activity.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenmeria.db.Photo;
import com.zenmeria.db.PhotoDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoStorageTest {

    /** The camera app's answer: a JPEG written to the requested output, and the result code. */
    private static void shoot(int result) throws Exception {
        forgetFileProviderRoots();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(content(main), "Photo");
        // The photo button starts the camera screen, which in turn requests an image capture; each
        // next() takes one of these intents, in order.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, next()).setup().get();
        Intent capture = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenmeria.android.fileprovider", output.getAuthority());
        // Strips the provider path's "/external" prefix and resolves the rest under external
        // storage, so "/external/X" becomes the file X there.
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external".length()));
        // The output file must already exist when the capture is requested, before the camera
        // answers.
        assertTrue(file.exists());
        if (result == Activity.RESULT_OK) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Copies the bytes of a photo made by the helper, so the file holds a decodable
                // image.
                out.write(Files.readAllBytes(new File(photo(1000, "").getPhotoPath()).toPath()));
            }
        }
        shadowOf(camera).receiveResult(capture, result, null);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void takePhoto() throws Exception {
        // The counter set to 7 must read 8 after one saved photo.
        account().putInt("photoTaken", 7).commit();
        shoot(Activity.RESULT_OK);
        PhotoDAO dao = new PhotoDAO(app());
        dao.open();
        ArrayList<Photo> today = dao.findByDay(new Date());
        assertEquals(1, today.size());
        // A new photo is stored with an empty description.
        assertEquals("", today.get(0).getDescription());
        assertNotNull(dao.getBitmap(today.get(0)));
        assertEquals(8, app().getSharedPreferences("account", 0).getInt("photoTaken", 0));
    }

    @Test
    public void cancelledPhotoStoresNothing() throws Exception {
        // Taken before shooting so the folder can be checked afterwards.
        File pictures = PhotoDAO.picturesDir(app());
        shoot(Activity.RESULT_CANCELED);
        assertEquals(0, all().size());
        // Zero entries means the output file created for the capture was removed as well.
        assertEquals(0, pictures.list().length);
        assertEquals(0, app().getSharedPreferences("account", 0).getInt("photoTaken", 0));
    }

    @Test
    public void daysAndRanges() throws Exception {
        Calendar c = Calendar.getInstance();
        // Midnight of 5 March 2026 in the default time zone; the photos sit 1 ms before it, at it,
        // DAY-1 after it and DAY after it.
        c.set(2026, Calendar.MARCH, 5, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long day = c.getTimeInMillis();
        // Inserted out of time order, so the checks below show that results come back sorted by
        // time.
        photo(day - 1, "before");
        photo(day + DAY - 1, "last");
        photo(day, "first");
        photo(day + DAY, "after");
        PhotoDAO dao = new PhotoDAO(app());
        dao.open();

        // Noon selects its whole day, from midnight to DAY-1 after it, so only "first" and "last"
        // match.
        ArrayList<Photo> found = dao.findByDay(new Date(day + 12 * 3600 * 1000L));
        assertEquals(2, found.size());
        assertEquals("first", found.get(0).getDescription());
        assertEquals("last", found.get(1).getDescription());

        // Both bounds are included: from day-1 to day+DAY returns all four.
        found = dao.findBetween(new Date(day - 1), new Date(day + DAY));
        assertEquals(4, found.size());
        assertEquals("before", found.get(0).getDescription());
        assertEquals("after", found.get(3).getDescription());
    }

    @Test
    public void deleteWithAndWithoutFile() throws Exception {
        Photo kept = photo(1000, "kept");
        Photo gone = photo(2000, "gone");
        PhotoDAO dao = new PhotoDAO(app());
        dao.open();
        // The flag decides whether the image file is deleted along with the row.
        dao.delete(kept, false);
        dao.delete(gone, true);
        assertEquals(0, dao.getAll().size());
        assertTrue(new File(kept.getPhotoPath()).exists());
        assertFalse(new File(gone.getPhotoPath()).exists());
    }
}
