/*
 * Account screen. It shows the stored username, plus the expiry date and remaining value from
 * HttpClient.JsonResult, which TurboVPNLogin.isValid fills on a successful login. Sign-out removes
 * the stored credentials and reopens the login screen in a cleared task. Change-password opens the
 * AndroidChangePasswordUrl link taken from HttpClient.Settings.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.melvono.tunnelingbase.Helpers.HttpClient;
import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.R;

public class UserStats extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turbovpn_user_stats);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon closes the screen; onOptionsItemSelected handles the home item the
        // same way.
        toolbar.setNavigationOnClickListener(view -> finish());

        setSupportActionBar(toolbar);


        TextView txtUsername = findViewById(R.id.txtUsername);
        TextView txtRemains = findViewById(R.id.txtRemains);
        TextView txtExpire = findViewById(R.id.txtExpire);
        TextView txtSignOut = findViewById(R.id.txtSignOut);
        TextView txtChangePassword = findViewById(R.id.txtChangePassword);

        txtChangePassword.setOnClickListener(view -> {
            try {
                // If Settings is null or lacks the key, the exception is printed and nothing
                // opens.
                String url  = HttpClient.Settings.getString("AndroidChangePasswordUrl");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception e){
                e.printStackTrace();
            }

        });

        txtSignOut.setOnClickListener(view -> {
            // With both keys gone, TurboVPNLogin shows its form instead of skipping it. The static
            // JsonResult and Settings are left as they are.
            SharedPreferenceHelper.removeKey(UserStats.this, "app_USERNAME");
            SharedPreferenceHelper.removeKey(UserStats.this, "app_PASSWORD");

            Intent intent = new Intent(UserStats.this, TurboVPNLogin.class);
            // CLEAR_TASK drops every activity in the task, so Back cannot reach the signed-in
            // screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        txtUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "app_USERNAME", ""));
        // If JsonResult is null or a field is missing, the exception is caught and the views keep
        // their layout text. If ExpireDate succeeds but ExpireAt fails, only the expiry is filled
        // in.
        try{
            txtExpire.setText(HttpClient.JsonResult.getJSONObject("user_account").getString("ExpireDate"));
            txtRemains.setText(String.valueOf(HttpClient.JsonResult.getJSONObject("user_account").getInt("ExpireAt")));
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
