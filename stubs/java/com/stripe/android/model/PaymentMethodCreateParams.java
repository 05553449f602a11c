// Stand-in for the Stripe Android SDK (billing stand-in; see com.stripe.android.Stripe): the card
// entered in the CardInputWidget stand-in.
package com.stripe.android.model;

public class PaymentMethodCreateParams {
    final String last4;
    final int expiryMonth;
    final int expiryYear;

    public PaymentMethodCreateParams(String last4, int expiryMonth, int expiryYear) {
        this.last4 = last4;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }
}
