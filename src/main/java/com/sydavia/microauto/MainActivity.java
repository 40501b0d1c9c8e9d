/*
 * Loads the configuration, shows the configured site in the web view and puts the app menu into
 * the action menu view. The web view supplies the pages behind the menu entries. Item ids below
 * the web view's page count are page indices, so choosing one loads that page's URL. The Back key
 * first moves back through the web view's history, and only when there is none does the activity
 * handle it.
 */
package com.sydavia.microauto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

/**
 * Launcher activity: the website in MMAWebView, its menu in the ActionMenuView.
 */
public class MainActivity extends AppCompatActivity implements ActionMenuView.OnMenuItemClickListener {
    private static final String TAG = "MainActivity";
    private MMAWebView mWebView;
    private View mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is set up before anything reads it, because Config.url is used at the end of this
        // method.
        Config.init(this);
        setContentView(R.layout.activity_main);
        mLoading = findViewById(R.id.loading);
        mWebView = findViewById(R.id.webView);
        ActionMenuView mainMenu = findViewById(R.id.actionMenuView);
        getMenuInflater().inflate(R.menu.main, mainMenu.getMenu());
        mainMenu.setOnMenuItemClickListener(this);
        mWebView.loadUrl(Config.url, true);
    }

    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // The site entries use their page index as their item id. With the test menu, id 3 is
        // "Contact", whose "url" is loaded.
        if (id < mWebView.getPageCount()) {
            try {
                mWebView.loadUrl(mWebView.getPageJson(id).getString("url"), true);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return true;
        }
        // A tap on the menu before the site menu has arrived is recorded, and the web view then
        // shows a notice once the menu loads. False is returned because the click is not reported
        // as handled.
        if (id == R.id.action_main_menu && !mWebView.isMenuLoaded) {
            mWebView.impatientUser = true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The web view's history is used up first, and only then does the default Back close the
        // activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }
}
