package com.renbera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.HomeActivity;
import com.renbera.general.Main;
import com.renbera.general.R;
import com.renbera.helpers.EncryptionUtility;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import appservice.AppService;
import launcher.Device;
import launcher.HttpRobolectricTestRunner;

/**
 * Each test starts with the app service stand-in at its data file's data, a device identifier,
 * and the app's singletons not yet made, as on a fresh start.
 */
@RunWith(HttpRobolectricTestRunner.class)
public abstract class AppServiceCase {

    protected static final String DEVICE_ID = "5e1f0c2a9b7d4e36";

    protected AppService service;
    protected Application app;

    @Before
    public void freshStart() throws Exception {
        service = AppService.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        for (Class<?> singleton : new Class<?>[]{ConfigurationManager.class, EncryptionUtility.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        HomeActivity.hasAndroidFlurry = false;
    }

    /** Launches the app as the launcher does and returns the home it lands on. */
    protected Activity launch() {
        Main main = Device.start(new Intent(app, Main.class));
        return Device.next(main);
    }

    /** Taps a view and lets the app settle. */
    protected static void tap(View view) {
        view.performClick();
        Device.settle();
    }

    /** The drawer of a screen, opened, with its rows laid out. */
    protected static ListView openDrawer(Activity screen) {
        ((android.support.v4.widget.DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
        Device.settle();
        return (ListView) screen.findViewById(R.id.right_drawer);
    }

    protected static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String dialogMessage() {
        return String.valueOf(shadowOf(shownDialog()).getMessage());
    }

    protected static String title(Activity screen) {
        return ((android.widget.TextView) screen.findViewById(R.id.feature_title)).getText().toString();
    }

    protected static Intent moduleIntent(Class<?> screen, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(A3BannerNotificationActivity.CONFIG_TITLE, title);
    }
}
