/*
 * Keeps the app configuration, a home info and a module list, as one process-wide instance built
 * on the application context. On creation it parses the JSON last stored in private preferences.
 * refresh downloads a new configuration on a background thread; only when it parses is it stored
 * and swapped in, on the UI thread, before the callback runs. load builds both values aside and
 * assigns them only after the whole document parsed, so a malformed reply leaves the previous home
 * info and modules in place.
 */
package com.renbera.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renbera.general.CommonUtilities;
import com.renbera.general.MyModule;
import com.renbera.general.R;
import com.renbera.general.api.UrlList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The app configuration (settings and modules) that the service sends. The last one received is
 * kept in preferences, so a screen opened later, or after a restart, reads the same one.
 */
public class ConfigurationManager {

    private static final String PREFS_NAME = "com.renbera.configuration";
    private static final String PREF_KEY_CONFIGURATION = "app_configuration";

    /**
     * Made lazily by getInstance and holds the application context, so it outlives any one screen.
     */
    private static ConfigurationManager instance;

    /**
     * Public and replaced as a whole by each successful load, so a caller still holding the old
     * list keeps seeing the old modules.
     */
    public ArrayList<MyModule> modules = new ArrayList<>();
    /**
     * Starts as an empty HomeInfo, and load only ever assigns a new non-null one, so getHomeInfo
     * never returns null, even before any configuration was read.
     */
    private HomeInfo homeInfo = new HomeInfo();
    private final Context context;

    /**
     * Synchronized so that two first calls from different threads still make a single instance.
     */
    public static synchronized ConfigurationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigurationManager(context.getApplicationContext());
        }
        return instance;
    }

    private ConfigurationManager(Context context) {
        this.context = context;
        // On a first start nothing is stored, load gets null and returns false, and the empty
        // defaults stay until refresh succeeds.
        load(preferences().getString(PREF_KEY_CONFIGURATION, null));
    }

    public HomeInfo getHomeInfo() {
        return homeInfo;
    }

    /**
     * Fetches the configuration from the service in the background and keeps it; onDone runs on
     * the UI thread afterwards, also when the fetch failed and the kept configuration stays.
     */
    public void refresh(final Runnable onDone) {
        // doInBackground runs the request off the UI thread; onPostExecute runs back on the UI
        // thread, so load and the swap of fields happen there.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    URL url = new URL(CommonUtilities.getBaseUrl(context) + "api/setup/app/" + context.getString(R.string.appID)
                            + "?api_key=" + context.getString(R.string.appKey));
                    URLConnection connection = url.openConnection();
                    // Ten seconds each for connecting and reading; a slow service ends in an
                    // IOException and a null result instead of a task that never returns.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        // The "\\A" delimiter matches only at the start of input, so next()
                        // returns the whole response body as one token.
                        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null result makes load return false, so the stored configuration stays in
                    // use.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String configuration) {
                // Stored only after it parsed, so preferences never hold a reply that load
                // rejected and the next start reads the last good one.
                if (load(configuration)) {
                    preferences().edit().putString(PREF_KEY_CONFIGURATION, configuration).apply();
                }
                // Runs on success and failure alike, so a caller such as the launcher always moves
                // on.
                onDone.run();
            }
        }.execute();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads {"info": {...}, "modules": [{...}]}; returns false, changing nothing, when there is
     * no configuration or it does not parse.
     */
    private boolean load(String configuration) {
        // Null comes from a failed fetch or from preferences with nothing stored.
        if (configuration == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(configuration);
            // getJSONObject and getJSONArray throw when "info" or "modules" is missing, which
            // rejects the whole configuration; optString instead gives "" for an absent field.
            JSONObject info = json.getJSONObject("info");
            HomeInfo newInfo = new HomeInfo();
            newInfo.setLayout(info.optString("layout"));
            newInfo.setTagsTitle(info.optString("tagsTitle"));
            newInfo.setLockedTagsError(info.optString("lockedTagsError"));
            newInfo.setAnalyticsAndroid(info.optString("analyticsAndroid"));
            // The header logo and the module tile default to null rather than "", so a missing
            // image reads as null.
            newInfo.setHeaderBannerLogo(info.optString("headerBannerLogo", null));

            ArrayList<MyModule> newModules = new ArrayList<>();
            JSONArray moduleArray = json.getJSONArray("modules");
            for (int i = 0; i < moduleArray.length(); i++) {
                JSONObject item = moduleArray.getJSONObject(i);
                MyModule module = new MyModule();
                // getString makes moduleId required: one module without it throws and rejects the
                // whole configuration.
                module.setModuleId(item.getString("moduleId"));
                module.setModuleTitle(item.optString("moduleTitle"));
                module.setModuleName(item.optString("moduleName"));
                module.setModuleType(item.optString("moduleType"));
                module.setModuleTile(item.optString("moduleTile", null));
                UrlList urls = new UrlList();
                // optJSONArray gives null when "moduleUrls" is absent; the loop guard then leaves
                // the UrlList empty.
                JSONArray urlArray = item.optJSONArray("moduleUrls");
                for (int u = 0; urlArray != null && u < urlArray.length(); u++) {
                    urls.add(urlArray.getString(u));
                }
                module.setModuleUrls(urls);
                newModules.add(module);
            }
            // Assigned only here, after every module parsed, so a failure part way leaves both old
            // values together.
            homeInfo = newInfo;
            modules = newModules;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
