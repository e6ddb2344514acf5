/*
 * Issues asynchronous HTTP requests: a login post to one of several endpoints, IP geolocation
 * lookups and a static map image download. Callers read the shared static index with getIndex(),
 * pass it to checkUser, and call failure() after an error to move to the next endpoint. JsonResult
 * is a static cache that other classes fill and read directly.
 */
package net.melvono.tunnelingbase.Helpers;

import android.content.Context;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import org.json.JSONObject;

public class HttpClient {

    public static boolean isOffline = false;

    private static String[] urls = new String[]{
            "https://api-one.example/api/android/data/v2",
            "https://api-two.example/api/android/data/v2",
            "https://api-three.example/api/android/data/v2",
            "https://api-four.example/api/android/data/v2"
    };

    private String username;
    private String password;
    /**
     * Shared rotation position into urls, kept within 0..urls.length-1 by failure().
     */
    private static int index = 0;
    public static JSONObject JsonResult;
    public static JSONObject Settings;

    public static int getIndex() {
        return index;
    }

    /**
     * With four urls, index 3 becomes 4, wraps to 0 and returns true, signalling a full pass
     * through the list; every earlier call returns false.
     */
    public static boolean failure() {
        index++;
        if (index >= urls.length) {
            index = 0;
            return true;
        }
        return false;
    }

    public HttpClient(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * indx is used as given, so a value outside 0..urls.length-1 throws
     * ArrayIndexOutOfBoundsException before any request is sent.
     */
    public void checkUser(Context context, AsyncHttpResponseHandler handler, int indx) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("TVP Agent (NewAPI)");
        client.addHeader("Referer", "tvp-android");
        RequestParams params = new RequestParams();
        params.add("username", this.username);
        // The password is sent Base64-encoded under the "hash" field; getBytes() uses the platform
        // default charset and NO_WRAP keeps the value on one line.
        params.add("hash", Base64.encodeToString(this.password.getBytes(), Base64.NO_WRAP));
        client.post(context, urls[indx], params, handler);
    }

    public static void getIPDetails(Context context, AsyncHttpResponseHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Five-second timeout; the map request below keeps the client default.
        client.setTimeout(5000);
        client.get(context, "http://ip-api.com/json", handler);
    }

    public static void getIPDetails(Context context, String ip, AsyncHttpResponseHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(5000);
        client.get(context, String.format(Locale.ENGLISH, "http://ip-api.com/json/%s", ip), handler);
    }

    public static void getMap(Context context, String latlng, FileAsyncHttpResponseHandler handler) {
        // latlng goes into center unescaped; the style parameters hide labels and strokes and
        // desaturate land and water for a 600x600 image.
        String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/staticmap?center=%s&size=600x600&style=element:labels|visibility:off&style=element:geometry.stroke|visibility:off&style=feature:landscape|element:geometry|saturation:-100&style=feature:water|saturation:-100|invert_lightness:true&key=YOUR_MAPS_API_KEY", latlng);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(context, url, handler);
    }

}
