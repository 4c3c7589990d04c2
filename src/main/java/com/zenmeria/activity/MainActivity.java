/*
 * Home screen: on creation it rejects a device clock that is earlier than the stored
 * last-connection date, and otherwise saves the current time as the new last connection. Each
 * start requests permissions through Utils, and each resume reloads the User from PrefManager,
 * checks the trial or premium state, and refreshes the phone name and the date title. The camera
 * button is gated by trial limits, while the agenda and settings entries simply start their
 * activities.
 */
package com.zenmeria.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeria.R;
import com.zenmeria.user.PrefManager;
import com.zenmeria.user.User;
import com.zenmeria.utils.DateFormater;
import com.zenmeria.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
	private User u;
	private PrefManager pm;
	private Intent intent_params;
	private Intent intent_agenda;
	private Intent intent_camera;
	private int lastDateFormat = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		pm = new PrefManager(getApplicationContext());

		intent_params = new Intent(this, ParametersActivity.class);
		intent_agenda = new Intent(this, AgendaActivity.class);
		intent_camera = new Intent(this, CameraActivity.class);

		// recharger les données
		u = pm.getUserFromPref();

		// A stored last connection later than now means the phone clock was set back; the dialog
		// cannot be cancelled and its only button finishes the activity, so the new date is not
		// saved.
		if (u.getLastConnexionDate().getTime() > new Date().getTime()) {
			new AlertDialog.Builder(MainActivity.this)
					.setMessage("La date de votre t\u00e9l\u00e9phone est erron\u00e9e. Veuillez la mettre \u00e0 jour.\n Fermeture de l'application /!\\")
					.setCancelable(false)
					.setPositiveButton("Ok", (dialog, id1) -> finish())
					.setIcon(R.drawable.ic_launcher)
					.show();

		} else {
			u.setLastConnexionDate(new Date());
			pm.saveUserToPref(u);
			pm.savePref();
		}

	}// end onCreate

	@Override
	public void onBackPressed() {

		new AlertDialog.Builder(MainActivity.this)
				.setMessage("\u00cates-vous s\u00fbr de vouloir quitter ?")
				.setCancelable(false)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.positive_btn, (dialog, id) -> finish())
				.setNegativeButton(R.string.negative_btn, null)
				.show();
	}

	// lancer la camera

    public void camera(View v) {

        // Non-premium users are blocked once they reach 200 photos or once 50 whole days have
        // passed since install, e.g. on day 50 even with 10 photos taken.
        if (!u.isPremium()
                && (u.getPhotonTaken() >= 200 || TimeUnit.DAYS.convert(
                new Date().getTime() - u.getDateInstall().getTime(),
                TimeUnit.MILLISECONDS) >= 50)) {

            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(
                            "Votre version d'essaie touche a sa fin vous pouvez contacter le service commercial ou contact@photoapp.example.\n"
                                    + "Ou activer la clef que vous poss\u00e9dez")
                    .setCancelable(false).setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.positive_btn, null)
                    .show();


        } else {
            startActivity(intent_camera);
        }

    }

	// lancer l'agenda
	public void agenda(View v) {
		startActivity(intent_agenda);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_accueil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = 	item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(intent_params);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		// Permission is reported as granted only for request code 201 with the first three results
		// granted.
		if ((requestCode == 201) && (grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				&& (grantResults[1] == PackageManager.PERMISSION_GRANTED)
				&& (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(this, "Permission accord\u00e9e.", Toast.LENGTH_LONG).show();

		}else
			Toast.makeText(this, "Permission refus\u00e9e.", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onStart() {

		super.onStart();

		// Called on every start, so permissions are asked again each time the screen comes back.
		Utils.askPermissions(this);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded here so that values saved while another screen was in front, such as an
		// activation or a new setting, are used.
		u = pm.getUserFromPref();

		verif_premium();
		// Nom du tel

		if (u.getTelName() != null)
            ((TextView) findViewById(R.id.nameTel)).setText(u.getTelName());

		// lastDateFormat starts at -1, so the first resume always sets the title; after that it is
		// rebuilt only when the format changes.
		if (lastDateFormat != u.getFormatDate()) {
			lastDateFormat = u.getFormatDate();

			DateFormater dateFormater = new DateFormater(u.getFormatDate());

			// enlever les heures, minutes... de la date affichée

			String dateAffichee = dateFormater.actionBarDate();

			if (dateAffichee != null)
				getSupportActionBar().setTitle(dateAffichee);

		}

	}

	/**
	 * Non-premium users are warned only after more than 50 days, one day later than the camera
	 * block, so on day 50 the camera is refused without this dialog; the positive button opens
	 * ActivationActivity.
	 */
	public void verif_premium() {
		Calendar calendar = Calendar.getInstance();
		Date today = calendar.getTime();

		DialogInterface.OnClickListener buy = (dialog, id) -> {
			Intent ii = new Intent(MainActivity.this, ActivationActivity.class);
			startActivity(ii);
		};

		if (!u.isPremium()) {
			Date dateInstall = u.getDateInstall();
			long diff = new Date().getTime() - dateInstall.getTime();
			long diff2 = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

			if (diff2 > 50) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        MainActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setIcon(R.drawable.ic_launcher);
                dialog.setMessage("Votre version d'essaie touche a sa fin vous pouvez contacter le service commercial ou contact@photoapp.example.\n"
                        + "Ou activer la clef que vous poss\u00e9dez");
                dialog.setPositiveButton(R.string.positive_btn, buy);
                dialog.setNegativeButton(R.string.negative_btn, null);
                dialog.setCancelable(false);
                dialog.show();

            }

		} else {
			Date finPremium = u.getFinalDate();
			// Premium users are warned only on the day whose Utils.fromDate value equals that of
			// the premium end date.
			if (Utils.fromDate(today).equals(Utils.fromDate(finPremium))) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setTitle(R.string.warning);
				dialog.setIcon(R.drawable.ic_launcher);
				dialog.setMessage("Attention ! Merci de bien vouloir renouveler votre Cl\u00e9 Premium afin de profiter pleinement de l'application PhotoApp.\n Merci de contacter le service commercial ou contact@photoapp.example.");
				dialog.setPositiveButton(R.string.positive_btn, buy);
				dialog.setNegativeButton(R.string.negative_btn, null);
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}
}
