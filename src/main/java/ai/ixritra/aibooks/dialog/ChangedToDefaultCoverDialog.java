/*
 * Shows a fixed notice from dialog_changed_to_default_cover whose only action, the btnOkay button,
 * closes it; nothing is reported back to the caller.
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

public class ChangedToDefaultCoverDialog extends Dialog implements View.OnClickListener {

    public Context context;
    TextView btnOkay;

    public ChangedToDefaultCoverDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_changed_to_default_cover);
        btnOkay = findViewById(R.id.btnOkay);
        // The guard lets a layout without btnOkay still open, with no close button wired.
        if (btnOkay != null) {
            btnOkay.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every view that uses this as its listener simply dismisses the dialog; there is no
        // callback.
        dismiss();
    }
}
