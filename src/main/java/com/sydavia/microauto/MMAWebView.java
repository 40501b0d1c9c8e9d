/*
 * Hosts the configured site in a WebView, injects Config.script into pages, and builds the app's
 * native site menu from a page tree. Menu JSON arrives from the preference cache at construction,
 * from page JavaScript through JsHandler, or from the web service through getMenuViaApi; all of it
 * goes to onMenuRetrieved, which rebuilds the submenu on the UI thread and stores it.
 * mIsMenuHidden records whether the script still needs to run, and invalidate keeps injecting it
 * while the flag is false. Links to the configured site load inside the view and others open in
 * outside activities. The context must be a MainActivity, since it is cast to one.
 */
package com.sydavia.microauto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MMAWebView extends WebView implements
        JsHandler.Listener, WebService.Listener {
    public boolean hasMenuCache;
    /**
     * When true, the next successful menu load shows a toast and resets it.
     */
    public volatile boolean impatientUser;
    public volatile boolean isMenuLoaded;
    /**
     * False means the script should still be injected; it turns true once the page reports
     * processing, or when a load asks for no cleansing.
     */
    private volatile boolean mIsMenuHidden;
    private static final String TAG = "MMAWebView";
    private JsHandler mJsHandler;

    public MMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }
    public MMAWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWebView();
    }
    public MMAWebView(Context context) {
        super(context);
        setupWebView();
    }

    @Override
    public void invalidate() {
        // Every redraw with content re-injects the script while the flag is false, so injection
        // repeats until onHtmlProcessed sets it.
        if (Config.script != null && !Config.script.isEmpty() && !mIsMenuHidden) {
            if (getContentHeight() > 0) {
                loadUrl(Config.script);
            }
        }
        super.invalidate();
    }

    @Override
    public void loadUrl(String url) {
        if (!url.contains("javascript") && !url.contains("http")) {
            url = "http://www." + url;
        }
        super.loadUrl(url);
    }

    public void loadUrl(final String url, final boolean doCleansing) {
        Log.d(TAG, "Loading " + url);

        stopLoading();

        // doCleansing false marks the menu as already hidden, so invalidate skips injecting the
        // script.
        mIsMenuHidden = !doCleansing;

        ((MainActivity) getContext()).showLoading();
        // Clears window.cleansed before the new page is requested, in that order.
        loadUrl("javascript:window.cleansed=false;");
        loadUrl(url);
    }

    @Override
    public void goBack() {
        // The previous page must be processed again, so injection is re-enabled.
        mIsMenuHidden = false;

        ((MainActivity) getContext()).showLoading();
        loadUrl("javascript:window.cleansed=false;");
        super.goBack();
    }

    private void setupWebView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        mJsHandler = new JsHandler(this);
        // Page scripts reach the handler as the window object named JsHandler.
        addJavascriptInterface(mJsHandler, "JsHandler");

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Site links stay in this view and turn injection back on.
                    if (isSiteUrl(url)) {
                        mIsMenuHidden = false;

                        view.loadUrl(url);
                    }
                    else {
                        // other sites and apps (mail, phone, messaging) open outside the view and its JsHandler
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());

                    // if page is to share to skype, switch to google play
                    if (url.contains("skype")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.skype.raider&hl=en"));
                        getContext().startActivity(intent);
                    }
                }
                // Always true, so the WebView never loads a link on its own; site links were
                // loaded explicitly through the overridden loadUrl.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the error view at every page start; it is found through the root view, so
                // the layout must contain it.
                getRootView().findViewById(R.id.error_webpage).setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ((MainActivity) getContext()).hideLoading();

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                ((MainActivity) getContext()).hideLoading();

                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ((MainActivity) getContext()).hideLoading();
                setVisibility(View.VISIBLE);

                super.onPageFinished(view, url);
            }
        });

        requestFocusFromTouch();

        // Hardware layer on KitKat and newer, software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String menu = prefs.getString("menu", "");
            // A cached menu is shown at once; onMenuRetrieved posts its work, so the rebuild runs
            // after construction finishes.
            if (!menu.isEmpty()) {
                hasMenuCache = true;
                onMenuRetrieved(menu);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private boolean isSiteUrl(String url) {
        String site = Uri.parse(Config.url.contains("http") ? Config.url : "http://" + Config.url).getHost();
        String host = Uri.parse(url).getHost();
        return url.startsWith("http") && host != null && ("." + host).endsWith("." + site.replaceFirst("^www\\.", ""));
    }

    @Override
    public void getMenuViaApi() {
        WebService webService = new WebService(getContext(),
                getResources().getString(R.string.sydavia_json_get_menu),
                this, WebService.HttpMethod.JSON, WebService.RequestCode.None);
        // The response arrives in onData and goes to the same menu path as page JavaScript.
        webService.execute(new BasicNameValuePair("applicationId", Config.appId));
    }

    @Override
    public void onHtmlProcessed() {
        Log.v(TAG, "Html menu hidden.");
        mIsMenuHidden = true;
        post(new Runnable() {
            @Override
            public void run() {
                getMenu();
                setVisibility(View.VISIBLE);
                ((MainActivity) getContext()).hideLoading();
            }
        });
    }

    @Override
    public void onMenuRetrieved(final String result) {
        post(new Runnable() {
            @Override
            public void run() {
                // Submenu and jsonObjects are cleared together so ids restart at 0 and keep
                // matching list indices.
                try {
                    Log.v(TAG, "Sites json retrieved...");
                    isMenuLoaded = true;
                    JSONArray json = new JSONArray(result);
                    ActionMenuView mainMenu = getRootView().findViewById(R.id.actionMenuView);
                    MenuItem sitesMenu = mainMenu.getMenu().findItem(R.id.action_main_menu);
                    sitesMenu.getSubMenu().clear();
                    mJsHandler.jsonObjects.clear();
                    mJsHandler.parseJson(sitesMenu, json, 0);
                    Log.v(TAG, "Sites total: " + sitesMenu.getSubMenu().size());

                    if (impatientUser) {
                        Toast.makeText(getContext(), getResources().getString(R.string.info_menu_loaded), Toast.LENGTH_SHORT).show();
                        impatientUser = false;
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Stores the menu so the next construction shows it from cache.
                    prefs.edit().putBoolean("first_time", false).putString("menu", result).commit();
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    public void getMenu() {
        setVisibility(View.VISIBLE);
        if (!isMenuLoaded) {
            loadUrl(getResources().getString(R.string.script_getMenu));
        }
    }

    public int getPageCount() {
        return mJsHandler.jsonObjects.size();
    }

    public JSONObject getPageJson(int id) {
        // id is a menu item id from parseJson; an id outside the list throws
        // IndexOutOfBoundsException.
        return mJsHandler.jsonObjects.get(id);
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        // in this case, received data must be menu json
        onMenuRetrieved(result);
    }
}
