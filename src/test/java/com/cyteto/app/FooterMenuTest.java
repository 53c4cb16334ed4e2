/*
 * Checks the footer and options menu that the app's screens share. It covers which screen each
 * footer button and menu item starts, the unread-topic and reservation badges, and the dialogs
 * that guard reservations and outside actions. Most tests register through a first launch, start
 * screens directly and inspect the next started intent. Badge tests change server-side state (a
 * booked reservation, a read topic), then open a fresh screen and check its badges. Stopping and
 * restarting the server makes the reservation count request fail and recover.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Footer and options menu (AppBaseActivity) on every screen. */
public class FooterMenuTest extends AppTestBase {

    /**
     * Pops the next started intent and fails unless it targets the expected class. It returns the
     * intent so callers can read its extras or open it.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Books 10:00 on the next open day (Tuesday is closed) for this device. */
    private void book() throws Exception {
        // Starts from tomorrow so the slot lies in the future, and skips a Tuesday by one day; for
        // example, run on a Monday it books Wednesday.
        LocalDate day = LocalDate.now().plusDays(1);
        if (day.getDayOfWeek() == DayOfWeek.TUESDAY) {
            day = day.plusDays(1);
        }
        // A booking counts as made only when the response carries a non-empty reservation number.
        assertFalse(api("/api/reserve", "module=reservation&menu_id=11&staff_id=1&time=10:00&day=" + day + "&device_token=" + deviceToken())
                .getJSONObject("response").getJSONObject("data").getJSONObject("reserve_info").getString("reservation_number").isEmpty());
    }

    /**
     * True only when the new icon and the count label are both visible and the label shows exactly
     * the given count. Callers poll it with waitFor because the count is not there when the screen
     * opens.
     */
    private static boolean reservationBadge(Activity screen, String count) {
        TextView label = screen.findViewById(R.id.footer_reservation_new_cnt_label);
        return screen.findViewById(R.id.footer_reservation_newicon).getVisibility() == View.VISIBLE
                && label.getVisibility() == View.VISIBLE && label.getText().toString().equals(count);
    }

    @Test
    public void footerAndMenuReachEveryScreen() throws Exception {
        HomeTopActivity home = launchAndRegister();
        // The footer button for the screen being shown is disabled.
        assertFalse(home.findViewById(R.id.footer_btn_home).isEnabled());
        click(home, R.id.footer_btn_topics);
        TopicsListActivity topics = open(started(home, TopicsListActivity.class));

        click(topics, R.id.footer_btn_home);
        started(topics, HomeTopActivity.class);
        click(topics, R.id.footer_btn_shop);
        Intent shop = started(topics, HomePageActivity.class);
        // The shop button opens the web page screen with the shop URL and active tab "3".
        assertEquals(topics.getString(R.string.webview_url_shop), shop.getStringExtra("url"));
        assertEquals("3", shop.getStringExtra("active"));
        click(topics, R.id.footer_btn_stamp);
        started(topics, StampTableActivity.class);
        click(topics, R.id.footer_btn_reservation);
        started(topics, ReserveTopActivity.class);

        // the options menu offers the same screens, and a way back
        RoboMenu menu = new RoboMenu(topics);
        topics.onCreateOptionsMenu(menu);
        // Six items: the five screens looped over below plus the back item.
        assertEquals(6, menu.size());
        int[] items = {R.id.option_menu_01, R.id.option_menu_02, R.id.option_menu_03, R.id.option_menu_04, R.id.option_menu_05};
        Class<?>[] screens = {HomeTopActivity.class, TopicsListActivity.class, HomePageActivity.class, StampTableActivity.class, ReserveTopActivity.class};
        for (int i = 0; i < items.length; i++) {
            // items and screens are parallel arrays, so item i must start screens[i].
            shadowOf(topics).clickMenuItem(items[i]);
            started(topics, screens[i]);
        }
        shadowOf(topics).clickMenuItem(R.id.option_menu_back);
        // The back item finishes the screen instead of starting one.
        assertTrue(topics.isFinishing());
    }

    @Test
    public void badgesCountUnreadTopicsAndReservations() throws Exception {
        HomeTopActivity home = launchAndRegister();
        TextView topicsBadge = home.findViewById(R.id.footer_topics_new_cnt_label);
        assertEquals(View.VISIBLE, home.findViewById(R.id.footer_topics_newicon).getVisibility());
        // A fresh registration has three unread topics.
        assertEquals("3", topicsBadge.getText().toString());

        // a topic is read and a reservation made: the next screen shows both
        book();
        click(home, R.id.footer_btn_topics);
        TopicsListActivity topics = open(started(home, TopicsListActivity.class));
        // Opening the first topic marks it read, so the next screen's topics badge drops from 3 to
        // 2.
        shadowOf((ListView) topics.findViewById(R.id.listview)).performItemClick(0);
        open(started(topics, TopicsDetailActivity.class));
        StampTableActivity stamps = start(StampTableActivity.class);
        assertEquals("2", ((TextView) stamps.findViewById(R.id.footer_topics_new_cnt_label)).getText().toString());
        // The reservation badge counts the one booking made above.
        waitFor(() -> reservationBadge(stamps, "1"));
    }

    @Test
    public void aFailedReservationCountToastsOnceUntilASuccess() throws Exception {
        launchAndRegister();
        book();
        TopicsListActivity before = start(TopicsListActivity.class);
        // The count of 1 is confirmed before the server is stopped, so the later badge shows a
        // recovery and not a stale view.
        waitFor(() -> reservationBadge(before, "1"));

        server.stop();
        start(TopicsListActivity.class);
        // With the server down, the count request fails and a toast reports it.
        waitFor(() -> before.getString(R.string.reserve_not_get_count_toast).equals(latestToast()));
        // Toast total after the first failure; the second failing start and the recovering start
        // must add none.
        int toasts = ShadowToast.shownToastCount();
        start(TopicsListActivity.class);
        server.start();
        TopicsListActivity after = start(TopicsListActivity.class);
        waitFor(() -> reservationBadge(after, "1"));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // after a success the next failure is told again
        server.stop();
        start(TopicsListActivity.class);
        // Exactly one more toast: a success lets the next failure be reported once again.
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
    }

    @Test
    public void reservationAsksForTheCustomerFormFirst() throws Exception {
        grantPermissions();
        launch(); // first launch, form left unsaved
        TopicsListActivity topics = start(TopicsListActivity.class);
        // The footer button and menu item 5 must raise the same prompt, so the loop runs the same
        // checks for each trigger.
        Runnable[] triggers = {() -> click(topics, R.id.footer_btn_reservation), () -> shadowOf(topics).clickMenuItem(R.id.option_menu_05)};
        for (Runnable trigger : triggers) {
            // Toasts and pending started activities from the previous pass are cleared so each
            // pass sees only its own.
            ShadowToast.reset();
            shadowOf(app).clearNextStartedActivities();
            trigger.run();
            assertEquals(topics.getString(R.string.dialog_message_custom), shadowOf(latestDialog()).getMessage().toString());
            latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The main looper is idled so work queued by the click runs before the toast check.
            shadowOf(Looper.getMainLooper()).idle();
            assertToast(topics, R.string.dialog_message_reserve_toast);
            // Declining starts nothing.
            assertNull(shadowOf(topics).getNextStartedActivity());

            trigger.run();
            confirm();
            // Accepting starts the customer form for a result with request code 0.
            IntentForResult form = shadowOf(topics).getNextStartedActivityForResult();
            assertEquals(CustomerAttributeActivity.class.getName(), form.intent.getComponent().getClassName());
            assertEquals(0, form.requestCode);
        }
    }

    @Test
    public void helperDialogsDialFindTheShopAndOpenTheBrowser() throws Exception {
        Intent intent = new Intent(app, HomePageActivity.class).putExtra("url", "http://localhost/web/shop").putExtra("active", "3");
        HomePageActivity page = Robolectric.buildActivity(HomePageActivity.class, intent).setup().get();
        page.telDialog();
        // Without an argument, the dial dialog's message starts with the default phone number
        // resource, and that number is dialed.
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(page.getString(R.string.tel_no)));
        confirm();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:03-0000-0000", dial.getDataString());
        // A number passed in replaces the default.
        page.telDialog("0312345678");
        confirm();
        assertEquals("tel:0312345678", shadowOf(page).getNextStartedActivity().getDataString());

        // without the map app its store page opens, with it the address
        page.accessDialog();
        confirm();
        // With no map app installed, its store listing opens instead.
        assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(page).getNextStartedActivity().getDataString());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        page.accessDialog();
        confirm();
        // Once the map package is installed, the default address resource is sent as a geo query;
        // a place name passed in replaces it.
        assertEquals("geo:0,0?q=" + page.getString(R.string.address), shadowOf(page).getNextStartedActivity().getDataString());
        page.accessDialog("東京駅");
        confirm();
        assertEquals("geo:0,0?q=東京駅", shadowOf(page).getNextStartedActivity().getDataString());

        // openWeb shows the given message and, on confirmation, views the given URL.
        page.openWeb("http://localhost/web/line", "LINEを開きますか？");
        assertEquals("LINEを開きますか？", shadowOf(latestDialog()).getMessage().toString());
        confirm();
        assertEquals("http://localhost/web/line", shadowOf(page).getNextStartedActivity().getDataString());
    }
}
