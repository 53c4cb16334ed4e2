/*
 * Tests the launch screen, which registers the device, copies the server's lists into SQLite,
 * downloads images and then picks the next screen. The first launch leads to the customer form,
 * and later launches go home with the same device token. A refused permission, an unreachable
 * server, an error response, a download that is no image and a missing network are each checked.
 * Row counts are compared before and after a failing sync to show that no stored data is lost.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Launch and sync (MainActivity). */
public class LaunchSyncTest extends AppTestBase {

    /**
     * Joins eight counts with spaces in a fixed order: tblAppManasys types 0, 1, 2 and 5, then the
     * stamp table, attribute list, select options and customer info. One string compare then
     * checks every table.
     */
    private String stored() {
        return count("select count(*) from tblAppManasys where type=0") + " " + count("select count(*) from tblAppManasys where type=1")
                + " " + count("select count(*) from tblAppManasys where type=2") + " " + count("select count(*) from tblAppManasys where type=5")
                + " " + count("select count(*) from tblAppManasysStampTable") + " " + count("select count(*) from tblAppManasysAttributeList")
                + " " + count("select count(*) from tblAppManasysAttributeSelectOption") + " " + count("select count(*) from tblAppManasysCustomerInfo");
    }

    /**
     * Counts the INSTALL_SHORTCUT launcher broadcasts the app has sent.
     */
    private int shortcutBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void firstLaunchSyncsEverythingAndOpensTheCustomerForm() throws Exception {
        grantPermissions();
        Intent next = launch();
        assertEquals(CustomerAttributeActivity.class.getName(), next.getComponent().getClassName());

        // the device registered itself and every list came into SQLite
        String token = deviceToken();
        // The token saved on the device is one the server accepts for registration.
        assertEquals("ok", api("/api/app", "module=register&device_token=" + token).getJSONObject("response").getString("status"));
        assertEquals(3, count("select count(*) from tblAppManasys where type=0"));
        assertEquals(3, count("select count(*) from tblAppManasys where type=1"));
        assertEquals(2, count("select count(*) from tblAppManasys where type=2"));
        Cursor c = SQLiteDBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select post_title from tblAppManasys where type=5", null);
        // The type 5 row holds the member id in post_title.
        assertTrue(c.moveToFirst());
        assertEquals("M000001", c.getString(0));
        c.close();
        // 25 stamp rows are created, and no stamp point is anything but '0' before a stamp is put.
        assertEquals(25, count("select count(*) from tblAppManasysStampTable"));
        assertEquals(0, count("select count(*) from tblAppManasysStampPoint where stamp_point<>'0'"));
        assertEquals(2, count("select count(*) from tblAppManasysAttributeList"));
        assertEquals(3, count("select count(*) from tblAppManasysAttributeSelectOption"));
        // Customer info stays empty until the form is saved.
        assertEquals(0, count("select count(*) from tblAppManasysCustomerInfo"));
        // coupon and top images were downloaded and saved under their post ids
        for (String id : new String[]{"101", "102", "103", "301", "302"}) {
            // Images are saved as files named by post id; the id doubles as the assertion message.
            assertTrue(id, app.getFileStreamPath(id + ".png").length() > 0);
        }
        // The first launch adds exactly one shortcut.
        assertEquals(1, shortcutBroadcasts());

        // the form shows the synced attribute definitions
        CustomerAttributeActivity form = open(next);
        LinearLayout list = form.findViewById(R.id.attribute_list);
        assertEquals("誕生日", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("ご来店のきっかけ", ((TextView) list.getChildAt(2)).getText().toString());
        // Row 3 is the select's spinner, offering the three synced options.
        assertEquals(3, ((Spinner) list.getChildAt(3)).getAdapter().getCount());
    }

    @Test
    public void refusedPermissionsStillOpenTheFormWithAToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the launch screen has asked for permissions, then checks the request code it
        // used.
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(main.PERMISSION_REQUEST_CUSTOMER, shadowOf(main).getLastRequestedPermission().requestCode);

        // Denying both permissions still leads to the form with a toast, and the launch screen
        // finishes.
        main.onRequestPermissionsResult(main.PERMISSION_REQUEST_CUSTOMER, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertToast(main, R.string.enable_permission_msg);
        assertEquals(CustomerAttributeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void nextLaunchGoesHomeWithTheSameTokenAndNoShortcut() throws Exception {
        launchAndRegister();
        String token = deviceToken();
        // Cleared so that only broadcasts from the next launch are counted.
        shadowOf(app).clearBroadcastIntents();

        Intent next = launch();
        assertEquals(HomeTopActivity.class.getName(), next.getComponent().getClassName());
        // The token is reused, not issued again.
        assertEquals(token, deviceToken());
        assertEquals(0, shortcutBroadcasts());
        // the server still knows one member only
        assertEquals("M000001", api("/api/app", "module=customer&device_token=" + token)
                .getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("post_title"));
    }

    @Test
    public void aFailedSyncKeepsTheStoredDataAndStillGoesHome() throws Exception {
        launchAndRegister();
        launch();
        String synced = stored();
        // Types 0, 1, 2 and 5 hold 3, 3, 2 and 1 rows, followed by 25 stamp rows, 2 attributes, 3
        // options and 4 customer info rows.
        assertEquals("3 3 2 1 25 2 3 4", synced);

        // the server can't be reached
        server.stop();
        // Server unreachable: the app still goes home and every count is unchanged.
        assertEquals(HomeTopActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(synced, stored());

        // the server answers with an error instead of data
        HttpServer fake = answering("{\"response\":{\"status\":\"error\"}}");
        // The error-answering server is stopped in finally even when an assertion fails.
        try {
            assertEquals(HomeTopActivity.class.getName(), launch().getComponent().getClassName());
            assertEquals(synced, stored());
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void anImageThatIsNoImageIsNotSaved() throws Exception {
        grantPermissions();
        // as on a device, data that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        server.stop();
        // the image address answers with the same JSON text as every other request
        HttpServer fake = answering("{\"response\":{\"data\":[{\"post_id\":\"9\",\"post_title\":\"x\",\"post_content\":\"\",\"use\":\"\","
                + "\"slug\":\"\",\"post_image\":\"http%3A%2F%2Flocalhost%2Fimages%2F9.png\",\"post_date\":\"\",\"start\":\"\",\"end\":\"\","
                + "\"coupon_post_title\":\"\",\"repletion\":\"\"}]}}");
        try {
            assertEquals(CustomerAttributeActivity.class.getName(), launch().getComponent().getClassName());
        } finally {
            fake.stop(0);
        }
        // The record itself is still stored as a type 0 row.
        assertEquals(1, count("select count(*) from tblAppManasys where type=0 and post_id='9'"));
        // Its image decodes to null, so no file is written.
        assertFalse(app.getFileStreamPath("9.png").exists());
    }

    @Test
    public void withoutANetworkItSaysSoAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The no-network toast text ends with an exclamation mark; the screen finishes without
        // adding a shortcut.
        assertEquals(main.getString(R.string.no_network_message) + "!", latestToast());
        assertTrue(main.isFinishing());
        assertFalse(shortcutBroadcasts() > 0);
    }
}
