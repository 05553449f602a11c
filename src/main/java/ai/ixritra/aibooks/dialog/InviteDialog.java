/*
 * Displays an invite message built once from a string resource that takes the link, the share
 * message and the referral id; the dialog has no click handling of its own.
 */
package ai.ixritra.aibooks.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.puppibook.app.R;

public class InviteDialog extends Dialog {

    public Context context;
    public Dialog d;

    TextView btnClose;
    TextView tvMessage;

    /**
     * These are read only in onCreate, so later changes don't update the text already shown.
     */
    String refId, link, shareMessage;

    public InviteDialog(Context context, String refId, String link, String shareMessage) {
        super(context);
        this.context = context;
        this.refId = refId;
        this.link = link;
        this.shareMessage = shareMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_invite);
        tvMessage = findViewById(R.id.tvNoticeDialogMessage);
        // The arguments are passed in the order link, shareMessage, refId, so the resource's
        // format specifiers must expect them in that order.
        tvMessage.setText(String.format(context.getString(R.string.i_just_made_a_ixritra), link, shareMessage, refId));
    }


}
