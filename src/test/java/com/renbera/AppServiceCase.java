package com.renbera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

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
    /** The list of the form screen under test (profile, check-in). */
    protected ListView form;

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

    protected EditText field(int row) {
        return form.getChildAt(row).findViewById(R.id.edit_table_input_field);
    }

    /** Types into a form row's field and moves the focus on, as the form reads it then. */
    protected void type(int row, String text) {
        EditText field = field(row);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    protected Button button(int row) {
        return form.getChildAt(row).findViewById(R.id.edit_table_button);
    }

    /** The drawer of a screen, opened, with its rows laid out. */
    protected static ListView openDrawer(Activity screen) {
        ((android.support.v4.widget.DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
        Device.settle();
        return (ListView) screen.findViewById(R.id.right_drawer);
    }

    /**
     * The device's gallery holds the picture: its bytes, and the media store row (with its
     * orientation) that the screens query.
     */
    protected void galleryHolds(Uri picture, final byte[] image) {
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(image));
        ShadowContentResolver.registerProviderInternal(picture.getAuthority(), new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION});
                row.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".png", 0});
                return row;
            }

            @Override
            public String getType(Uri uri) {
                return "image/png";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    /** A picture file of the service stand-in's, as a camera or gallery would hold it. */
    protected static byte[] picture() throws IOException {
        return Files.readAllBytes(Paths.get("stubs/appservice/images/tile-profile.png"));
    }

    protected static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String dialogMessage() {
        return String.valueOf(shadowOf(shownDialog()).getMessage());
    }

    public static String title(Activity screen) {
        return ((android.widget.TextView) screen.findViewById(R.id.feature_title)).getText().toString();
    }

    protected static Intent moduleIntent(Class<?> screen, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(A3BannerNotificationActivity.CONFIG_TITLE, title);
    }
}
