/*
 * Reports one usage event to the API's activity endpoint as a form-encoded POST, running as an
 * AsyncTask. The full constructor stores credentials, the event and a location, computes the
 * device name and OS version, and loads or creates a persistent device identifier. doInBackground
 * calls log(), which picks logModule or logAction from the verb. Each of these adds one field to
 * basicParameters and passes the map to send, which calls the static request. When no location is
 * set, or when a Google API client callback fires, the task launches a fresh copy of itself with
 * the same data instead of sending.
 */
package com.renbera.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.renbera.general.CommonUtilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityMonitor extends AsyncTask<Void, Void, Void> implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static String LOG_TAG = "ACTIVITY_MONITOR";

    /**
     * Key under which the device identifier is kept in the app's private preferences file.
     */
    private static String IDENTIFIER_PREFERENCE_NAME = "com.aware3.prefs.identifier";

    // these are for logging
    private String identifier;
    private String app_id;
    private String key;
    private String environment;
    private String device_type;
    private String os_version;
    private String action;
    private String module_id;
    private Context context;
    /**
     * A null value makes doInBackground relaunch the task instead of sending.
     */
    private Location last_location;

    private SharedPreferences preferences;

    // selects whether a module view or an action is logged
    private String verb;

    /**
     * Sets only the context. getIdentifier loads the identifier itself, so it can be used after
     * this constructor.
     */
    public ActivityMonitor(Context context) {
        this.context = context;
    }

    public ActivityMonitor(Context context, String app_id, String key, String environment, String module_id, String action, String verb, Location location) {
        this.context = context;
        this.app_id = app_id;
        this.key = key;
        this.environment = environment;
        this.device_type = getDeviceName();
        this.os_version = Build.VERSION.RELEASE;

        // for logging actions
        this.action = action;
        this.module_id = module_id;
        this.verb = verb;
        this.last_location = location;

        // Must run before anything reads identifier, since basicParameters copies it into every
        // request.
        openIdentifier();
    }

    /**
     * Avoids repeating the maker's name. MANUFACTURER "maker" with MODEL "maker Z5" gives "Maker
     * Z5", and with MODEL "Z5" gives "Maker Z5". The startsWith test is case-sensitive, so "Maker"
     * with "maker Z5" gives "Maker maker Z5".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input yields
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Re-reads preferences on every call and reports an empty stored value as null rather than "".
     */
    public String getIdentifier() {
        openIdentifier();
        return (!identifier.equals("")) ? identifier : null;
    }

    private void openIdentifier() {
        // The file is named after the package plus ".prefs" and opened in private mode.
        preferences = context.getSharedPreferences(context.getPackageName() + ".prefs", Context.MODE_PRIVATE);
        identifier = preferences.getString(IDENTIFIER_PREFERENCE_NAME, "");
        // An empty string is the default for a missing entry, so it marks a first run on this
        // device.
        if (identifier.equals("")) {
            generateIdentifier();
        }
        Log.d(LOG_TAG, "Identifier: " + identifier);
    }

    /**
     * Uses the platform's ANDROID_ID as the identifier. commit writes it synchronously, so the
     * value is on disk before the constructor returns.
     */
    private void generateIdentifier() {
        identifier = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(IDENTIFIER_PREFERENCE_NAME, identifier);
        editor.commit();
    }


    /**
     * The verb must be exactly "LogModule" or "LogAction" (case-sensitive); any other value sends
     * nothing.
     */
    public void log() {
        if (verb.equals("LogModule")) {
            logModule();
        } else if (verb.equals("LogAction")) {
            logAction();
        }
    }

    public void logAction() {
        Map<String, String> params = basicParameters();
        params.put("action", action);
        send(params);
    }

    public void logModule() {
        Map<String, String> params = basicParameters();
        params.put("module_id", module_id);
        send(params);
    }


    /**
     * Any IOException, including a non-200/201 status thrown by request, is printed and swallowed.
     * An IllegalArgumentException for a bad URL is not caught here.
     */
    public void send(Map<String, String> params) {
        String URL = CommonUtilities.getBaseUrl(context) + "api/system/activity";
        if (!URL.isEmpty()) {

            try {
                request(URL, params, "POST");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A HashMap gives no fixed field order, so the POST body's field order can vary between runs.
     * An empty Location reports latitude and longitude 0.0, which is what is sent after the
     * relaunch in doInBackground.
     */
    private Map<String, String> basicParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("identifier", identifier);
        params.put("app_id", app_id);
        params.put("key", key);
        params.put("platform", "Android");
        params.put("os_version", os_version);
        params.put("device_type", device_type);
        params.put("lat", String.valueOf(last_location.getLatitude()));
        params.put("lng", String.valueOf(last_location.getLongitude()));
        return params;
    }

    /**
     * Sends an HTTP request with the given parameters.
     */
    public static int request(String url, Map<String, String> params, String method) throws IOException {
        URL endpoint;
        try {
            endpoint = new URL(url);
        } catch (MalformedURLException e) {
            // Turns the checked exception into an unchecked one, so callers catching only
            // IOException do not see it.
            throw new IllegalArgumentException("Invalid url: " + url);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        if (params != null) {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            // constructs the POST body using the parameters
            while (iterator.hasNext()) {
                Map.Entry<String, String> param = iterator.next();
                bodyBuilder.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                if (iterator.hasNext()) {
                    bodyBuilder.append('&');
                }
            }
        }

        String body = bodyBuilder.toString();
        Log.v(LOG_TAG, method + "ing to " + endpoint);
        final byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        int status;
        try {
            conn = (HttpURLConnection) endpoint.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            if (method.equals("POST")) {
                // The declared length matches the exact byte array written below, so the body is
                // streamed without buffering; this must be set before getOutputStream is called.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }

            // handle the response
            status = conn.getResponseCode();

            // If response is not success
            if (status != 200 && status != 201) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return status;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (last_location == null) {
            new ActivityMonitor(context, app_id, key, environment, module_id, action, verb, new Location("self")).execute();
        } else {
            log();
        }
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        new ActivityMonitor(context, app_id, key, environment, module_id, action, verb, last_location).execute();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        new ActivityMonitor(context, app_id, key, environment, module_id, action, verb, last_location).execute();
    }
}
