/*
 * Runs one request off the main thread. It turns the name/value pairs given to execute into a
 * single JSON object and posts it to the URL. It reads the whole answer as UTF-8 text and hands it
 * to the listener on the main thread, together with the request code it was built with. Any
 * failure on the way gives the listener null rather than an exception, so every listener must
 * handle a null result.
 */
package com.sydavia.microauto;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Web service utility: posts its pairs as one JSON object and hands the answer to the listener.
 */
public class WebService extends AsyncTask<NameValuePair, Void, String> {
    private static final String TAG = "WebService";
    private final String mUrl;
    private final Listener mListener;
    private final RequestCode mRequestCode;

    public WebService(Context context, String url, Listener listener, HttpMethod method, RequestCode requestCode) {
        mUrl = url;
        mListener = listener;
        mRequestCode = requestCode;
    }

    @Override
    protected String doInBackground(NameValuePair... params) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put replaces an existing key, so a repeated name keeps only its last
            // value.
            for (NameValuePair pair : params) {
                json.put(pair.getName(), pair.getValue());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Turning on output makes HttpURLConnection send a POST when no method is set.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();

            StringBuilder buf = new StringBuilder();
            // getInputStream throws for an HTTP error status, so such an answer ends in the catch
            // below and becomes null.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // readLine drops the line breaks, so a multi-line answer is joined into one line. A
            // JSON answer still parses the same, because line breaks there are only whitespace.
            for (String str; (str = in.readLine()) != null; ) {
                buf.append(str);
            }
            in.close();
            return buf.toString();
        }
        catch (Exception e) {
            // This covers a bad URL, network errors and error statuses, and all of them reach
            // onData as a null result.
            Log.w(TAG, e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, so the listener may update views directly.
        mListener.onData(result, mRequestCode);
    }

    public enum HttpMethod { JSON }

    public enum RequestCode { None }

    public interface Listener {
        void onData(String result, RequestCode requestCode);
    }
}
