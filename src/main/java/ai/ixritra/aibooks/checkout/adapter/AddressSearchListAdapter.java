package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.item.AddressPrediction;

import android.content.Context;

import java.util.List;

/**
 * The place search popup of the checkout; the same rows as the account screens show.
 */
public class AddressSearchListAdapter extends ai.ixritra.aibooks.account.adapter.AddressSearchListAdapter {

    public AddressSearchListAdapter(Context context, List<AddressPrediction> predictions) {
        super(context, predictions);
    }
}
