/*
 * View holder that caches a country row's name, code and flag views, and keeps the root view so
 * CountriesAdapter can attach the row click listener to it.
 */
package net.melvono.tunnelingbase.Adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import net.melvono.tunnelingbase.R;

public class CountriesViewHolder extends RecyclerView.ViewHolder  {

    /**
     * Root of the row; it receives the click listener.
     */
    View main;
    TextView txtCountry;
    TextView txtCode;
    CircleImageView imgCountryImage;
    public CountriesViewHolder(View v) {
        super(v);

        txtCountry = v.findViewById(R.id.txtCountry);
        txtCode = v.findViewById(R.id.txtCode);
        imgCountryImage = v.findViewById(R.id.imgFlag);

        main = v;
    }
}
