/*
 * Asks for feedback with three buttons from dialog_feedback and routes their taps through onClick.
 * Love-it and give-feedback each call the ClickListener, while remind-me-later matches no case and
 * only dismisses, so every tap closes the dialog. setListener replaces the listener given to the
 * constructor.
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

public class FeedbackDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public Dialog d;
    TextView btnLoveIt, btnGiveFeed, btnRemindLater;
    ClickListener listener;

    public FeedbackDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is used without a null check; its transparent background lets the layout's
        // own card shape show.
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_feedback);

        btnLoveIt = findViewById(R.id.btn_love_it);
        btnGiveFeed = findViewById(R.id.btn_give_feedback);
        btnRemindLater = findViewById(R.id.btn_remind_me_later);

        btnLoveIt.setOnClickListener(this);
        btnGiveFeed.setOnClickListener(this);
        btnRemindLater.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {
        // Both cases need the listener to be set, because it is called without a null check; a
        // click from any other view skips the switch.
        switch (view.getId()) {
            case R.id.btn_love_it:
                listener.onClickLoveIt();
                break;
            case R.id.btn_give_feedback:
                listener.onClickGiveFeed();
                break;
        }
        dismiss();
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }


    public interface ClickListener {

        void onClickLoveIt();

        void onClickGiveFeed();
    }
}
