/*
 * Feeds DeliveryCountry items to an AdapterView, one row per country with its name, phone code and
 * flag. Rows are reused through convertView. The flag is loaded by Glide from the country's icon,
 * and the country's bundled resource is shown while it loads. The list is kept by reference, not
 * copied.
 */
package ai.ixritra.aibooks.account.adapter;

import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.List;

/**
 * Flag, name and phone code of each country, for the phone code popup.
 */
public class CountryCodeAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private final List<DeliveryCountry> countries;

    public CountryCodeAdapter(Context context, List<DeliveryCountry> countries) {
        layoutInflater = LayoutInflater.from(context);
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The country's own id is returned, so a selection maps to the country rather than to its
        // place in the list.
        return countries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = layoutInflater.inflate(R.layout.item_country_code, parent, false);
        }
        DeliveryCountry country = countries.get(position);
        ((TextView) v.findViewById(R.id.txt_country_name)).setText(country.getName());
        ((TextView) v.findViewById(R.id.txt_country_code)).setText(country.getPhoneCode());
        ImageView imgFlag = v.findViewById(R.id.img_flag);
        // Glide is bound to the image view, so a recycled row's earlier load is replaced by this
        // one instead of landing in the wrong row.
        Glide.with(imgFlag).load(country.getIcon()).placeholder(country.getIconResId()).centerCrop().into(imgFlag);
        return v;
    }
}
