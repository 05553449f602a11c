package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;

import android.content.Context;

import java.util.List;

/**
 * The phone country popup of the checkout; the same rows as the account screens show.
 */
public class CountryCodeAdapter extends ai.ixritra.aibooks.account.adapter.CountryCodeAdapter {

    public CountryCodeAdapter(Context context, List<DeliveryCountry> countries) {
        super(context, countries);
    }
}
