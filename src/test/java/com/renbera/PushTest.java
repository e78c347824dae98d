/*
 * Tests the push-notification switch on the group-message settings screen and the application's
 * registration logic against the service. Each test checks some of three places where push state
 * shows: the status line on screen, the id kept under GCM_PREFS_ID in the package-named shared
 * preferences, and the service's pushIds map from registration id to device identifier. After a
 * tap, the tests open a new screen, so the switch and the status line are read as a fresh screen
 * builds them rather than as the tap left them.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.R;
import com.renbera.general.ServerUtilities;
import com.renbera.modules.notifications.group.GroupMessageSettingsActivity;

import org.junit.Test;

import launcher.Device;

public class PushTest extends AppServiceCase {

    @Test
    public void settingsScreenTurnsPushOnAndOff() {
        GroupMessageSettingsActivity screen = open();
        assertEquals("This device is not registered for push notifications.", status(screen));

        tap(screen.findViewById(R.id.push_switch));
        // The id the tap stored must be a key in the service's map, mapped to this device's
        // identifier.
        String regId = prefs().getString(ApplicationHandler.GCM_PREFS_ID, null);
        assertEquals(DEVICE_ID, service.pushIds().get(regId));
        // Reopening shows that the checked state outlasts the screen that was tapped.
        screen = open();
        assertTrue(((CheckBox) screen.findViewById(R.id.push_switch)).isChecked());
        assertEquals("This device receives push notifications.", status(screen));

        tap(screen.findViewById(R.id.push_switch));
        assertTrue(service.pushIds().isEmpty());
        screen = open();
        assertFalse(((CheckBox) screen.findViewById(R.id.push_switch)).isChecked());
        assertEquals("Push notifications are off for this device.", status(screen));
    }

    @Test
    public void pushTurnsOffAfterANewStart() throws Exception {
        // The id is both registered with the service and stored locally before launch(), so the
        // app starts with an id already present and the switch starts checked.
        ServerUtilities.register(app, "sender:earlier");
        prefs().edit().putString(ApplicationHandler.GCM_PREFS_ID, "sender:earlier").commit();
        launch();
        GroupMessageSettingsActivity screen = open();
        assertTrue(((CheckBox) screen.findViewById(R.id.push_switch)).isChecked());

        tap(screen.findViewById(R.id.push_switch));
        // An empty map means turning the switch off unregistered the id set up before launch, not
        // only one made during this run.
        assertTrue(service.pushIds().isEmpty());
        assertEquals("Push notifications are off for this device.", status(open()));
    }

    @Test
    public void refusedRegistrationStoresNoId() throws Exception {
        // The service compares the posted key with its appKey entry, so after this change it
        // answers register with 403 and records nothing.
        service.setData("appKey", "rotated");
        ApplicationHandler application = (ApplicationHandler) app;

        application.gcmRegistration();
        // The checks come after settle() so that they see where gcmRegistration() ended up rather
        // than its start.
        Device.settle();

        assertFalse(prefs().contains(ApplicationHandler.GCM_PREFS_ID));
        assertEquals(ApplicationHandler.GCM_IS_NULL, application.gcmIsRegistered());
        assertTrue(service.pushIds().isEmpty());
    }

    @Test
    public void statusFollowsStoredIdAndStartRegistersOnlyWhenNoneIsStored() {
        ApplicationHandler application = (ApplicationHandler) app;
        // gcmIsRegistered() tells three states apart by the stored id: no key gives GCM_IS_NULL, a
        // non-empty id gives GCM_IS_REGISTERED, and an empty string gives GCM_IS_UNREGISTERED.
        assertEquals(ApplicationHandler.GCM_IS_NULL, application.gcmIsRegistered());
        prefs().edit().putString(ApplicationHandler.GCM_PREFS_ID, "sender:abc").commit();
        assertEquals(ApplicationHandler.GCM_IS_REGISTERED, application.gcmIsRegistered());
        prefs().edit().putString(ApplicationHandler.GCM_PREFS_ID, "").commit();
        assertEquals(ApplicationHandler.GCM_IS_UNREGISTERED, application.gcmIsRegistered());

        // An empty stored id still counts as stored, so launch() must not register, and the
        // service keeps no id.
        launch();
        assertTrue(service.pushIds().isEmpty());
    }

    private GroupMessageSettingsActivity open() {
        return Device.start(new Intent(app, GroupMessageSettingsActivity.class));
    }

    private static String status(GroupMessageSettingsActivity screen) {
        return ((TextView) screen.findViewById(R.id.push_status)).getText().toString();
    }

    /**
     * The file is named after the package and opened in private mode; the tests read and write
     * GCM_PREFS_ID there.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }
}
