/*
 * Shows the connected-session screen: the last used service name, the server's country and flag,
 * the public IP and a running connection timer. It returns the user to TurboVPNMain as soon as the
 * backend matching the stored last-service name reports that it is down. onResume binds the
 * strongSwan, Cisco connector, proxy, DigitalResistance and OpenVPN services and subscribes to
 * their state callbacks, and onPause undoes each of these while tolerating any that never bound.
 * Each backend's listener checks SharedPreferenceHelper.getLastService before acting, so a down
 * event from an unused backend is ignored. The disconnect button stops every backend, whichever
 * one is active.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.Helpers.HttpClient;
import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.R;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.IDigitalResistanceMessage;
import net.melvono.tunnelingbase.Services.IProxyVPNMessage;
import net.melvono.tunnelingbase.Services.ProxyVPNService;

import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class TurboVPNConnectActivity extends AppCompatActivity implements IDigitalResistanceMessage, IProxyVPNMessage {
    /**
     * Set from the binder in mProxyServiceConnection and cleared when the service disconnects, so
     * it is null before binding and after a disconnect; every use sits inside a try block.
     */
    private ProxyVPNService mProxyService;
    TextView ip;
    TextView time;
    /**
     * Main-thread handler that drives timerRunnable; the runnable is posted from both onResume and
     * LoadSettings and removed in onPause.
     */
    Handler timer = new Handler();
    final Context mContext = this;

    private DigitalResistanceService mDigitalResistanceService;

    TextView country;
    CircleImageView flag;

    SweetAlertDialog pDialog;
    private VPNConnector mConn;
    /**
     * Static, so the proxy info dialog appears at most once per process rather than once per
     * activity instance.
     */
    static boolean has_seen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_turbovpn_connect);


        ip = findViewById(R.id.txtIP);
        time = findViewById(R.id.txtConnectionTime);
        country = findViewById(R.id.txtCountry);
        flag = findViewById(R.id.imgIPCountry);
        TextView service = findViewById(R.id.txtService);

        // The same stored last-service name also decides which backend's down event closes this
        // screen.
        service.setText(SharedPreferenceHelper.getLastService(this));

        // Fills the country, flag and IP views looked up above, so those findViewById calls must
        // run first.
        LoadSettings();
        Button disconnect = findViewById(R.id.btnDisconnect);
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.getProgressHelper().setRimColor(getResources().getColor(R.color.colorPrimaryDark));
        pDialog.setTitleText("");
        pDialog.setCancelable(true);
        pDialog.setCanceledOnTouchOutside(true);


        // Tears down every backend in turn, each in its own guard, so a service that is unbound or
        // null throws inside its own try and does not stop the later ones; the screen is left
        // afterwards whatever succeeded.
        disconnect.setOnClickListener(v -> {

            try {
                mDigitalResistanceService.killProcesses();
                mDigitalResistanceService.stopForeground(true);
                mDigitalResistanceService.stopSelf();
            } catch (Exception ex) {
            }


            try {
                mProxyService.killProcesses();
                mProxyService.stopSelf();
            } catch (Exception ex) {

            }

            // mConn is created in onResume and its service is set once the service has bound, so
            // either can still be null here.
            if (mConn != null && mConn.service != null) {
                mConn.service.stopVPN();
            }


            try {
                // mOpenVPNService stays null until mOpenVPNConnection connects; the resulting
                // NullPointerException is caught and printed.
                mOpenVPNService.stopVPN(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent destroyIntent = new Intent(mContext, OpenVPNService.class);
                // Marks the stored connected profile as disconnected before the service is asked
                // to stop.
                ProfileManager.setConntectedVpnProfileDisconnected(mContext);
                destroyIntent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
                stopService(destroyIntent);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Disconnecting may fire mStrongSwanListener before it is unregistered, so
                // ShowNotConnected can run twice here; exited turns the second call into a no-op.
                mStrongSwanVPNService.disconnect();
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            } catch (Exception ex) {

            }

            // Returns to the main screen even if every stop call above failed.
            ShowNotConnected();
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeCallbacks drops every pending post of timerRunnable, including the extra ones
        // queued by LoadSettings, so the clock stops updating while the activity is paused.
        timer.removeCallbacks(timerRunnable);
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mConn is always non-null here, because onResume creates it before its possible early
        // return.
        if (mConn.service != null) {
            Log.d("TAG",String.valueOf(mConn.service.getConnectionState()));
        }
        try {
            // The unbind calls are guarded because onResume can return early without binding the
            // proxy, DigitalResistance and OpenVPN services, and unbinding a connection that was
            // never bound throws IllegalArgumentException.
            mConn.unbind();
        } catch (Exception ex) {
        }

        try {
            super.unbindService(mOpenVPNConnection);
        } catch (Exception ex) {
        }


        try {
            this.unbindService(mProxyServiceConnection);
            // The callback is dropped after unbinding; if mProxyService is still null, the
            // NullPointerException is swallowed along with the rest.
            mProxyService.unregisterCallback();
        } catch (Exception ex) {
        }

        try {
            this.unbindService(mDigitalResistanceConnection);
            mDigitalResistanceService.unregisterCallback();
        } catch (Exception ex) {
        }

        //StrongSwan
        try {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        } catch (Exception ex) {

        }
        // onResume always binds it, whether or not the service has connected yet.
        this.unbindService(mStrongSwanServiceConnection);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the elapsed-time display; LoadSettings below queues the same runnable again.
        timer.postDelayed(timerRunnable, 100);
        LoadSettings();

        //StrongSwan
        bindService(new Intent(this, VpnStateService.class),
                mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
        // A fresh connector is made on each resume and unbound in onPause; its onUpdate receives
        // the Cisco service's connection state.
        mConn = new VPNConnector(this, false) {

            @Override
            public void onUpdate(OpenVpnService service) {

                int state = service.getConnectionState();

                Log.e("Status", String.valueOf(state));

                // The Cisco tunnel is no longer up
                if(state == OpenVpnService.STATE_DISCONNECTED
                        && SharedPreferenceHelper.getLastService(TurboVPNConnectActivity.this).toLowerCase().equals("cisco"))
                {
                    ShowNotConnected();
                }
            }
        };


        try {
            // If OpenVPN reports not connected and it was the chosen backend, the screen closes at
            // once and the proxy, DigitalResistance and OpenVPN bindings below are skipped,
            // leaving only the strongSwan binding and mConn in place.
            if (VpnStatus.mLastLevel  == ConnectionStatus.LEVEL_NOTCONNECTED) {
                String service_name =SharedPreferenceHelper.getLastService(TurboVPNConnectActivity.this);
                if (service_name.toLowerCase().equals("openvpn")) {

                    ShowNotConnected();
                    return;
                }
            }
            VpnStatus.addStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, Context.BIND_AUTO_CREATE);

        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);

        // The binder from this binding is cast to IOpenVPNServiceInternal in mOpenVPNConnection
        // and kept for the disconnect button.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        super.bindService(intent, mOpenVPNConnection, Context.BIND_AUTO_CREATE);

        try {

            if (VpnStatus.mLastLevel  == ConnectionStatus.LEVEL_NOTCONNECTED) {
                String service_name =SharedPreferenceHelper.getLastService(TurboVPNConnectActivity.this);
                if (service_name.toLowerCase().equals("openvpn")) {

                    ShowNotConnected();
                }
            }

            VpnStatus.addStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String getLastService() {
        return SharedPreferenceHelper.getLastService(TurboVPNConnectActivity.this);
    }

    /**
     * Set once the main screen has been launched, so the many callbacks that can report a
     * disconnect start TurboVPNMain and finish this activity only once.
     */
    private boolean exited = false;

    private void ShowNotConnected()
    {
        if(!exited)
        {
            Intent mainIntent = new Intent(this, TurboVPNMain.class);
            // CLEAR_TOP clears any activities above an existing TurboVPNMain in its task, this
            // screen included, before that activity is shown.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            finish();
            exited = true;
        }
    }

    private void LoadSettings()
    {
        // Both values come from shared preferences with an empty default; an empty country clears
        // the text but leaves the flag image and its circle as they were.
        String server_country = SharedPreferenceHelper.getSharedPreferenceString(this,"app_country_last","");
        String server_address = SharedPreferenceHelper.getSharedPreferenceString(this,"app_address_last","");

        if(server_country.equals(""))
            country.setText("");
        else {

            country.setText(getCountryName(server_country));
            flag.setImageDrawable(getCountryFlag(server_country));
            // The circle around the flag is made visible only once a country is known.
            findViewById(R.id.imgIPCircle).setVisibility(View.VISIBLE);
        }

        // The lookup runs only while the field reads "Unknown", so the address is not fetched
        // again after a success; a failure resets the field to "Unknown", which makes the next
        // LoadSettings retry.
        if(ip.getText().toString().equals("Unknown")) {
            HttpClient.getIPDetails(this, server_address, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    try {
                        // The "query" field of the JSON reply holds the IP that is shown; if that
                        // key is missing the error is printed and the text is left unchanged.
                        ip.setText(result.getString("query"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    super.onFailure(statusCode, headers, e, response);
                    ip.setText("Unknown");
                }
            });
        }

        timer.postDelayed(timerRunnable,100);

    }


    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mOpenVPNService = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mOpenVPNService = null;
        }
    };

    protected IOpenVPNServiceInternal mOpenVPNService;

    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to ProxyVPNService, cast the IBinder and get ProxyVPNService instance
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            // Registering this activity routes the service's events to onProxyVPNServiceMessage.
            mProxyService.registerCallback(TurboVPNConnectActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The callback is removed before the reference is cleared, so the service no longer
            // holds this activity.
            mProxyService.unregisterCallback();
            mProxyService = null;
        }

    };


    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to DigitalResistanceService, cast the IBinder and get DigitalResistanceService instance
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = binder.getService();
            // Routes the service's events to onResistanceServiceMessage.
            mDigitalResistanceService.registerCallback(TurboVPNConnectActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }

    };


    // Updates the elapsed connection time every 100 ms
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The stamp defaults to "0", which fails to parse, so until a start time is stored the
            // runnable only reschedules itself and leaves the view untouched.
            String started_connected = SharedPreferenceHelper.
                    getSharedPreferenceString(getBaseContext(), "app_connectedStamp", "0");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            Date d2 = null;
            try {
                d2 = sdf.parse(started_connected);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (d2 == null) {
                timer.postDelayed(this, 100);
                return;
            }
            Date d1 = new Date();
            // Elapsed milliseconds are split into hours, minutes and seconds by subtracting the
            // whole units already counted. For example, a diff of 3,725,000 gives 1 hour, 62 - 60
            // = 2 minutes and 3725 - 3720 = 5 seconds, shown as "01:02:05". Hours are not wrapped
            // at 24.
            long diff = d1.getTime() - d2.getTime();
            String time_in_correct_format = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(diff),
                    TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                    TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));
            time.setText(time_in_correct_format);
            timer.postDelayed(this, 100);
        }
    };

    private String getCountryName(String code) {
        // Builds a locale that has only a country part and returns its English display name; for
        // example, "DE" gives "Germany".
        Locale locale = new Locale("", code);
        return locale.getDisplayCountry(Locale.ENGLISH);

    }

    private Drawable getCountryFlag(String code) {
        AssetManager am = this.getAssets();
        try {

            // Two three-letter codes are mapped to their flag files by hand. Every other code is
            // lower-cased into flags/<code>.png, so "DE" opens flags/de.png.
            if(code.equals("UAE"))
            {
                try (InputStream is = am.open("flags/ae.png")) {
                    return Drawable.createFromStream(is, null);
                }
            }
            if(code.equals("USA"))
            {
                try (InputStream is = am.open("flags/us.png")) {
                    return Drawable.createFromStream(is, null);
                }
            }
            try (InputStream is = am.open("flags/" + code.toLowerCase() + ".png")) {
                return  Drawable.createFromStream(is, null);
            }

        } catch (IOException e) {
        }
        // A missing asset ends up here, and the null drawable that results clears the flag view.
        return null;
    }

    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            try {
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            } catch (Exception e) {

            }
            mStrongSwanVPNService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            // When the strongSwan service is disabled and IKEv2 was the chosen backend, the screen
            // closes. In every other case where the service is present the listener is registered,
            // and stateChanged repeats the backend check itself.
            if (mStrongSwanVPNService == null || mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                if (getLastService().toLowerCase().equals("ikev2")) {

                    ShowNotConnected();

                }
            } else {
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };


    private VpnStateService mStrongSwanVPNService;

    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            // Logs the state and error state on every change, whichever backend is in use.
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(),
                    mStrongSwanVPNService.getErrorState().toString()));

            // Status Disabled
            if (getLastService().toLowerCase().equals("ikev2")) {
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED))
                    ShowNotConnected();
            }
        }
    };


    //region CallBacks
    @Override
    public void onResistanceServiceMessage(String localPort, String event) {
        // Only the two Telegram modes depend on this service, so a not-connected event closes the
        // screen just for them.
        if (event.equals("EVENT_NOTCONNECTED")) {
            if (getLastService().toLowerCase().equals("telegram ssl") ||
                    getLastService().toLowerCase().equals("telegram socks")) {

                ShowNotConnected();
            }
        } else if (event.equals("EVENT_SUCCESS")) {
            if (!has_seen) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage("You can always set proxy manually in your telegram\nHost : 127.0.0.1\nPort: 8888")
                        .setTitle("Proxy Info : ")
                        .setPositiveButton("Set Proxy", (dialogInterface, which) -> {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=8888"));
                            startActivity(i);
                        })
                        .setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss())
                        .create();

                // The dialog is skipped while the activity is finishing, because showing a dialog
                // on a closing window can throw; has_seen is set anyway, so the dialog is not
                // offered again.
                if (!isFinishing())
                    dialog.show();

                has_seen = true;
            }
        }

    }

    @Override
    public void onProxyVPNServiceMessage(String message, String event) {
        // Stunnel and Turbo SOCKS are the modes this service backs; any other event is ignored.
        if (event.equals("EVENT_NOTCONNECTED")) {
            if (getLastService().toLowerCase().equals("stunnel") ||
                    getLastService().toLowerCase().equals("turbo socks")) {

                ShowNotConnected();
            }
        }
    }


    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            // VpnStatus calls this on each OpenVPN state change; only the not-connected level, for
            // the openvpn backend, closes the screen.
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getLastService().equals("openvpn")) {


                    ShowNotConnected();
                }
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {

        }
    };

    //endregion


}
