package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's client, which no registry serves: register hands out a new
 * registration id for the sender, unregister forgets it. No message is ever delivered.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null) {
            throw new IOException("MISSING_SENDER");
        }
        registrationId = senderIds[0] + ":" + UUID.randomUUID();
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}
