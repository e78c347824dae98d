/*
 * An application object that holds a lazily created shared media player, the GCM sender id read at
 * startup, and a refresh flag that screens set. gcmRegistration and gcmUnregistration each run on
 * an AsyncTask. They call GoogleCloudMessaging, report the id to the server through
 * ServerUtilities, and record the outcome under GCM_PREFS_ID in the package-named private
 * preferences. gcmIsRegistered reads that entry back as one of three state strings, and
 * unregistration falls back to the stored entry when no id is held in memory.
 */
package com.renbera.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;

import com.renbera.modules.audio.InternalMediaPlayer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ApplicationHandler extends MultiDexApplication {
    private static InternalMediaPlayer player;
    private static String TAG = "ApplicationHandler";

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private boolean shouldRefresh;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Created on first request and kept for the life of the process, shared by all callers.
     */
    public static InternalMediaPlayer getMediaPlayer() {
        if (player == null)
            player = new InternalMediaPlayer();
        return player;
    }

    String projectNumber;

    /**
     * GCM_PREFS_ID is the preference key; the other three are the values gcmIsRegistered returns.
     */
    public static String GCM_PREFS_ID = "gcm_registration_id";
    public static String GCM_IS_NULL = "gcm_is_null";
    public static String GCM_IS_REGISTERED = "gcm_is_registered";
    public static String GCM_IS_UNREGISTERED = "gcm_is_unregistered";


    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the sender ID from the string resources to avoid hardcoding it
        projectNumber = getString(R.string.GCM_SENDER_ID);
    }


    /**
     * Holds the last id registered in this process; after a restart it stays null until a
     * registration or unregistration call fills it.
     */
    String regId;
    GoogleCloudMessaging gcm;

    public void gcmRegistration() {

        new AsyncTask<Void, Void, String>() {
            @Override

            protected String doInBackground(Void... params) {

                String msg = "";
                try {

                    // Created lazily on the background thread and reused by later calls.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // register blocks, which is why it runs in doInBackground. An IOException here
                    // skips both the server call and the preference write, so any stored id is
                    // left as it was.
                    regId = gcm.register(projectNumber);
                    msg = "Device registered, registration ID = " + regId;

                    ServerUtilities.register(getApplicationContext(), regId);

                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(GCM_PREFS_ID, regId);
                    editor.apply();

                } catch (IOException ex) {
                    // The message is returned, but onPostExecute logs only a fixed line.
                    msg = "Error :" + ex.getMessage();

                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                Log.i("GCM", "Finished GCM registration");
            }
        }.execute(null, null, null);
    }

    public void gcmUnregistration() {

        // After a new start regId is not set, so the id stored by an earlier registration is used.
        if (regId == null) {
            regId = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getString(GCM_PREFS_ID, null);
        }
        // With no id in memory or in preferences, nothing is sent to GCM or the server.
        if (regId != null) {
            new AsyncTask<Void, Void, String>() {
                @Override

                protected String doInBackground(Void... params) {

                    String msg = "";
                    try {

                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        }
                        gcm.unregister();
                        msg = "Device unregistered";

                        ServerUtilities.unregister(getApplicationContext(), regId);

                        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // An empty id, not a missing one, so that gcmIsRegistered answers
                        // GCM_IS_UNREGISTERED and the next start does not register again.
                        editor.putString(GCM_PREFS_ID, "");
                        editor.apply();

                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                    Log.i("GCM", "Finished GCM unregistration");
                }
            }.execute(null, null, null);
        }
    }

    public String gcmIsRegistered() {
        String gcmNotSet = null;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(GCM_PREFS_ID, gcmNotSet);

        // A missing entry is detected by comparing the reference with the null default. No entry
        // gives GCM_IS_NULL, "" gives GCM_IS_UNREGISTERED, and any other string gives
        // GCM_IS_REGISTERED.
        return registrationId == gcmNotSet ? GCM_IS_NULL : registrationId.equals("") ? GCM_IS_UNREGISTERED : GCM_IS_REGISTERED;
    }

    /**
     * Only stored here; every drawer click in A3BannerNotificationActivity sets it to false.
     */
    public boolean getShouldRefresh() {
        return shouldRefresh;
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }
}
