/*
 * Tests the screen that hosts a WebView, reading loads, history, reloads and the WebViewClient
 * from the WebView shadow. Each test builds the screen from a URL string resource and an active
 * tab code. It then checks the heading image, the highlighted footer button, how links are routed,
 * and how the arrow buttons and the back key move through history.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Web pages (HomePageActivity). Robolectric's WebView loads nothing: its shadow is the host. */
public class HomePageTest extends AppTestBase {

    /**
     * Builds the screen directly from a URL resource and an active tab code, skipping home;
     * setup() runs the lifecycle up to resume.
     */
    private HomePageActivity page(int url, String active) {
        Intent intent = new Intent(app, HomePageActivity.class).putExtra("url", app.getString(url)).putExtra("active", active);
        return Robolectric.buildActivity(HomePageActivity.class, intent).setup().get();
    }

    private static WebView web(HomePageActivity page) {
        return page.findViewById(R.id.webview);
    }

    /**
     * Each arrow shows its _on drawable only when that direction is expected to be available; for
     * example, back=true expects webview_back_on.
     */
    private static void assertArrows(HomePageActivity page, boolean back, boolean forward) {
        assertTrue(HomeTopTest.shows(page.findViewById(R.id.webview_back), back ? R.drawable.webview_back_on : R.drawable.webview_back));
        assertTrue(HomeTopTest.shows(page.findViewById(R.id.webview_forward), forward ? R.drawable.webview_forward_on : R.drawable.webview_forward));
    }

    @Test
    public void aPageOpensFromHomeAndCanGoToTheBrowser() throws Exception {
        HomeTopActivity home = launchAndRegister();
        click(home, R.id.top_middle_btn_menu);
        HomePageActivity page = open(nextStarted(home));
        WebView web = web(page);
        // The menu button loads the menu URL, and that page shows no heading.
        assertEquals(page.getString(R.string.webview_url_menu), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.homepage_midashi).getVisibility());

        // a link of the site stays in the page; the browser gets the page the screen started with
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/web/home"));
        web.loadUrl("http://localhost/web/home");
        // The page has moved to /web/home, yet the browser button opens the URL the screen started
        // with.
        click(page, R.id.webview_browser);
        confirm();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page.getString(R.string.webview_url_menu), browser.getDataString());
    }

    @Test
    public void shopLinksGoToOtherAppsAndTheShopIsHighlighted() {
        HomePageActivity page = page(R.string.webview_url_shop, "3");
        assertTrue(HomeTopTest.shows(page.findViewById(R.id.footer_btn_shop), R.drawable.footer_btn_shop_on));
        assertEquals(View.GONE, page.findViewById(R.id.homepage_midashi).getVisibility());

        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Mail, phone, map and store links must leave the WebView.
        String[] links = {"mailto:info@example.com", "tel:0312345678", "https://maps.google.com/?q=35.681,139.767",
                "https://play.google.com/store/apps/details?id=com.cyteto.app", "https://itunes.apple.com/jp/app/id000000000", "tel:12"};
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_DIAL};
        for (int i = 0; i < links.length; i++) {
            // The client claims each link (true) and starts an intent with the same URI and the
            // action at the same index. It also reloads the view once per link, so after link i
            // the reload count is i + 1.
            assertTrue(client.shouldOverrideUrlLoading(web, links[i]));
            Intent other = shadowOf(page).getNextStartedActivity();
            assertEquals(actions[i], other.getAction());
            assertEquals(links[i], other.getDataString());
            assertEquals(i + 1, shadowOf(web).getReloadInvocations());
        }
        // Exactly one intent was started per link.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void galleryShowsItsHeading() {
        // Gallery uses active code 5; it shows its heading image and leaves the shop button off.
        HomePageActivity page = page(R.string.webview_url_gallery, "5");
        ImageView heading = page.findViewById(R.id.homepage_midashi);
        assertEquals(View.VISIBLE, heading.getVisibility());
        assertTrue(HomeTopTest.shows(heading, R.drawable.gallery_midashi));
        assertTrue(HomeTopTest.shows(page.findViewById(R.id.footer_btn_shop), R.drawable.footer_btn_shop));
    }

    @Test
    public void buttonsAndBackKeyWalkTheHistory() {
        HomePageActivity page = page(R.string.webview_url_homepage, "0");
        WebView web = web(page);
        ShadowWebView shadow = shadowOf(web);
        // the start page and a second page were visited
        shadow.pushEntryToHistory(page.getString(R.string.webview_url_homepage));
        shadow.pushEntryToHistory(page.getString(R.string.webview_url_menu));
        shadow.getWebViewClient().onPageFinished(web, page.getString(R.string.webview_url_menu));
        assertArrows(page, true, false);

        // Back returns to the start page, which turns back off and forward on.
        click(page, R.id.webview_back);
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(page.getString(R.string.webview_url_homepage), web.getUrl());
        assertArrows(page, false, true);
        click(page, R.id.webview_forward);
        assertEquals(1, shadow.getGoForwardInvocations());
        assertArrows(page, true, false);
        click(page, R.id.webview_refresh);
        assertEquals(1, shadow.getReloadInvocations());

        // the back key goes back in the page first, then leaves the screen
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With an earlier entry, the key is consumed and goBack is called while the screen stays.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // On the first entry there is nothing to go back to. The key down plus a tracked key up
        // reach the Activity's default handling, which calls onBackPressed and finishes the screen
        // with no further goBack.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertEquals(2, shadow.getGoBackInvocations());
        assertTrue(page.isFinishing());
    }
}
