/*
 * Checks against the test service that ActivityMonitor's device identifier is made once and that
 * module visits, actions and the fallback on a failed location connection each reach the service
 * with their fields.
 */
package com.renbera;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.renbera.helpers.ActivityMonitor;

import org.junit.Test;

import java.util.Map;

import launcher.Device;

/**
 * Each test starts from AppServiceCase's fresh service, application and device id.
 */
public class ActivityLogTest extends AppServiceCase {

    @Test
    public void identifierIsMadeOnceFromTheDevicesId() {
        assertEquals(DEVICE_ID, new ActivityMonitor(app).getIdentifier());

        // Changing ANDROID_ID afterwards does not change the identifier, so it is made once and
        // then kept.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000ffff0000ffff");
        assertEquals(DEVICE_ID, new ActivityMonitor(app).getIdentifier());
    }

    @Test
    public void moduleVisitsAndActionsReachTheService() {
        // A module visit: module id "11", no action and no location.
        new ActivityMonitor(app, "785", "5f2c8e41b7d94a06", "production", "11", null, "LogModule", null).execute();
        // Lets the request finish before the next one, so the service receives them in this order.
        Device.settle();
        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        new ActivityMonitor(app, "785", "5f2c8e41b7d94a06", "production", null, "shared", "LogAction", here).execute();
        Device.settle();

        // activity() lists requests in arrival order: index 0 is the visit, index 1 the action.
        Map<String, String> visit = service.activity().get(0);
        assertEquals("11", visit.get("module_id"));
        assertEquals(DEVICE_ID, visit.get("identifier"));
        assertEquals("785", visit.get("app_id"));
        assertEquals("5f2c8e41b7d94a06", visit.get("key"));
        assertEquals("Android", visit.get("platform"));
        assertEquals(Build.VERSION.RELEASE, visit.get("os_version"));
        // A visit without a location sends lat "0.0".
        assertEquals("0.0", visit.get("lat"));
        Map<String, String> action = service.activity().get(1);
        assertEquals("shared", action.get("action"));
        assertEquals("52.5", action.get("lat"));
        assertEquals("13.25", action.get("lng"));

        // A failed connection still sends the log, here with module id "12", as the third request.
        new ActivityMonitor(app, "785", "5f2c8e41b7d94a06", "production", "12", null, "LogModule", null)
                .onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        Device.settle();
        assertEquals("12", service.activity().get(2).get("module_id"));
    }
}
