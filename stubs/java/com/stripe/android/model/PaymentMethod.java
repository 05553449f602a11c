// Stand-in for the Stripe Android SDK (billing stand-in; see com.stripe.android.Stripe).
package com.stripe.android.model;

public class PaymentMethod {
    /**
     * Only the card type exists here; Stripe's enum has many.
     */
    public enum Type {
        Card("card");

        public final String code;

        Type(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    public final String id;
    public final Type type;

    public PaymentMethod(String id, Type type) {
        this.id = id;
        this.type = type;
    }
}
