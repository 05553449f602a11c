/*
 * Shows a dialog offering to resume an unfinished print order, with a cover thumbnail of the given
 * PrintProject and two buttons that report the user's choice to a ClickListener and then close.
 * onCreate builds the whole view. It starts the thumbnail at a 100dp square, reshapes it to the
 * product's cover aspect ratio when ProductUtils reports an IxriTra product, and then loads the
 * cover file into it with Glide. Any exception during setup is caught and printed, so a failure
 * leaves a partly built dialog rather than a crash.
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.puppibook.app.R;

public class ResumeOrderDialog extends Dialog {

    static final String TAG = "ResumeOrderDialog";
    public Context context;
    public Dialog d;
    private final PrintProject printProject;
    private ClickListener listener;

    public ResumeOrderDialog(Context context, PrintProject printProject, ClickListener listener) {
        super(context);
        this.context = context;
        this.printProject = printProject;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The title feature has to be requested before setContentView, because Android rejects
            // window feature requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background hides the default dialog frame, so only the layout's
            // own background is drawn.
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
            setContentView(R.layout.dialog_resume_order);

            CardView cardThumb = findViewById(R.id.card_project_thumb);
            ImageView ivThumb = findViewById(R.id.iv_project_thumb);
            TextView btnGoToCart = findViewById(R.id.btn_go_to_cart);
            TextView btnMaybeLater = findViewById(R.id.btn_maybe_later);

            // The dialog closes only when a listener is set; with a null listener this tap does
            // nothing and the dialog stays open.
            btnGoToCart.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickGoToCart();
                    dismiss();
                }
            });

            btnMaybeLater.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickMayBeLater();
                    dismiss();
                }
            });


            //default values
            ivThumb.setScaleX(1f);
            ivThumb.setScaleY(1f);
            // Convert Thumbnail size from dip to pixel
            int thumbWidthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
            ivThumb.getLayoutParams().width = thumbWidthHeight;
            ivThumb.getLayoutParams().height = thumbWidthHeight;

            // Sizing has its own try block so that a failure while reading product data still lets
            // the cover image load below.
            try {
                if (printProject.getProduct() != null) {
                    Log.i(TAG, "onCreate: printType: " + printProject.getProduct().getPrintType());
                    if (ProductUtils.isIxriTra(printProject.getProduct())) {
                        float coverAspectRatio = ProductUtils.getCoverAspectRatio(context, printProject.getProduct());
                        Log.i(TAG, "onCreate: coverAspectRatio: " + coverAspectRatio);
                        // Shrinks the drawn image to 85% without changing its layout size, which
                        // leaves a margin inside the card.
                        ivThumb.setScaleX(0.85f);
                        ivThumb.setScaleY(0.85f);
                        // Keeps the longer side at the base size. At 200px with ratio 0.75, width
                        // becomes 150 and height stays 200; with ratio 1.5, height becomes 133 and
                        // width stays 200.
                        if (coverAspectRatio < 1) {
                            ivThumb.getLayoutParams().width = (int) ((float) (ivThumb.getLayoutParams().height) * coverAspectRatio);
                        } else if (coverAspectRatio > 1) {
                            ivThumb.getLayoutParams().height = (int) ((float) ivThumb.getLayoutParams().width / coverAspectRatio);
                        } else {
                            ivThumb.getLayoutParams().height = ivThumb.getLayoutParams().width;
                        }

                        // The card is made square on the longer thumbnail side, 200 by 200 in
                        // either example, so portrait and landscape covers sit in the same frame.
                        cardThumb.getLayoutParams().width = Math.max(ivThumb.getLayoutParams().width, ivThumb.getLayoutParams().height);
                        cardThumb.getLayoutParams().height = cardThumb.getLayoutParams().width;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Memory and disk caching are both skipped, so the current cover file is read on every
            // open even if it was rewritten under the same path.
            Glide.with(context).load(printProject.getCoverFilePath(context))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(ivThumb);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public interface ClickListener {
        void onClickGoToCart();

        void onClickMayBeLater();
    }

}
