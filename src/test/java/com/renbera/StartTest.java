/*
 * Follows the app from its launcher activity. Main loads the configuration, opens a home screen
 * chosen by the layout in the service's info entry, and finishes. Tiles and notification extras
 * route the user into module screens. Tests read the next started activity through Device.next or
 * Robolectric's shadows instead of running it. A3Notification is checked through
 * NotificationManager's shadow, which holds the notification posted under id 0.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.BaseModule;
import com.renbera.general.HomeActivity;
import com.renbera.general.HomeHorizontalActivity;
import com.renbera.general.Main;
import com.renbera.general.R;
import com.renbera.general.ScreenshotActivity;
import com.renbera.helpers.A3Notification;
import com.renbera.modules.checkin.CheckinActivity;
import com.renbera.modules.modulepage.ModulePageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import launcher.Device;

public class StartTest extends AppServiceCase {

    @Test
    public void launcherLoadsConfigurationAndShowsSupportedModulesAtHome() {
        Main main = Device.start(new Intent(app, Main.class));
        Activity home = Device.next(main);

        // Main only passes control on: it is finishing once it has started home.
        assertTrue(main.isFinishing());
        assertEquals(HomeActivity.class, home.getClass());
        List<String> texts = Device.visibleTexts(home);
        // The four expected labels must be present and Podcast absent; the home screen shows only
        // supported modules.
        assertTrue(texts.containsAll(List.of("Check in", "About us", "Welcome", "My profile")));
        assertFalse(texts.contains("Podcast"));
        // Starting through Main registers for push, leaving exactly one id with the service.
        assertEquals(1, service.pushIds().size());
    }

    @Test
    public void tapOnTileOpensModuleScreenWithItsExtras() {
        Activity home = launch();
        tap(findTile(home, "About us"));

        // getNextStartedActivity hands back the intent without starting it, so the module screen
        // itself never runs here.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ModulePageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("About us", started.getStringExtra(A3BannerNotificationActivity.CONFIG_TITLE));
        // The URL comes from the configuration, whose {base} placeholder the service replaces with
        // the request's own host; that is why the appservice.example address appears.
        assertEquals("https://appservice.example/api/modulepage/13", started.getStringExtra(ModulePageActivity.MODULE_PAGE_CONFIG_URL));
    }

    @Test
    public void otherLayoutOpensHorizontalHomeAfterRestart() throws Exception {
        launch();
        // The layout changes between two launches, so the second start must read the configuration
        // again rather than keep what the first one loaded.
        service.setData("info", new JSONObject(service.data("info")).put("layout", "list").toString());

        Activity home = launch();

        assertEquals(HomeHorizontalActivity.class, home.getClass());
        assertTrue(Device.visibleTexts(home).contains("Check in"));
    }

    @Test
    public void notificationModuleIdOpensThatModuleOverHome() {
        Main main = Device.start(new Intent(app, Main.class).putExtra("module_id", "11"));

        // Device.next is called twice on main: the module named by module_id "11" comes out first,
        // and HomeActivity comes after it.
        Activity module = Device.next(main);
        assertEquals(CheckinActivity.class, module.getClass());
        assertEquals("11", module.getIntent().getStringExtra(BaseModule.MODULE_ID_KEY));
        assertEquals("Check in", title(module));
        assertEquals(HomeActivity.class, Device.next(main).getClass());
    }

    @Test
    public void bootScreenShowsPoweredByWithVersion() {
        // The boot screen is built directly rather than through Main, so only its own layout is
        // checked.
        ScreenshotActivity boot = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();

        // The text is compared exactly, including the two spaces before the bullet.
        assertEquals("Powered by Community  • 20.4.0", ((TextView) boot.findViewById(R.id.poweredByVersion)).getText().toString());
    }

    @Test
    public void ongoingNotificationOpensMainWithTheLatestModule() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A3Notification posts from its constructor, and each one is posted under id 0, so
        // getNotification(0) returns the latest one.
        new A3Notification(app, "Check in now", "11");
        Notification withModule = shadowOf(manager).getNotification(0);
        Intent opens = shadowOf(withModule.contentIntent).getSavedIntent();
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot dismiss it by
        // swiping.
        assertTrue((withModule.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Main.class.getName(), opens.getComponent().getClassName());
        assertEquals("11", opens.getStringExtra("module_id"));

        new A3Notification(app, "Read our story", "13");
        Notification later = shadowOf(manager).getNotification(0);
        assertEquals("Read our story", shadowOf(later).getContentText());
        assertEquals("13", shadowOf(later.contentIntent).getSavedIntent().getStringExtra("module_id"));

        // Without a module id, the pending intent still opens Main but carries no module_id extra.
        new A3Notification(app, "Doors open at six");
        Notification plain = shadowOf(manager).getNotification(0);
        Intent plainOpens = shadowOf(plain.contentIntent).getSavedIntent();
        assertEquals("Doors open at six", shadowOf(plain).getContentText());
        assertEquals(Main.class.getName(), plainOpens.getComponent().getClassName());
        assertFalse(plainOpens.hasExtra("module_id"));
    }

    /**
     * Scans the children of the tile container by their title label and returns the whole tile,
     * because that is the view that takes the tap. It fails the test with an AssertionError when
     * no title matches. Each child needs a home_tile_title view; without one, label is null and
     * the scan throws.
     */
    static android.view.View findTile(Activity home, String title) {
        android.view.ViewGroup tiles = home.findViewById(R.id.home_tiles);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView label = tiles.getChildAt(i).findViewById(R.id.home_tile_title);
            if (label.getText().toString().equals(title)) {
                return tiles.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + title);
    }
}
