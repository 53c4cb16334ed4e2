/*
 * Stand-in for Google Play services' push client (play-services-gcm is not served). It is not the
 * real push service: register() hands out one registration id per app install, kept in the app's
 * preferences so that every launch sends the same device token, and getMessageType() reads the
 * message type that the GCM broadcast carries in its "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String senderId) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
        String id = prefs.getString(senderId, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(senderId, id).commit();
        }
        return id;
    }

    /** A message without a type is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
