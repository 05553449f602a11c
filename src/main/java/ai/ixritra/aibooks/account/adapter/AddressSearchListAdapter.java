/*
 * Feeds a list of AddressPrediction items to an AdapterView and reuses convertView rows when they
 * are given. Each row holds a text view and a logo image, and the prediction's isGoogleLogo flag
 * decides which one of the two is shown. The list is kept by reference, so changes the caller
 * makes to it appear once the AdapterView refreshes.
 */
package ai.ixritra.aibooks.account.adapter;

import ai.ixritra.aibooks.checkout.item.AddressPrediction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.puppibook.app.R;

import java.util.List;

/**
 * Address predictions of the address search. A prediction marked as the Google logo shows the
 * logo instead of text.
 */
public class AddressSearchListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private final List<AddressPrediction> predictions;

    public AddressSearchListAdapter(Context context, List<AddressPrediction> predictions) {
        layoutInflater = LayoutInflater.from(context);
        this.predictions = predictions;
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public Object getItem(int position) {
        return predictions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, because predictions carry no id here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = layoutInflater.inflate(R.layout.item_address_search, parent, false);
        }
        AddressPrediction prediction = predictions.get(position);
        TextView txtAddress = v.findViewById(R.id.txt_address);
        ImageView imgLogo = v.findViewById(R.id.img_google_logo);
        // The name is set even on a logo row, where the text stays hidden.
        txtAddress.setText(prediction.getName());
        // Both visibilities are set on every call because a recycled row may have been the other
        // kind before.
        txtAddress.setVisibility(prediction.isGoogleLogo() ? View.GONE : View.VISIBLE);
        imgLogo.setVisibility(prediction.isGoogleLogo() ? View.VISIBLE : View.GONE);
        return v;
    }
}
