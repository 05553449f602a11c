/*
 * Feeds DeliveryCountry items to an AdapterView as plain name rows, reusing convertView when it is
 * given. The list is kept by reference, so the caller's later changes show after a refresh.
 */
package ai.ixritra.aibooks.account.adapter;

import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.puppibook.app.R;

import java.util.List;

/**
 * Country names for the country spinner of an address.
 */
public class CountryListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private final List<DeliveryCountry> countries;

    public CountryListAdapter(Context context, List<DeliveryCountry> countries) {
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
        // The country's own id is returned rather than the position, so a selected item identifies
        // the country even if the list order changes.
        return countries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // A new row is inflated only when there is no recycled view; the same layout serves
            // every position.
            v = layoutInflater.inflate(R.layout.item_country_list_cart, parent, false);
        }
        TextView tvCountryName = v.findViewById(R.id.txt_country_name);
        // Only the name is shown; the country's id and other fields are reached through getItem or
        // getItemId.
        tvCountryName.setText(countries.get(position).getName());
        return v;
    }
}
