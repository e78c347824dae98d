/*
 * Sends this device's push registration id to the app service. register and unregister differ only
 * in the path; both post the id with the device identifier, app id and app key through
 * ActivityMonitor.request.
 */
package com.renbera.general;

import android.content.Context;

import com.renbera.helpers.ActivityMonitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the app service this device's push registration id.
 */
public final class ServerUtilities {

    /**
     * Throws IOException when the service cannot be reached or refuses the id.
     */
    public static void register(Context context, String regId) throws IOException {
        post(context, "api/push/register", regId);
    }

    public static void unregister(Context context, String regId) throws IOException {
        post(context, "api/push/unregister", regId);
    }

    private static void post(Context context, String path, String regId) throws IOException {
        // Keys as the service reads them.
        Map<String, String> params = new HashMap<>();
        params.put("reg_id", regId);
        params.put("identifier", new ActivityMonitor(context).getIdentifier());
        params.put("app_id", context.getString(R.string.appID));
        params.put("key", context.getString(R.string.appKey));
        // post does not catch, so a failed request reaches the caller of register or unregister as
        // an IOException.
        ActivityMonitor.request(CommonUtilities.getBaseUrl(context) + path, params, "POST");
    }
}
