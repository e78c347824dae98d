/*
 * Drives the profile screen against the local app service: creating, verifying, updating and
 * deleting a profile, uploading gallery and camera pictures, and retrying a create after a failed
 * connection. Form rows are reached by position through shared helpers. The row count and the main
 * button's label show the profile's stage: eleven rows before verification, fourteen once
 * verified. Results are checked against the users, texts and images the service holds.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.profile.ProfileActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Map;

import appservice.AppService;
import launcher.Device;

/**
 * The tall screen lets all fourteen rows of the verified form be laid out as children.
 */
@Config(qualifiers = "h1600dp")
public class ProfileTest extends AppServiceCase {

    private Activity screen;

    @Test
    public void createVerifyUpdateAndDeleteAProfile() throws Exception {
        openFromDrawer();
        assertEquals(11, form.getAdapter().getCount());
        assertEquals("Create profile", button(10).getText().toString());
        // The phone row's view, reused for the email row, must accept an email address unchanged,
        // so no phone input rule may carry over.
        EditText recycledPhoneRow = form.getAdapter().getView(6, form.getAdapter().getView(5, null, form), form).findViewById(R.id.edit_table_input_field);
        recycledPhoneRow.setText("ada.lovelace@example.org");
        assertEquals("ada.lovelace@example.org", recycledPhoneRow.getText().toString());

        type(2, "Ada");
        type(3, "Lovelace");
        type(5, "5550100");
        tap(button(10));
        // Only the missing email is listed, and nothing reaches the service.
        assertTrue(dialogMessage().startsWith("The following fields are required:\n\u2022 Email address"));
        assertTrue(service.users().isEmpty());
        shownDialog().dismiss();

        type(6, "ada@example.org");
        tap(button(10));
        // The new user is stored unverified with the device identifier, and the button turns to
        // checking verification.
        assertEquals("A verification text is on its way; touch the link to verify your profile.", dialogMessage());
        Map<String, String> created = service.users().get(0);
        assertEquals("false", created.get("verified"));
        assertEquals("Ada", created.get("first_name"));
        assertEquals("ada@example.org", created.get("email"));
        assertEquals(DEVICE_ID, created.get("identifier"));
        assertEquals("Check verification", button(10).getText().toString());

        tap(button(10));
        // Checking before verifying fails; accepting the dialog sends a second verification text,
        // so two texts are on record.
        assertTrue(dialogMessage().startsWith("We couldn't verify your profile status."));
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, service.textsSent().size());

        // Fetching the link from the second text verifies the profile on the service, after which
        // the check succeeds.
        new URL(service.textsSent().get(1)).openStream().close();
        tap(button(10));
        // Once verified, the form grows to fourteen rows: a SETTINGS header at 10, the interests
        // button at 11, update at 12 and delete at 13.
        assertEquals(14, form.getAdapter().getCount());
        assertEquals("SETTINGS", ((TextView) form.getChildAt(10)).getText().toString());
        assertEquals("My interests", ((Button) form.getChildAt(11).findViewById(R.id.edit_table_inline_button)).getText().toString());
        assertEquals("Update profile", button(12).getText().toString());

        field(3).requestFocus();
        field(3).setText("King");
        tap(button(12));
        assertEquals("King", service.users().get(0).get("last_name"));

        tap(button(13));
        assertEquals("Are you sure you want to delete your profile?", dialogMessage());
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(service.users().isEmpty());
        // After deletion the form returns to the eleven-row create state.
        assertEquals(11, form.getAdapter().getCount());
        assertEquals("Create profile", button(10).getText().toString());
    }

    @Test
    public void galleryAndCameraPicturesGoUpAsPhotosAndRemovePictureClearsOne() throws Exception {
        service.addVerifiedUser(DEVICE_ID, "Ada", "Lovelace", "5550100", "ada@example.org");
        openFromDrawer();
        Uri broken = Uri.parse("content://media/external/images/media/6");
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Only picture is registered; broken is not, so it cannot be read.
        galleryHolds(picture, picture());

        type(3, "Byron");
        tap(form.getChildAt(0).findViewById(R.id.profile_picture));
        // Picture dialog items are 0 for the gallery, 1 for the camera and 2 for removing the
        // picture.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        returnFromPicker(pick, new Intent().setData(broken));
        tap(button(12));
        assertEquals("Byron", service.users().get(0).get("last_name"));
        // The unreadable picture is left out, while the typed last name is still saved.
        assertNull(service.users().get(0).get("profile"));

        tap(form.getChildAt(0).findViewById(R.id.profile_picture));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        returnFromPicker(shadowOf(screen).getNextStartedActivityForResult().intent, new Intent().setData(picture));
        tap(button(12));
        String photo = service.users().get(0).get("profile");
        assertTrue(service.image(photo).length > 0);

        tap(form.getChildAt(0).findViewById(R.id.profile_picture));
        // Item 2 removes the current picture, so the next update clears the profile photo.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        tap(button(12));
        assertNull(service.users().get(0).get("profile"));

        tap(form.getChildAt(0).findViewById(R.id.profile_cover_photo));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera returns its picture as a bitmap in the data extra, which is uploaded as the
        // cover.
        returnFromPicker(capture, new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        tap(button(12));
        assertTrue(service.image(service.users().get(0).get("cover")).length > 0);
    }

    @Test
    public void createFetchesTheKeyWhenItIsSentAndAFailedCreateIsNotShownAsSent() throws Exception {
        // Opened directly rather than from the drawer, with no user on the service.
        screen = Device.start(new Intent(app, ProfileActivity.class));
        form = screen.findViewById(R.id.profile_table);
        type(2, "Ada");
        type(3, "Lovelace");
        type(5, "5550100");
        type(6, "ada@example.org");

        // A create that fails to connect shows the connection error and keeps the create button,
        // so the profile is not shown as sent.
        service.stop();
        tap(button(10));
        assertEquals("We're having trouble connecting. Please try again later.", dialogMessage());
        assertEquals("Create profile", button(10).getText().toString());

        // On a fresh service the same form data creates the user.
        service = AppService.start();
        tap(button(10));
        assertEquals("A verification text is on its way; touch the link to verify your profile.", dialogMessage());
        assertEquals("ada@example.org", service.users().get(0).get("email"));
    }

    /** The screen goes to the background while the picker shows, and comes back with its result. */
    private void returnFromPicker(Intent request, Intent result) {
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(screen);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        device.callActivityOnResume(screen);
        Device.settle();
    }

    /**
     * Reaches the profile screen by tapping the name in the drawer header.
     */
    private void openFromDrawer() {
        Activity home = launch();
        ListView drawer = openDrawer(home);
        tap(drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.menu_profile_name));
        screen = Device.next(home);
        assertEquals(ProfileActivity.class, screen.getClass());
        form = screen.findViewById(R.id.profile_table);
    }
}
