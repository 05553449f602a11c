// Stand-in for the Stripe Android SDK (billing stand-in; see com.stripe.android.Stripe).
package com.stripe.android.view;

public interface CardInputListener {
    enum FocusField {
        CardNumber, ExpiryDate, Cvc, PostalCode
    }

    void onFocusChange(FocusField focusField);

    void onCardComplete();

    void onExpirationComplete();

    void onCvcComplete();
}
