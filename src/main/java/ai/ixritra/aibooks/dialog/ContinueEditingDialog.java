/*
 * Offers to resume a saved PrintProject by showing its cover thumbnail, a project count badge and
 * three choices: continue editing, see all recent projects, or start a new project. onCreate
 * builds the view, sizes the thumbnail to the product's cover aspect ratio, and then loads the
 * cover file with Glide. onClick passes the tapped choice to the ClickListener and then dismisses.
 * setListener can swap the listener before a tap.
 */
package ai.ixritra.aibooks.dialog;

import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.puppibook.app.R;

public class ContinueEditingDialog extends Dialog implements View.OnClickListener {
    static final String TAG = ContinueEditingDialog.class.getSimpleName();
    public Context context;
    public Dialog d;
    private CardView cardProjectThumb;
    private ImageView ivProjectThumb;
    private TextView btnContinueEditing, btnSeeAllRecentProject, btnStartNewProject, tvNotificationCount;
    ContinueEditingDialog.ClickListener listener;
    private PrintProject printProject;
    private int numOfProject=0;

    public ContinueEditingDialog(Context context, PrintProject _printProject, int numOfProject, ContinueEditingDialog.ClickListener listener) {
        super(context);
        this.context = context;
        this.printProject = _printProject;
        this.numOfProject = numOfProject;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All of onCreate sits inside this try. A missing view, a null project or a load failure
        // is printed and leaves a partly built dialog rather than throwing.
        try {

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));

            setContentView(R.layout.dialog_continue_editing);

            cardProjectThumb = findViewById(R.id.card_project_thumb);
            ivProjectThumb = findViewById(R.id.iv_project_thumb);
            btnContinueEditing = findViewById(R.id.btn_yes_continue_editing);
            btnStartNewProject = findViewById(R.id.btn_start_new_project);
            btnSeeAllRecentProject = findViewById(R.id.btn_see_all_recent_prject);
            tvNotificationCount = findViewById(R.id.txt_notification_count);
            btnContinueEditing.setOnClickListener(this);
            btnStartNewProject.setOnClickListener(this);
            btnSeeAllRecentProject.setOnClickListener(this);

            // Concatenating with an empty string turns the int into text; passing the int straight
            // to setText would be read as a string resource id.
            tvNotificationCount.setText(""+numOfProject);
            // Scale and size are first reset to a 100dp square, which non-matching products and
            // any failure in the ratio block keep.
            ivProjectThumb.setScaleX(1f);
            ivProjectThumb.setScaleY(1f);
            // Converts 100dp to pixels for the current screen, for example 200px at a density of
            // 2.0.
            int width_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
            ivProjectThumb.getLayoutParams().width = ivProjectThumb.getLayoutParams().height=width_in_px;
            // A separate try, so an error while reading the product or its ratio only skips the
            // resizing; the cover image is still loaded below.
            try {
                if (printProject.getProduct() != null) {
                    Log.i(TAG, "onCreate: printType: " + printProject.getProduct().getPrintType());
                    if (ProductUtils.isIxriTra(printProject.getProduct())) {
                        float coverRatio = ProductUtils.getCoverAspectRatio(context, printProject.getProduct());
                        Log.i(TAG, "onCreate: coverAspectRatio: " + coverRatio);
                        ivProjectThumb.setScaleX(0.85f);
                        ivProjectThumb.setScaleY(0.85f);
                        // Fits the thumbnail inside the square by shrinking one side. With a 200px
                        // square, a ratio of 0.75 gives width 150 and height 200, and a ratio of
                        // 1.5 gives width 200 and height 133.
                        if (coverRatio < 1) {
                            ivProjectThumb.getLayoutParams().width = (int) (ivProjectThumb.getLayoutParams().height * coverRatio);
                        } else if (coverRatio > 1) {
                            ivProjectThumb.getLayoutParams().height = (int) (ivProjectThumb.getLayoutParams().width / coverRatio);
                        } else {
                            ivProjectThumb.getLayoutParams().height = ivProjectThumb.getLayoutParams().width;
                        }
                        // The card becomes a square sized by the thumbnail's longer side, so in
                        // both examples it stays 200 by 200.
                        cardProjectThumb.getLayoutParams().width = Math.max(ivProjectThumb.getLayoutParams().width, ivProjectThumb.getLayoutParams().height);
                        cardProjectThumb.getLayoutParams().height = cardProjectThumb.getLayoutParams().width;

                    }
                }
            }catch (Throwable e ){
                e.printStackTrace();
            }

            // Memory and disk caching are both off, so each time the dialog opens, the cover is
            // decoded again from its file path rather than from a cached copy; centerCrop fills
            // the sized view.
            Glide.with(context)
                    .load(printProject.getCoverFilePath(context))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(ivProjectThumb);

        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here fall through to the dismiss below without a callback.
        switch (view.getId()) {
            case R.id.btn_see_all_recent_prject:
                if (listener != null) {
                    listener.onClickSeeAllRecentProject();
                }
                break;
            case R.id.btn_start_new_project:
                if (listener != null) {
                    listener.onClickStartNewProject();
                }
                break;
            case R.id.btn_yes_continue_editing:
                if (listener != null) {
                    listener.onClickContinueEditing();
                }
                break;
        }
        // Runs after the callback for every tap, so the listener acts while the dialog is still
        // showing.
        dismiss();
    }

    public void setListener(ContinueEditingDialog.ClickListener listener) {
        this.listener = listener;
    }


    public interface ClickListener {

        void onClickSeeAllRecentProject();

        void onClickStartNewProject();

        void onClickContinueEditing();
    }
}
