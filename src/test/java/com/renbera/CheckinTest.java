/*
 * Exercises the check-in screen against the local app service: opening it from its home tile,
 * filling form rows, picking a picture and submitting. Rows are reached by position through the
 * shared form list and the type, field and button helpers, and results are checked against what
 * the service stored. The tests cover the missing-profile prompt, campus choice, prefill on
 * reopening, a single campus, an unusable picture and a retried failed upload.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.checkin.CheckinActivity;
import com.renbera.modules.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import appservice.AppService;
import launcher.Device;

/**
 * The tall screen lets every form row be laid out at once, so getChildAt can reach rows near the
 * bottom by position.
 */
@Config(qualifiers = "h1600dp")
public class CheckinTest extends AppServiceCase {

    private Activity screen;

    @Test
    public void withoutProfileCheckInAsksToCompleteIt() {
        openFromHome();
        // Row 10 is the check-in button of the eleven-row form; no profile exists yet.
        tap(button(10));

        assertEquals("Complete your profile to check-in.", dialogMessage());
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(ProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(service.checkins().isEmpty());
    }

    @Test
    public void checkInWithChosenCampusPictureAndLocationReachesServiceAndIsPrefilledNextTime() throws Exception {
        service.addVerifiedUser(DEVICE_ID, "Ada", "Lovelace", "5550100", "ada@example.org");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        // The last known GPS fix is what the check-in sends; its latitude comes back as the string
        // 52.5.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Uri picture = Uri.parse("content://media/internal/images/media/9");
        // Registers picture content for this URI so the gallery result below can be read.
        galleryHolds(picture, picture());
        openFromHome();

        // Eleven rows because the default data holds more than one campus, which gives row 7 a
        // campus spinner.
        assertEquals(11, form.getAdapter().getCount());
        assertEquals("Ada Lovelace", button(2).getText().toString());
        Spinner campuses = form.getChildAt(7).findViewById(R.id.edit_table_input_spinner);
        assertEquals("South campus", ((TextView) campuses.getAdapter().getView(1, null, campuses)).getText().toString());
        // Spinner position 1 must be stored as campus_id 2, not as the position itself.
        campuses.setSelection(1);
        type(4, "2");
        type(5, "1");
        type(8, "Sunday gathering");
        // Item 0 of the picture dialog is the gallery, which is launched for a result on the
        // external images URI.
        tap(form.getChildAt(0).findViewById(R.id.checkin_picture));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Device.settle();
        field(9).requestFocus();
        field(9).setText("First visit");
        tap(button(10));

        // Every field arrives as a string, including the counts, the latitude and the device
        // identifier.
        Map<String, String> kept = service.checkins().get(0);
        assertEquals("Ada", kept.get("first_name"));
        assertEquals("Lovelace", kept.get("last_name"));
        assertEquals("ada@example.org", kept.get("email"));
        assertEquals("2", kept.get("count_adult"));
        assertEquals("1", kept.get("count_child"));
        assertEquals("Sunday gathering", kept.get("event_name"));
        assertEquals("First visit", kept.get("comments"));
        assertEquals("2", kept.get("campus_id"));
        assertEquals(DEVICE_ID, kept.get("identifier"));
        assertEquals("52.5", kept.get("user_latitude"));
        assertTrue(service.image(kept.get("picture")).length > 0);
        assertEquals("Your check-in was successful.", dialogMessage());
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());

        // Reopening with the same intent must prefill the adult and child counts and the chosen
        // campus; event and comments are not checked for prefill.
        screen = Device.start(screen.getIntent());
        form = screen.findViewById(R.id.checkin_table);
        assertEquals("2", field(4).getText().toString());
        assertEquals("1", field(5).getText().toString());
        assertEquals(1, ((Spinner) form.getChildAt(7).findViewById(R.id.edit_table_input_spinner)).getSelectedItemPosition());
    }

    @Test
    public void oneCampusHasNoSpinnerAndEmptyFieldsAreSentEmpty() throws Exception {
        // With one campus there is no spinner row, so the form has ten rows and the button moves
        // to row 9.
        service.setData("campuses", "[{\"id\": \"1\", \"title\": \"North campus\"}]");
        service.addVerifiedUser(DEVICE_ID, "Ada", "Lovelace", "5550100", "ada@example.org");
        openFromHome();

        assertEquals(10, form.getAdapter().getCount());
        assertEquals("Event", ((TextView) form.getChildAt(7).findViewById(R.id.edit_table_input_label)).getText().toString());
        type(4, "3");
        tap(button(9));

        Map<String, String> kept = service.checkins().get(0);
        // The only campus is sent without being chosen, and untouched text rows arrive as empty
        // strings.
        assertEquals("1", kept.get("campus_id"));
        assertEquals("3", kept.get("count_adult"));
        assertEquals("", kept.get("event_name"));
        assertEquals("", kept.get("comments"));
    }

    @Test
    public void unusablePictureIsLeftOutAndFailedUploadIsNotShownAsDone() throws Exception {
        service.addVerifiedUser(DEVICE_ID, "Ada", "Lovelace", "5550100", "ada@example.org");
        openFromHome();
        // Row 8 is built from the view made for count row 4; the reused view must keep the event
        // text unchanged, so nothing from the count row may linger.
        EditText recycledCountRow = form.getAdapter().getView(8, form.getAdapter().getView(4, null, form), form).findViewById(R.id.edit_table_input_field);
        recycledCountRow.setText("Sunday gathering");
        assertEquals("Sunday gathering", recycledCountRow.getText().toString());

        tap(form.getChildAt(0).findViewById(R.id.checkin_picture));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // This URI was never registered with galleryHolds, so the picture cannot be read.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
        Device.settle();
        type(4, "2");

        // With the service stopped, submitting shows the connection error and the screen stays
        // open for a retry.
        service.stop();
        tap(button(10));
        assertEquals("We're having trouble connecting. Please try again later.", dialogMessage());
        assertFalse(screen.isFinishing());

        // The retry on a fresh service keeps the typed count and sends no picture key, since the
        // chosen picture was unusable.
        service = AppService.start();
        tap(button(10));
        assertEquals("2", service.checkins().get(0).get("count_adult"));
        assertNull(service.checkins().get(0).get("picture"));
        assertEquals("Your check-in was successful.", dialogMessage());
    }

    /**
     * Opens check-in through its home tile, as a user does, and binds form to the screen's list.
     */
    private void openFromHome() {
        Activity home = launch();
        tap(StartTest.findTile(home, "Check in"));
        screen = Device.next(home);
        assertEquals(CheckinActivity.class, screen.getClass());
        assertEquals("Check in", title(screen));
        form = screen.findViewById(R.id.checkin_table);
    }
}
