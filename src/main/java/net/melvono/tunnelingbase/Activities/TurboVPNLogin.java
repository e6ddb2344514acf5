/*
 * Login screen for the VPN client. If a username and password are already stored in shared
 * preferences, it forwards straight to TurboVPNMain and ends. Otherwise it fetches server settings
 * into the static HttpClient.Settings and shows the form. Submitting calls checkUser with the
 * typed credentials, and isValid turns the response's user_account.Status into a code. On success
 * the credentials and the raw JSON are saved and the main screen opens. The recover, sign-up and
 * expiry links are all read from HttpClient.Settings, so they depend on bindSettings having
 * finished. Failed requests are sent again while HttpClient.failure() returns false.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import me.drakeet.materialdialog.MaterialDialog;

import net.melvono.tunnelingbase.Helpers.Connectivity;
import net.melvono.tunnelingbase.Helpers.HttpClient;
import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.Helpers.Tools;
import net.melvono.tunnelingbase.R;

import org.json.JSONObject;

public class TurboVPNLogin extends AppCompatActivity {

    /**
     * Progress dialog that stays up for the whole login request. It is built in onCreate, and the
     * request's onStart/onFinish callbacks show and dismiss it, so ValidateUser relies on onCreate
     * having run first.
     */
    SweetAlertDialog pDialog;
    /**
     * Client for the current login attempt; every ValidateUser call, retries included, replaces
     * it.
     */
    HttpClient _client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbovpn_login);

        String user = SharedPreferenceHelper.getSharedPreferenceString(TurboVPNLogin.this, "app_USERNAME", "");
        String pass = SharedPreferenceHelper.getSharedPreferenceString(TurboVPNLogin.this, "app_PASSWORD", "");
        // Both stored values must be non-empty to skip the form. Returning here also skips
        // bindSettings, so this path never fetches settings.
        if(!user.equals("") && !pass.equals("")){
            StartMainActivity();
            return;
        }
        // The fetch is asynchronous, so HttpClient.Settings can still be null when the user taps a
        // link below.
        bindSettings();

        final Button button              = findViewById(R.id.btnLogin);
        final TextView signUpView        = findViewById(R.id.txtSignUp);
        final TextInputEditText textUser = findViewById(R.id.txtUsername);
        final TextInputEditText textPass = findViewById(R.id.txtPassword);
        final TextView forgetPassView    = findViewById(R.id.txtForgetPassword);

        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.getProgressHelper().setRimColor(getResources().getColor(R.color.colorPrimaryDark));
        pDialog.setTitleText("");
        // Not cancelable, so the user cannot dismiss it mid-request; only onFinish closes it.
        pDialog.setCancelable(false);


        // The warning only informs: the form stays usable, and requests fail through onFailure.
        if(!Connectivity.isConnected(this)){
            MaterialDialog mMaterialDialog = new MaterialDialog(this);
            mMaterialDialog.setMessage("You have no internet connectivity.\nsome system functions may not work");
            mMaterialDialog.setPositiveButton("OK", v -> mMaterialDialog.dismiss());
            mMaterialDialog.show();
        }

        button.setOnClickListener(v -> {
            // If either field is empty, the click is ignored with no message. A whitespace-only
            // value still counts as filled.
            if(textPass.getText().toString().equals("") || textUser.getText().toString().equals("")){
                return;
            }
            ValidateUser(textUser.getText().toString(), textPass.getText().toString());
        });

        forgetPassView.setOnClickListener(v -> {

            // Fallback used when Settings is null or lacks the key; the swallowed exception leaves
            // this value in place.
            String recoverUrl = "http://shop.example/shop/restore.php";
            if(HttpClient.Settings != null) {
                try {
                    recoverUrl   = HttpClient.Settings.getString("AndroidRecoverUrl");
                } catch (Exception ignored){}
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(recoverUrl));
            startActivity(browserIntent);
        });

        signUpView.setOnClickListener(v -> {
            // Item 0 opens AndroidPurchaseUrl and any other item opens PaypalUrl. If Settings is
            // null or the key is missing, the tap does nothing.
            CharSequence[] array = { "Shetab Network (Iran)", "Paypal" };
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(TurboVPNLogin.this);
            mBuilder.setTitle("Buy using");

            mBuilder.setItems(array, (dialog, which) -> {
                if(which == 0){
                    if(HttpClient.Settings != null) {
                        try {
                            String purchaseUrl   = HttpClient.Settings.getString("AndroidPurchaseUrl");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(purchaseUrl));
                            startActivity(browserIntent);
                        } catch (Exception e){}
                    }
                }
                else{
                    if(HttpClient.Settings != null) {
                        try {
                            String paypalUrl   = HttpClient.Settings.getString("PaypalUrl");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(paypalUrl));
                            startActivity(browserIntent);
                        } catch (Exception ignored) {}
                    }
                }
            });
            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        });
   }

    /**
     * Sends checkUser with empty credentials only to obtain the "settings" object. It is stored in
     * the static HttpClient.Settings, which this screen and UserStats read. On failure it calls
     * itself again for as long as HttpClient.failure() returns false.
     */
    void bindSettings(){

        HttpClient client = new HttpClient("", "");
        client.checkUser(TurboVPNLogin.this, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject jsonObject = Tools.getRequest(responseString);
                // Tools.getRequest may return null. In that case, or when "settings" is absent,
                // the previous Settings value is kept.
                if(jsonObject != null) {
                    try {
                        HttpClient.Settings = jsonObject.getJSONObject("settings");
                    } catch (Exception e) {}
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (!HttpClient.failure()) {
                    bindSettings();
                }
            }

        }, HttpClient.getIndex());

    }

    /**
     * Maps the response to a code: 0 for FirstUse or OK (and the whole response is stored in
     * HttpClient.JsonResult for other screens), 1 for Wrong, 2 for Expired. It returns -1 for null
     * input, a missing user_account or Status, an unknown status, or a parse error. Example:
     * {"user_account":{"Status":"Expired"}} gives 2.
     */
    private int isValid(JSONObject item){
        if(item != null && item.has("user_account")) {
            try {
                JSONObject obj = item.getJSONObject("user_account");
                if(obj.has("Status")){
                    String status = obj.getString("Status");
                    switch (status){
                        case "Expired": return 2;
                        case "Wrong": return 1;
                        case "FirstUse": case "OK": HttpClient.JsonResult = item; return 0;
                    }
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        return -1;
    }

    private void ValidateUser(final String username, final String password){

        _client = new HttpClient(username, password);
        _client.checkUser(TurboVPNLogin.this, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject result = Tools.getRequest(responseString);
                // A -1 result matches none of the branches below, so the user sees only the
                // progress dialog closing.
                int Status = isValid(result);
                if(Status == 0){
                    //ok
                    SharedPreferenceHelper.setSharedPreferenceString(TurboVPNLogin.this, "app_USERNAME", username);
                    SharedPreferenceHelper.setSharedPreferenceString(TurboVPNLogin.this, "app_PASSWORD", password);
                    SharedPreferenceHelper.setSharedPreferenceString(TurboVPNLogin.this, SharedPreferenceHelper.__LAST__JSON__RESULT__, result.toString());

                    StartMainActivity();
                }
                else if(Status == 2){
                    MaterialDialog mMaterialDialog = new MaterialDialog(TurboVPNLogin.this);
                    mMaterialDialog.setMessage("Your account has expired.");
                    mMaterialDialog.setPositiveButton("OK", v -> mMaterialDialog.dismiss());

                    mMaterialDialog.setNegativeButton("Extend", v -> {
                        try {
                            // If Settings is null, this throws a NullPointerException, which the
                            // catch turns into the toast.
                            String url = HttpClient.Settings.getString("AndroidRechargeUrl");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(TurboVPNLogin.this, "Extending Accounts is not available at this moment", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                        mMaterialDialog.dismiss();
                    });

                    runOnUiThread(mMaterialDialog::show);
                }
                else if(Status == 1){
                    MaterialDialog mMaterialDialog = new MaterialDialog(TurboVPNLogin.this);
                    mMaterialDialog.setMessage("Invalid Credentials.");
                    mMaterialDialog.setPositiveButton("OK", v -> mMaterialDialog.dismiss());
                    mMaterialDialog.setNegativeButton("Recover", v -> {
                        try {
                            String url = HttpClient.Settings.getString("AndroidRecoverUrl");
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(TurboVPNLogin.this, "Recovering Accounts is not available at this moment", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                        mMaterialDialog.dismiss();
                    });
                    mMaterialDialog.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // When failure() returns false, ValidateUser runs again with the same credentials.
                // That builds a new client and fires onStart again.
                if(HttpClient.failure()){
                    MaterialDialog mMaterialDialog = new MaterialDialog(TurboVPNLogin.this);
                    mMaterialDialog.setMessage("Unable to verify your identity at this moment.");
                    mMaterialDialog.setPositiveButton("OK", v -> mMaterialDialog.dismiss());
                    mMaterialDialog.show();
                }
                else {
                    ValidateUser(username, password);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // Paired with onFinish, so the progress dialog covers exactly one request.
                pDialog.show();
            }

            @Override
            public void onFinish() {
                pDialog.dismiss();
            }

        }, HttpClient.getIndex());
    }


    /**
     * Opens the main screen and finishes this one, so Back does not return to the login form.
     */
    private void StartMainActivity(){
        Intent mainIntent = new Intent(this, TurboVPNMain.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

}
