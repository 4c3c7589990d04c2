/*
 * Static helpers for images, permissions, dates and display text. Bitmaps are compressed to JPEG
 * bytes, and EXIF orientation is turned into a rotation in degrees. Dates move between strings,
 * Date and threeten LocalDate. getImageUriRotation relies on exifToDegrees, the only private
 * helper.
 */
package com.zenmeria.utils;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.LocalDate;

public class Utils {
    public static final String INTENT_ID_DATE = "dateRecherchee";
    public static final String INTENT_ID_DATE_2 = "dateRecherchee2";

    public static byte[] getBytesArrayFromBitmap(Bitmap image){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is 60 out of 100. The whole JPEG is held in memory before the array is returned.
        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        return baos.toByteArray();
    }
    public static void askPermissions(Activity ctx){
        // All the listed permissions go out as one request for the activity. Nothing happens until
        // check() runs, and the listener callbacks do nothing with the result.
        Dexter.withActivity(ctx)
                .withPermissions(
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        Manifest.permission.INSTALL_PACKAGES
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {}
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {}
        }).check();
    }
    public static int getImageUriRotation(URI path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path.getPath());
            // A file with no orientation tag reads as normal and so maps to 0. An IOException
            // while opening the file also ends at 0 below.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = exifToDegrees(orientation);
            Log.d("420","ROTATION :"+rotation);
            return rotation;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static int exifToDegrees(int exifOrientation) {
        Log.d("420","EXIF ROTATION : "+exifOrientation);
        // Only the three plain rotations map to degrees. Mirrored or transposed codes return 0,
        // the same as normal.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static Date dateFromString(String s) throws ParseException {
        // The parser is lenient by default, so a month of 13 rolls into the next year instead of
        // failing. The result is midnight in the default time zone. Text that does not start with
        // a parseable date throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.parse(s);
    }
    public static LocalDate fromDate(Date d){
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Calendar months start at 0 and LocalDate months at 1, hence the +1. The fields come from
        // the default time zone.
        return LocalDate.of(c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH));
    }
    /**
     * Shows the position counting from 1, e.g. position 0, count 3, description "123" gives
     * "1/3 - 123". Descriptions of 20 or more characters are cut to 15 plus "...", while lengths
     * 16 to 19 are shown whole. A null description throws.
     */
    public static String getFormattedDescription(String description,int currentPosition,int count){
        if(description.length() == 0){
            // U+2205 is the empty-set sign, shown for an empty description.
            return (currentPosition+1)+"/"+count+" - "+"\u2205";//UTF8 --> Vide
        }
        else if(description.length() >= 20){
            // A 25-character description becomes its first 15 characters plus "...", 18 characters
            // in all after the position prefix.
            return (currentPosition+1)+"/"+count+" - "+description.substring(0,15)+"...";
        }
        else{
            return (currentPosition+1)+"/"+count+" - "+description;
        }
    }
}
