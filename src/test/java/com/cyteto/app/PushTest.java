/*
 * Checks the push path end to end. A broadcast with the GCM receive action must make the app's
 * receiver start GcmIntentService. The test then runs that service itself and inspects the
 * notifications it posted. Both tests go through push, so every message passes the same start
 * check before anything about notifications is asserted.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A GCM message becomes a notification that opens the app. */
public class PushTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the GCM broadcast and runs the service that the receiver starts. */
    private void push(Intent message) {
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Polls because the started service may not be queued yet when sendBroadcast returns;
        // without the wait, getNextStartedService could give null and fail on getComponent.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the captured intent is handed
        // to a built GcmIntentService and handled here synchronously.
        Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
    }

    @Test
    public void aMessageBecomesANotificationWithTheDecodedTexts() {
        // The extras are URL-encoded, with '+' for a space and %25 for '%' (so "10%25+OFF" must
        // become "10% OFF"); the assertions below therefore prove the service decodes ticker,
        // title and text each.
        push(new Intent().putExtra("ticker", "%E6%96%B0%E7%9D%80").putExtra("title", "%E3%82%BB%E3%83%BC%E3%83%AB+%E9%96%8B%E5%82%AC")
                .putExtra("text", "10%25+OFF"));

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("新着", n.tickerText.toString());
        assertEquals("セール 開催", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("10% OFF", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentIntent is a PendingIntent; its saved intent shows which activity a tap on the
        // notification would start.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void deletedAndFailedMessagesPostNothing() {
        // Both messages carry a title, so the empty manager at the end shows the service filters
        // on message_type rather than on missing texts.
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("title", "x"));
        push(new Intent().putExtra("message_type", "send_error").putExtra("title", "x"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
