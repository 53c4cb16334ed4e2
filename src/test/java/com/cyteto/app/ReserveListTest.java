/*
 * Checks the my-reservations list and detail screens against the stub server. Reservations are
 * made for this device directly through the API; the list must show them, the detail must show one
 * and cancel it, and a stopped server must lead to retry or back dialogs. restartServer starts
 * from seed data only, so it registers the device token again before anything is booked for it.
 */
package com.cyteto.app;

import static com.cyteto.app.ReservationTest.back;
import static com.cyteto.app.ReservationTest.settle;
import static com.cyteto.app.ReservationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteto.stub.ShopApiServer;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** My reservations (ReserveListActivity, ReserveListDetailActivity). */
public class ReserveListTest extends AppTestBase {

    /**
     * The same first open day after today that ReservationTest books.
     */
    private final LocalDate day = ReservationTest.bookableDay();

    /** A reservation of this device for カット made on the server (as the reservation flow does). */
    private void book(String time, String staff, String options) throws Exception {
        // Menu 11 is カット; options is a comma list of option ids, and 0 is the no-extra-service
        // option.
        api("/api/reserve", "module=reservation&device_token=" + deviceToken() + "&menu_id=11&staff_id=" + staff
                + "&option_ids=" + options + "&day=" + day + "&time=" + time);
    }

    private JSONArray reservations() throws Exception {
        return api("/api/reserve", "module=list&device_token=" + deviceToken()).getJSONObject("response").getJSONArray("data");
    }

    /**
     * Looks rows up by reservation number, so the order of the list is never assumed; gives null
     * when no shown row has it.
     */
    private static View row(ListView list, String number) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.reserve_number).equals(number)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void restartServer() throws Exception {
        server.stop();
        server = new ShopApiServer(80, new File("stubs/shop_api_seed.json"));
        server.start();
        // Registers again because the new server only has the seed data.
        api("/api/app", "module=register&device_token=" + deviceToken());
    }

    private ReserveListDetailActivity detail(String number) throws Exception {
        return open(new Intent(app, ReserveListDetailActivity.class).putExtra("reservation_number", number));
    }

    @Test
    public void myReservationsListOpensTheDetailAndCancels() throws Exception {
        launch();
        book("10:00", "1", "0");
        // The second booking gets R00002 and carries two options.
        book("11:00", "2", "1,2");
        ReserveTopActivity top = start(ReserveTopActivity.class);
        click(top, R.id.reserve_top_btn_list);
        ActivityController<ReserveListActivity> controller = Robolectric.buildActivity(ReserveListActivity.class, nextStarted(top)).setup();
        ListView list = controller.get().findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 2);
        View row = row(list, "R00002");
        assertEquals(day + " 11:00", text(row, R.id.reserve_date));
        assertEquals("カット", text(row, R.id.reserve_menu));

        // performItemClick takes the adapter position, found as the first visible position plus
        // the row's child index.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        ReserveListDetailActivity detail = open(nextStarted(controller.get()));
        // Stopped as it would be behind the detail; restarting it later must reload the list.
        controller.pause().stop();
        TextView number = detail.findViewById(R.id.reserve_number);
        waitFor(() -> number.getText().length() > 0);
        assertEquals("R00002", number.getText().toString());
        assertEquals("カット", text(detail.getWindow().getDecorView(), R.id.reserve_menu));
        assertEquals("トリートメント\n炭酸スパ", text(detail.getWindow().getDecorView(), R.id.reserve_option));
        assertEquals("佐藤 太郎", text(detail.getWindow().getDecorView(), R.id.reserve_staff));
        assertEquals(day + " 11:00", text(detail.getWindow().getDecorView(), R.id.reserve_date));

        click(detail, R.id.reserve_btn_cancel);
        // The cancel click only asks; both reservations remain until OK.
        assertEquals(2, reservations().length());
        confirm();
        settle(detail::isFinishing);
        assertToast(detail, R.string.reserve_cancel_toast);
        assertEquals(1, reservations().length());
        // Only the first booking is left.
        assertEquals("R00001", reservations().getJSONObject(0).getString("reservation_number"));

        // Back on the list, the restart reloads it from the server without the cancelled row.
        controller.restart().resume();
        waitFor(() -> list.getChildCount() == 1);
        assertNull(row(list, "R00002"));
    }

    @Test
    public void aFailedListOffersRetryAndBack() throws Exception {
        launch();
        server.stop();
        ReserveListActivity list = start(ReserveListActivity.class);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog failed = latestDialog();
        restartServer();
        // Booked after the restart so the retried load finds exactly one row.
        book("10:00", "1", "0");
        confirm();
        ListView rows = list.findViewById(R.id.listview);
        waitFor(() -> rows.getChildCount() == 1);

        server.stop();
        ReserveListActivity again = start(ReserveListActivity.class);
        // Waits for a new failure dialog, not the earlier one.
        waitFor(() -> latestDialog() != failed && latestDialog().isShowing());
        back();
        // Back on a failed load closes the list.
        assertTrue(again.isFinishing());
    }

    @Test
    public void aFailedCancelOffersRetry() throws Exception {
        launch();
        book("10:00", "1", "0");
        ReserveListDetailActivity detail = detail("R00001");
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.reserve_number).equals("R00001"));
        server.stop();
        click(detail, R.id.reserve_btn_cancel);
        // Confirms the cancel while the server is down, so the request fails.
        confirm();
        AlertDialog asked = latestDialog();
        // settle waits past the delay for the failure dialog, which differs from the question just
        // answered.
        settle(() -> latestDialog() != asked && latestDialog().isShowing());
        assertFalse(detail.isFinishing());

        restartServer();
        // The fresh server has no reservations, so one is booked again for the retried cancel to
        // remove.
        book("10:00", "1", "0");
        // Retry, now with the server up.
        confirm();
        settle(detail::isFinishing);
        assertToast(detail, R.string.reserve_cancel_toast);
        assertEquals(0, reservations().length());
    }
}
