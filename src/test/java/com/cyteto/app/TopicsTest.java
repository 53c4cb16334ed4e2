/*
 * Checks the topic list and detail screens. It covers the unread count badge in the footer, the
 * bold titles of unread rows, the HTML given to the detail's WebView, and reloading the list by
 * its logo. Reading a topic in the detail screen lowers the badge and unbolds its row, while
 * changing that topic's stored date makes it unread again. sql edits the app's local database
 * directly to set up the stored topics. A reload that cannot reach the server, gets an error
 * status, or gets a title that cannot be URL-decoded must leave the three stored topics in place.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** Topics list and detail. */
public class TopicsTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * An invisible badge counts as "", so asserting "3" also proves the badge is shown.
     */
    private static String badge(Activity a) {
        TextView label = a.findViewById(R.id.footer_topics_new_cnt_label);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    /** The row's title is bold only in the unread row layout. */
    private static boolean unread(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.topics_title)).getTypefaceStyle() == Typeface.BOLD;
    }

    /**
     * Reads the HTML the detail screen last passed to loadDataWithBaseURL, as Robolectric's
     * WebView shadow records it.
     */
    private static String html(TopicsDetailActivity detail) {
        return shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Runs the statement with bound arguments on the app's writable database, so no escaping of
     * the values is needed.
     */
    private void sql(String sql, Object... args) {
        SQLiteDBHelper.getInstance(app).getWritableDatabase().execSQL(sql, args);
    }

    @Test
    public void readingATopicMarksItRead() throws Exception {
        HomeTopActivity home = launchAndRegister();
        click(home, R.id.footer_btn_topics);
        TopicsListActivity list = open(nextStarted(home));
        // All three topics start unread, so the badge shows 3 and every title is bold.
        assertEquals("3", badge(list));
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(3, rows.getChildCount());
        assertEquals("夏季休業のお知らせ", ((TextView) rows.getChildAt(0).findViewById(R.id.topics_title)).getText().toString());
        assertTrue(unread(rows, 0) && unread(rows, 1) && unread(rows, 2));

        // Opening the first topic marks it read, and the detail's footer badge already shows 2.
        shadowOf(rows).performItemClick(0);
        TopicsDetailActivity detail = open(nextStarted(list));
        assertEquals("2024.07.20", text(detail, R.id.topics_date));
        assertEquals("夏季休業のお知らせ", text(detail, R.id.topics_title));
        assertTrue(html(detail).contains("<p>8月13日から8月16日まで<strong>休業</strong>いたします。</p>"));
        assertEquals("2", badge(detail));
        click(detail, R.id.display_back);
        assertTrue(detail.isFinishing());

        // A fresh list shows row 0 in the read layout and the badge at 2.
        list = start(TopicsListActivity.class);
        rows = list.findViewById(R.id.listview);
        assertEquals("2", badge(list));
        assertTrue(!unread(rows, 0) && unread(rows, 1) && unread(rows, 2));
    }

    @Test
    public void aTopicWhoseDateChangedIsUnreadAgain() throws Exception {
        launchAndRegister();
        // The detail for position 1 marks the second topic read. The update then gives post 202 a
        // new date, and the list counts row 1 as unread again, with the badge back at 3.
        open(new Intent(app, TopicsDetailActivity.class).putExtra("position", 1));
        sql("update tblAppManasys set post_date='2024.06.02' where post_id='202'");
        TopicsListActivity list = start(TopicsListActivity.class);
        assertEquals("3", badge(list));
        assertTrue(unread((ListView) list.findViewById(R.id.listview), 1));
    }

    @Test
    public void detailShowsTheImageAndLineBreaks() throws Exception {
        launchAndRegister();
        // The stored image URL and CRLF content are changed before the detail opens. The HTML then
        // holds an img tag with that URL, and the CRLF has become <br />.
        sql("update tblAppManasys set post_image=?, post_content=? where post_id='202'",
                "http://localhost/images/top_301.png", "一行目\r\n二行目");
        TopicsDetailActivity detail = open(new Intent(app, TopicsDetailActivity.class).putExtra("position", 1));
        assertTrue(html(detail).contains("<img class='flame' src='http://localhost/images/top_301.png' width='100%'>"));
        assertTrue(html(detail).contains("一行目<br />二行目"));
    }

    @Test
    public void tappingTheLogoReloadsTheTopicsFromTheServer() throws Exception {
        launchAndRegister();
        // Deleting every stored row of type 1 empties the list, so the three rows after the logo
        // tap must come from the server.
        sql("delete from tblAppManasys where type=1");
        TopicsListActivity list = start(TopicsListActivity.class);
        assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getChildCount());

        click(list, R.id.header_logo);
        // The logo tap finishes this list and starts a new one, which the test opens.
        Intent again = nextStarted(list);
        assertTrue(list.isFinishing());
        list = open(again);
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(3, rows.getChildCount());
        assertEquals("アプリをリニューアルしました", ((TextView) rows.getChildAt(2).findViewById(R.id.topics_title)).getText().toString());
        assertEquals("3", badge(list));
    }

    @Test
    public void aFailedReloadKeepsTheTopics() throws Exception {
        launchAndRegister();
        TopicsListActivity list = start(TopicsListActivity.class);
        // the server can't be reached, answers with an error instead of data, or sends a bad "%"
        String[] answers = {null, "{\"response\":{\"status\":\"error\"}}",
                "{\"response\":{\"data\":[{\"post_id\":\"9\",\"post_title\":\"100%\",\"post_content\":\"\",\"use\":\"\",\"slug\":\"\",\"post_image\":\"\","
                + "\"post_date\":\"\",\"start\":\"\",\"end\":\"\",\"coupon_post_title\":\"\",\"repletion\":\"\"}]}}"};
        server.stop();
        // A null answer means no server at all after the stop. "100%" ends in a "%" with no hex
        // digits after it. A fake is created for each answer and stopped in finally, even when an
        // assertion fails. Each round checks that the reopened list still holds three rows.
        for (String answer : answers) {
            HttpServer fake = answer == null ? null : answering(answer);
            try {
                click(list, R.id.header_logo);
                Intent again = nextStarted(list);
                assertTrue(list.isFinishing());
                list = open(again);
                HomeTopTest.settle();
            } finally {
                if (fake != null) {
                    fake.stop(0);
                }
            }
            assertEquals(3, ((ListView) list.findViewById(R.id.listview)).getChildCount());
        }
    }
}
