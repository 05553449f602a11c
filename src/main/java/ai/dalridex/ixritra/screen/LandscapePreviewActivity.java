/*
 * Shows a book's spreads in a horizontal, snapping list with a seek bar that mirrors the scroll
 * position as a 0–100 percentage. The scroll listener and the seek bar listener share
 * currentSpreadIndex, so each side knows where the other last left the list. The Next button
 * checks the shared IxriTraUiEngine's current item for an empty page and for page-count limits,
 * and shows an in-layout notice panel when a check fails. When all checks pass and the item is
 * completed, it starts either sign-in or checkout for a result. A successful checkout result
 * finishes this screen with RESULT_OK. Views are fetched lazily through weak-reference getters.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.OpenCartManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.lang.ref.WeakReference;

public class LandscapePreviewActivity extends AppCompatActivity {
    private static final String TAG = LandscapePreviewActivity.class.getSimpleName();

    /**
     * Each view is held weakly and looked up again by its getter whenever the reference is empty.
     */
    private WeakReference<TextView> ivBack;
    private WeakReference<TextView> ivNext;
    private LandscapePreviewAdapter landscapePreviewAdapter;
    private WeakReference<RecyclerView> rvLandscapePreview;
    private WeakReference<SeekBar> seekBar;
    /**
     * Index of the spread last seen as snapped into view or last chosen on the seek bar; both
     * listeners compare against it and write to it.
     */
    private int currentSpreadIndex = 0;
    private WeakReference<RelativeLayout> frmNoticeDialog;
    private WeakReference<ImageView> ivNoticeDialogIcon;
    private WeakReference<TextView> tvNoticeDialogTitle;
    private WeakReference<TextView> tvNoticeDialogMessage;
    private WeakReference<TextView> tvNoticeDialogOkay;
    private WeakReference<LinearLayout> frmNoticeDialogButtons;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landscape_preview);

        startUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The engine is given this activity, the launch screen's class name and
        // Constants.PERMISSIONS on every resume.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);
        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        // Immersive flags are reapplied on every resume, not only on creation.
        hideSystemUI();
    }

    @Override
    public void onBackPressed() {
        // The orientation request comes after finish so that the screen returned to is requested
        // in portrait.
        finish();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    private void startUI() {
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        // A horizontal, non-reversed layout puts spread 0 at the left; the snap helper and the
        // progress math both depend on this manager.
        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(LandscapePreviewActivity.this, LinearLayoutManager.HORIZONTAL, false);
        getRvLandscapePreview().setLayoutManager(horizontalLayoutManager);

        landscapePreviewAdapter = new LandscapePreviewAdapter(this);
        getRvLandscapePreview().setAdapter(landscapePreviewAdapter);

        final RecyclerviewSnapHelperForLandscapePreview recyclerviewSnapHelperForLandscapePreview = new RecyclerviewSnapHelperForLandscapePreview(this);
        recyclerviewSnapHelperForLandscapePreview.attachToRecyclerView(getRvLandscapePreview());

        // Keep the seek bar in sync with the spread snapped into view
        getRvLandscapePreview().addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                try {
                    // The snapped view's adapter position is the spread now shown; any failure
                    // here, such as having no view to snap, is printed rather than thrown from the
                    // scroll callback.
                    View centerView = recyclerviewSnapHelperForLandscapePreview.findSnapView(horizontalLayoutManager);
                    int newSpreadIndex = horizontalLayoutManager.getPosition(centerView);
                    if(currentSpreadIndex != newSpreadIndex) {
                        // The index becomes a percentage of the last index: with 11 spreads and
                        // index 5, 5 / 10 * 100 = 50, so the bar moves to 50.
                        float progress = newSpreadIndex * 1.0f / ((landscapePreviewAdapter.getItemCount()-1) * 1.0f) * 100;
                        Log.i(TAG, "onScrollStateChanged: currentSpreadIndex: " + currentSpreadIndex + ", newSpreadIndex: " + newSpreadIndex + " / " + (landscapePreviewAdapter.getItemCount() -1) + ", progress: " + progress);
                        getSeekBar().setProgress((int)progress);

                        currentSpreadIndex = newSpreadIndex;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress called from the scroll listener reports fromUser as false, so only
                // drags by the user scroll the list, and the two listeners do not feed back into
                // each other.
                if(fromUser) {
                    // The inverse of the scroll math, with the result truncated: with 11 spreads,
                    // progress 50 gives 0.5 * 10 = 5.0 and spread 5, while progress 33 gives 3.3
                    // and spread 3.
                    float newSpreadIndex = (progress * 1.0f / 100) * (landscapePreviewAdapter.getItemCount() - 1);
                    Log.i(TAG, "onProgressChanged: progress: " + progress + ", currentSpreadIndex: " + currentSpreadIndex + ", newSpreadIndex: " + newSpreadIndex);
                    getRvLandscapePreview().scrollToPosition((int) newSpreadIndex);
                    // Recording the jump here stops the next onScrolled from setting the bar again
                    // for the same spread.
                    currentSpreadIndex = (int) newSpreadIndex;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        getButtonNext().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -2 is the "no empty page" sentinel, and it stays -2 when there is no current
                // item or it reports no empty page; any reported value, even -1, goes past the
                // check below.
                int firstEmptyPage = -2;
                final IxriTraUiEngine ixriTraUiEngine = IxriTraUiEngine.getInstance();
                final CollectionMediaDescriptorDatabase.IxriTra ixriTra = ixriTraUiEngine.getIxriTra();
                if (ixriTra!=null) {
                    if(ixriTra.getFirstEmptyPage() != null)
                        firstEmptyPage = ixriTra.getFirstEmptyPage().intValue();
                }
                try {
                    // ixriTra may be null here. The try keeps the log line's dereference from
                    // escaping.
                    Log.i(TAG, "onClick: firstEmptyPage: " + firstEmptyPage + ", ixriTra.getFirstEmptyPage(): " + ixriTra.getFirstEmptyPage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A known empty page blocks everything else: the panel is shown and neither the
                // page limits nor the status are checked.
                if(firstEmptyPage > -2) {
                    getNoticeDialogIcon().setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_warning_icon));
                    getTvNoticeDialogTitle().setText(getResources().getString(R.string.txt_oops_));
                    getTvNoticeDialogMessage().setText(getResources().getString(R.string.txt_ixritra_has_empty_pages_));

                    getFrmNoticeDialog().setVisibility(View.VISIBLE);
                    // Swallow touches so views behind the dialog stay inactive
                    getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    // This panel variant hides the button row and shows only the single Okay
                    // button.
                    getNoticeDialogButtonds().setVisibility(View.GONE);
                    getTvNoticeDialogOkay().setVisibility(View.VISIBLE);
                    final int emptyPage = firstEmptyPage;
                    getTvNoticeDialogOkay().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmNoticeDialog().setVisibility(View.GONE);
                            // The empty page becomes a spread position: page 4 gives (4 + 1) / 2 +
                            // 1 = 3, page 5 gives 6 / 2 + 1 = 4, and page -1 gives 0 / 2 + 1 = 1.
                            int targetSpread = (emptyPage + 1) / 2 + 1;
                            Log.i(TAG, "onClick: firstEmptyPage: " + emptyPage + ", targetSpread: " + targetSpread);
                            getRvLandscapePreview().scrollToPosition(targetSpread);
                        }
                    });
                } else {

                    try {
                        Log.i(TAG, "onClick: ixriTra.getNumberOfPages(): " + ixriTra.getNumberOfPages());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        String message;
                        // The stored page count minus one is what is compared with the selected
                        // product's limits: 21 pages gives 20, so a product minimum of 24 fails
                        // and the message is built from that minimum.
                        if (ixriTra != null && ixriTra.getNumberOfPages() - 1L < ProductUtils.getMinPagesForSelectedProduct(LandscapePreviewActivity.this)) {
                            message = String.format(LandscapePreviewActivity.this.getString(R.string.txt_you_need_at_least__d_pages), ProductUtils.getMinPagesForSelectedProduct(LandscapePreviewActivity.this));
                            ShowNoticeDialog(getResources().getDrawable(R.drawable.ic_delete_warning_icon), getResources().getString(R.string.txt_oops_), message);
                        } else if (ixriTra != null && ixriTra.getNumberOfPages() - 1L > ProductUtils.getMaxPagesForSelectedProduct(LandscapePreviewActivity.this)) {
                            message = LandscapePreviewActivity.this.getString(R.string.txt_you_have_reached_the_maximum_number_of_pages);
                            ShowNoticeDialog(getResources().getDrawable(R.drawable.ic_delete_warning_icon), getResources().getString(R.string.txt_oops_), message);
                        } else {
                            // Only a COMPLETED item moves on to sign-in or checkout; any other
                            // status just shows a toast, and so does a null item that got past the
                            // limit checks.
                            if (ixriTra != null && ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                                // Checkout needs a current shop user, so without one the sign-in
                                // screen is opened under request code 3002.
                                if (OpenCartManager.getCurrentUser(LandscapePreviewActivity.this) == null) {
                                    Intent intent = new Intent(LandscapePreviewActivity.this, SignInOptionsActivity.class);
                                    intent.putExtra("callingActivity", "LandscapePreviewActivity");
                                    startActivityForResult(intent, 3002);
                                } else {
                                    // The cart is opened under request code 3001, which is the
                                    // only code onActivityResult acts on.
                                    Intent intent = new Intent(LandscapePreviewActivity.this, CheckoutActivity.class);
                                    intent.setAction(CheckoutActivity.ACTION_SHOW_CART);
                                    intent.putExtra("callingActivity", "LandscapePreviewActivity");
                                    startActivityForResult(intent, 3001);
                                }
                            } else {
                                ToastUtils.showToast(LandscapePreviewActivity.this, "Processing...");
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Each getter runs findViewById only when there is no reference yet or it has been cleared,
     * then returns the cached view; the same pattern is repeated in all of the view getters below.
     */
    public TextView getButtonBack() {
        if(ivBack == null || ivBack.get() == null)
            ivBack = new WeakReference<>((TextView) findViewById(R.id.ivBack));
        return ivBack.get();
    }

    public TextView getButtonNext() {
        if(ivNext == null || ivNext.get() == null)
            ivNext = new WeakReference<>((TextView) findViewById(R.id.ivNext));
        return ivNext.get();
    }

    public RecyclerView getRvLandscapePreview() {
        if(rvLandscapePreview == null || rvLandscapePreview.get() == null)
            rvLandscapePreview = new WeakReference<>((RecyclerView) findViewById(R.id.rvLandscapePreview));
        return rvLandscapePreview.get();
    }

    public SeekBar getSeekBar() {
        if(seekBar == null || seekBar.get() == null)
            seekBar = new WeakReference<>((SeekBar) findViewById(R.id.seekBar));
        return seekBar.get();
    }

    public RelativeLayout getFrmNoticeDialog() {
        if(frmNoticeDialog == null || frmNoticeDialog.get() == null)
            frmNoticeDialog = new WeakReference<>((RelativeLayout) findViewById(R.id.frmNoticeDialog));
        return frmNoticeDialog.get();
    }

    public ImageView getNoticeDialogIcon() {
        if(ivNoticeDialogIcon == null || ivNoticeDialogIcon.get() == null)
            ivNoticeDialogIcon = new WeakReference<>((ImageView) findViewById(R.id.ivNoticeDialogIcon));
        return ivNoticeDialogIcon.get();
    }

    public TextView getTvNoticeDialogTitle() {
        if(tvNoticeDialogTitle == null || tvNoticeDialogTitle.get() == null)
            tvNoticeDialogTitle = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogTitle));
        return tvNoticeDialogTitle.get();
    }

    public TextView getTvNoticeDialogMessage() {
        if(tvNoticeDialogMessage == null || tvNoticeDialogMessage.get() == null)
            tvNoticeDialogMessage = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogMessage));
        return tvNoticeDialogMessage.get();
    }

    public TextView getTvNoticeDialogOkay() {
        if(tvNoticeDialogOkay == null || tvNoticeDialogOkay.get() == null)
            tvNoticeDialogOkay = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogOkay));
        return tvNoticeDialogOkay.get();
    }

    public LinearLayout getNoticeDialogButtonds() {
        if(frmNoticeDialogButtons == null || frmNoticeDialogButtons.get() == null)
            frmNoticeDialogButtons = new WeakReference<>((LinearLayout) findViewById(R.id.frmNoticeDialogButtons));
        return frmNoticeDialogButtons.get();
    }

    /**
     * Fills the shared notice panel with an icon, title and message, makes it swallow touches, and
     * shows only the Okay button, which just hides the panel; unlike the empty-page case, it does
     * not scroll the list.
     */
    private void ShowNoticeDialog(Drawable drawableIcon, String title, String message) {
        getNoticeDialogIcon().setImageDrawable(drawableIcon);
        getTvNoticeDialogTitle().setText(title);
        getTvNoticeDialogMessage().setText(message);
        getFrmNoticeDialog().setVisibility(View.VISIBLE);
        // Swallow touches so views behind the dialog stay inactive
        getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        getNoticeDialogButtonds().setVisibility(View.GONE);
        getTvNoticeDialogOkay().setVisibility(View.VISIBLE);
        getTvNoticeDialogOkay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFrmNoticeDialog().setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful checkout under request code 3001 passes RESULT_OK up and closes this
        // screen; a sign-in result under 3002, or any cancel, leaves it open.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3001) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * LAYOUT_* flags keep the content laid out as if the bars were hidden, and IMMERSIVE_STICKY
     * lets a swipe show the bars only for a while, without clearing these flags.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
