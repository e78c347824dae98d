package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Map;

import launcher.Device;

@Config(qualifiers = "h1600dp")
public class ProfileTest extends AppServiceCase {

    private Activity screen;

    @Test
    public void createVerifyUpdateAndDeleteAProfile() throws Exception {
        openFromDrawer();
        assertEquals(11, form.getAdapter().getCount());
        assertEquals("Create profile", button(10).getText().toString());

        type(2, "Ada");
        type(3, "Lovelace");
        type(5, "5550100");
        tap(button(10));
        assertTrue(dialogMessage().startsWith("The following fields are required:\n\u2022 Email address"));
        assertTrue(service.users().isEmpty());
        shownDialog().dismiss();

        type(6, "ada@example.org");
        tap(button(10));
        assertEquals("A verification text is on its way; touch the link to verify your profile.", dialogMessage());
        Map<String, String> created = service.users().get(0);
        assertEquals("false", created.get("verified"));
        assertEquals("Ada", created.get("first_name"));
        assertEquals("ada@example.org", created.get("email"));
        assertEquals(DEVICE_ID, created.get("identifier"));
        assertEquals("Check verification", button(10).getText().toString());

        tap(button(10));
        assertTrue(dialogMessage().startsWith("We couldn't verify your profile status."));
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, service.textsSent().size());

        new URL(service.textsSent().get(1)).openStream().close();
        tap(button(10));
        assertEquals(14, form.getAdapter().getCount());
        assertEquals("SETTINGS", ((TextView) form.getChildAt(10)).getText().toString());
        assertEquals("My interests", ((Button) form.getChildAt(11).findViewById(R.id.edit_table_inline_button)).getText().toString());
        assertEquals("Update profile", button(12).getText().toString());

        type(3, "King");
        tap(button(12));
        assertEquals("King", service.users().get(0).get("last_name"));

        tap(button(13));
        assertEquals("Are you sure you want to delete your profile?", dialogMessage());
        tap(shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(service.users().isEmpty());
        assertEquals(11, form.getAdapter().getCount());
        assertEquals("Create profile", button(10).getText().toString());
    }

    @Test
    public void galleryAndCameraPicturesGoUpAsPhotosAndRemovePictureClearsOne() throws Exception {
        service.addVerifiedUser(DEVICE_ID, "Ada", "Lovelace", "5550100", "ada@example.org");
        openFromDrawer();
        Uri picture = Uri.parse("content://media/internal/images/media/7");
        galleryHolds(picture, picture());

        tap(form.getChildAt(0).findViewById(R.id.profile_picture));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Device.settle();
        tap(button(12));
        String photo = service.users().get(0).get("profile");
        assertTrue(service.image(photo).length > 0);

        tap(form.getChildAt(0).findViewById(R.id.profile_picture));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        tap(button(12));
        assertNull(service.users().get(0).get("profile"));

        tap(form.getChildAt(0).findViewById(R.id.profile_cover_photo));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        Device.settle();
        tap(button(12));
        assertTrue(service.image(service.users().get(0).get("cover")).length > 0);
    }

    private void openFromDrawer() {
        Activity home = launch();
        ListView drawer = openDrawer(home);
        tap(drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.menu_profile_name));
        screen = Device.next(home);
        assertEquals(ProfileActivity.class, screen.getClass());
        form = screen.findViewById(R.id.profile_table);
    }
}
