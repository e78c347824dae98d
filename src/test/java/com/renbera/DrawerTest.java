/*
 * Checks the navigation drawer opened from the home screen: its header and footer controls, the
 * header text with and without a profile, and its module rows. Row views are built straight from
 * the drawer's adapter and then clicked or tapped, and each started intent is read back from the
 * home activity's shadow. Module row clicks are also checked against the visit that the service
 * records.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.BaseModule;
import com.renbera.general.HomeActivity;
import com.renbera.general.R;
import com.renbera.modules.modulepage.ModulePageActivity;
import com.renbera.modules.notifications.group.GroupMessageSettingsActivity;
import com.renbera.modules.profile.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import launcher.Device;

public class DrawerTest extends AppServiceCase {

    @Test
    public void headerButtonsAndFooterLinksOpenWhatTheySay() {
        service.addVerifiedUser(DEVICE_ID, "Ada", "Lovelace", "5550100", "ada@example.org");
        Activity home = launch();
        ListView drawer = openDrawer(home);
        ListAdapter rows = drawer.getAdapter();
        View header = rows.getView(0, null, drawer);
        View footer = rows.getView(rows.getCount() - 1, null, drawer);

        // Six rows: the header at position 0, the footer at the last position and module rows
        // between them.
        assertEquals(6, rows.getCount());
        assertEquals("Ada Lovelace", ((TextView) header.findViewById(R.id.menu_profile_name)).getText().toString());
        assertEquals("20.4.0", ((TextView) footer.findViewById(R.id.menu_footer_version)).getText().toString());
        assertEquals(GroupMessageSettingsActivity.class.getName(), opened(home, header, R.id.menu_push_button).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), opened(home, header, R.id.menu_profile_name).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), opened(home, header, R.id.menu_profile_picture).getComponent().getClassName());
        Intent homeIntent = opened(home, header, R.id.menu_home_button);
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        // Home must clear the activities above an existing home screen instead of stacking another
        // one.
        assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The footer logo and version open web links, checked through the intent's data string.
        assertEquals("https://links.example/732bc", opened(home, footer, R.id.menu_footer_logo).getDataString());
        assertEquals("https://links.example/Da52e", opened(home, footer, R.id.menu_footer_version).getDataString());
    }

    @Test
    public void headerAsksForProfileWhenDeviceHasNone() {
        // No user is added, so the header invites the user to create one.
        ListView drawer = openDrawer(launch());

        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Add profile", ((TextView) header.findViewById(R.id.menu_profile_name)).getText().toString());
    }

    @Test
    public void moduleRowAfterUnsupportedModuleOpensItsOwnModuleAndLogsVisit() throws Exception {
        // Adds an analytics key to the service's info data before launch, so the home screen
        // starts with that key present.
        service.setData("info", new JSONObject(service.data("info")).put("analyticsAndroid", "FLURRYTESTKEY").toString());
        Activity home = launch();
        ListView drawer = openDrawer(home);
        ShadowActivity shadowHome = shadowOf(home);

        // Off Wi-Fi the module is started for a result.
        clickRow(drawer, 2);
        ShadowActivity.IntentForResult offWifi = shadowHome.getNextStartedActivityForResult();
        assertEquals(ModulePageActivity.class.getName(), offWifi.intent.getComponent().getClassName());
        assertEquals(0, offWifi.requestCode);
        assertEquals("13", offWifi.intent.getStringExtra(BaseModule.MODULE_ID_KEY));
        assertEquals("modulepage", offWifi.intent.getStringExtra(BaseModule.MODULE_NAME_KEY));
        // Opening a module records a visit on the service with the module id and the device
        // identifier.
        Map<String, String> visit = service.activity().get(0);
        assertEquals("13", visit.get("module_id"));
        assertEquals(DEVICE_ID, visit.get("identifier"));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Row 4 must open module 15 as its own screen; the row before it holds an unsupported
        // module, and that gap must not shift which module later rows open.
        clickRow(drawer, 4);
        Intent onWifi = shadowHome.getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), onWifi.getComponent().getClassName());
        assertEquals("15", onWifi.getStringExtra(BaseModule.MODULE_ID_KEY));
    }

    /**
     * Builds a fresh row view and clicks it, passing the position as the id as well.
     */
    private static void clickRow(ListView drawer, int position) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        drawer.performItemClick(row, position, position);
        Device.settle();
    }

    /**
     * Taps one control in a row and returns the intent the screen started next.
     */
    private static Intent opened(Activity screen, View row, int control) {
        tap(row.findViewById(control));
        return shadowOf(screen).getNextStartedActivity();
    }
}
