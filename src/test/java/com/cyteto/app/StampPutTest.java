/*
 * Drives the stamp-collecting screen through a camera that sees a generated QR image. showQr
 * writes the code as a PNG and names that file in the camera.frame property. scan then fires
 * surfaceCreated on every callback the screen's SurfaceView registered, so its camera starts. Each
 * callback started this way is kept in cameras. stopCameras runs after every test, and once inside
 * a test; it clears the property, destroys those surfaces and empties the list. The tests check
 * how a scanned code changes the server's points and the card, that a code still in view is
 * counted once, that an undecodable stamp list leaves the stored card's row count alone, and that
 * a foreign code only shows a message.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

/** Collecting stamps with the camera. */
public class StampPutTest extends AppTestBase {

    /**
     * Callbacks that scan has told of a created surface, in order; stopCameras destroys each of
     * them once and then empties the list.
     */
    private final List<SurfaceHolder.Callback> cameras = new ArrayList<>();

    /** Puts a QR code of the text in front of the camera. */
    private static void showQr(String text) throws Exception {
        // Each module of the 200x200 matrix becomes one pixel, black when set and white otherwise,
        // with x and y taken the same way in both.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // Every call writes a new temp file, deleted when the JVM exits, so showing another frame
        // only means calling this again, as the repeated-frames test does.
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.frame", file.getPath());
    }

    /** Shows the text's QR code to the screen's camera; Robolectric makes no surface, so create it as the system would. */
    private void scan(StampPutActivity put, String text) throws Exception {
        // showQr comes first so that camera.frame already names the code when the callbacks run.
        showQr(text);
        SurfaceView view = put.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // A callback is recorded before surfaceCreated is called, so stopCameras still destroys it
        // if that call throws.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            cameras.add(c);
            c.surfaceCreated(holder);
        }
    }

    @After
    public void stopCameras() {
        // The property is cleared before the surfaces go. surfaceDestroyed is given null for the
        // holder. The list is emptied last, so the @After run that follows an explicit call
        // destroys nothing twice.
        System.clearProperty("camera.frame");
        for (SurfaceHolder.Callback c : cameras) {
            c.surfaceDestroyed(null);
        }
        cameras.clear();
    }

    @Test
    public void scanningTheCardsCodeWithACountGivesThatManyStamps() throws Exception {
        HomeTopActivity home = launchAndRegister();
        click(home, R.id.footer_btn_stamp);
        StampTableActivity card = open(nextStarted(home));
        click(card, R.id.stamp_bn_tameru);
        StampPutActivity put = open(nextStarted(card));
        // The suffix _3 after the card's code asks for three stamps: the server's balance becomes
        // 3 and the reopened card shows 3 points.
        scan(put, put.getString(R.string.stamp_qr_string) + "_3");

        Intent next = nextStarted(put);
        assertToast(put, R.string.stamp_put_ok);
        assertTrue(put.isFinishing());
        assertEquals("3", serverPoints());
        card = open(next);
        assertEquals("3", ((TextView) card.findViewById(R.id.genzai_pt)).getText().toString());
        // In the card's first row, the third cell (index 2) is stamped and has no text, while the
        // fourth (index 3) is still blank and shows its number 4.
        TableRow row = (TableRow) ((TableLayout) card.findViewById(R.id.tableLayout)).getChildAt(0);
        assertEquals("", ((TextView) ((LinearLayout) row.getChildAt(2)).getChildAt(0)).getText().toString());
        assertEquals("4", ((TextView) ((LinearLayout) row.getChildAt(3)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aCodeSeenForSeveralFramesGivesItsStampsOnce() throws Exception {
        launchAndRegister();
        StampPutActivity put = start(StampPutActivity.class);
        String code = put.getString(R.string.stamp_qr_string) + "_2";
        scan(put, code);
        // the camera keeps seeing the code while the first request runs
        for (int i = 0; i < 3; i++) {
            // Three times it waits 300 ms and writes a fresh image of the same code, then waits
            // once more. The balance of 2 afterwards proves those frames gave no further stamps.
            Thread.sleep(300);
            showQr(code);
        }
        Thread.sleep(300);
        assertEquals(StampTableActivity.class.getName(), nextStarted(put).getComponent().getClassName());
        assertEquals("2", serverPoints());
    }

    /** Every answer of a server whose stamp list holds a "%" that is no escape. */
    static final String BAD_ESCAPE_CARD = "{\"response\":{\"status\":\"ok\",\"data\":[{\"stamp_no\":\"1\",\"row\":\"1\","
            + "\"column\":\"1\",\"get_flag\":\"1\",\"use_flag\":\"0\",\"use_display\":\"50%OFF\",\"stamp_points\":\"5\"}]}}";
    /**
     * Only the number of rows in the app's local stamp table is compared before and after, not
     * their contents.
     */
    static final String STORED_STAMPS = "select count(*) from tblAppManasysStampTable";

    @Test
    public void aStampListThatCannotBeDecodedKeepsTheStoredCard() throws Exception {
        launchAndRegister();
        long stored = count(STORED_STAMPS);
        StampPutActivity put = start(StampPutActivity.class);
        // With the usual server stopped, requests meet the HttpServer from answering, which
        // returns BAD_ESCAPE_CARD. In that card, "50%OFF" has a "%" followed by "OF" rather than
        // two hex digits, so URL-decoding it fails. The finally block stops that server even when
        // an assertion fails.
        server.stop();
        HttpServer fake = answering(BAD_ESCAPE_CARD);
        try {
            scan(put, put.getString(R.string.stamp_qr_string));
            // Despite the failed decode, the screen still goes on to the stamp card.
            assertEquals(StampTableActivity.class.getName(), nextStarted(put).getComponent().getClassName());
        } finally {
            fake.stop(0);
        }
        assertEquals(stored, count(STORED_STAMPS));
    }

    @Test
    public void theBareCodeGivesOneStampAndAnotherCodeOnlySaysSo() throws Exception {
        launchAndRegister();
        StampPutActivity put = start(StampPutActivity.class);
        // The bare code, with no _count suffix, counts as one stamp.
        scan(put, put.getString(R.string.stamp_qr_string));
        assertEquals(StampTableActivity.class.getName(), nextStarted(put).getComponent().getClassName());
        assertEquals("1", serverPoints());
        // The first screen's camera is released before a second collecting screen is created.
        stopCameras();

        put = start(StampPutActivity.class);
        // Any other text is refused: the screen finishes with the stamp_put_qr toast, starts
        // nothing and leaves the balance at 1. scanning is an effectively final copy of put for
        // the lambda. latestToast is null-checked because no toast may have shown yet.
        scan(put, "https://example.com/");
        StampPutActivity scanning = put;
        waitFor(() -> scanning.isFinishing() && latestToast() != null
                && latestToast().equals(scanning.getString(R.string.stamp_put_qr)));
        assertNull(shadowOf(put).getNextStartedActivity());
        assertEquals("1", serverPoints());
    }
}
