/*
 * RecyclerView adapter with one row per server key of the given JSON, treated as a country code.
 * Each row shows the country name, the code and a flag from the assets. One click listener, set
 * through setOnClickListener, is attached to every row as it is bound.
 */
package net.melvono.tunnelingbase.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.melvono.tunnelingbase.R;

import org.json.JSONObject;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesViewHolder> {

    private BaseServerJsonAdapter adapter;
    private Context context;


    public CountriesAdapter(Context cn, JSONObject jsonObject){
        // Only the keys matter for the rows; the server lists under them are not shown.
        adapter = new BaseServerJsonAdapter(jsonObject);
        context = cn;
     }

    @NonNull
    @Override
    public CountriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.turbovpn_serverlist_item, parent, false);

        return new CountriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CountriesViewHolder holder, int position) {

        // getItem walks the key set linearly, and it runs three times per bind.
        holder.txtCountry.setText(getCountryName(getItem(position)));
        holder.txtCode.setText(getItem(position));
        holder.imgCountryImage.setImageDrawable(getCountryFlag(getItem(position)));

        // Rows bound before a listener is set get none until they are bound again.
        if(onItemListener != null) {
            holder.main.setOnClickListener(onItemListener);
        }
    }

    private View.OnClickListener onItemListener;

    /**
     * UAE and USA are mapped by hand to ae.png and us.png and scaled by 0.5. Other codes load
     * flags/<lowercase code>.png scaled by 0.3, so "DE" loads flags/de.png. A missing asset
     * returns null.
     */
    private Drawable getCountryFlag(String countryCode){
        try {
            if(countryCode.equals("UAE")){
                try (InputStream is = context.getAssets().open("flags/ae.png")) {
                    Drawable img = Drawable.createFromStream(is, null);
                    return scaleImage(img, 0.5f);
                }
            }
            else if(countryCode.equals("USA")){
                try (InputStream is = context.getAssets().open("flags/us.png")) {
                    Drawable img = Drawable.createFromStream(is, null);
                    return scaleImage(img, 0.5f);
                }
            }
            try (InputStream is = context.getAssets().open("flags/"+countryCode.toLowerCase()+".png")) {
                Drawable img = Drawable.createFromStream(is, null);
                return scaleImage(img, 0.3f);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Drawables that are null or not bitmap-based come back unscaled. Example: a 200x100 flag at
     * 0.3 becomes 60x30. The false flag turns off bilinear filtering.
     */
    public Drawable scaleImage (Drawable image, float scaleFactor) {

        if ((image == null) || !(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable)image).getBitmap();
        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);
       
        return new BitmapDrawable(context.getResources(), bitmapResized);
    }


    /**
     * USA and UAE are named by hand; other codes rely on Locale to give the English country name.
     */
    private String getCountryName(String countryCode){
        if(countryCode.equals("USA")){
            return "United States";
        }
        else if(countryCode.equals("UAE")) {
            return "United Arab Emirates";
        }
        Locale locale = new Locale("", countryCode);
        return locale.getDisplayCountry(Locale.ENGLISH);
    }

    @Override
    public int getItemCount() {

        // Counts keys, not servers.
        return adapter.Servers.size();
    }

    private String getItem(int pos){
        return adapter.getKeyByIndex(pos);
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.onItemListener = listener;
    }
}
