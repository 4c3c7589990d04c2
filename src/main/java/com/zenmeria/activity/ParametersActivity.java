/*
 * Settings screen that loads the stored User from preferences and lets it be changed. Premium
 * users can change the date format and phone name, import or export the photo database, purge
 * photos or reset everything; anyone can download and install an update. Edits change the
 * in-memory user and raise the modif flag. onPause writes the user back to preferences only when
 * that flag is set, and onResume reloads it. Long operations run on background threads behind an
 * indeterminate ProgressDialog kept in the shared pd field, then return to the UI thread to close
 * it and show a toast.
 */
package com.zenmeria.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeria.R;
import com.zenmeria.db.Photo;
import com.zenmeria.db.PhotoDAO;
import com.zenmeria.user.PrefManager;
import com.zenmeria.user.User;
import com.zenmeria.utils.DateFormater;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.hzy.libp7zip.P7ZipApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class ParametersActivity extends AppCompatActivity {

    /**
     * User read from preferences and edited in place by the handlers below; it is persisted only
     * in onPause, and onResume replaces it with the saved copy.
     */
    private User me;
    private PrefManager pm;
    /**
     * Raised by every edit (name, date format, reset); onPause checks it so an unchanged user is
     * not rewritten to preferences.
     */
    private boolean modif;
    /**
     * Built once in onCreate and shown by every premium-only handler when the user is not premium.
     */
    private AlertDialog.Builder alertpremium;


    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_parameters);
        pm = new PrefManager(getApplicationContext());
        me = pm.getUserFromPref();

        // Format values 1, 2 and 3 map to the three radio buttons; any other value leaves none of
        // them checked.
        int currentFormat = me.getFormatDate();

        if(currentFormat == 1) {
            ((RadioButton) findViewById(R.id.radioButtonFormat1)).setChecked(true);
        } else if(currentFormat == 2) {
            ((RadioButton) findViewById(R.id.radioButtonFormat2)).setChecked(true);
        } else if(currentFormat == 3) {
            ((RadioButton) findViewById(R.id.radioButtonFormat3)).setChecked(true);
        }

        // Neutral button only dismisses, so a non-premium tap ends with nothing changed.
        alertpremium = new AlertDialog.Builder(ParametersActivity.this);
        alertpremium.setTitle(R.string.warning);
        alertpremium.setMessage(R.string.alert_premium);
        alertpremium.setNeutralButton(R.string.positive_btn, (dialog, which) -> {
            dialog.dismiss();
        });
    }

    public void purge(View v) {

        if(me.isPremium()) {
            startActivity(new Intent(ParametersActivity.this, PurgeActivity.class));
        } else {
            alertpremium.show();
        }
    }

    public void onClickVids(View v) {
        startActivity(new Intent(ParametersActivity.this, VideoActivity.class));
    }

    /**
     * Phone name edit, premium only.
     */
    public void onClickBtnModifName(View v) {
        if(me.isPremium()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ParametersActivity.this);
            View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_modif_tel_name, null);
            TextView txtnameModif = dialogLayout.findViewById(R.id.txt_modifName);
            // The field is prefilled only when a name exists; otherwise it stays empty.
            if(me.getTelName() != null)
                txtnameModif.setText(me.getTelName());
            adb.setView(dialogLayout);
            adb.setTitle(R.string.telNameModif);
            // The new name and the modif flag are set only on confirm; the name reaches
            // preferences at the next onPause.
            adb.setPositiveButton(R.string.modif, (dialog, which) -> {
                me.setTelName(txtnameModif.getText().toString());
                modif = true;
            });
            // A null listener means cancel just closes the dialog and leaves the user untouched.
            adb.setNegativeButton(R.string.cancel, null);
            adb.setIcon(R.drawable.ic_launcher);
            adb.show();
        } else {
            alertpremium.show();
        }
    }

    /**
     * Shared by import, export, reset and update. Each new operation replaces the reference, so
     * background callbacks cancel whichever dialog is current when they run.
     */
    ProgressDialog pd;
    public void onClickImport(View v) {
        if(me.isPremium()) {
            pd = new ProgressDialog(ParametersActivity.this);

            pd.setTitle("Import");
            pd.setMessage("Veuillez patientez IMPORT en cours ...");
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.setProgressNumberFormat(null);
            pd.setProgressPercentFormat(null);
            pd.show();

            (new Thread(() -> {
                // importDB reports success as a boolean, and only the true branch touches the
                // rows.
                PhotoDAO dao = new PhotoDAO(getApplicationContext());
                boolean res = dao.importDB();
                if(res) {
                    // A separate DAO is opened for reading and rewriting every row, then closed
                    // after the loop.
                    dao = new PhotoDAO(getApplicationContext());
                    dao.open();
                    ArrayList<Photo> photos = dao.getAll();
                    // Point each imported photo at this device's pictures directory, keeping only its file name
                    for (Photo photo : photos) {
                        // Only the last path segment is kept, e.g. "/old/dir/img_7.jpg" becomes
                        // picturesDir + "/img_7.jpg"; a path with no slash is kept whole as the
                        // file name.
                        String[] parts = photo.getPhotoPath().split("/");
                        String path = PhotoDAO.picturesDir(getApplicationContext()) + "/" + parts[parts.length-1];
                        photo.setPhotoPath(path);
                        dao.update(photo);
                    }
                    dao.close();
                    try {
                        // On success the dialog stays up two more seconds before the toast; the
                        // failure branch closes it at once.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(() -> {
                        pd.cancel();
                        Toast.makeText(getApplicationContext(), "Import des données effectué avec succès", Toast.LENGTH_LONG).show();
                    });
                } else {
                    runOnUiThread(() -> {
                        pd.cancel();
                        Toast.makeText(getApplicationContext(), "Erreur lors de l'Import des données", Toast.LENGTH_LONG).show();
                    });
                }
            })).start();
        } else {
            alertpremium.show();
        }
    }

    /**
     * Same flow as import, without the path rewrite: exportDB result picks the success or error
     * toast.
     */
    public void onClickExport(View v) {
        if(me.isPremium()) {
            pd = new ProgressDialog(ParametersActivity.this);

            pd.setTitle("Export");
            pd.setMessage("Veuillez patientez EXPORT en cours ...");
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.setProgressNumberFormat(null);
            pd.setProgressPercentFormat(null);
            pd.show();

            (new Thread(() -> {
                PhotoDAO dao = new PhotoDAO(getApplicationContext());
                boolean res = dao.exportDB();
                if(res) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(() -> {
                        pd.cancel();
                        Toast.makeText(getApplicationContext(), "Export des données effectué avec succès", Toast.LENGTH_LONG).show();
                    });
                } else {
                    runOnUiThread(() -> {
                        pd.cancel();
                        Toast.makeText(getApplicationContext(), "Erreur lors de l'Export des données", Toast.LENGTH_LONG).show();
                    });
                }
            })).start();
        } else {
            alertpremium.show();
        }
    }

    /**
     * Factory reset, premium only, behind a confirmation dialog.
     */
    public void onClickReset(View v) {
        if(me.isPremium()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ParametersActivity.this);
            adb.setTitle(R.string.warning);
            adb.setMessage("Vous êtes sur le point de restaurer l'application à son état USINE. Vous allez donc perdre toutes les données de l'application date-hit (photos, dates, paramètres).\nÊtes-vous sûr de vouloir restaurer l'application à l'état USINE ?");

            adb.setPositiveButton(R.string.positive_btn, (dialog, which) -> {

                pd = new ProgressDialog(ParametersActivity.this);
                pd.setTitle("Retour à l'état USINE");
                pd.setMessage("Veuillez patienter, retour à l'état USINE en cours ...");
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.setProgressNumberFormat(null);
                pd.setProgressPercentFormat(null);
                pd.show();

                // Reset values: no key, final date at epoch zero, format 1, no phone name, install
                // date now. The modif flag makes onPause save them.
                me.setKey(null);
                Date date = new Date();
                date.setTime(0);
                me.setFinalDate(date);
                me.setFormatDate(1);
                me.setTelName(null);
                me.setDateInstall(new Date());
                modif = true;
                (new Thread(() -> {
                    PhotoDAO dao = new PhotoDAO(getApplicationContext());
                    dao.open();
                    ArrayList<Photo> al = dao.getAll();
                    for (Photo photo : al) {
                        dao.delete(photo, true);
                    }
                    dao.close();

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(ParametersActivity.this, "Retour à l'état USINE effectué.", Toast.LENGTH_LONG).show();
                        // finish() below runs right after this thread starts, so the activity may
                        // already be destroyed when the thread ends; the dialog is cancelled only
                        // if it still exists.
                        if(!isDestroyed()) {
                            pd.cancel();
                        }
                    });
                })).start();

                // The screen closes without waiting for the deletions; the onPause that follows
                // persists the reset user.
                finish();
            });

            adb.setNegativeButton(R.string.negative_btn, (dialog, which) -> {
                dialog.dismiss();
            });

            adb.show();
        } else {
            alertpremium.show();
        }

    }

    /**
     * Update download is open to every user, not only premium ones.
     */
    public void updateDateHit(View v) {
        pd = new ProgressDialog(ParametersActivity.this);

        pd.setTitle("Mise à jour");
        pd.setMessage("Veuillez patienter ...");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.setProgressNumberFormat(null);
        pd.setProgressPercentFormat(null);
        pd.show();

        (new Thread(() -> {
            try {
                // Asks Google Play services to update the security provider before the HTTPS
                // request; both failure types are only printed and the download still proceeds.
                ProviderInstaller.installIfNeeded(ParametersActivity.this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

            // One-element array so the callback can assign the downloaded file while capturing an
            // effectively final variable.
            final File[] f = {null};

            // Target URL comes from a string resource and is sent with a PRIVATE-TOKEN header.
            Request request = new Request.Builder()
                    .url(getString(R.string.update_url))
                    .addHeader("PRIVATE-TOKEN", "YOUR_PRIVATE_TOKEN")
                    .build();

            OkHttpClient agent = new OkHttpClient.Builder().build();
            Call call = agent.newCall(request);

            // OkHttp runs these methods on its own background thread, not on the UI thread.
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Also reached for HTTP errors and write failures via the catch below; it logs
                    // and closes the dialog on the UI thread.
                    Log.d("420", e.toString());
                    runOnUiThread(() -> pd.cancel());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // App-specific external downloads directory; it is created if missing.
                    File path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if(!path.exists()) {
                        path.mkdir();
                    }
                    f[0] = new File(path.getPath() + "/date-hit-release.zip");
                    // Any earlier archive is removed so the new download starts from an empty
                    // file.
                    if (f[0].exists()){
                        f[0].delete();
                    }
                    try (ResponseBody body = response.body()) {
                        // A non-2xx status becomes an IOException so it takes the same failure
                        // path as a network error.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        f[0].createNewFile();

                        // Copies the whole response body to the file; both the sink and the body
                        // are closed by try-with-resources.
                        try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(f[0]))) {
                            bufferedSink.writeAll(body.source());
                        }
                    } catch (IOException e) {
                        // Returning here keeps extraction and install from running after a failed
                        // or partial download.
                        onFailure(call, e);
                        return;
                    }


                    (new Thread(() -> {
                        // Extract the downloaded archive, then launch the installer on the contained APK
                        P7ZipApi.executeCommand("7z x " + f[0].getAbsolutePath() + " -o" + path.getPath() + "/ -aoa");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = null;
                        // Up to API 21 the installer gets a plain file URI, with the read grant
                        // carried by the intent's clip data and flag.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                            uri = Uri.fromFile(new File(path.getPath() + "/date-hit-release.apk"));
                            intent.setClipData(ClipData.newRawUri("", uri));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            // Later versions use a FileProvider content URI; this authority must
                            // match the one declared for the provider.
                            uri = FileProvider.getUriForFile(ParametersActivity.this, "com.zenmeria.android.fileprovider", new File(path.getPath() + "/date-hit-release.apk"));
                        }

                        // Up to API 19 the intent is only given a new-task flag; from API 20 the
                        // URI grants below are made explicitly.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            getApplicationContext().grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            // Read and write access to the APK URI is granted to each package
                            // whose activity can handle this install intent.
                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(
                                    intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        startActivity(intent);
                        // The dialog is cancelled once the installer has been launched.
                        pd.cancel();
                    })).start();
                }
            };

            // enqueue returns immediately, so this outer thread ends while the download continues
            // on OkHttp's thread.
            call.enqueue(callback);
        })).start();

    }




    public void onClickActivation(View v) {
        startActivity(new Intent(ParametersActivity.this, ActivationActivity.class));
    }

    public void onClickCondition(View v) {
        startActivity(new Intent(ParametersActivity.this, ConditionActivity.class));
    }

    /**
     * Format 1; like formats 2 and 3, it marks the user modified and refreshes the title at once
     * as a preview.
     */
    public void onClickFormatDate1(View v) {
        if(me.isPremium()) {
            modif = true;
            me.setFormatDate(1);
            reloadDateHeader();
        } else {
            alertpremium.show();
        }
    }

    public void onClickFormatDate2(View v) {
        if(me.isPremium()) {
            modif = true;
            me.setFormatDate(2);
            reloadDateHeader();
        } else {
            alertpremium.show();
        }
    }

    public void onClickFormatDate3(View v) {
        if(me.isPremium()) {
            modif = true;
            me.setFormatDate(3);
            reloadDateHeader();
        } else {
            alertpremium.show();
        }
    }

    /**
     * Action bar title is the current date rendered by DateFormater in the user's chosen format.
     */
    public void reloadDateHeader() {
        String actionBarDate = new DateFormater(me.getFormatDate()).actionBarDate();
        getSupportActionBar().setTitle(actionBarDate);
    }

    @Override
    public void onPause() {
        // Saving before super.onPause means the next screen reads the updated user from
        // preferences.
        if (modif) {
            pm.saveUserToPref(me).savePref();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reloading here replaces the in-memory user with the saved one; the onPause before it has
        // already stored any pending edits.
        me = pm.getUserFromPref();
        reloadDateHeader();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
