/*
 * Robolectric tests that drive the real activity and its layout. They use shadows to read what the
 * web view loaded and which activities were started. They call the registered JsHandler directly,
 * standing in for the page's JavaScript callbacks. Preferences written in one test persist across
 * the restarts within it, which lets the tests check stored configuration, script and menu. After
 * each callback, idle() runs the main-looper work before any view is checked.
 */
package com.sydavia.microauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The "Hidden" entry has "hide" set and holds nested subPages. This checks that a hidden entry
     * is left out while its sub-pages, and their own sub-pages, still appear.
     */
    private static final String MENU = "[{\"title\":\"Home\",\"url\":\"http://www.example.com/\"},"
            + "{\"title\":\"Hidden\",\"url\":\"x\",\"hide\":true,\"subPages\":[{\"title\":\"News\",\"url\":\"x\","
            + "\"subPages\":[{\"title\":\"Local\",\"url\":\"x\"}]}]},"
            + "{\"title\":\"Contact\",\"url\":\"http://www.example.com/contact\"}]";
    /**
     * The flattened order traced from MENU is Home 0, then Hidden skipped, then News 1, Local 2
     * and Contact 3. These indices are the item ids used in the tests below.
     */
    private static final String PAGES = "[Home, News, Local, Contact]";
    private MainActivity mActivity;
    private MMAWebView mWebView;

    private void start() {
        // setup() runs create, start and resume, so Config.init and the first loadUrl have already
        // happened.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mWebView = mActivity.findViewById(R.id.webView);
    }

    private JsHandler page() {
        // Calling methods on this object stands in for the page's JavaScript calling into the app.
        return (JsHandler) shadowOf(mWebView).getJavascriptInterface("JsHandler");
    }

    private Menu mainMenu() {
        return ((ActionMenuView) mActivity.findViewById(R.id.actionMenuView)).getMenu();
    }

    private Menu sites() {
        return mainMenu().findItem(R.id.action_main_menu).getSubMenu();
    }

    private String titles() {
        List<String> titles = new ArrayList<>();
        // The submenu items are expected to have ids 0 to size-1. A gap would make findItem return
        // null and the test would fail with an exception.
        for (int i = 0; i < sites().size(); i++) {
            titles.add(sites().findItem(i).getTitle().toString());
        }
        return titles.toString();
    }

    private String lastUrl() {
        return shadowOf(mWebView).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startLoadsTheSiteWithLoadingShown() {
        start();
        // The loading overlay stays visible until the page reports it has been processed, as
        // cleansedPageGivesItsMenu shows.
        assertEquals("http://www.example.com", lastUrl());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void configComesFromTheAssetThenFromThePreference() throws Exception {
        start();
        assertEquals("example-app", Config.appId);
        assertEquals("1 Example Street", Config.address);
        assertEquals("[news, offers]", Config.targets.toString());
        // Parsing an empty string would throw, so this relies on start having already stored the
        // asset's config in this preference.
        JSONObject config = new JSONObject(prefs().getString("config", ""));
        config.put("ApplicationId", "other-app");
        prefs().edit().putString("config", config.toString()).commit();
        Config.init(mActivity);
        assertEquals("other-app", Config.appId);
    }

    @Test
    public void scriptComesFromAValidPreferenceElseTheDefaults() {
        // A valid stored script replaces both the default script and its version.
        prefs().edit().putString("script", "{\"version\": \"2\", \"script\": \"javascript:cleanse()\"}").commit();
        start();
        assertEquals("javascript:cleanse()", Config.script);
        assertEquals("2", Config.script_version);
        // Malformed JSON makes init fall back to the built-in script with version "1" and drop the
        // bad preference.
        prefs().edit().putString("script", "{broken").commit();
        Config.init(mActivity);
        assertEquals(mActivity.getString(R.string.script_processHtml), Config.script);
        assertEquals("1", Config.script_version);
        assertFalse(prefs().contains("script"));
    }

    @Test
    public void cleansedPageGivesItsMenu() {
        start();
        // This stands for the page script finishing its processing. The overlay is hidden, the web
        // view is shown and the menu-fetching script is loaded as the next URL.
        page().onHtmlProcessed();
        idle();
        assertEquals(View.GONE, mActivity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, mWebView.getVisibility());
        assertEquals(mActivity.getString(R.string.script_getMenu), lastUrl());
        page().onMenuRetrieved(MENU);
        idle();
        assertEquals(PAGES, titles());
        // There is no toast here, because nobody tapped the menu early.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuFromTheWebService() throws Exception {
        // The test server binds to the host, port and path of the configured service URL, so that
        // address must be free while the tests run.
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.sydavia_json_get_menu));
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = MENU.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start();
            page().getMenuViaApi();
            // The request body must carry the configured application id. If no request arrives
            // within 10 seconds, poll gives null and the test fails.
            assertEquals("example-app", new JSONObject(requests.poll(10, TimeUnit.SECONDS)).getString("applicationId"));
            // The answer comes back on a background thread and then through the main looper. The
            // loop waits at most 100 × 50 ms = 5 s and idles each time so onPostExecute can run.
            for (int i = 0; i < 100 && sites().size() == 0; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(PAGES, titles());
        }
        finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void retrievedMenuIsThereOnTheNextStart() {
        start();
        page().onMenuRetrieved(MENU);
        idle();
        // The new activity gets no menu callback, so its entries can only come from the menu
        // stored by the first start.
        start();
        idle();
        assertEquals(PAGES, titles());
        // A newly retrieved menu replaces the stored one, so id 0 now means "Shop".
        page().onMenuRetrieved("[{\"title\":\"Shop\",\"url\":\"http://www.example.com/shop\"}]");
        idle();
        sites().performIdentifierAction(0, 0);
        assertEquals("http://www.example.com/shop", lastUrl());
    }

    @Test
    public void choosingAPageLoadsItAndAnEarlyTapIsToldOfTheMenu() {
        start();
        // The tap comes before any menu exists, so it is recorded as impatient and the toast
        // follows the later retrieval.
        mainMenu().performIdentifierAction(R.id.action_main_menu, 0);
        assertTrue(mWebView.impatientUser);
        page().onMenuRetrieved(MENU);
        idle();
        assertEquals(mActivity.getString(R.string.info_menu_loaded), ShadowToast.getTextOfLatestToast());
        sites().performIdentifierAction(3, 0);
        assertEquals("http://www.example.com/contact", lastUrl());
    }

    @Test
    public void linksOpenInTheViewAndBackGoesBack() {
        start();
        // A link on the same host loads inside the view, as the last URL shows.
        shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "http://www.example.com/news");
        assertEquals("http://www.example.com/news", lastUrl());
        // A mailto link and a link to another host both start an outside activity and leave the
        // view's last URL unchanged.
        shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "mailto:info@example.com");
        assertEquals("mailto:info@example.com", shadowOf(mActivity).getNextStartedActivity().getDataString());
        shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "http://www.example.org/");
        assertEquals("http://www.example.org/", shadowOf(mActivity).getNextStartedActivity().getDataString());
        assertEquals("http://www.example.com/news", lastUrl());
        // With history present, Back calls goBack once. Without it, the activity finishes.
        shadowOf(mWebView).setCanGoBack(true);
        mActivity.onBackPressed();
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        shadowOf(mWebView).setCanGoBack(false);
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
