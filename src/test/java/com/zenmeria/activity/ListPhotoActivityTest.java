/*
 * Drives ListPhotoActivity the way a user reaches it: a day picked in the agenda, a range from the
 * search screen, or all photos from the agenda menu. The photos are stored through Helper in March
 * 2024, local time. Each screen is built from the intent the previous one started, and open waits
 * for the list to load. The counter text, position/total - description, is the main check of which
 * photo is current. Long presses, swipes and date changes go through the same helpers.
 */
package com.zenmeria.activity;

import static com.zenmeria.activity.Helper.*;
import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeria.R;
import com.zenmeria.db.Photo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ListPhotoActivityTest {

    static long at(int day, int hour, int min) {
        return new GregorianCalendar(2024, Calendar.MARCH, day, hour, min).getTimeInMillis();
    }

    static AgendaActivity agenda() {
        return Robolectric.buildActivity(AgendaActivity.class).setup().get();
    }

    /**
     * Checks that the intent targets the list, then waits until the counter has text or is hidden,
     * which covers both a loaded list and an empty day.
     */
    static ListPhotoActivity open(Intent i) throws Exception {
        assertEquals(ListPhotoActivity.class.getName(), i.getComponent().getClassName());
        ListPhotoActivity a = Robolectric.buildActivity(ListPhotoActivity.class, i).setup().get();
        waitFor(() -> !nb(a).isEmpty() || a.findViewById(R.id.textViewNbImg).getVisibility() == View.GONE);
        return a;
    }

    static ListPhotoActivity day(int day) throws Exception {
        AgendaActivity agenda = agenda();
        agenda.onSelectedDayChange(agenda.findViewById(R.id.calendar), 2024, Calendar.MARCH, day);
        return open(next());
    }

    static SearchActivity searchScreen;

    /**
     * Goes through the search screen as a user would: set both date pickers, press the search
     * button, and return the intent that screen started, or null if it started none. The screen is
     * kept in searchScreen so a test can later hand it the list's result.
     */
    static Intent search(int from, int to) {
        agenda().onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        searchScreen = Robolectric.buildActivity(SearchActivity.class, next()).setup().get();
        searchScreen.<DatePicker>findViewById(R.id.datePhoto).updateDate(2024, Calendar.MARCH, from);
        searchScreen.<DatePicker>findViewById(R.id.datePhoto2).updateDate(2024, Calendar.MARCH, to);
        click(content(searchScreen), "Rechercher");
        return next();
    }

    static String text(ListPhotoActivity a, int id) {
        return a.<TextView>findViewById(id).getText().toString();
    }

    static String nb(ListPhotoActivity a) {
        return text(a, R.id.textViewNbImg);
    }

    static View decor() {
        return dialog().getWindow().getDecorView();
    }

    static boolean shows(View root, String text) {
        return views(root, text).size() == 1;
    }

    /**
     * A press at x=from and a release at x=to 10 ms later, at the same height, sent straight to
     * the activity's touch handler.
     */
    static void swipe(ListPhotoActivity a, float from, float to) {
        a.onTouchEvent(obtain(0, 0, ACTION_DOWN, from, 100, 0));
        a.onTouchEvent(obtain(0, 10, ACTION_UP, to, 100, 0));
    }

    static View longPress(ListPhotoActivity a) {
        a.onTouchEvent(obtain(0, 0, ACTION_DOWN, 100, 100, 0));
        // Advancing the looper just past the long-press timeout with no release makes the gesture
        // a long press; the dialog it opens is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1));
        return decor();
    }

    static void confirm(ListPhotoActivity a, String button) {
        click(longPress(a), button);
        click(decor(), "Oui");
    }

    static void redate(ListPhotoActivity a, int month, int day) {
        click(longPress(a), "Changer la date");
        ((DatePickerDialog) dialog()).getDatePicker().updateDate(2024, month, day);
        click(decor(), "Oui");
    }

    @Test
    public void oneDayFromAgenda() throws Exception {
        photo(at(5, 14, 0), "m");
        photo(at(5, 8, 0), "");
        // 4 March 23:59:59.999 and 6 March 00:00 sit one millisecond outside day 5. Only the 08:00
        // and 14:00 photos count, with 08:00 first, and its empty description shows as a
        // placeholder sign.
        photo(at(4, 23, 59) + 59999, "v");
        photo(at(6, 0, 0), "l");
        ListPhotoActivity a = day(5);
        assertEquals("1/2 - \u2205", nb(a));
        assertEquals("date-hit -> 05/03/2024", a.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.datePhoto).getVisibility());

        // A day with no photo hides the counter and shows a fixed image.
        a = day(7);
        assertEquals(View.GONE, a.findViewById(R.id.textViewNbImg).getVisibility());
        ImageView v = a.findViewById(R.id.photoView);
        assertEquals(R.drawable.task_accept_2, shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void swipeMovesAndWraps() throws Exception {
        photo(at(5, 8, 0), "a");
        photo(at(5, 9, 0), "b");
        photo(at(5, 10, 0), "c");
        ListPhotoActivity a = day(5);
        // A 51 px drag to the left shows the next photo and a 40 px one does nothing, so the
        // threshold lies between them. Two right drags from b reach a, then wrap to c; a left drag
        // from c wraps to a.
        swipe(a, 300, 249);
        assertEquals("2/3 - b", nb(a));
        swipe(a, 300, 260);
        assertEquals("2/3 - b", nb(a));
        swipe(a, 100, 200);
        swipe(a, 100, 200);
        assertEquals("3/3 - c", nb(a));
        swipe(a, 300, 100);
        assertEquals("1/3 - a", nb(a));
    }

    @Test
    public void dateRangeFromSearch() throws Exception {
        // The range 4 to 6 covers whole days: 00:30 on the 4th and 23:30 on the 6th are in, while
        // 23:00 on the 3rd and 00:10 on the 7th are out.
        photo(at(3, 23, 0), "x");
        photo(at(4, 0, 30), "d");
        photo(at(6, 23, 30), "f");
        photo(at(7, 0, 10), "y");
        ListPhotoActivity a = open(search(4, 6));
        assertEquals("1/2 - d", nb(a));
        assertEquals("04/03/2024", text(a, R.id.datePhoto));
        swipe(a, 300, 100);
        assertEquals("2/2 - f", nb(a));
        assertEquals("06/03/2024", text(a, R.id.datePhoto));

        // A start after the end starts no list and shows an error dialog instead.
        assertNull(search(6, 4));
        assertTrue(shows(decor(), "Erreur"));
    }

    @Test
    public void allPhotosFromAgendaMenu() throws Exception {
        photo(at(1, 12, 0), "u");
        photo(at(20, 12, 0), "w");
        agenda().onOptionsItemSelected(new RoboMenuItem(R.id.action_all));
        ListPhotoActivity a = open(next());
        assertEquals("1/2 - u", nb(a));
        assertEquals("01/03/2024", text(a, R.id.datePhoto));
    }

    @Test
    public void longPressNeedsPremium() throws Exception {
        photo(at(5, 8, 0), "a");
        assertTrue(shows(longPress(day(5)).findViewById(android.R.id.message), app().getString(R.string.alert_premium)));

        account().putString("key", "K").commit();
        View menu = longPress(day(5));
        assertTrue(shows(menu, "Changer la date") && shows(menu, "Dupliquer") && shows(menu, "Supprimer"));
    }

    @Test
    public void changeDate() throws Exception {
        account().putString("key", "K").commit();
        Photo first = photo(at(5, 10, 30) + 15123, "a");
        photo(at(6, 9, 0), "b");

        Intent fromSearch = search(1, 10);
        ListPhotoActivity range = open(fromSearch);
        // The photo keeps its time of day when moved: 10:30:15.123 on the 5th becomes the same
        // time on the 8th, under a new key and with the same file. It is still inside 1 to 10, so
        // the list keeps both photos.
        redate(range, Calendar.MARCH, 8);
        assertEquals("1/2 - b", nb(range));
        shadowOf(searchScreen).receiveResult(fromSearch, shadowOf(range).getResultCode(), null);
        // Given the list's result, the search screen ends with result code 201.
        assertEquals(201, shadowOf(searchScreen).getResultCode());
        // April is outside the range, so the moved photo leaves the list.
        redate(range, Calendar.APRIL, 1);
        assertEquals("1/1 - a", nb(range));
        Photo moved = all().get(0); // first: old key gone
        assertEquals(at(8, 10, 30) + 15123, moved.getKey());
        assertEquals(first.getPhotoPath(), moved.getPhotoPath());
        assertTrue(new File(first.getPhotoPath()).exists());

        agenda().onOptionsItemSelected(new RoboMenuItem(R.id.action_all));
        ListPhotoActivity every = open(next());
        redate(every, Calendar.MARCH, 1);
        assertEquals("1/2 - b", nb(every));

        ListPhotoActivity one = day(1);
        assertEquals("1/1 - a", nb(one));
        // Moving a day's only photo off that day empties the day view, so it finishes with result
        // 201.
        redate(one, Calendar.MAY, 2);
        assertTrue(one.isFinishing());
        assertEquals(201, shadowOf(one).getResultCode());
    }

    @Test
    public void duplicate() throws Exception {
        account().putString("key", "K").commit();
        Photo p = photo(at(5, 8, 0), "a");
        ListPhotoActivity a = day(5);
        confirm(a, "Dupliquer");
        assertEquals(2, all().size());
        Photo copy = all().get(1);
        // The copy takes the next millisecond as key and shares the original's file and
        // description; sorted by time, it comes second.
        assertEquals(p.getKey() + 1, copy.getKey());
        assertEquals(p.getPhotoPath(), copy.getPhotoPath());
        assertEquals("a", copy.getDescription());
        assertEquals("1/2 - a", nb(a));
    }

    @Test
    public void delete() throws Exception {
        account().putString("key", "K").commit();
        Photo p = photo(at(5, 8, 0), "a");
        // Rewriting a's file 6 wide by 4 high makes the view turn it by 90 degrees, while b's 4 by
        // 6 file is shown unturned.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(p.getPhotoPath()));
        photo(at(5, 9, 0), "b");
        ListPhotoActivity a = day(5);
        ImageView v = a.findViewById(R.id.photoView);
        assertEquals(90, v.getRotation(), 0);
        confirm(a, "Supprimer");
        assertEquals("1/1 - b", nb(a));
        assertEquals(0, v.getRotation(), 0);
        assertEquals(1, all().size());
        // Deleting from the list also removes the image file, and deleting the last photo closes
        // the list.
        assertFalse(new File(p.getPhotoPath()).exists());
        confirm(a, "Supprimer");
        assertTrue(all().isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editDescription() throws Exception {
        photo(at(5, 8, 0), "a");
        ListPhotoActivity a = day(5);
        // A click on the counter asks for confirmation before the description editor opens.
        a.findViewById(R.id.textViewNbImg).performClick();
        click(decor(), "Oui");
        AlertDialog edit = (AlertDialog) dialog();
        edit.<TextView>findViewById(R.id.txt_descPhoto).setText("plage");
        click(edit.getButton(DialogInterface.BUTTON_POSITIVE), "Modifier"); // the title holds it too
        assertEquals("plage", all().get(0).getDescription());
        assertEquals("1/1 - plage", nb(a));
    }
}
