/*
 * Drives the reservation screens against the stub shop API. Each test starts ReserveActivity at
 * one of its first steps (menu, calendar or staff), or comes in through the home and top screens.
 * It then walks the fragments by clicking rows and the next button, and checks the confirm and
 * complete pages and the server's own reservation list. The mutable field day is the date that
 * walk, cell, position and the expected texts all read, so a test that reassigns it changes every
 * later step. Failures are produced by stopping the server and starting a new one from the seed
 * file.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteto.stub.ShopApiServer;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Reservation (ReserveTopActivity, ReserveActivity and its fragments). */
public class ReservationTest extends AppTestBase {

    /** The first day after today the shop is open (closed on Tuesdays). */
    static LocalDate bookableDay() {
        // Starts from tomorrow, so today's passing hours never matter; if tomorrow is a Tuesday
        // the next day is taken, e.g. run on a Monday it gives the Wednesday.
        LocalDate day = LocalDate.now().plusDays(1);
        return day.getDayOfWeek() == DayOfWeek.TUESDAY ? day.plusDays(1) : day;
    }

    /**
     * Read at call time by walk, cell and position; two tests reassign it midway, and those
     * helpers then target the new date.
     */
    private LocalDate day = bookableDay();

    private static LocalDate dayOfNextMonth() {
        // The first of next month, or the 2nd when the first is a Tuesday; it is never in the
        // current month, so reaching it always takes the next-month button.
        LocalDate day = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        return day.getDayOfWeek() == DayOfWeek.TUESDAY ? day.plusDays(1) : day;
    }

    private static Fragment current(ReserveActivity a) {
        // Idles first so pending fragment transactions are committed; otherwise findFragmentById
        // can still return the previous step.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper 2 s at a time (the app delays results by 2000 ms) until the condition holds. */
    static void settle(BooleanSupplier condition) {
        // Each poll advances the clock by 2 s, so a result the app posts with a 2000 ms delay is
        // delivered by the first poll after it is posted.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return condition.getAsBoolean();
        });
    }

    private ReserveActivity reserve(String start) throws Exception {
        return open(new Intent(app, ReserveActivity.class).putExtra("start_fragment", start));
    }

    private ActivityController<ReserveActivity> reserveController(String start, Bundle state) {
        Intent intent = new Intent(app, ReserveActivity.class).putExtra("start_fragment", start);
        ActivityController<ReserveActivity> c = Robolectric.buildActivity(ReserveActivity.class, intent);
        // setup() runs the activity up to resumed; with a state bundle it is created as after its
        // process was gone, which the restore test relies on.
        return state == null ? c.setup() : c.setup(state);
    }

    private static void next(ReserveActivity a) {
        current(a).getView().findViewById(R.id.reserve_btn_next).performClick();
    }

    private static void goBack(ReserveActivity a) {
        current(a).getView().findViewById(R.id.reserve_btn_back).performClick();
    }

    /**
     * Walks the steps in the order given: on each, next without a choice gives its toast, then the
     * rows (menu カット, the options, the day, the time, the staff) are clicked and next goes on.
     */
    private void walk(ReserveActivity a, String time, String staff, String options, Class<?>... steps) {
        // Each step is seen twice around the first next click: staying on the same fragment with
        // its toast proves the step blocks without a choice.
        for (Class<?> step : steps) {
            Fragment f = current(a);
            assertEquals(step, f.getClass());
            View v = f.getView();
            ViewGroup rows = v.findViewById(R.id.radio_group);
            GridView grid = v.findViewById(R.id.calendarGridView);
            // The calendar step has a grid and no radio group, the others the reverse, so the wait
            // is on whichever the step has, until its items are loaded.
            waitFor(() -> (grid != null ? grid : rows).getChildCount() > 0);
            if (grid != null) {
                // The calendar opens on the current month; one next-month click is made for any
                // other month, so day may be at most one month ahead.
                if (!YearMonth.from(day).equals(YearMonth.now())) {
                    v.findViewById(R.id.next_month).performClick();
                }
                // Waits until the grid has redrawn for the shown month with the day's cell.
                waitFor(() -> cell(grid) != null);
            }
            v.findViewById(R.id.reserve_btn_next).performClick();
            assertEquals(step, current(a).getClass());
            if (step == ReserveMenuFragment.class) {
                assertToast(a, R.string.no_select_menu);
                assertFalse(rows.findViewWithTag("22").isClickable()); // not taken at the moment
                // Menu 11 is the one the confirm and complete pages later show as カット.
                rows.findViewWithTag("11").performClick();
            } else if (step == ReserveOptionFragment.class) {
                assertToast(a, R.string.no_select_option);
                // options is a comma list of row tags clicked in order; e.g. "0,1,2" ticks the
                // no-extra-service row and then two others, and the test later expects only two
                // options, so row 0 gets unticked.
                for (String id : options.split(",")) {
                    rows.findViewWithTag(id).performClick();
                }
            } else if (step == ReserveCalendarFragment.class) {
                assertToast(a, R.string.no_select_day);
                // The day's adapter position must be enabled, i.e. bookable, before it is clicked.
                int p = position(grid);
                assertTrue(grid.getAdapter().isEnabled(p));
                // Passes the shown cell so the item click listener receives the actual view at
                // that position.
                grid.performItemClick(cell(grid), p, 0);
            } else if (step == ReserveTimeTableFragment.class) {
                assertToast(a, R.string.no_select_time);
                rows.findViewWithTag(time).performClick();
            } else {
                assertToast(a, R.string.no_select_staff);
                rows.findViewWithTag(staff).performClick();
            }
            // The second click moves on; the next iteration asserts the fragment it reached.
            v.findViewById(R.id.reserve_btn_next).performClick();
        }
    }

    /** The shown cell of the chosen day, or null while it isn't there. */
    private View cell(GridView grid) {
        int p = position(grid);
        // getChildAt indexes visible children, so the adapter position is shifted by the first
        // visible one; a position of -1 means the day is not in the shown month.
        View cell = p < 0 ? null : grid.getChildAt(p - grid.getFirstVisiblePosition());
        TextView text = cell == null ? null : cell.findViewById(R.id.day_text);
        // The cell counts only when its day_text is shown and reads the day of month, e.g. "5" for
        // the 5th, which rejects a cell still bound to another month after a switch.
        return text != null && text.isShown() && text.getText().toString().equals(String.valueOf(day.getDayOfMonth())) ? cell : null;
    }

    private int position(GridView grid) {
        ReserveCalendarFragment.CalendarAdapter cal = (ReserveCalendarFragment.CalendarAdapter) grid.getAdapter();
        for (int p = 0; p < cal.getCount(); p++) {
            // LocalDate.toString() gives ISO yyyy-MM-dd, so the adapter's getDate must return that
            // form to match.
            if (cal.getDate(p).equals(day.toString())) {
                return p;
            }
        }
        return -1;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** On the confirm page once the server said yes: execute, OK; returns the complete page. */
    private View execute(ReserveActivity a) {
        assertEquals(ReserveConfirmFragment.class, current(a).getClass());
        View confirm = current(a).getView();
        // Execute only becomes visible once the server has accepted the slot, so the click waits
        // for it.
        waitFor(() -> confirm.findViewById(R.id.reserve_btn_execute).getVisibility() == View.VISIBLE);
        confirm.findViewById(R.id.reserve_btn_execute).performClick();
        confirm();
        // Uses settle because the reservation result arrives after the app's 2000 ms delay.
        settle(() -> current(a) instanceof ReserveCompleteFragment);
        assertToast(a, R.string.reserve_finish_toast);
        return current(a).getView();
    }

    static void back() {
        // Presses the negative button of the latest dialog, then idles so its handler (step back
        // or finish) has run before the caller asserts.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray reservations() throws Exception {
        // Asks the server directly, so the counts do not depend on what the app's screens show.
        return api("/api/reserve", "module=list&device_token=" + deviceToken()).getJSONObject("response").getJSONArray("data");
    }

    @Test
    public void menuStartFromHomeReservesAndTheReservationIsInMyReservations() throws Exception {
        // Enters from home and the reservation top screen, so the intents those screens start are
        // checked as well.
        HomeTopActivity home = launchAndRegister();
        click(home, R.id.top_middle_btn_reservation);
        ReserveTopActivity top = open(nextStarted(home));
        click(top, R.id.reserve_top_btn_menu);
        ReserveActivity a = open(nextStarted(top));

        walk(a, "10:00", "1", "1", ReserveMenuFragment.class, ReserveOptionFragment.class,
                ReserveCalendarFragment.class, ReserveTimeTableFragment.class, ReserveStaffFragment.class);
        assertEquals(ReserveConfirmFragment.class, current(a).getClass());
        View confirm = current(a).getView();
        assertEquals("カット", text(confirm, R.id.confirm_menu));
        assertEquals("トリートメント", text(confirm, R.id.confirm_option));
        assertEquals("山田 花子", text(confirm, R.id.confirm_staff));
        // The confirm and complete pages join date and time with an ideographic space, while the
        // list checked at the end uses an ASCII space.
        assertEquals(day + "　10:00", text(confirm, R.id.confirm_date));

        View complete = execute(a);
        // The first reservation made on the seed data is numbered R00001.
        assertEquals("R00001", text(complete, R.id.reserve_number));
        assertEquals("カット", text(complete, R.id.reserve_menu));
        assertEquals("トリートメント", text(complete, R.id.reserve_option));
        assertEquals("山田 花子", text(complete, R.id.reserve_staff));
        assertEquals(day + "　10:00", text(complete, R.id.reserve_date));
        complete.findViewById(R.id.reserve_btn_back).performClick();
        // The complete page's back finishes ReserveActivity, leaving the top screen from which the
        // list is opened.
        assertTrue(a.isFinishing());

        click(top, R.id.reserve_top_btn_list);
        ReserveListActivity list = open(nextStarted(top));
        ListView rows = list.findViewById(R.id.listview);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("R00001", text(rows.getChildAt(0), R.id.reserve_number));
        assertEquals(day + " 10:00", text(rows.getChildAt(0), R.id.reserve_date));
        assertEquals("カット", text(rows.getChildAt(0), R.id.reserve_menu));
    }

    @Test
    public void calendarAndStaffStartsGoThroughEveryStepAndTheCompletePageCancels() throws Exception {
        launch();
        ReserveActivity byCalendar = reserve("calendar");
        walk(byCalendar, "11:00", "2", "1", ReserveCalendarFragment.class, ReserveTimeTableFragment.class,
                ReserveStaffFragment.class, ReserveMenuFragment.class, ReserveOptionFragment.class);
        View complete = execute(byCalendar);
        assertEquals("佐藤 太郎", text(complete, R.id.reserve_staff));
        assertEquals(day + "　11:00", text(complete, R.id.reserve_date));
        // Counted on the server before cancelling, so the later 0 proves the cancel removed it.
        assertEquals(1, reservations().length());
        complete.findViewById(R.id.reserve_btn_cancel).performClick();
        confirm();
        // settle, since the cancel result also arrives after the delay.
        settle(byCalendar::isFinishing);
        assertToast(byCalendar, R.string.reserve_cancel_toast);
        assertEquals(0, reservations().length());

        // a day of next month (through the next-month button); "no additional service" is unticked
        // when another option is picked
        day = dayOfNextMonth();
        ReserveActivity byStaff = reserve("staff");
        walk(byStaff, "12:00", "3", "0,1,2", ReserveStaffFragment.class, ReserveMenuFragment.class,
                ReserveOptionFragment.class, ReserveCalendarFragment.class, ReserveTimeTableFragment.class);
        assertEquals("トリートメント\n炭酸スパ", text(current(byStaff).getView(), R.id.confirm_option));
        complete = execute(byStaff);
        assertEquals("鈴木 一郎", text(complete, R.id.reserve_staff));
        // The server stores date and time joined by an ASCII space.
        assertEquals(day + " 12:00", reservations().getJSONObject(0).getString("reserved_at"));
        // Row 0 was unticked by picking 1 and 2, so only two options were sent.
        assertEquals(2, reservations().getJSONObject(0).getJSONArray("options").length());
    }

    @Test
    public void theCalendarLaysOutEveryCell() throws Exception {
        launch();
        ReserveActivity a = reserve("calendar");
        View v = current(a).getView();
        GridView week = v.findViewById(R.id.weekGridView);
        GridView days = v.findViewById(R.id.calendarGridView);
        waitFor(() -> days.getChildCount() > 0);
        // One header cell for each weekday.
        assertEquals(7, week.getChildCount());
        // Every adapter item has a laid-out child, so none of the month's cells are scrolled out
        // of view.
        assertEquals(days.getAdapter().getCount(), days.getChildCount());
        for (GridView grid : new GridView[]{week, days}) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                assertTrue(grid.getChildAt(i).getHeight() > 0);
            }
        }
        int rows = days.getChildCount() / 7;
        // The grid is tall enough for all full rows; e.g. 35 cells make 5 rows of the first cell's
        // height.
        assertTrue(days.getHeight() >= rows * days.getChildAt(0).getHeight());
    }

    @Test
    public void aSlotTakenMeanwhileShowsTheServerMessageAndNoExecuteButton() throws Exception {
        launch();
        ReserveActivity a = reserve("calendar");
        walk(a, "10:00", "1", "1", ReserveCalendarFragment.class, ReserveTimeTableFragment.class, ReserveStaffFragment.class);
        // someone else books the same slot with the same staff before this user goes on
        api("/api/app", "module=register&device_token=other");
        // Menu 12 differs from this user's 11; what collides is staff 1 at the same day and 10:00.
        api("/api/reserve", "module=reservation&device_token=other&menu_id=12&option_ids=0&staff_id=1&day=" + day + "&time=10:00");
        // Continues the same activity from the menu step, so the confirm page checks the slot
        // after it was taken.
        walk(a, "10:00", "1", "1", ReserveMenuFragment.class, ReserveOptionFragment.class);

        assertEquals(ReserveConfirmFragment.class, current(a).getClass());
        View confirm = current(a).getView();
        TextView message = confirm.findViewById(R.id.reserve_confirm_txt);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("この日時はすでに予約が入っています", message.getText().toString());
        // A refused slot leaves no way to execute.
        assertEquals(View.GONE, confirm.findViewById(R.id.reserve_btn_execute).getVisibility());
    }

    @Test
    public void aFailedRequestOffersRetryAndBack() throws Exception {
        launch();
        // Stopped before opening, so the menu load fails and shows the retry dialog.
        server.stop();
        ReserveActivity a = reserve("menu");
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        ViewGroup rows = current(a).getView().findViewById(R.id.radio_group);
        // A fresh server from the seed, so the retry loads the three seed menus.
        server = new ShopApiServer(80, new File("stubs/shop_api_seed.json"));
        server.start();
        confirm();
        waitFor(() -> rows.getChildCount() == 3);

        // back from a later step returns to the one before; back from the first closes
        server.stop();
        rows.findViewWithTag("11").performClick();
        // With the server down again, next still switches to the options step, whose load then
        // fails.
        current(a).getView().findViewById(R.id.reserve_btn_next).performClick();
        AlertDialog menuDialog = latestDialog();
        // Waits for a dialog other than the one from the menu failure, i.e. the options failure.
        waitFor(() -> latestDialog() != menuDialog && latestDialog().isShowing());
        assertTrue(current(a) instanceof ReserveOptionFragment);
        AlertDialog optionDialog = latestDialog();
        back();
        assertTrue(current(a) instanceof ReserveMenuFragment);
        assertFalse(a.isFinishing());
        // Back to the menu step reloads it, which fails too and shows a new dialog; back there
        // finishes the activity.
        waitFor(() -> latestDialog() != optionDialog && latestDialog().isShowing());
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theCalendarKeepsPastDaysClosedWhenRedrawnAndItsMonthWhenRestored() throws Exception {
        launch();
        ActivityController<ReserveActivity> c = reserveController("calendar", null);
        GridView grid = current(c.get()).getView().findViewById(R.id.calendarGridView);
        waitFor(() -> grid.getChildCount() > 0);
        // a day before today in this month, drawn again: still closed, with no status shown
        if (LocalDate.now().getDayOfMonth() > 1) {
            day = LocalDate.now().minusDays(1);
            // day is now yesterday; its position is read before the redraw.
            int p = position(grid);
            grid.invalidateViews();
            // Idles briefly so the redrawn cells are bound before their state is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(grid.getAdapter().isEnabled(p));
            assertEquals(View.INVISIBLE, grid.getChildAt(p - grid.getFirstVisiblePosition())
                    .findViewById(R.id.day_status).getVisibility());
        }

        // a day of next month picked, then the screen restored (the app's process had gone): that month is shown
        day = dayOfNextMonth();
        current(c.get()).getView().findViewById(R.id.next_month).performClick();
        waitFor(() -> cell(grid) != null);
        grid.performItemClick(cell(grid), position(grid), 0);
        Bundle state = new Bundle();
        // Saves the state and builds a new activity from it, as after the process was gone.
        c.saveInstanceState(state);
        View restored = current(reserveController("calendar", state).get()).getView();
        // The month title is year, 年, a space, the month number without padding and 月, built from
        // day.
        assertEquals(day.getYear() + "年 " + day.getMonthValue() + "月", text(restored, R.id.calendar_month));
        GridView again = restored.findViewById(R.id.calendarGridView);
        waitFor(() -> cell(again) != null);
    }

    @Test
    public void aRetryAfterAFailedCheckChecksAgainAndBooksNothing() throws Exception {
        launch();
        ReserveActivity a = reserve("calendar");
        walk(a, "10:00", "1", "1", ReserveCalendarFragment.class, ReserveTimeTableFragment.class,
                ReserveStaffFragment.class, ReserveMenuFragment.class);
        ViewGroup rows = current(a).getView().findViewById(R.id.radio_group);
        waitFor(() -> rows.getChildCount() > 0);
        rows.findViewWithTag("1").performClick();
        // The server is stopped just before next, so the confirm page's slot check fails.
        server.stop();
        next(a);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        server = new ShopApiServer(80, new File("stubs/shop_api_seed.json"));
        server.start();
        // The new server holds only seed data, so the device token is registered again before the
        // retry.
        api("/api/app", "module=register&device_token=" + deviceToken());
        confirm();
        View confirm = current(a).getView();
        waitFor(() -> confirm.findViewById(R.id.reserve_btn_execute).getVisibility() == View.VISIBLE);
        // The retry only checked the slot again; no reservation was made.
        assertEquals(0, reservations().length());
    }

    @Test
    public void aStoredChoiceMissingFromTheRowsGivesWayToTheClickedRow() throws Exception {
        launch();
        // a menu id left from a run of the app that ended without leaving the screen
        app.getSharedPreferences("reserve_params", Context.MODE_PRIVATE).edit().putString("menu_id", "99").commit();
        ActivityController<ReserveActivity> byMenu = reserveController("menu", null);
        ViewGroup menus = current(byMenu.get()).getView().findViewById(R.id.radio_group);
        waitFor(() -> menus.getChildCount() == 3);
        menus.findViewWithTag("11").performClick();
        // The clicked row replaces the stored id that matched no row.
        assertEquals("11", app.getSharedPreferences("reserve_params", Context.MODE_PRIVATE).getString("menu_id", ""));
        // Destroyed so the following activity is the only one open.
        byMenu.pause().stop().destroy();

        // the staff chosen for a slot is booked by someone else meanwhile, and the user comes back
        ReserveActivity a = reserve("calendar");
        walk(a, "10:00", "1", "1", ReserveCalendarFragment.class, ReserveTimeTableFragment.class, ReserveStaffFragment.class);
        api("/api/app", "module=register&device_token=other");
        api("/api/reserve", "module=reservation&device_token=other&menu_id=12&option_ids=0&staff_id=1&day=" + day + "&time=10:00");
        // After walk the menu step is shown; back returns to the staff step, whose rows are
        // reloaded after staff 1 was taken.
        goBack(a);
        ViewGroup staff = current(a).getView().findViewById(R.id.radio_group);
        waitFor(() -> staff.getChildCount() > 0);
        staff.findViewWithTag("2").performClick();
        // The newly clicked staff replaces the stored one.
        assertEquals("2", app.getSharedPreferences("reserve_params", Context.MODE_PRIVATE).getString("staff_id", ""));
    }

    /** A step's request fails only after the user has left that step: nothing is shown for it. */
    @Test
    public void aRequestFailingAfterItsStepIsLeftShowsNothing() throws Exception {
        launch();
        // Queues AsyncTasks until runAll, so the test decides when each request runs relative to
        // navigation.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        // back from the options before they come: only the menus' own failure is shown
        ActivityController<ReserveActivity> c = reserveController("menu", null);
        ReserveActivity a = c.get();
        // Runs the menu load so its rows can appear.
        requests.runAll();
        ViewGroup rows = current(a).getView().findViewById(R.id.radio_group);
        waitFor(() -> rows.getChildCount() == 3);
        rows.findViewWithTag("11").performClick();
        next(a);
        assertTrue(current(a) instanceof ReserveOptionFragment);
        server.stop();
        goBack(a);
        assertTrue(current(a) instanceof ReserveMenuFragment);
        // Runs the queued options request after its step was left and the server went down,
        // together with the menu reload started by going back.
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestDialog().isShowing());
        AlertDialog shown = latestDialog();

        // retry, and the screen closes before the answer; so for the other first steps
        confirm();
        c.pause().stop().destroy();
        for (String start : new String[]{"staff", "calendar"}) {
            // Opening and destroying the other first steps queues their loads for requests that
            // must show nothing either.
            reserveController(start, null).pause().stop().destroy();
        }
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog was added, so the latest is still the one shown before.
        assertEquals(shown, latestDialog());

        // back from the times before they come
        server = new ShopApiServer(80, new File("stubs/shop_api_seed.json"));
        server.start();
        // A new calendar activity on the new server; its load runs at the next runAll.
        a = reserveController("calendar", null).get();
        requests.runAll();
        GridView grid = current(a).getView().findViewById(R.id.calendarGridView);
        if (!YearMonth.from(day).equals(YearMonth.now())) {
            current(a).getView().findViewById(R.id.next_month).performClick();
            requests.runAll();
        }
        waitFor(() -> cell(grid) != null);
        grid.performItemClick(cell(grid), position(grid), 0);
        // Next queues the time table request; the server is stopped and the user goes back before
        // it runs.
        next(a);
        assertTrue(current(a) instanceof ReserveTimeTableFragment);
        server.stop();
        goBack(a);
        assertTrue(current(a) instanceof ReserveCalendarFragment);
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the calendar's own reload failure shows a new dialog.
        assertTrue(latestDialog() != shown && latestDialog().isShowing());
    }
}
