/*
 * Shows, for the service picked in a spinner, the countries found under that service's key in the
 * login JSON held in HttpClient.JsonResult, and connects when a country row is tapped. Connect
 * draws one random server from that country's array and hands it to the matching backend: the
 * Cisco, OpenVPN or Strongswan helpers, ProxyVPNService for the stunnel and socks keys, or
 * DigitalResistanceService for the rest. Proxy connections need the VPN permission first, so their
 * intent is parked in two fields until onActivityResult runs. After each start, ShowConnected
 * saves the country, service, address and start time to shared preferences and opens
 * TurboVPNConnectActivity, which reads them back.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.blinkt.openvpn.VpnProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import net.melvono.tunnelingbase.Adapters.CountriesAdapter;
import net.melvono.tunnelingbase.Adapters.WrappingLinearLayout;
import net.melvono.tunnelingbase.Fragments.DialogInterfaceBuilder;
import net.melvono.tunnelingbase.Helpers.HttpClient;
import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.Models.Structures;
import net.melvono.tunnelingbase.R;
import net.melvono.tunnelingbase.Services.Cisco;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.OpenVPN;
import net.melvono.tunnelingbase.Services.ProxyVPNService;
import net.melvono.tunnelingbase.Services.Strongswan;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the countries of the chosen service and connects to a random server of the tapped one.
 */
public class TurboVPNMain extends AppCompatActivity {

    /**
     * Request code for the VpnService.prepare consent screen; onActivityResult starts the parked
     * proxy only when this code comes back with RESULT_OK.
     */
    private static final int VPN_PERMISSION_REQUEST = 1;
    // Keys of HttpClient.JsonResult's Servers, in the order of R.array.services
    private static final String[] SERVER_KEYS = {"cisco", "openvpn", "ikev2", "stunnel", "socks", "telegram", "ssr"};

    /**
     * Its selected position indexes both SERVER_KEYS and R.array.services, so the two must keep
     * the same length and order; position 1, for example, means the openvpn key and the second
     * display name.
     */
    Spinner services;
    /**
     * Gets a new CountriesAdapter each time the selected service changes.
     */
    RecyclerView countries;

    // Proxy connection waiting for the VPN permission
    private Intent mPendingProxy;
    /**
     * Country handed to ShowConnected once the permission arrives; kept beside mPendingProxy
     * because that intent does not carry it.
     */
    private String mPendingCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbovpn_main);

        // The login was skipped after a restart: read back its saved result.
        if (HttpClient.JsonResult == null) {
            try {
                // An empty saved string makes the JSONObject constructor throw, which is only
                // logged; JsonResult then stays null and ShowCountries below falls into its catch
                // and shows an empty list.
                HttpClient.JsonResult = new JSONObject(SharedPreferenceHelper.getSharedPreferenceString(this, SharedPreferenceHelper.__LAST__JSON__RESULT__, ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        services = findViewById(R.id.spnService);
        countries = findViewById(R.id.lstCountries);
        countries.setLayoutManager(new WrappingLinearLayout(this));

        // Each new spinner selection swaps the country list for that service's servers.
        services.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ShowCountries();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Called directly so the list is filled before any selection event arrives; a later
        // selection callback rebuilds it again.
        ShowCountries();

        findViewById(R.id.btnAccount).setOnClickListener(v -> startActivity(new Intent(this, UserStats.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v -> DialogInterfaceBuilder.ShowSettingsDialog(this));
    }

    /**
     * Throws when JsonResult is null, when "Servers" or the service key is absent, or when the
     * position is outside SERVER_KEYS; every caller catches Exception. Example: position 1 reads
     * JsonResult.Servers.openvpn, an object whose keys are countries and whose values are arrays
     * of server objects.
     */
    private JSONObject getServerList() throws Exception {
        return HttpClient.JsonResult.getJSONObject("Servers").getJSONObject(SERVER_KEYS[services.getSelectedItemPosition()]);
    }

    private void ShowCountries() {
        try {
            CountriesAdapter adapter = new CountriesAdapter(this, getServerList());
            // The tapped row's txtCode text is the key Connect uses to pick that country's server
            // array.
            adapter.setOnClickListener(v -> Connect(((TextView) v.findViewById(R.id.txtCode)).getText().toString()));
            countries.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            // A null adapter empties the list instead of leaving the previous service's countries
            // tappable.
            countries.setAdapter(null);
        }
    }

    /**
     * Example: a country with three servers gives nextInt(3), so 0, 1 or 2 and possibly a
     * different address on each tap. An empty array makes nextInt(0) throw
     * IllegalArgumentException, which the catch below only logs, so nothing starts and
     * ShowConnected is skipped.
     */
    private void Connect(String country) {
        try {
            JSONArray rows = getServerList().getJSONArray(country);
            JSONObject server = rows.getJSONObject(new Random().nextInt(rows.length()));
            String address = server.getString("address");
            // Saved login credentials; the openvpn, ikev2, stunnel, socks and telegram keys pass
            // them on, while cisco and ssr do not use them.
            String username = SharedPreferenceHelper.getSharedPreferenceString(this, SharedPreferenceHelper.__USERNAME__, "");
            String password = SharedPreferenceHelper.getSharedPreferenceString(this, SharedPreferenceHelper.__PASSWORD__, "");
            Intent intent;

            String key = SERVER_KEYS[services.getSelectedItemPosition()];

            switch (key) {
                case "cisco":
                    Cisco.Connect(this, address);
                    break;
                case "openvpn":
                    // True selects TCP, taking the port from tcp_port and clearing mUseUdp; the
                    // default false takes udp_port and uses UDP.
                    boolean tcp = SharedPreferenceHelper.getSharedPreferenceBoolean(this, SharedPreferenceHelper.__OPENVPN__TYPE__, false);
                    VpnProfile profile = new VpnProfile(country);
                    profile.mServerName = address;
                    profile.mServerPort = server.getString(tcp ? "tcp_port" : "udp_port");
                    profile.mUseUdp = !tcp;
                    profile.mUsername = username;
                    profile.mPassword = password;
                    OpenVPN.Connect(this, country, profile);
                    break;
                case "ikev2":
                    Bundle strongswanProfile = Strongswan.createProfile(this, username, password, address);
                    intent = new Intent(Strongswan.START_PROFILE);
                    // The started activity finds the profile just created through the _uuid string
                    // in the Bundle that createProfile returned.
                    intent.putExtra(Strongswan.EXTRA_VPN_PROFILE_ID, strongswanProfile.getString("_uuid"));
                    startActivity(intent);
                    break;
                case "stunnel":
                case "socks":
                    // stunnel maps to ProxyTypes.HTTPS, which makes ProxyVPNService put a local
                    // stunnel client in front of tun2socks; socks maps to SOCKS5, where tun2socks
                    // itself sends the credentials.
                    boolean stunnel = key.equals("stunnel");
                    mPendingCountry = country;
                    mPendingProxy = new Intent(this, ProxyVPNService.class);
                    mPendingProxy.putExtra(DigitalResistanceService.ServiceKeys.EVENT_KEY, DigitalResistanceService.ServiceKeys.EVENT_CONNECT);
                    mPendingProxy.putExtra(DigitalResistanceService.ServiceKeys.MODE_KEY, (stunnel ? Structures.ProxyTypes.HTTPS : Structures.ProxyTypes.SOCKS5).name());
                    mPendingProxy.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_SERVER, address);
                    mPendingProxy.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_PORT, server.getString("port"));
                    mPendingProxy.putExtra(DigitalResistanceService.ServiceKeys.LOCAL_USERNAME, username);
                    mPendingProxy.putExtra(DigitalResistanceService.ServiceKeys.LOCAL_PASSWORD, password);
                    // The VPN permission is asked first when it was not granted yet.
                    intent = VpnService.prepare(this);
                    if (intent != null) {
                        startActivityForResult(intent, VPN_PERMISSION_REQUEST);
                    } else {
                        // Permission already held: the handler is called directly with RESULT_OK,
                        // so both paths start the service and reach ShowConnected through the same
                        // code.
                        onActivityResult(VPN_PERMISSION_REQUEST, RESULT_OK, null);
                    }
                    // Returns instead of breaking because ShowConnected is run from
                    // onActivityResult after consent; a refusal leaves the intent parked and opens
                    // nothing.
                    return;
                default:
                    // Reached by the telegram and ssr keys, the only two of SERVER_KEYS not
                    // handled above.
                    intent = new Intent(this, DigitalResistanceService.class);
                    intent.putExtra(DigitalResistanceService.ServiceKeys.EVENT_KEY, DigitalResistanceService.ServiceKeys.EVENT_CONNECT);
                    intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_SERVER, address);
                    intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_PORT, server.getString("port"));
                    if (key.equals("telegram")) {
                        // telegram runs the MODE_STUNNEL daemon and passes the account
                        // credentials.
                        intent.putExtra(DigitalResistanceService.ServiceKeys.MODE_KEY, DigitalResistanceService.ServiceKeys.MODE_STUNNEL);
                        intent.putExtra(DigitalResistanceService.ServiceKeys.LOCAL_USERNAME, username);
                        intent.putExtra(DigitalResistanceService.ServiceKeys.LOCAL_PASSWORD, password);
                    } else {
                        // ssr takes cipher, password, protocol and obfs settings from the server
                        // entry itself; any missing field throws from getString and nothing
                        // starts.
                        intent.putExtra(DigitalResistanceService.ServiceKeys.MODE_KEY, DigitalResistanceService.ServiceKeys.MODE_SSR);
                        intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_ENCRYPTION, server.getString("method"));
                        intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_PASSWORD, server.getString("password"));
                        intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_PROTOCOL, server.getString("protocol"));
                        intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_PROTOCOL_PARAM, server.getString("protocol_param"));
                        intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_OBFS, server.getString("obfs"));
                        intent.putExtra(DigitalResistanceService.ServiceKeys.REMOTE_OBFS_PARAM, server.getString("obfs_param"));
                    }
                    startService(intent);
                    break;
            }
            // Reached only when every step above finished without an exception.
            ShowConnected(country, address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the consent screen's result and the direct call from Connect land here; clearing
        // mPendingProxy afterwards stops a later result from starting the same connection twice.
        if (requestCode == VPN_PERMISSION_REQUEST && resultCode == RESULT_OK && mPendingProxy != null) {
            startService(mPendingProxy);
            // The address is read back from the parked intent's REMOTE_SERVER extra, the same
            // value Connect put there.
            ShowConnected(mPendingCountry, mPendingProxy.getStringExtra(DigitalResistanceService.ServiceKeys.REMOTE_SERVER));
            mPendingProxy = null;
        }
    }

    /**
     * Saves what the connect screen and the widget read, as WidgetConnectCisco.SaveSettings does,
     * and opens the connect screen.
     */
    private void ShowConnected(String country, String address) {
        // Display name at the same spinner position; for example position 0 gives the first entry
        // of R.array.services, matching the cisco key.
        String service = getResources().getStringArray(R.array.services)[services.getSelectedItemPosition()];
        // OpenVPN's state listener compares the saved name without lower-casing it.
        if (SERVER_KEYS[services.getSelectedItemPosition()].equals("openvpn")) {
            service = "openvpn";
        }
        // The fixed ENGLISH locale keeps the stamp's digits and layout the same on every device,
        // so the connect screen can compute elapsed time from it.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SharedPreferenceHelper.setSharedPreferenceString(this, SharedPreferenceHelper.__LAST__COUNTRY__CONNECTED__, country);
        SharedPreferenceHelper.setLastService(this, service);
        SharedPreferenceHelper.setSharedPreferenceString(this, SharedPreferenceHelper.__CONNECTED__STAMP__, formatter.format(new Date()));
        SharedPreferenceHelper.setSharedPreferenceString(this, SharedPreferenceHelper.__LAST__ADDRESS__CONNECTED__, address);

        // Opened only after all four values are saved, so the connect screen reads this
        // connection's details.
        startActivity(new Intent(this, TurboVPNConnectActivity.class));
    }
}
