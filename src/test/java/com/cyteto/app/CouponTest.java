/*
 * Robolectric tests of the coupon screen. Each test starts from a registered first launch and then
 * opens CouponActivity, either from the home button or directly. They control which coupons appear
 * by writing coupon ids into the used_coupon preferences, which the screen reads to hide those
 * coupons. One test deletes local tblAppManasys rows of type 0 to check that tapping the logo
 * restarts the screen with the coupons reloaded. The assertions cover page count and content,
 * arrow visibility, the two-step use dialog and the message shown when every coupon is used.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

/** Coupons. */
public class CouponTest extends AppTestBase {

    /** The page the pager shows: the one laid out at the current item's offset. */
    private static View page(CouponActivity c) {
        // ViewPager lays pages side by side at their position times the pager width, so the child
        // whose left edge equals currentItem × width is the visible one. For example, item 1 on a
        // 480 px pager sits at left 480.
        WrapContentViewPager pager = c.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (v.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return v;
            }
        }
        throw new AssertionError("no current page");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String dialogMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    private void markUsed(String... ids) {
        for (String id : ids) {
            // Each id is stored with the value 1 and committed at once, so an activity started
            // afterwards already sees it.
            app.getSharedPreferences("used_coupon", 0).edit().putInt(id, 1).commit();
        }
    }

    @Test
    public void usingACouponTakesTwoConfirmationsAndRemovesIt() throws Exception {
        // the user taps the arrows: a touch puts the window in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        HomeTopActivity home = launchAndRegister();
        click(home, R.id.top_middle_btn_coupon);
        CouponActivity coupons = open(nextStarted(home));
        WrapContentViewPager pager = coupons.findViewById(R.id.pager);
        // Three coupons come from the seeded server data. A height above zero shows that
        // WrapContentViewPager measured its pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pager.getHeight() > 0);
        View first = page(coupons);
        assertEquals("カット10%OFF", text(first, R.id.coupon_title));
        assertEquals("2024.04.01", text(first, R.id.start));
        assertEquals("2030.12.31", text(first, R.id.end));
        // the downloaded 320x180 image, not the blank 432x432 stand-in
        Bitmap image = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.coupon_img)).getDrawable()).getBitmap();
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());
        // The first page has nothing before it, so prev is hidden.
        assertEquals(View.INVISIBLE, visibility(coupons, R.id.prev));

        click(coupons, R.id.next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, visibility(coupons, R.id.prev));
        assertEquals(View.VISIBLE, visibility(coupons, R.id.next));
        View second = page(coupons);
        assertEquals("トリートメント無料", text(second, R.id.coupon_title));

        // Using a coupon asks twice. Each confirm clicks the positive button and idles the main
        // looper so the next dialog or toast appears.
        second.findViewById(R.id.coupon_used_btn).performClick();
        assertEquals(coupons.getString(R.string.dialog_coupon_msg), dialogMessage());
        confirm();
        assertEquals(coupons.getString(R.string.dialog_coupon_msg2), dialogMessage());
        confirm();
        assertToast(coupons, R.string.coupon_used);
        assertTrue(coupons.isFinishing());

        // After the second confirm the screen finishes and restarts; the new one holds only the
        // two unused coupons, in their original order.
        coupons = open(nextStarted(coupons));
        pager = coupons.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("カット10%OFF", text(pager.getChildAt(0), R.id.coupon_title));
        assertEquals("ヘッドスパ500円引き", text(pager.getChildAt(1), R.id.coupon_title));
    }

    @Test
    public void oneCouponLeftHasNoArrowsAndNoneLeftShowsTheUsedText() throws Exception {
        launchAndRegister();
        // With 101 and 102 used, one coupon remains: both arrows are hidden and the used message
        // is gone.
        markUsed("101", "102");
        CouponActivity coupons = start(CouponActivity.class);
        assertEquals(1, ((WrapContentViewPager) coupons.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, visibility(coupons, R.id.prev));
        assertEquals(View.INVISIBLE, visibility(coupons, R.id.next));
        assertEquals(View.GONE, visibility(coupons, R.id.used_coupon));

        // Once the last coupon is also used, the coupon view is gone and used_coupon is shown.
        markUsed("103");
        coupons = start(CouponActivity.class);
        assertEquals(View.GONE, visibility(coupons, R.id.coupon_view));
        assertEquals(View.VISIBLE, visibility(coupons, R.id.used_coupon));
    }

    @Test
    public void tappingTheLogoReloadsTheCouponsButKeepsUsedOnesHidden() throws Exception {
        launchAndRegister();
        markUsed("101");
        // Without these local rows the screen has no coupons to list, so it first shows
        // used_coupon.
        SQLiteDBHelper.getInstance(app).getWritableDatabase().execSQL("delete from tblAppManasys where type=0");
        CouponActivity coupons = start(CouponActivity.class);
        assertEquals(View.VISIBLE, visibility(coupons, R.id.used_coupon));

        click(coupons, R.id.header_logo);
        // The logo restarts the screen with reloaded coupons. Two remain because 101 stays hidden,
        // so the first page is the second seeded coupon.
        CouponActivity again = open(nextStarted(coupons));
        assertTrue(coupons.isFinishing());
        WrapContentViewPager pager = again.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("トリートメント無料", text(page(again), R.id.coupon_title));
    }
}
