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

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: launch and sync (MainActivity). */
public class LaunchSyncTest extends AppTestBase {

    private long count(String sql) {
        Cursor c = SQLiteDBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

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
        assertEquals("ok", api("/api/app", "module=register&device_token=" + token).getJSONObject("response").getString("status"));
        assertEquals(3, count("select count(*) from tblAppManasys where type=0"));
        assertEquals(3, count("select count(*) from tblAppManasys where type=1"));
        assertEquals(2, count("select count(*) from tblAppManasys where type=2"));
        Cursor c = SQLiteDBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select post_title from tblAppManasys where type=5", null);
        assertTrue(c.moveToFirst());
        assertEquals("M000001", c.getString(0));
        c.close();
        assertEquals(25, count("select count(*) from tblAppManasysStampTable"));
        assertEquals(0, count("select count(*) from tblAppManasysStampPoint where stamp_point<>'0'"));
        assertEquals(2, count("select count(*) from tblAppManasysAttributeList"));
        assertEquals(3, count("select count(*) from tblAppManasysAttributeSelectOption"));
        assertEquals(0, count("select count(*) from tblAppManasysCustomerInfo"));
        // coupon and top images were downloaded and saved under their post ids
        for (String id : new String[]{"101", "102", "103", "301", "302"}) {
            assertTrue(id, app.getFileStreamPath(id + ".png").length() > 0);
        }
        assertEquals(1, shortcutBroadcasts());

        // the form shows the synced attribute definitions
        CustomerAttributeActivity form = open(next);
        LinearLayout list = form.findViewById(R.id.attribute_list);
        assertEquals("誕生日", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("ご来店のきっかけ", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals(3, ((Spinner) list.getChildAt(3)).getAdapter().getCount());
    }

    @Test
    public void refusedPermissionsStillOpenTheFormWithAToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(main.PERMISSON_REQUEST_CUSTOMER, shadowOf(main).getLastRequestedPermission().requestCode);

        main.onRequestPermissionsResult(main.PERMISSON_REQUEST_CUSTOMER, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertToast(main, R.string.enable_permission_msg);
        assertEquals(CustomerAttributeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void nextLaunchGoesHomeWithTheSameTokenAndNoShortcut() throws Exception {
        launchAndRegister();
        String token = deviceToken();
        shadowOf(app).clearBroadcastIntents();

        Intent next = launch();
        assertEquals(HomeTopActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, deviceToken());
        assertEquals(0, shortcutBroadcasts());
        // the server still knows one member only
        assertEquals("M000001", api("/api/app", "module=customer&device_token=" + token)
                .getJSONObject("response").getJSONArray("data").getJSONObject(0).getString("post_title"));
    }

    @Test
    public void withoutANetworkItSaysSoAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.no_network_message) + "!", latestToast());
        assertTrue(main.isFinishing());
        assertFalse(shortcutBroadcasts() > 0);
    }
}
