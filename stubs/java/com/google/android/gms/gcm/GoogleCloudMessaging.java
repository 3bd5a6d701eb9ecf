/*
 * Stand-in for Google Play services' GCM client (com.google.android.gms:play-services-gcm),
 * which can't be had here, nor can Google's messaging service. It holds only the members that
 * Promotion calls, and hands out a registration id made from the app's package and the sender
 * ids, the same each time for the same app and senders.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || Arrays.asList(senderIds).contains("")) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", "");
    }
}
