/*
 * Keeps photo records in one SQLite table keyed by the photo time in milliseconds, and moves them
 * with their image files to and from a fixed folder on external storage. Callers must call open
 * before add, update, delete or any lookup, because those use the handle that open sets. exportDB
 * opens and closes on its own, and importDB closes before replacing the database file. Every
 * record lookup goes through query, which returns photos sorted by time.
 */
package com.zenmeria.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Stores the photos in one SQLite table: the time in ms as key, the file path and the description.
 * exportDB copies the database and the photo files into one folder on external storage, and
 * importDB copies them back, the files into this device's pictures folder.
 */
public class PhotoDAO extends SQLiteOpenHelper {
    private static final String DB_NAME = "photos.db";
    private static final String EXPORT_DIR = "date-hit-export";
    private static final String TABLE = "photo";
    private static final String DATE = "date";
    private static final String PATH = "path";
    private static final String DESCRIPTION = "description";

    private Context ctx;
    /**
     * Null until open is called; add, update, delete and the lookups all use it.
     */
    private SQLiteDatabase db;

    public PhotoDAO(Context ctx) {
        super(ctx, DB_NAME, null, 1);
        this.ctx = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because the time is the primary key, two photos of the same millisecond cannot both be
        // stored.
        db.execSQL("CREATE TABLE " + TABLE + " (" + DATE + " INTEGER PRIMARY KEY, " + PATH + " TEXT, " + DESCRIPTION + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public void add(Photo p) {
        ContentValues values = new ContentValues();
        values.put(DATE, p.getKey());
        values.put(PATH, p.getPhotoPath());
        values.put(DESCRIPTION, p.getDescription());
        db.insert(TABLE, null, values);
    }

    public void update(Photo p) {
        ContentValues values = new ContentValues();
        values.put(PATH, p.getPhotoPath());
        values.put(DESCRIPTION, p.getDescription());
        // The key only finds the row, so a photo's date cannot be changed here; that takes a
        // delete and an add.
        db.update(TABLE, values, DATE + " = ?", new String[]{String.valueOf(p.getKey())});
    }

    /**
     * With deleteFile the picture file goes too; without it the file stays for another record.
     */
    public void delete(Photo p, boolean deleteFile) {
        db.delete(TABLE, DATE + " = ?", new String[]{String.valueOf(p.getKey())});
        if (deleteFile) {
            new File(p.getPhotoPath()).delete();
        }
    }

    public ArrayList<Photo> getAll() {
        return query(null, null);
    }

    /**
     * The photos of the local day of d, from 00:00:00.000 to 23:59:59.999.
     */
    public ArrayList<Photo> findByDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // For d at 5 March 2024 14:00 the calendar is set back to 5 March 00:00:00.000, which
        // becomes start.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date start = c.getTime();
        // One calendar day on gives 6 March 00:00, and one millisecond less is the end. Adding a
        // day through Calendar, not as 24 h of milliseconds, keeps days with a clock change whole.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return findBetween(start, new Date(c.getTimeInMillis() - 1));
    }

    /**
     * Both bounds are included.
     */
    public ArrayList<Photo> findBetween(Date start, Date end) {
        // The column's integer affinity makes SQLite compare the string arguments as numbers. If
        // start is after end the result is empty.
        return query(DATE + " BETWEEN ? AND ?", new String[]{String.valueOf(start.getTime()), String.valueOf(end.getTime())});
    }

    private ArrayList<Photo> query(String selection, String[] args) {
        ArrayList<Photo> photos = new ArrayList<>();
        // Sorted by time ascending; indexes 0, 1 and 2 follow the order of this projection.
        Cursor c = db.query(TABLE, new String[]{DATE, PATH, DESCRIPTION}, selection, args, null, null, DATE);
        while (c.moveToNext()) {
            photos.add(new Photo(c.getLong(0), c.getString(1), c.getString(2)));
        }
        c.close();
        return photos;
    }

    public Bitmap getBitmap(Photo p) {
        return BitmapFactory.decodeFile(p.getPhotoPath());
    }

    public boolean exportDB() {
        File dir = new File(Environment.getExternalStorageDirectory(), EXPORT_DIR);
        try {
            dir.mkdirs();
            // The rows are read through a connection opened here, which is closed before the
            // database file is copied, so no connection is open during the copy.
            open();
            for (Photo p : getAll()) {
                File f = new File(p.getPhotoPath());
                // Only the file name is kept, so all images land flat in the export folder next to
                // the database copy.
                copy(f, new File(dir, f.getName()));
            }
            close();
            copy(ctx.getDatabasePath(DB_NAME), new File(dir, DB_NAME));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean importDB() {
        File dir = new File(Environment.getExternalStorageDirectory(), EXPORT_DIR);
        File exported = new File(dir, DB_NAME);
        if (!exported.exists()) {
            return false;
        }
        File pictures = picturesDir(ctx);
        try {
            // The helper's connection is closed before its file is overwritten; a later open reads
            // the imported database.
            close();
            copy(exported, ctx.getDatabasePath(DB_NAME));
            pictures.mkdirs();
            // Every file of the export folder except the database copy is treated as an image and
            // copied into the pictures folder.
            for (File f : dir.listFiles()) {
                if (!f.equals(exported)) {
                    copy(f, new File(pictures, f.getName()));
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This device's pictures folder, where the camera writes and the import puts the photos.
     */
    public static File picturesDir(Context ctx) {
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/" + ctx.getPackageName() + "/files/Pictures");
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop. try-with-resources closes both
            // streams even when a read or write fails, and an existing target is overwritten.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
