package com.zenmeria.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.zenmeria.db.Photo;
import com.zenmeria.db.PhotoDAO;
import com.zenmeria.user.PrefManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the user's preferences, stored photos, clicks and waits. */
class Helper {
    static final long DAY = 24 * 3600 * 1000L;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The "account" preferences, written with their first-start defaults first. */
    static SharedPreferences.Editor account() {
        new PrefManager(app()).getUserFromPref();
        return app().getSharedPreferences("account", 0).edit();
    }

    /** A photo of the given time, stored through PhotoDAO with a small JPEG file in Pictures. */
    static Photo photo(long time, String description) throws IOException {
        File dir = PhotoDAO.picturesDir(app());
        dir.mkdirs();
        File f = new File(dir, time + ".jpg");
        ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "jpg", f);
        Photo p = new Photo(time, f.getPath(), description);
        PhotoDAO dao = new PhotoDAO(app());
        dao.open();
        dao.add(p);
        dao.close();
        return p;
    }

    static ArrayList<Photo> all() {
        PhotoDAO dao = new PhotoDAO(app());
        dao.open();
        ArrayList<Photo> photos = dao.getAll();
        dao.close();
        return photos;
    }

    static View content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /** The views under root that show this text, within longer text too. */
    static ArrayList<View> views(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Clicks the view that shows this text, as a person would. */
    static void click(View root, String text) {
        ArrayList<View> found = views(root, text);
        assertTrue("no view shows " + text, found.size() > 0);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** FileProvider keeps the first test's storage folders for the whole process: each test has its own. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The next activity started, past Dexter's. */
    static Intent next() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        while (i != null && i.getComponent() != null && i.getComponent().getClassName().startsWith("com.karumi")) {
            i = shadowOf(app()).getNextStartedActivity();
        }
        return i;
    }
}
