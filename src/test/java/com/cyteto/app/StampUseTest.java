/*
 * Checks the point-using screen. A number typed on its keypad is confirmed in two dialogs and sent
 * to the server, and a refreshed card follows. Zero, or a number too large for an int, is refused
 * with a toast before any dialog. Setup goes through give, which calls an /api/app module for this
 * device, and refreshedCard, which reloads the card by its logo. The other tests cover a stamp
 * list that cannot be URL-decoded after a use, and a request larger than the server's balance.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** Using points. */
public class StampUseTest extends AppTestBase {

    /**
     * Returns the response object as text; the tests call it only for its effect on the server.
     */
    private String give(String module, String query) throws Exception {
        return api("/api/app", "module=" + module + "&" + query + "&device_token=" + deviceToken())
                .getJSONObject("response").toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    /** The stamp card as the user sees it after refreshing it by its logo. */
    private StampTableActivity refreshedCard() throws Exception {
        // The logo tap is the reload, and the card returned is the screen that tap starts.
        StampTableActivity card = start(StampTableActivity.class);
        click(card, R.id.header_logo);
        return open(nextStarted(card));
    }

    @Test
    public void usingPointsAfterTwoConfirmationsRefreshesTheCard() throws Exception {
        launchAndRegister();
        give("stamp_depression", "stamp_cnt=5");
        StampTableActivity card = refreshedCard();
        click(card, R.id.stamp_bn_tsukau);
        StampUseActivity use = open(nextStarted(card));
        assertEquals("pt / 5pt", text(use, R.id.current_point));

        // The keypad appends digits, buttonClear resets the display to 0, and buttonEqual asks
        // with the amount in the first message. After the second confirmation, 5 - 3 = 2 points
        // remain on the server and on the new card.
        click(use, R.id.button1);
        click(use, R.id.button2);
        assertEquals("12", text(use, R.id.display));
        click(use, R.id.buttonClear);
        assertEquals("0", text(use, R.id.display));
        click(use, R.id.button3);
        assertEquals("3", text(use, R.id.display));
        click(use, R.id.buttonEqual);
        assertEquals("3" + use.getString(R.string.dialog_message_1), dialogMessage());
        confirm();
        assertEquals(use.getString(R.string.dialog_message_2), dialogMessage());
        confirm();

        card = open(nextStarted(use));
        assertTrue(use.isFinishing());
        assertEquals("3" + use.getString(R.string.stamp_use_ok), latestToast());
        assertEquals("2", serverPoints());
        assertEquals("2", text(card, R.id.genzai_pt));
    }

    @Test
    public void zeroIsRefusedAtOnce() throws Exception {
        launchAndRegister();
        StampUseActivity use = start(StampUseActivity.class);
        // before may be null when no dialog has shown yet; assertSame then proves that pressing
        // equals opened no new dialog.
        AlertDialog before = latestDialog();
        click(use, R.id.button0);
        click(use, R.id.buttonEqual);
        assertToast(use, R.string.stamp_use_ng_3);
        assertSame(before, latestDialog());
    }

    @Test
    public void tenDigitsTooLargeForANumberAreRefusedAtOnce() throws Exception {
        launchAndRegister();
        StampUseActivity use = start(StampUseActivity.class);
        AlertDialog before = latestDialog();
        // Ten nines make 9999999999, above the int maximum of 2147483647, so the amount is refused
        // the same way as zero.
        for (int i = 0; i < 10; i++) {
            click(use, R.id.button9);
        }
        click(use, R.id.buttonEqual);
        assertToast(use, R.string.stamp_use_ng_3);
        assertSame(before, latestDialog());
    }

    @Test
    public void aStampListThatCannotBeDecodedAfterUseKeepsTheStoredCard() throws Exception {
        launchAndRegister();
        long stored = count(StampPutTest.STORED_STAMPS);
        StampUseActivity use = start(StampUseActivity.class);
        // With the usual server stopped, every request meets the one from answering with
        // BAD_ESCAPE_CARD; finally stops it even when an assertion fails.
        server.stop();
        HttpServer fake = answering(StampPutTest.BAD_ESCAPE_CARD);
        try {
            click(use, R.id.button3);
            click(use, R.id.buttonEqual);
            confirm();
            confirm();
            // The use still ends on the card screen, and the stored row count is unchanged.
            assertEquals(StampTableActivity.class.getName(), nextStarted(use).getComponent().getClassName());
        } finally {
            fake.stop(0);
        }
        assertEquals(stored, count(StampPutTest.STORED_STAMPS));
    }

    @Test
    public void moreThanTheServersBalanceIsRefused() throws Exception {
        launchAndRegister();
        give("stamp_depression", "stamp_cnt=5");
        // Refreshing gives the app the balance of 5, which the screen below still shows after the
        // server's balance drops to 5 - 4 = 1.
        refreshedCard();
        // another client uses 4 points: the card here still says 5
        give("stamp_consume", "point=4");
        StampUseActivity use = start(StampUseActivity.class);
        assertEquals("pt / 5pt", text(use, R.id.current_point));
        click(use, R.id.button3);
        click(use, R.id.buttonEqual);
        confirm();
        confirm();

        // The server refuses 3 points against a balance of 1. The screen finishes with
        // stamp_use_ng_2, starts nothing, and the balance stays at 1.
        waitFor(use::isFinishing);
        assertToast(use, R.string.stamp_use_ng_2);
        assertNull(shadowOf(use).getNextStartedActivity());
        assertEquals("1", serverPoints());
    }
}
