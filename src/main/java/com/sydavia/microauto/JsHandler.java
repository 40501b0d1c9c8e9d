/*
 * Bridges page JavaScript and the hosting view: the three methods annotated for JavaScript forward
 * calls to the Listener, and onData forwards a web-service response as menu JSON. JavaScript calls
 * arrive on a WebView background thread, so the Listener must move UI work to the main thread
 * itself. parseJson turns a page tree into submenu items and records each shown page in
 * jsonObjects so that a list index equals the item's id.
 */
package com.sydavia.microauto;

import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Javascript handler utility.
 */
public class JsHandler implements WebService.Listener {
    /**
     * Index i holds the page for menu item id i, because ids start at 0 and each added item
     * appends exactly once; clear it together with the submenu before a rebuild.
     */
    public List<JSONObject> jsonObjects = new ArrayList<>();
    private static final String TAG = "JsHandler";
    private Listener mListener;

    public JsHandler(Listener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void onHtmlProcessed() {
        mListener.onHtmlProcessed();
    }

    @JavascriptInterface
    public void onMenuRetrieved(final String result) {
        mListener.onMenuRetrieved(result);
    }

    @JavascriptInterface
    public void getMenuViaApi() {
        mListener.getMenuViaApi();
    }

    /**
     * Walks the tree depth-first and returns the next free id. Example: [{title A,
     * subPages:[{title B}]}, {title C, hide:true}] from id 0 gives A=0 and B=1, skips C, and
     * returns 2. A hidden page's subPages are still walked. An error stops the walk and returns
     * the id reached so far.
     */
    public int parseJson(final MenuItem parent, final JSONArray json, int id) {
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject pageJson = json.getJSONObject(i);
                if (!pageJson.has("hide") || !pageJson.getBoolean("hide")) {
                    parent.getSubMenu().add(0, id, id, pageJson.getString("title"));
                    jsonObjects.add(pageJson);
                    ++id;
                }
                if (pageJson.optJSONArray("subPages") != null) {
                    id = parseJson(parent, pageJson.optJSONArray("subPages"), id);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return id;
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        // in this case, received data must be menu json
        mListener.onMenuRetrieved(result);
    }

    public interface Listener {
        void getMenuViaApi();
        void onHtmlProcessed();
        void onMenuRetrieved(final String result);
    }
}
