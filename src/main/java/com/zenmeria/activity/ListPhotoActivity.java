/*
 * Shows one photo at a time from a list loaded for a single day, a date range or all photos,
 * chosen from the dates passed in the intent. onCreate reads the extras and opens a PhotoDAO,
 * onStart reloads the list on a worker thread and shows the selected photo, and horizontal swipes
 * step through the list with wrap-around. A long press opens an editing dialog kept in tAlert, and
 * the date, duplicate and delete actions dismiss it. Those actions and changeDesc write through
 * the shared pDao, edit listPhotos and call refresh to redraw the photo at idPhoto. Every change
 * sets result 201 for the calling screen.
 */
package com.zenmeria.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeria.R;
import com.zenmeria.db.Photo;
import com.zenmeria.db.PhotoDAO;
import com.zenmeria.user.PrefManager;
import com.zenmeria.user.User;
import com.zenmeria.utils.DateFormater;
import com.zenmeria.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ListPhotoActivity extends AppCompatActivity{
	private long date2 = -1;// date de la dernière photo recherchée
	private long dateRecherchee = -1;// date de la première photo recherchée
	private boolean dateShow = false;// true si date à afficher
	private ImageView photoView;
	private DateFormater dateFormater;
	/**
	 * Photo currently displayed, normally listPhotos.get(idPhoto); null until onStart finds at
	 * least one photo.
	 */
	private Photo p;
	private ArrayList<Photo> listPhotos = new ArrayList<>();

	/**
	 * X position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a swipe.
	 */
	private float startX;
	final Handler handler = new Handler();
	/**
	 * Index in listPhotos of the displayed photo; it starts from the "lastId" extra and goes to -1
	 * in refresh once the list is empty.
	 */
	private int idPhoto = 0;
	private PhotoDAO pDao;
	private TextView datePhoto;
	private TextView textImgId;

	/**
	 * Editing dialog created by deleteEditPhoto; changeDate, duplicatePhoto and deletePhoto
	 * dismiss it, so they expect it to exist already.
	 */
	private AlertDialog tAlert;
	private User u;

	/**
	 * Set to true by onStart in range and all-photos modes; changeDate reads it to decide whether
	 * a re-dated photo stays in the list.
	 */
	private boolean listphotosSeveralDays = false;

	// ouverture du menu d'édition de la photo au bout d'un laps de temps si appui long
	private Runnable rDeletePhoto = this::deleteEditPhoto;

	/**
	 * Without extras the activity finishes and no DAO is opened. A date2 of 0, which is what
	 * getLong returns when the key is absent, becomes -1 and means single-day mode; any other
	 * value turns on the per-photo date label.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_photo);

		photoView = findViewById(R.id.photoView);
		datePhoto = findViewById(R.id.datePhoto);
		textImgId = findViewById(R.id.textViewNbImg);

		Bundle extras = getIntent().getExtras();
		// Placeholder image stays until the worker thread in onStart has loaded a photo.
		photoView.setImageResource(R.drawable.task_accept_2);
		if (extras != null) {
			dateRecherchee = extras.getLong(Utils.INTENT_ID_DATE);
			date2 = extras.getLong(Utils.INTENT_ID_DATE_2);
			idPhoto = extras.getInt("lastId");
			pDao = new PhotoDAO(this);
			pDao.open();

			if (date2 == 0) {
				date2 = -1;
			} else {
				dateShow = true;
			}

		} else {
			finish();
		}

		if (dateShow)
			datePhoto.setVisibility(View.VISIBLE);

	}// end onCreate

	/**
	 * The user is reloaded from preferences on every resume, so a date format changed elsewhere
	 * applies to the title and labels.
	 */
	@Override
	public void onResume() {
		super.onResume();

		u = new PrefManager(getApplicationContext()).getUserFromPref();
		dateFormater = new DateFormater(u.getFormatDate());

		String dateAffichee = dateFormater.actionBarDate(new Date(dateRecherchee));
		if (dateAffichee != null)
			getSupportActionBar().setTitle(dateAffichee);

	}

	@Override
	public void onBackPressed() {
		pDao.close();
		finish();
	}

	@Override
	public void onStart() {

		// The query runs off the UI thread, and the views are only touched inside runOnUiThread.
		// Each start opens a new DAO and closes the one it replaces.
		new Thread(() -> {
			// recuperation de la liste des photos selon les dates recherchées
			pDao.close();
			pDao = new PhotoDAO(ListPhotoActivity.this);
			pDao.open();
			// When dateRecherchee is -1 but date2 is not, no branch matches and listPhotos keeps
			// whatever it held before.
			if (dateRecherchee != -1 && date2 == -1) {
				// Rechercher la liste des photo pour un seul jour
				listPhotos = pDao.findByDay(new Date(dateRecherchee));
			} else if (dateRecherchee != -1 && date2 != -1) {
				// Rechercher la liste des photo de plusieurs jours
				listphotosSeveralDays = true;
				listPhotos = pDao.findBetween(new Date(dateRecherchee),
						new Date(date2));

			} else if (dateRecherchee == -1 && date2 == -1) {
				// Afficher toute les photos
				listphotosSeveralDays = true;
				listPhotos = pDao.getAll();
			}

			// idPhoto comes from the "lastId" extra, and a negative value falls back to the first
			// photo.
			if (listPhotos.size() > 0) {
				if (idPhoto >= 0)
					p = listPhotos.get(idPhoto);
				else
					p = listPhotos.get(0);
			}

			runOnUiThread(() -> {
				if (p != null) {
					Bitmap bitmap = pDao.getBitmap(p);
					photoView.setImageBitmap(bitmap);

					// Images wider than tall are turned 90 degrees, e.g. a 4000x3000 bitmap is
					// rotated while a 3000x4000 one is not.
					if (bitmap.getHeight() < bitmap.getWidth()) {
						photoView.setRotation(90);
					}else{
						photoView.setRotation(0);
					}

					textImgId.setText(Utils.getFormattedDescription(p.getDescription(),
                            idPhoto,
                            listPhotos.size()));

					// enlever les heures, minutes... de la date
					getSupportActionBar().setTitle(dateFormater.actionBarDate(p.getDate()));

					if (dateShow)
						datePhoto.setText(dateFormater.getFormatedDate(p.getDate()));
				} else {
					// Empty result: the placeholder set in onCreate stays unrotated and the
					// counter text is hidden.
					photoView.setRotation(0);
					textImgId.setVisibility(View.GONE);
				}
			});
		}).start();

		super.onStart();
	}

	/*
	 * Modifier la date de la photo si besoin
	 */
	public void changeDate(View v) {

		// The calendar starts from the photo's own date, so the picker opens on that day and only
		// year, month and day are replaced, leaving the time of day as it was.
		tAlert.dismiss();

		Calendar photoCalendar = Calendar.getInstance();

		photoCalendar.setTime(p.getDate());

		int y = photoCalendar.get(Calendar.YEAR);
		int m = photoCalendar.get(Calendar.MONTH);
		int d = photoCalendar.get(Calendar.DAY_OF_MONTH);

		// No date listener is given; the chosen date is read from the picker when the positive
		// button is pressed.
		DatePickerDialog saisie = new DatePickerDialog(ListPhotoActivity.this, R.style.date_picker_theme, null, y, m,d);
		saisie.getDatePicker().setSpinnersShown(true);
		saisie.getDatePicker().setCalendarViewShown(false);
		saisie.setCancelable(true);
		saisie.setCanceledOnTouchOutside(true);

        saisie.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.positive_btn), (dialog, which) -> {

            DatePicker dp = saisie.getDatePicker();
            photoCalendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());

            Photo newP = new Photo(photoCalendar.getTime().getTime(),
                    p.getPhotoPath(), p.getDescription());

            // The photo is replaced rather than updated: a record carrying the new date is added,
            // then the old one is deleted and removed from the list.
            pDao.add(newP);
            pDao.delete(p, false);
            listPhotos.remove(p);

            // garder la photo si sa nouvelle date reste dans la période affichée, ou si toutes les
            // photos sont affichées
            if (listphotosSeveralDays && (date2 == -1
                    || dateRecherchee <= newP.getDate().getTime()
                    && date2 >= newP.getDate().getTime())) {

                // With a range from 1,000 to 5,000 ms, a new date of 3,000 keeps the photo and
                // 6,000 drops it; in single-day mode listphotosSeveralDays is false, so the
                // re-dated photo always leaves the list.
                listPhotos.add(newP);
            }

            setResult(201);
            Toast.makeText(ListPhotoActivity.this,"Date modifi\u00e9e !", Toast.LENGTH_SHORT).show();
            refresh();
            // Once the last photo has left the list there is nothing to show, so the screen
            // closes.
            if (listPhotos.size() <= 0)
                finish();
        });

        saisie.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.negative_btn), (dialog, which) -> {

        });

		saisie.show();

	}

	public void duplicatePhoto(View v) {
		tAlert.dismiss();
		AlertDialog.Builder csd = new AlertDialog.Builder(ListPhotoActivity.this);
		csd.setTitle(R.string.photo_duplicate);
		csd.setMessage(p.getDescription());
		csd.setIcon(R.drawable.ic_launcher);
		// si click sur BP
		csd.setNeutralButton(R.string.negative_btn, (dialog, which) -> dialog.dismiss());

		csd.setPositiveButton(R.string.positive_btn, (dialog, which) -> {
            // The copy gets the original key plus one as its first constructor argument, the
            // position where changeDate passes the date in milliseconds, and shares the same file
            // path and description.
            Photo photoBis = new Photo(p.getKey() + 1, p.getPhotoPath(),
                    p.getDescription());

            pDao.add(photoBis);
            listPhotos.add(photoBis);
            // refresh reassigns p from idPhoto, so the display stays on the current photo while
            // the copy is appended at the end of the list.
            p = photoBis;

            refresh();
            setResult(201);
            Toast.makeText(ListPhotoActivity.this, R.string.duplicate_success, Toast.LENGTH_LONG).show();
        });

		csd.show();
	}

	/**
	 * Two steps: a confirmation dialog shows the current description, and only its positive button
	 * opens the editor, prefilled with that text.
	 */
	public void changeDesc(View v) {
		AlertDialog.Builder csd = new AlertDialog.Builder(ListPhotoActivity.this);
		csd.setTitle(R.string.photo_description);
		csd.setMessage(p.getDescription());
		csd.setIcon(R.drawable.ic_launcher);

		csd.setNeutralButton(R.string.negative_btn, (dialog, which) -> dialog.dismiss());

		csd.setPositiveButton(R.string.positive_btn, (dialog, which) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(ListPhotoActivity.this);
            LayoutInflater inflater = ListPhotoActivity.this.getLayoutInflater();
            final View layout = inflater.inflate(R.layout.dialog_description_photo, null);

            final TextView ph = layout.findViewById(R.id.txt_descPhoto);
            ph.setText(p.getDescription());

            builder.setView(layout);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.edit_description);
            // modification si appui sur Ok
            builder.setPositiveButton(R.string.edit, (dialog1, which1) -> {
                // Unlike changeDate, the description is changed on the same Photo object and saved
                // with pDao.update, so its place in the list does not change.
                p.setDescription(ph.getText().toString());
                textImgId.setText(Utils.getFormattedDescription(
                        p.getDescription(), idPhoto,
                        listPhotos.size()));

                pDao.update(p);
                refresh();
                setResult(201);
                Toast.makeText(ListPhotoActivity.this, R.string.edit_description_success, Toast.LENGTH_LONG).show();
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        });

		csd.show();
	}

	/*
	 * Si long click afficher le menu d'édition de la photo affichée
	 */
	public void deleteEditPhoto() {
		// Runs from the handler after a long press; with no photo loaded, nothing is shown.
		if (p != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ListPhotoActivity.this);

			// Non-premium users only get a warning, shown through the builder at the end of the
			// method.
			if (!u.isPremium()) {
				builder.setMessage(R.string.alert_premium);
				builder.setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss());
				builder.setTitle(R.string.warning);

			} else if (listPhotos.size() > 0) {

				builder.setView(getLayoutInflater().inflate(R.layout.dialog_long_press_photo, null));
				tAlert = builder.create();
				tAlert.getWindow().setGravity(Gravity.TOP);// position
															// dialogue
				WindowManager.LayoutParams wmlp = tAlert.getWindow().getAttributes();// Pour
																				// position
																				// décalage

				wmlp.y = 50;// du haut
				tAlert.getWindow().setAttributes(wmlp);

				tAlert.setIcon(R.drawable.ic_launcher);
				tAlert.show();
				// The premium menu has already been shown through tAlert, so the generic
				// builder.show below must be skipped.
				return;

			}

			builder.setIcon(R.drawable.ic_launcher);
			builder.show();
		}

	}

	/*
	 * Si click supprimer la photo affichée
	 */
	public void deletePhoto(View v) {
		tAlert.dismiss();
		AlertDialog.Builder csd = new AlertDialog.Builder(ListPhotoActivity.this);

		csd.setMessage(R.string.delete_photo_confirm);
		csd.setPositiveButton(R.string.positive_btn, (dialog, which) -> {
            // The true flag here differs from the false that changeDate passes when it deletes the
            // old record.
            pDao.delete(p, true);
            Toast.makeText(ListPhotoActivity.this,
                    R.string.delete_photo_deleted,
                    Toast.LENGTH_LONG).show();

            runOnUiThread(ListPhotoActivity.this::refresh);
            listPhotos.remove(p);
            setResult(201);

            // Removing the last photo closes the DAO and finishes; the following refresh sees an
            // empty list and shows the placeholder.
            if (listPhotos.size() == 0) {
                pDao.close();
                finish();
            }

            refresh();

        });
		csd.setNegativeButton(R.string.negative_btn, (dialog, which) -> dialog.dismiss());

		csd.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

        // A press starts the long-press timer, and a release cancels it, so the editing menu opens
        // only if the finger is held for the system long-press timeout.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            handler.postDelayed(rDeletePhoto,
                    ViewConfiguration.getLongPressTimeout());
            // lance le menu d'édition si clic long

        } else if (action == MotionEvent.ACTION_UP) {

            // supprime le runnable si clic court
            handler.removeCallbacks(rDeletePhoto);

            float endX = event.getX();
            float deltaX = Math.abs(endX - startX);

            // A move shorter than 51 pixels counts as a tap and leaves the photo unchanged.
            if (deltaX > 50 && listPhotos.size() > 0) {

                // A swipe to the right goes back one photo and a swipe to the left goes forward,
                // wrapping at both ends: with 4 photos, going back from index 0 lands on 3.
                if (endX > startX) {
                    if (idPhoto != 0)
                        idPhoto--;
                    else
                        // Si au début aller à la fin
                        idPhoto = listPhotos.size() - 1;
                } else {
                    if (idPhoto < listPhotos.size() - 1)
                        idPhoto++;
                    else
                        // Si au niveau de la dernière revenir
                        // au début
                        idPhoto = 0;
                }

                // changer la photo
                p = listPhotos.get(idPhoto);

                Bitmap bitmap = pDao.getBitmap(p);
                photoView.setImageBitmap(bitmap);

				if (bitmap.getHeight() < bitmap.getWidth()) {
					photoView.setRotation(90);
				}else{
					photoView.setRotation(0);
				}
                textImgId.setText(Utils.getFormattedDescription(p.getDescription(), idPhoto, listPhotos.size()));
                if (dateShow)
                    datePhoto.setText(dateFormater.getFormatedDate(p.getDate()));

            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(rDeletePhoto);
        }

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_home) {
			pDao.close();
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Actualise l'affichage
	 */
	public void refresh() {

		// Keeps idPhoto inside the list after a removal: with 3 photos left and idPhoto 3 it
		// becomes 2, and with an empty list it becomes -1, which takes the placeholder branch.
		if (idPhoto >= listPhotos.size()) {
			idPhoto = listPhotos.size() - 1;
		}

		if (idPhoto >= 0) {

			p = listPhotos.get(idPhoto);
			textImgId.setText(Utils.getFormattedDescription(p.getDescription(),
					idPhoto, listPhotos.size()));
			Bitmap bitmap = pDao.getBitmap(p);
			photoView.setImageBitmap(bitmap);
			photoView.setRotation(bitmap.getHeight() < bitmap.getWidth() ? 90 : 0);

		} else {
			textImgId.setVisibility(View.GONE);
			photoView.setRotation(0);
			photoView.setImageResource(R.drawable.task_accept_2);
		}
	}

}
