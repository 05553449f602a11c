// Stand-in for the Stripe Android SDK's card entry (billing stand-in; see com.stripe.android.Stripe):
// three plain fields (number, MM/YY, CVC). The card is complete when the number passes the Luhn
// check, the expiry is a month not yet past and the CVC has 3 or 4 digits.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;

public class CardInputWidget extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;
    private CardInputListener listener;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        number = field(context, "Card number", 3f, CardInputListener.FocusField.CardNumber);
        expiry = field(context, "MM/YY", 1f, CardInputListener.FocusField.ExpiryDate);
        cvc = field(context, "CVC", 1f, CardInputListener.FocusField.Cvc);
    }

    private EditText field(Context context, String hint, float weight, final CardInputListener.FocusField focusField) {
        final EditText e = new EditText(context);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        e.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && listener != null) {
                listener.onFocusChange(focusField);
            }
        });
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener == null) {
                    return;
                }
                if (e == number && validNumber()) listener.onCardComplete();
                if (e == expiry && expiryMonthYear() != null) listener.onExpirationComplete();
                if (e == cvc && validCvc()) listener.onCvcComplete();
            }
        });
        addView(e, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return e;
    }

    /** This card entry has no postal code field. */
    public void setPostalCodeEnabled(boolean enabled) {
    }

    /**
     * Ignored too, so completeness never depends on a postal code, whereas Stripe's widget treats
     * a required postal code as part of a complete card.
     */
    public void setPostalCodeRequired(boolean required) {
    }

    public void setCardInputListener(CardInputListener listener) {
        this.listener = listener;
    }

    /** Null while the card is incomplete or invalid. */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        int[] my = expiryMonthYear();
        if (!validNumber() || my == null || !validCvc()) {
            return null;
        }
        String digits = digits(number);
        return new PaymentMethodCreateParams(digits.substring(digits.length() - 4), my[0], my[1]);
    }

    private static String digits(EditText e) {
        return e.getText().toString().replaceAll("[^0-9]", "");
    }

    private boolean validNumber() {
        String d = digits(number);
        // Any 13 to 19 digits that pass the Luhn check count, whereas Stripe also checks the
        // length against the card brand.
        if (d.length() < 13 || d.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < d.length(); i++) {
            int n = d.charAt(d.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                n *= 2;
                if (n > 9) n -= 9;
            }
            sum += n;
        }
        return sum % 10 == 0;
    }

    private int[] expiryMonthYear() {
        String d = digits(expiry);
        if (d.length() != 4) {
            return null;
        }
        int month = Integer.parseInt(d.substring(0, 2));
        int year = 2000 + Integer.parseInt(d.substring(2));
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) {
            return null;
        }
        return new int[]{month, year};
    }

    /**
     * A 3- or 4-digit CVC is accepted for any number, whereas Stripe's widget ties the CVC length
     * to the card brand.
     */
    private boolean validCvc() {
        int n = digits(cvc).length();
        return n == 3 || n == 4;
    }
}
