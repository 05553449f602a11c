/*
 * Shows a one-button alert whose title, message and button text come from the constructor and are
 * applied in onCreate. A tap on the button calls the listener's onClickOkay and then always
 * dismisses the dialog.
 */
package ai.ixritra.aibooks.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.puppibook.app.R;

public class SimpleAlertDialog extends Dialog implements View.OnClickListener {

    String title;
    String message;
    String okayMessage;
    public Context context;

    TextView tvTitle, tvMessage, btnOkay;

    ClickListener listener;
    public SimpleAlertDialog(Context context, String title, String message, String okay, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.okayMessage = okay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_simple_alert);

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        btnOkay = findViewById(R.id.btnOkay);
        btnOkay.setText(okayMessage);
        // The dialog itself is the click handler, so taps are routed to onClick below.
        btnOkay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the okay button is registered, so this case is the only one reached; the dismiss
        // after the switch runs for any view that is routed here.
        switch (v.getId()) {
            case R.id.btnOkay:
                listener.onClickOkay();
                break;
        }
        //whatever was clicked, simply dismiss the dialog
        dismiss();
    }

    /**
     * The listener is read when a click happens, so replacing it after show takes effect on the
     * next tap.
     */
    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public interface ClickListener {
        void onClickOkay();
    }
}
