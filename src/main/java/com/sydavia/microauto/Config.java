/*
 * Loads the app's configuration into static fields that the rest of the app reads, then loads the
 * page-processing script. init takes the JSON config from preferences when a copy is stored there,
 * or else from the bundled config.json asset. It hands the text to parseConfig, which fills appId,
 * url, contact and location fields, the module guids and the targets, then writes the text back to
 * preferences so later starts reuse it. The script comes from preferences through parseScript, or
 * from string resources when none is stored. Failures are only logged, so fields parsed before an
 * error keep their values and later ones stay null.
 */
package com.sydavia.microauto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App config loading utility.
 */
public class Config {
    private static final String TAG = "Config";

    public static String date;
    public static String script;
    public static String script_version;
    public static String gcm_token;
    public static String address;
    public static String email;
    public static String phone;
    public static String lat;
    public static String lon;
    public static String url;
    public static String appId;
    /**
     * Maps resource-defined codes to a module's UniqueIdentifier; the call and email codes share
     * the contactus module's guid. init recreates the map before parsing, so parseConfig needs
     * init to have run first.
     */
    public static HashMap<String, String> guids;
    /**
     * Category strings of the targetedalerts module; stays null when no such module exists, and
     * each parse of that module replaces the list.
     */
    public static ArrayList<String> targets;

    public static void init(final Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            guids = new HashMap<>();

            // load properties
            String config = "";
            // The stored copy takes precedence, so the asset is read only until parseConfig has
            // once parsed a config completely and persisted it.
            if (!prefs.contains("config")) {
                // load from assets
                StringBuilder buf = new StringBuilder();
                InputStream file = context.getAssets().open("config.json");
                BufferedReader in = new BufferedReader(new InputStreamReader(file, "UTF-8"));
                // readLine drops line breaks, so lines are joined without separators; for JSON
                // this is harmless because line breaks only separate tokens.
                for (String str; (str = in.readLine()) != null; ) {
                    buf.append(str);
                }
                in.close();
                config = buf.toString();
            }
            else {
                // load from preferences
                config = prefs.getString("config", "");
            }
            // parseConfig persists the text itself, so neither branch here writes preferences.
            parseConfig(config, context);

            // load script
            String script = prefs.getString("script", "");
            // An absent or empty stored script means both the script and its version come from
            // resources.
            if (script.isEmpty()) {
                Config.script = context.getString(R.string.script_processHtml);
                Config.script_version = context.getString(R.string.script_version);
            }
            else {
                parseScript(script, context);
            }
        }
        catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * getString and getJSONObject throw on a missing key, so one missing required field ends the
     * loop and skips the save at the end, leaving any stored config unchanged.
     */
    public static void parseConfig(final String config, final Context context) {
        try {
            JSONObject json = new JSONObject(config);
            appId = json.getString("ApplicationId");

            JSONObject subJson = json.getJSONObject("Configuration");
            date = subJson.getString("ModifiedOn");
            url = subJson.getJSONObject("SharedData").getString("WebsiteUrl");
            JSONArray arrayJson = subJson.getJSONArray("Modules");
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject moduleJson = arrayJson.getJSONObject(i); // modules
                JSONObject moduleContentJson = moduleJson.getJSONObject("Module");
                String guid = moduleJson.getString("UniqueIdentifier");
                // Modules with other names are skipped and their guid is not recorded.
                switch (moduleContentJson.getString("ModuleName")) {
                    case "directions":
                        // Only the first ModuleContent entry is read.
                        moduleContentJson = moduleJson.getJSONArray("ModuleContent").getJSONObject(0);
                        lat = moduleContentJson.getString("Latitude");
                        lon = moduleContentJson.getString("Longitude");
                        guids.put(context.getString(R.string.flurry_code_direction), guid);
                        break;
                    case "contactus":
                        // Contact fields come from the first place of the first content entry.
                        moduleContentJson = moduleJson.getJSONArray("ModuleContent").getJSONObject(0).getJSONArray("Places").getJSONObject(0); // contact_us
                        address = moduleContentJson.getString("Address");
                        email = moduleContentJson.getString("Email");
                        phone = moduleContentJson.getString("Phone");
                        guids.put(context.getString(R.string.flurry_code_call), guid);
                        guids.put(context.getString(R.string.flurry_code_email), guid);
                        break;
                    case "targetedalerts":
                        targets = new ArrayList<>();
                        moduleContentJson = moduleJson.getJSONArray("ModuleContent").getJSONObject(0); // targeted_alerts
                        JSONArray categoriesJson = moduleContentJson.getJSONArray("Categories");
                        for (int j = 0; j < categoriesJson.length(); j++) {
                            targets.add(categoriesJson.getString(j));
                        }
                        break;
                }
            }
            // persist caches into preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Reached only when the whole parse succeeded, so a config that fails to parse never
            // replaces the stored one; commit writes synchronously.
            prefs.edit().putString("config", config).commit();
        }
        catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Expects an object with "version" and "script" keys and stores the raw text on success. On
     * failure it removes the stored script, so the next init uses defaults, and it restores the
     * resource defaults right away.
     */
    public static void parseScript(final String script, final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONObject json = new JSONObject(script);
            script_version = json.getString("version");
            Config.script = json.getString("script");
            // persist script into preferences
            prefs.edit().putString("script", script).commit();
        }
        catch (Exception e) {
            Log.w(TAG, e.toString());
            prefs.edit().remove("script_version").remove("script").commit();
            Config.script = context.getString(R.string.script_processHtml);
            Config.script_version = context.getString(R.string.script_version);
        }
    }
}
