/*
 * Checks what a screen takes from its launching intent, a title and a header image, and what
 * CommonUtilities provides: the base URL, a single initialised ImageLoader reused across calls,
 * and messages sent as broadcasts.
 */
package com.renbera.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renbera.AppServiceCase;

import org.junit.Test;

import java.util.List;

import launcher.Device;

public class ScreenBasicsTest extends AppServiceCase {

    @Test
    public void titleAndHeaderImageComeFromTheLaunchingIntent() {
        Activity screen = Device.start(new Intent(app, HomeActivity.class)
                .putExtra(A3BannerNotificationActivity.CONFIG_TITLE, "Welcome home")
                .putExtra(A3BannerNotificationActivity.CONFIG_HEADER, "https://appservice.example/api/image/header.png"));
        final View header = screen.findViewById(R.id.header_image);

        assertEquals("Welcome home", title(screen));
        // Visibility is awaited instead of asserted at once, because it changes after start
        // returns.
        Device.waitFor(() -> header.getVisibility() == View.VISIBLE);
    }

    @Test
    public void commonUtilitiesServeOneBaseUrlOneImageLoaderAndMessages() {
        assertEquals("https://appservice.example/", CommonUtilities.getBaseUrl(app));
        ImageLoader loader = CommonUtilities.getImageLoader(app);
        assertTrue(loader.isInited());
        // A second call must return the same initialised loader, not build another one.
        assertSame(loader, CommonUtilities.getImageLoader(app));

        CommonUtilities.displayMessage(app, "Registered for push");
        // The message goes out as a broadcast carrying DISPLAY_MESSAGE_ACTION and the text under
        // EXTRA_MESSAGE, read here from the application's shadow.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, sent.get(0).getAction());
        assertEquals("Registered for push", sent.get(0).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }
}
