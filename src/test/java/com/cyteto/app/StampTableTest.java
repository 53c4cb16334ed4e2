/*
 * Checks the stamp card screen. It covers how each of the card's 25 cells is drawn after a reload
 * from the server, that an offline reload keeps the stored card, and that a stored row without
 * use_display still draws. It also checks what the two buttons need before they open the
 * collecting and using screens. Cells are found by stamp number through cell, and stamp reports a
 * cell as its background drawable's resource name plus its text. Stamps and point uses are set up
 * through direct API calls. Tapping the header logo is the reload; it starts a fresh card screen,
 * which the test then opens.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The stamp card. */
public class StampTableTest extends AppTestBase {

    /**
     * Stamps are numbered from 1 and laid out five per row. Stamp 13, for example, is in row
     * (13-1)/5 = 2 and cell (13-1)%5 = 2, both counted from 0.
     */
    private static LinearLayout cell(StampTableActivity card, int no) {
        TableRow row = (TableRow) ((TableLayout) card.findViewById(R.id.tableLayout)).getChildAt((no - 1) / 5);
        return (LinearLayout) row.getChildAt((no - 1) % 5);
    }

    /** The stamp's background drawable and its text, e.g. "stamp_use_blank 13". */
    private static String stamp(StampTableActivity card, int no) {
        LinearLayout cell = cell(card, no);
        // The name comes from the resource id Robolectric records for the drawable. An empty text
        // leaves a trailing space, as in "stamp_use_active ".
        String background = card.getResources().getResourceEntryName(shadowOf(cell.getBackground()).getCreatedFromResId());
        return background + " " + ((TextView) cell.getChildAt(0)).getText();
    }

    private static String points(StampTableActivity card) {
        return ((TextView) card.findViewById(R.id.genzai_pt)).getText().toString();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call checks a different start.
     */
    private static String startedClass(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void reloadingShowsTheStampsInTheirFourStates() throws Exception {
        HomeTopActivity home = launchAndRegister();
        api("/api/app", "module=stamp_depression&stamp_cnt=12&device_token=" + deviceToken());
        api("/api/app", "module=stamp_consume&point=2&device_token=" + deviceToken());
        click(home, R.id.footer_btn_stamp);
        StampTableActivity card = open(nextStarted(home));
        // Before any reload, the card still shows stamp 1 blank and 0 points, not the 12 stamps
        // and 2 uses just made on the server.
        assertEquals("stamp_use_blank 1", stamp(card, 1));
        assertEquals("0", points(card));

        click(card, R.id.header_logo);
        card = open(nextStarted(card));
        TableLayout table = card.findViewById(R.id.tableLayout);
        // The reloaded card has 5 rows of 5 cells, for stamps 1 to 25.
        assertEquals(5, table.getChildCount());
        assertEquals(5, ((TableRow) table.getChildAt(4)).getChildCount());
        // Stamp 2 carries its day of use in M/d form, computed here from the test's own clock.
        // Stamp 3 is collected and unused, and stamps 13 and 25 are blank, 25 with its reward
        // text. The balance is 12 - 2 = 10.
        String today = new SimpleDateFormat("M/d").format(new Date());
        assertEquals("stamp_use_date " + today, stamp(card, 2));
        assertEquals("stamp_use_active ", stamp(card, 3));
        assertEquals("stamp_use_used ", stamp(card, 10));
        assertEquals("stamp_use_active ", stamp(card, 12));
        assertEquals("stamp_use_blank 13", stamp(card, 13));
        assertEquals("stamp_use_blank 500円\nOFF!", stamp(card, 25));
        assertEquals("10", points(card));

        // Each button's started intent is read right after its click.
        click(card, R.id.stamp_bn_tameru);
        assertEquals(StampPutActivity.class.getName(), startedClass(card));
        click(card, R.id.stamp_bn_tsukau);
        assertEquals(StampUseActivity.class.getName(), startedClass(card));
    }

    @Test
    public void reloadingOfflineEndsAndKeepsTheStoredCard() throws Exception {
        launchAndRegister();
        api("/api/app", "module=stamp_depression&stamp_cnt=3&device_token=" + deviceToken());
        StampTableActivity card = start(StampTableActivity.class);
        // The first reload, with the server up, gives the card its 3 stamps.
        click(card, R.id.header_logo);
        card = open(nextStarted(card));
        assertEquals("3", points(card));

        // With the server stopped, the reload still ends in a new card screen. That screen shows
        // the 3 stamps it had, with stamp 4 blank.
        server.stop();
        click(card, R.id.header_logo);
        card = open(nextStarted(card));
        assertEquals("stamp_use_active ", stamp(card, 3));
        assertEquals("stamp_use_blank 4", stamp(card, 4));
        assertEquals("3", points(card));
    }

    @Test
    public void aStampWithoutUseDisplayIsStillShown() throws Exception {
        launchAndRegister();
        ContentValues noDisplay = new ContentValues();
        noDisplay.putNull("use_display");
        // A null where clause updates every stored stamp row, so no row keeps a use_display.
        SQLiteDBHelper.getInstance(app).getWritableDatabase().update("tblAppManasysStampTable", noDisplay, null, null);
        StampTableActivity card = start(StampTableActivity.class);
        assertEquals(5, ((TableLayout) card.findViewById(R.id.tableLayout)).getChildCount());
        assertEquals("stamp_use_blank 1", stamp(card, 1));
    }

    @Test
    public void collectingNeedsTheCustomerForm() throws Exception {
        grantPermissions();
        // The app is launched without registering, and the collect button then shows the
        // customer-form dialog instead of opening the camera.
        launch();
        StampTableActivity card = start(StampTableActivity.class);
        click(card, R.id.stamp_bn_tameru);
        assertEquals(card.getString(R.string.dialog_message_custom), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so that work posted by the negative button runs before the
        // toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertToast(card, R.string.dialog_message_custom_toast);
        assertNull(shadowOf(card).getNextStartedActivity());

        click(card, R.id.stamp_bn_tameru);
        // Confirming the same dialog starts the customer form for a result rather than the
        // collecting screen.
        confirm();
        ShadowActivity.IntentForResult form = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(CustomerAttributeActivity.class.getName(), form.intent.getComponent().getClassName());
    }

    @Test
    public void collectingNeedsTheCameraPermission() throws Exception {
        launchAndRegister();
        // Both permissions are denied, so the click has to request them.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StampTableActivity card = start(StampTableActivity.class);
        click(card, R.id.stamp_bn_tameru);
        // the system's permission dialog opens instead of the camera screen
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(card).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(card).getLastRequestedPermission();
        assertEquals(card.PERMISSION_REQUEST, request.requestCode);

        // The results are fed straight into the callback with the recorded request code and
        // permissions. With both denied, a toast shows and nothing starts; with both granted, the
        // collecting screen starts.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        card.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertToast(card, R.string.enable_permission_msg);
        assertNull(shadowOf(card).getNextStartedActivity());

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        card.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(StampPutActivity.class.getName(), startedClass(card));
    }
}
