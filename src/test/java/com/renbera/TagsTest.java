/*
 * Walks from home through the drawer and the profile to the interests screen for a verified user.
 * It then toggles tags and checks each tap in two places: the service's assigned set for that user
 * and the row's status icon. The tall h1600dp qualifier gives the lists enough height to lay out
 * their rows, so getChildAt can reach row 11 of the profile table and every tag row.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.profile.TagsActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Set;

import launcher.Device;

@Config(qualifiers = "h1600dp")
public class TagsTest extends AppServiceCase {

    @Test
    public void tagsListFlipPublicTagsAndExplainLockedOnes() {
        // The service's identifier lookup returns only verified users, so this user must be added
        // as verified and tied to DEVICE_ID.
        String userId = service.addVerifiedUser(DEVICE_ID, "Ada", "Lovelace", "5550100", "ada@example.org");
        Activity home = launch();
        ListView drawer = openDrawer(home);
        tap(drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.menu_profile_name));
        Activity profile = Device.next(home);
        // Row 11 of the profile table holds the interests entry; its inline button opens the tags
        // screen.
        tap(((ListView) profile.findViewById(R.id.profile_table)).getChildAt(11).findViewById(R.id.edit_table_inline_button));
        Activity tags = Device.next(profile);
        ListView list = tags.findViewById(R.id.tags_table);

        assertEquals(TagsActivity.class, tags.getClass());
        assertEquals("My interests", title(tags));
        // Four rows: row 0 carries the help button, row 1 is a public tag that is grey while
        // unassigned, and row 3 is a locked tag.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Youth group", ((TextView) list.getChildAt(1).findViewById(R.id.profile_tag_name)).getText().toString());
        assertEquals(R.drawable.check_grey, mark(list, 1));
        assertEquals(R.drawable.locked_tag, mark(list, 3));

        // Tapping row 1 records tag id "1" for this user on the service, and the icon turns green;
        // a second tap clears both.
        tap(list.getChildAt(1));
        assertEquals(Set.of("1"), service.assignedTags(userId));
        assertEquals(R.drawable.check_green, mark(list, 1));
        tap(list.getChildAt(1));
        assertTrue(service.assignedTags(userId).isEmpty());
        assertEquals(R.drawable.check_grey, mark(list, 1));

        // The tag in row 3 is locked, so the tap only shows an explanation and the service's set
        // stays empty.
        tap(list.getChildAt(3));
        assertEquals("This interest is kept by the staff; ask them to change it.", dialogMessage());
        assertTrue(service.assignedTags(userId).isEmpty());

        // The help button hands a VIEW intent for the static help page to the system instead of
        // opening a screen of the app.
        tap(list.getChildAt(0).findViewById(R.id.edit_table_inline_button));
        Intent help = shadowOf(tags).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://appservice.example/content/static/interests-help.html", help.getDataString());

        // With the service stopped, the tap cannot reach it; the icon must stay grey rather than
        // show a change the server never accepted.
        service.stop();
        tap(list.getChildAt(1));
        assertEquals("We're having trouble connecting. Please try again later.", dialogMessage());
        assertEquals(R.drawable.check_grey, mark(list, 1));
    }

    /**
     * Identifies the icon by the drawable resource it was created from, read through Robolectric's
     * shadow, since a Drawable does not expose its resource id.
     */
    private static int mark(ListView list, int row) {
        ImageView status = list.getChildAt(row).findViewById(R.id.profile_tag_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
