/*
 * Wraps one private SharedPreferences file with typed getters and setters, key constants,
 * per-service favorite lists stored as JSON text, and the last-used service label. Every method
 * opens the same file by name, so values written through one class are visible to any other using
 * these keys.
 */
package net.melvono.tunnelingbase.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import net.melvono.tunnelingbase.Models.Structures;

import org.json.JSONArray;

public class SharedPreferenceHelper {

    /**
     * Single file name shared by every method; changing it hides all previously stored values.
     */
    private static final String PREF_FILE = "PREF";

    public static final String __USERNAME__ = "app_USERNAME";
    public static final String __PASSWORD__ = "app_PASSWORD";
    public static final String __CONNECTED__STAMP__ = "app_connectedStamp";
    public static final String __TELEGRAM__TYPE__ = "app_telegram_type";
    public static final String __OPENVPN__TYPE__ = "app_openvpn_type";
    public static final String __WIFI__PROTECT__ = "app_wifi_protect";
    public static final String __FIRST_TIME__ = "FIRST_TIME";
    public static final String __LAST__COUNTRY__CONNECTED__ = "app_country_last";
    public static final String __LAST__ADDRESS__CONNECTED__ = "app_address_last";
    public static final String __LAST__SERVICE__CONNECTED__ = "app_last_service";
    public static final String __LAST__JSON__RESULT__ = "app_jsonresult";


    /**
     * apply() writes asynchronously; any exception is printed and swallowed, so callers get no
     * failure signal.
     */
    public static void removeKey(Context context, String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the four listed services has its own key, e.g. OPENVPN stores under "FAV-OV"; any
     * other constant falls through without a put, yet apply() still runs. A null service or array
     * throws.
     */
    public static void setFavorites(Context context, Structures.Services service, JSONArray jsonArray) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        switch (service) {
            case CISCO:
                editor.putString("FAV-CS", jsonArray.toString());
                break;
            case OPENVPN:
                editor.putString("FAV-OV", jsonArray.toString());
                break;
            case STUNNEL:
                editor.putString("FAV-ST", jsonArray.toString());
                break;
            case StunnelForTelegram:
                editor.putString("FAV-TS", jsonArray.toString());
                break;
        }
        // Prints the full array to standard output on every save.
        System.out.println(jsonArray.toString());
        editor.apply();
    }

    /**
     * Missing keys read as "[]", so an unsaved service yields an empty array; null is returned
     * only when the stored text fails to parse or an exception occurs, such as a null service.
     */
    public static JSONArray getFavorites(Context context, Structures.Services service) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            String resp = "[]";
            switch (service) {
                case CISCO:
                    resp = pref.getString("FAV-CS", "[]");
                    break;
                case OPENVPN:
                    resp = pref.getString("FAV-OV", "[]");
                    break;
                case STUNNEL:
                    resp = pref.getString("FAV-ST", "[]");
                    break;
                case StunnelForTelegram:
                    resp = pref.getString("FAV-TS", "[]");
                    break;
            }
            return new JSONArray(resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * commit() writes synchronously before returning, unlike the apply() used by removeKey and
     * setFavorites.
     */
    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Getters return defValue when the key is absent; a key stored with a different type makes the
     * typed getter throw ClassCastException.
     */
    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }

    public static String getLastService(Context context) {
        // Falls back to the same label the widget stores in SaveSettings when nothing has been
        // saved.
        return getSharedPreferenceString(context, SharedPreferenceHelper.__LAST__SERVICE__CONNECTED__, "Cisco");
    }

    public static void setLastService(Context context, String service) {
        setSharedPreferenceString(context, SharedPreferenceHelper.__LAST__SERVICE__CONNECTED__, service);
    }
}
