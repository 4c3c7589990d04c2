/*
 * Takes a photo with the device's camera app and stores it. onCreate makes an empty JPEG file in
 * the pictures folder and passes its FileProvider URI to the capture intent. onActivityResult then
 * either records the file with the current time as key and adds one to the user's photo count, or
 * deletes the file when the capture did not succeed. It closes the screen in both cases.
 */
package com.zenmeria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.zenmeria.db.Photo;
import com.zenmeria.db.PhotoDAO;
import com.zenmeria.user.PrefManager;
import com.zenmeria.user.User;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Has the device's camera app take a photo into a new JPEG of the pictures folder, then stores it
 * and counts it for the trial.
 */
public class CameraActivity extends AppCompatActivity {
    private File photoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File dir = PhotoDAO.picturesDir(this);
        dir.mkdirs();
        photoFile = new File(dir, "IMG_" + new Date().getTime() + ".jpg");
        try {
            photoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.zenmeria.android.fileprovider", photoFile));
        // Without the write grant the camera app could not write into the URI of this app's file.
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            PhotoDAO dao = new PhotoDAO(getApplicationContext());
            dao.open();
            // The key is the time the result comes back, not the time in the file name, which was
            // taken when the screen opened.
            dao.add(new Photo(new Date().getTime(), photoFile.getPath(), ""));
            dao.close();

            PrefManager pm = new PrefManager(getApplicationContext());
            User u = pm.getUserFromPref();
            u.setPhotoTaken(u.getPhotonTaken() + 1);
            pm.saveUserToPref(u).savePref();
        } else {
            photoFile.delete();
        }
        finish();
    }
}
