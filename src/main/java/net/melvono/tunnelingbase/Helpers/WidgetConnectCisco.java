/*
 * Home-screen widget provider whose single button starts a tunnel connection. onUpdate binds the
 * button to a broadcast carrying a private action; onReceive filters that action, refuses when the
 * user is logged out, offline or already tunnelled, restores cached server data from preferences
 * if needed, opens the main activity, then picks a random server in the last-used country and
 * connects. Once the connect call returns, country, service label, timestamp and address are
 * written back to preferences.
 */
package net.melvono.tunnelingbase.Helpers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.openconnect.core.OpenVpnService;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.melvono.tunnelingbase.Activities.TurboVPNMain;
import net.melvono.tunnelingbase.R;
import net.melvono.tunnelingbase.Services.Cisco;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConnectCisco extends AppWidgetProvider {

    /**
     * Action set on the button's broadcast and matched in onReceive.
     */
    private static final String SYNC_CLICKED = "net.melvono.WidgetConnectCisco";

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] widgetId) {
        // Updating by ComponentName applies the same views to every instance of this widget, so
        // the widgetId array is not needed.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.connect_cisco);
        ComponentName watchWidget = new ComponentName(context, WidgetConnectCisco.class);
        remoteViews.setOnClickPendingIntent(R.id.btnCisco, getPendingSelfIntent(context, SYNC_CLICKED));
        appWidgetManager.updateAppWidget(watchWidget, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still dispatches standard widget broadcasts such as updates to onUpdate.
        super.onReceive(context, intent);
        if (SYNC_CLICKED.equals(intent.getAction())) {
            // The default "" means a missing username counts as logged out.
            if (SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.__USERNAME__, "").equals("")) {
                Toast.makeText(context, "You have to be logged in with your account", Toast.LENGTH_LONG).show();
                return;
            } else if (!Connectivity.isConnected(context)) {
                Toast.makeText(context, "You have no internet connectivity", Toast.LENGTH_LONG).show();
                return;
            } else if (isConnected()) {
                Toast.makeText(context, "You are already using VPN service", Toast.LENGTH_LONG).show();
                return;
            }

            // With nothing cached, the default "" fails to parse, the exception is printed, and
            // JsonResult stays null, so no connection is attempted below.
            if (HttpClient.JsonResult == null) {
                try {
                    HttpClient.JsonResult = new JSONObject(SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.__LAST__JSON__RESULT__, ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("WidgetCisco", String.valueOf(OpenVpnService.mConnectionState));

            try {
                Intent tvpIntent = new Intent(context, TurboVPNMain.class);
                // Starting an activity from a receiver context needs NEW_TASK.
                tvpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(tvpIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The main activity has already been opened even when no server data exists.
            if (HttpClient.JsonResult != null) {
                Log.d("WidgetCisco", "Connecting");
                Connect(context);
            }

        }
    }

    private static void Connect(Context context) {
        try {
            // Falls back to "UK" when no country was saved; if the list lacks that key nothing
            // happens.
            String country = SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.__LAST__COUNTRY__CONNECTED__, "UK");
            JSONObject countrylist = getServerList();
            if (isCountryAvailable(countrylist, country)) {
                // An empty row array makes nextInt(0) throw inside getRandomCountryRow, which
                // returns null; the following getString then throws and the catch below skips
                // connecting.
                JSONObject server = getRandomCountryRow(countrylist, country);
                String address = server.getString("address");
                Cisco.ConnectWidget(context, address);
                // Saved as soon as ConnectWidget returns, not after the tunnel is confirmed up.
                SaveSettings(context, address, country);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void SaveSettings(Context context, String address, String country) {
        String format = "yyyy-MM-dd HH:mm:ss";
        // Uses the device default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        String date = formatter.format(new Date());
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.__LAST__COUNTRY__CONNECTED__, country);
        SharedPreferenceHelper.setLastService(context, "Cisco");
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.__CONNECTED__STAMP__, date);
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.__LAST__ADDRESS__CONNECTED__, address);
    }

    private static JSONObject getRandomCountryRow(JSONObject countrylist, String country) {
        if (countrylist != null) {
            if (countrylist.has(country)) {
                try {
                    JSONArray rows = countrylist.getJSONArray(country);
                    Random random = new Random();
                    // nextInt(n) picks uniformly from 0..n-1, so with three rows the index is 0, 1
                    // or 2.
                    return rows.getJSONObject(random.nextInt(rows.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static boolean isCountryAvailable(JSONObject countrylist, String country) {
        if (countrylist != null) {
            if (countrylist.has(country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a tunnel only when an interface named exactly "tun0" is up; an enumeration error
     * leaves the list partial and usually yields false.
     */
    private static boolean isConnected() {
        List<String> networkInterfaceList = new ArrayList<String>();

        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp()) {
                    networkInterfaceList.add(nif.getName());
                }
            }
        } catch (Exception e) {
        }
        if (networkInterfaceList.contains("tun0")) {
            return true;
        } else {
            return false;
        }
    }

    private static JSONObject getServerList() {
        try {
            // A null cache or a missing "Servers"/"cisco" key throws here and yields null, which
            // isCountryAvailable treats as unavailable.
            return HttpClient.JsonResult.getJSONObject("Servers").getJSONObject("cisco");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code 0 and the fixed action make every call return the same PendingIntent for
        // this receiver.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
