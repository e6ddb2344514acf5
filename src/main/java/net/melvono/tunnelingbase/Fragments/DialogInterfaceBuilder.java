/*
 * Builds and shows a settings dialog where the user picks TCP or UDP for the tunnel, stored as one
 * boolean preference in which true means TCP. The radio group is preset from that preference, Save
 * writes the checked button back, and Cancel closes without writing.
 */
package net.melvono.tunnelingbase.Fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.R;

public class DialogInterfaceBuilder {

    public static void ShowSettingsDialog(Context baseContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);
        LayoutInflater layoutInflater = (LayoutInflater) baseContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View promptView = layoutInflater.inflate(R.layout.turbovpn_settings, null);
        builder.setView(promptView);

        builder.setTitle("TurboVPN Settings");

        final RadioGroup radioGroup = promptView.findViewById(R.id.openvpn_type);

        // A missing key reads as false, so a first-time user sees UDP preselected.
        boolean tcp = SharedPreferenceHelper.getSharedPreferenceBoolean(baseContext, SharedPreferenceHelper.__OPENVPN__TYPE__, false);
        if (tcp) radioGroup.check(R.id.ovpn_tcp);
        else radioGroup.check(R.id.ovpn_udp);

        // Set up the buttons
        /**
         * positive button OnClick action
         */
        builder.setPositiveButton("Save", (dialog, which) -> {
            // Any checked id other than the TCP button, including no selection (-1), stores false,
            // i.e. UDP.
            if (radioGroup.getCheckedRadioButtonId() == R.id.ovpn_tcp)
                SharedPreferenceHelper.setSharedPreferenceBoolean(baseContext, SharedPreferenceHelper.__OPENVPN__TYPE__, true);
            else
                SharedPreferenceHelper.setSharedPreferenceBoolean(baseContext, SharedPreferenceHelper.__OPENVPN__TYPE__, false);
            dialog.dismiss();
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // Create the alert dialog
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Applied after show(), this stops the back key and outside taps from closing the dialog,
        // so only Save or Cancel dismiss it.
        alertDialog.setCancelable(false);
    }

}
