// Stand-in for the Stripe Android SDK (com.stripe:stripe-android; its stripe-3ds2-android is not
// served, and card payment is a billing service that is not rebuilt). Billing stand-in: every
// card is declined, so nothing is ever paid. Only a test may change that, by setting the
// package-private `processor` from test code in this package.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

public class Stripe {
    interface Processor {
        PaymentMethod createPaymentMethod(PaymentMethodCreateParams params) throws Exception;
    }

    static Processor processor = new Processor() {
        @Override
        public PaymentMethod createPaymentMethod(PaymentMethodCreateParams params) throws Exception {
            throw new Exception("Your card was declined (billing stand-in: unpaid).");
        }
    };

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createPaymentMethod(final PaymentMethodCreateParams params, final ApiResultCallback<PaymentMethod> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PaymentMethod method;
                try {
                    method = processor.createPaymentMethod(params);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(method);
            }
        });
    }
}
