/*
 * Receives intents handed over by GcmBroadcastReceiver while it holds a wake lock, and sorts them
 * by GCM message type. Send-error and deleted notices are ignored. For ordinary messages,
 * onHandleIntent URL-decodes the ticker, title and text extras and passes them to
 * sendNotification, which posts a status-bar notification that opens MainActivity when tapped.
 * completeWakefulIntent runs after the type check on every path through onHandleIntent, so the
 * receiver's wake lock is released whatever the outcome.
 */
package com.cyteto.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GcmIntentService extends IntentService {
    public GcmIntentService() {
	super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	Bundle extras = intent.getExtras();
	// GoogleCloudMessaging のインスタンスを取得する
	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	// ティッカーのテキスト
	String ticker = "";

	// The message type is what separates payload messages from send-error and deleted notices;
	// only the MESSAGE branch builds a notification.
	String messageType = gcm.getMessageType(intent);

	// An intent with no extras skips all branches and goes straight to releasing the wake lock.
	if (!extras.isEmpty()) { // has effect of unparcelling Bundle
	    /**
	     * Filter messages based on message type; only regular GCM
	     * messages are shown as notifications.
	     **/

	    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
		    .equals(messageType)) {

	    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
		    .equals(messageType)) {
		// If it's a regular GCM message, do some work.
	    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
		    .equals(messageType)) {
		// タイトルのテキスト
		String title = "";
		// 本文のテキスト
		String message = "";
		try {
		    // Each value is percent-decoded as UTF-8, so a sent value "Sale%20today+only" shows as
		    // "Sale today only"; if decoding throws, the remaining fields keep their empty
		    // defaults.
		    ticker = URLDecoder.decode(extras.getString("ticker"), "utf-8");
		    title = URLDecoder.decode(extras.getString("title"), "utf-8");
		    message = URLDecoder.decode(extras.getString("text"), "utf-8");
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		}
		sendNotification(ticker, title, message);

	    }
	}

	// Release the wake lock provided by the WakefulBroadcastReceiver.
	GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String ticker, String title, String message) {
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so every
	    // notification tap launches MainActivity.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	    Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
	    // Notification オブジェクトの生成
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
	    builder.setContentIntent(contentIntent);
	    builder.setTicker(ticker);

	    builder.setSmallIcon(R.mipmap.ic_launcher);
	    builder.setContentTitle(title);
	    builder.setContentText(message);
	    builder.setLargeIcon(largeIcon);
	    builder.setWhen(System.currentTimeMillis());
	    builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
	    // Tapping the notification dismisses it as well as opening the activity.
	    builder.setAutoCancel(true);
	    // for Android 8.0
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    // set channel id
		    builder.setChannelId(getString(R.string.channel_id_default));
	    }
	    NotificationManager notificationManager =
		    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // The fixed id 1 makes each new message replace the previous notification instead of
	    // adding another.
	    notificationManager.notify(1, builder.build());
    }
}
