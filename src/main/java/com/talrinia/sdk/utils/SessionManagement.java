package com.talrinia.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

/**
 * Wraps one private SharedPreferences file, PREF_NAME, holding the login flag, profile fields,
 * social login flags, the tracking flag and a JSON list. Every write goes through the single
 * editor created in the constructor.
 */
public class SessionManagement {

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Sharedpref file name
    public static final String PREF_NAME = "EmotionAndroid";
    public static final String url_base = "https://api-service.example/";
    public static final String url_login = url_base + "apiMobile/v0/login";
    public static final String url_recognize = url_base + "apiMobile/v0/recognizeImage";
    // All Shared Preferences Keys
    private static final String KEY_LIST = "UrlAndDateList";
    private static final String KEY_TRACK = "Tracking";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String LOGIN_FACEBOOK = "LoggedInFacebook";
    private static final String LOGIN_GOOGLE = "LoggedInGoogle";
    public static final String KEY_FIRSTNAME = "firstname";
    public static final String KEY_LASTNAME = "lastname";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_FACEBOOK = "Facebook";
    public static final String KEY_GOOGLEPLUS = "GooglePlus";

    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String DEVICE = "";
    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE = "google";


    // for saving our user info.
    public static final String FIRSTNAME = "firstName";
    public static final String LASTNAME = "lastName";
    public static final String CODE = "code";
    public static final String EMAIL = "email";
    public static final String BIRTHDAY = "birthday";
    public static final String GENDER = "gender";
    public static final String SOCIAL_NETWORK = "socialNetwork";
    public static final String SOCIAL_NETWORK_ID = "socialNetworkIdentifier";
    public static final String SECURITY_TOKEN = "securityToken";
    public static final String LANG = "lang";
    public static final String USER_ID = "userId";

    // Constructor
    @SuppressLint("CommitPrefEdits")
    public SessionManagement(Context context) {
        this._context = context;
        // PRIVATE_MODE is 0, the value of Context.MODE_PRIVATE, so only this app can read the
        // file.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // The editor is kept for the object's lifetime. A commit from any method also writes
        // changes another method put but left uncommitted on the same instance.
        editor = pref.edit();
    }


    /**
     * Create login session
     */
    public void createLoginSession(String email, String firstname, String lastname, String birthday,
                                   String gender, String platform) {
        // All profile fields go into one edit and one commit, so they are stored together. Passing
        // null for a string removes that key instead of storing it.
        editor.putBoolean(IS_LOGIN, true);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_FIRSTNAME, firstname);
        editor.putString(KEY_LASTNAME, lastname);
        editor.putString(KEY_BIRTHDAY, birthday);
        editor.putString(KEY_GENDER, gender);
        editor.putString(KEY_PLATFORM, platform);

        // commit changes
        editor.commit();
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        // Every key is always present in the map; a field that was never stored maps to null.
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put(KEY_FIRSTNAME, pref.getString(KEY_FIRSTNAME, null));
        user.put(KEY_LASTNAME, pref.getString(KEY_LASTNAME, null));
        user.put(KEY_BIRTHDAY, pref.getString(KEY_BIRTHDAY, null));
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));
        user.put(KEY_PLATFORM, pref.getString(KEY_PLATFORM, null));
        return user;
    }

    /**
     * Checks the user login status; currently does nothing when the user is not logged in
     */
    public void checkLogin() {
        if (!this.isLoggedIn()) {
        }

    }

    /**
     * clear() drops every key in the file, including the social login flags, the tracking flag and
     * the stored list, not only the login state.
     */
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * Sets the boolean to true that tells that the user is logged in into FACEBOOK
     */
    public void setLoggedInFacebook() {
        // Only ever set to true here; only logoutUser clears it.
        editor.putBoolean(LOGIN_FACEBOOK, true);
        // commit changes
        editor.commit();
    }

    /**
     * Sets the boolean to true that tells that the user is logged in into GOOGLE
     */
    public void setLoggedInGoogle() {
        // Only ever set to true here; only logoutUser clears it.
        editor.putBoolean(LOGIN_GOOGLE, true);
        // commit changes
        editor.commit();
    }

    /**
     * Get if the user is logged in in facebook
     */
    public boolean isLoggedInFacebook() {
        return pref.getBoolean(LOGIN_FACEBOOK, false);
    }

    /**
     * Get if the user is logged in in Google
     */
    public boolean isLoggedInGoogle() {
        return pref.getBoolean(LOGIN_GOOGLE, false);
    }

    /**
     * Stores the url and date list as JSON
     */
    public void storeUrlList(List<Pair<String, String>> emotionUrlAndDateList) {
        // Gson writes the list as a JSON array string, replacing any list stored before.
        Gson gson = new Gson();
        String json = gson.toJson(emotionUrlAndDateList);
        editor.putString(KEY_LIST, json);
        // commit changes
        editor.commit();
    }

    /**
     * Sets the tracking flag to true
     */
    public void setTrackingStarted() {
        // The tracking flag reads false until first set, and again after logoutUser.
        editor.putBoolean(KEY_TRACK, true);
        // commit changes
        editor.commit();
    }
    /**
     * Sets the tracking flag to false
     */
    public void setTrackingEnded() {
        editor.putBoolean(KEY_TRACK, false);
        // commit changes
        editor.commit();
    }

    /**
     * Get if tracking is active
     */
    public boolean isTracking() {
        return pref.getBoolean(KEY_TRACK, false);
    }

}
