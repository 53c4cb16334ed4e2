/*
 * Tests the home screen after registration: the member id label, the image slider and its dots,
 * the buttons that open web pages and other screens, the reservation prompt, sharing, the user
 * menu and the back key. shows() and settle() are static so other test classes can use them: one
 * compares drawables by constant state, the other waits for queued AsyncTasks. Tests that remove
 * stored data delete image files or tblAppManasys rows by type, then start home again to check the
 * fallback.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Home (HomeTopActivity). */
public class HomeTopTest extends AppTestBase {

    /**
     * Compares ConstantState objects, which drawables loaded from one resource share, so a view is
     * matched to a resource id without comparing pixels.
     */
    static boolean shows(ImageView view, int drawableId) {
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(drawableId).getConstantState();
    }

    /** The slider makes every page at once (two at most), in page order. */
    private static ImageView page(ViewPager pager, int position) {
        return pager.getChildAt(position).findViewById(R.id.top_main);
    }

    /** Lets the requests that screens started finish here (AsyncTasks run one after another). */
    static void settle() {
        // Because AsyncTasks run one after another, every task started before this empty one has
        // also finished once it reports FINISHED.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Checks there are exactly count dots and that only the one at active uses the active
     * drawable; for example, active 1 of 2 expects off, then on.
     */
    private static void assertActiveDot(HomeTopActivity home, int active, int count) {
        LinearLayout dots = home.findViewById(R.id.pagecontrol);
        assertEquals(count, dots.getChildCount());
        for (int i = 0; i < count; i++) {
            assertEquals(i == active, shows((ImageView) dots.getChildAt(i), R.drawable.top_ctl_active));
        }
    }

    @Test
    public void homeShowsTheUserAndSlidesTheDownloadedImages() throws Exception {
        HomeTopActivity home = launchAndRegister();
        assertEquals("ユーザーID：M000001", ((TextView) home.findViewById(R.id.customer_id)).getText().toString());

        // one page per stored top image (the 320x180 downloads), laid out with a height
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // A positive height shows the pager was measured, not just created.
        assertTrue(pager.getHeight() > 0);
        // A bitmap height of 180 shows each page holds a downloaded image rather than the bundled
        // drawable.
        assertEquals(180, ((BitmapDrawable) page(pager, 0).getDrawable()).getBitmap().getHeight());
        assertEquals(180, ((BitmapDrawable) page(pager, 1).getDrawable()).getBitmap().getHeight());
        assertActiveDot(home, 0, 2);

        // the slider turns the page by itself and the dots follow, then it wraps round
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of looper time turn the slider once; on two pages a second ten wraps it from
        // 1 back to 0.
        assertEquals(1, pager.getCurrentItem());
        assertActiveDot(home, 1, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, pager.getCurrentItem());
        assertActiveDot(home, 0, 2);

        click(home, R.id.top_middle_btn_coupon);
        CouponActivity coupons = open(nextStarted(home));
        // The coupon button opens a coupon screen that stays open.
        assertFalse(coupons.isFinishing());
    }

    @Test
    public void withoutStoredImagesTheBundledImageShows() throws Exception {
        launchAndRegister();
        // the downloads are gone, then the top image rows too
        for (int step = 0; step < 2; step++) {
            if (step == 0) {
                app.deleteFile("301.png");
            } else {
                SQLiteDBHelper.getInstance(app).getWritableDatabase().delete("tblAppManasys", "type=?", new String[]{"2"});
            }
            HomeTopActivity home = start(HomeTopActivity.class);
            ViewPager pager = home.findViewById(R.id.pager);
            assertEquals(1, pager.getAdapter().getCount());
            assertTrue(shows(page(pager, 0), R.drawable.top_main_01));
            // A single page gets no dots.
            assertEquals(0, ((LinearLayout) home.findViewById(R.id.pagecontrol)).getChildCount());
        }
    }

    @Test
    public void withoutACustomerRowHomeStillOpens() throws Exception {
        launchAndRegister();
        // Deletes the type 5 customer row.
        SQLiteDBHelper.getInstance(app).getWritableDatabase().delete("tblAppManasys", "type=?", new String[]{"5"});
        HomeTopActivity home = start(HomeTopActivity.class);
        // Home's requests are allowed to finish so the toast check sees their result.
        settle();
        assertToast(home, R.string.no_topics_message);
        assertFalse(home.isFinishing());
    }

    @Test
    public void buttonsOpenTheirPages() throws Exception {
        HomeTopActivity home = launchAndRegister();
        // buttons, urls and active are parallel arrays: button i must open urls[i] with tab code
        // active[i].
        int[] buttons = {R.id.top_middle_btn_menu, R.id.top_middle_btn_gallery, R.id.top_middle_btn_instagram, R.id.top_middle_btn_website};
        int[] urls = {R.string.webview_url_menu, R.string.webview_url_gallery, R.string.webview_url_instagram, R.string.webview_url_homepage};
        String[] active = {"1", "5", "2", "0"};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            Intent web = shadowOf(home).getNextStartedActivity();
            assertEquals(HomePageActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(home.getString(urls[i]), web.getStringExtra("url"));
            assertEquals(active[i], web.getStringExtra("active"));
        }
        click(home, R.id.top_middle_btn_reservation);
        assertEquals(ReserveTopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.customer_attribute);
        assertEquals(CustomerAttributeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the privacy page (with the shop id) and the LINE page open in the browser after a question
        click(home, R.id.privacy_link);
        confirm();
        // The privacy URL carries the language and the shop id as query parameters.
        assertEquals("http://localhost/web/privacy?lang=ja&id=1001", shadowOf(home).getNextStartedActivity().getDataString());
        click(home, R.id.top_middle_btn_line);
        confirm();
        Intent line = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals(home.getString(R.string.webview_url_line), line.getDataString());
    }

    @Test
    public void reservationAsksForTheCustomerFormFirst() throws Exception {
        grantPermissions();
        launch(); // first launch, form left unsaved
        HomeTopActivity home = start(HomeTopActivity.class);
        click(home, R.id.top_middle_btn_reservation);
        // With the form unsaved after the first launch, reservation first asks for the customer
        // form.
        assertEquals(home.getString(R.string.dialog_message_custom), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertToast(home, R.string.dialog_message_reserve_toast);
        // Declining shows a toast and starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        click(home, R.id.top_middle_btn_reservation);
        confirm();
        // Accepting starts the form for a result with request code 0.
        IntentForResult form = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CustomerAttributeActivity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(0, form.requestCode);
    }

    @Test
    public void sharingNeedsTheAppElseSaysItIsMissing() throws Exception {
        HomeTopActivity home = launchAndRegister();
        int[] buttons = {R.id.friend_bn_line, R.id.friend_bn_facebook, R.id.friend_bn_twitter};
        // buttons and packages are parallel arrays for the three sharing apps.
        String[] packages = {"jp.naver.line.android", "com.facebook.katana", "com.twitter.android"};
        for (int button : buttons) {
            ShadowToast.reset();
            click(home, button);
            // With none of the apps installed, each button only shows a toast saying the app is
            // missing.
            assertToast(home, R.string.not_install_package);
        }
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        click(home, R.id.friend_bn_line);
        confirm();
        // The first app is opened through its own URI scheme with the message in the path.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("line://msg/text/"));
        // The other two get an ACTION_SEND aimed at their package, with text that includes the
        // introduction URL.
        for (int i = 1; i < 3; i++) {
            click(home, buttons[i]);
            confirm();
            Intent share = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(packages[i], share.getPackage());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.introduction_url)));
        }
        click(home, R.id.friend_bn_mail);
        confirm();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Mail uses a bare mailto: URI with the mail title as subject.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(home.getString(R.string.mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void userMenuOpensAndClosesAndBackTwiceLeaves() throws Exception {
        HomeTopActivity home = launchAndRegister();
        View menu = home.findViewById(R.id.user_menu_layout);
        ImageView arrow = home.findViewById(R.id.yajirushi);
        click(home, R.id.user_menu_btn);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The arrow points up while the menu is open and down when it is closed.
        assertTrue(shows(arrow, R.drawable.yajirushi_mark_ue));
        click(home, R.id.user_menu_btn);
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(shows(arrow, R.drawable.yajirushi_mark_shita));

        // back once warns; after two seconds it warns again; twice in a row leaves
        home.onBackPressed();
        assertToast(home, R.string.app_close_message);
        assertFalse(home.isFinishing());
        // Two seconds of looper time expire the first press, so the next press warns again instead
        // of leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // A second press inside the window finishes home.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // above another screen, back just returns to it
        HomeTopActivity above = start(HomeTopActivity.class);
        // When home is not the task root, back finishes it at once with no warning toast.
        shadowOf(above).setIsTaskRoot(false);
        ShadowToast.reset();
        above.onBackPressed();
        assertTrue(above.isFinishing());
        assertNull(latestToast());
    }
}
