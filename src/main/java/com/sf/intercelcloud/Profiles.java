/*
 * Wraps a SharedPreferences store whose "profiles" and "controls" entries hold JSON text, parses
 * them into JSONObjects, and writes any string entry through setSharedPreference. No read throws:
 * a parse or lookup failure returns an empty JSONObject. The topic lookup builds on getProfiles
 * and scans its entries for a matching "enc_kalive" value.
 */
package com.sf.intercelcloud;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Profiles {
    public static final int STATE_SYNC = 0;
    public static final int STATE_SUBSCRIBED = 1;
    public static final int STATE_DELETED = 2;
    private static final String TAG = Profiles.class.getSimpleName();
    private SharedPreferences sharedPref;

    public Profiles(SharedPreferences shared) {
        this.sharedPref = shared;
    }

    public JSONObject getProfiles() {
        JSONObject result = new JSONObject();
        try {
            // A missing key falls back to the text "null", which fails to parse as an object, so
            // the empty result is returned.
            result = new JSONObject(sharedPref.getString("profiles", "null"));
        } catch (JSONException e) {

        }
        return result;
    }

    protected JSONObject getControl(String profileId) {
        JSONObject result = new JSONObject();
        try {
            JSONObject controls = new JSONObject(sharedPref.getString("controls", "null"));
            // getJSONObject throws when profileId is absent or not an object, leaving the empty
            // result.
            result = controls.getJSONObject(profileId);
        } catch (JSONException e) {

        }
        return result;
    }

    protected void setSharedPreference(String key, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private JSONObject getProfileByKaliveTopic(String topic) {
        JSONObject result = new JSONObject();
        try {
            JSONObject profiles = getProfiles();
            // An empty profile object has no names
            if (profiles.names() == null) {
                return result;
            }
            for (int i = 0; i < profiles.names().length(); i++) {
                // An entry without "enc_kalive" throws and ends the scan, so the result stays
                // empty.
                JSONObject profile = new JSONObject(profiles.get(
                        profiles.names().getString(i)).toString());
                String profileTopic = profile.get("enc_kalive").toString();
                if (profileTopic.equals(topic)) {
                    result = profile;
                    break;
                }
            }
        } catch (JSONException e) {

        }
        return result;
    }
}
