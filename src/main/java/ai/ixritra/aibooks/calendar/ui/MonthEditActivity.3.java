package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Calendar month editor: months are pages of a horizontal, snapping RecyclerView, kept in step
 * with a row of tab dots and with the background colour picker for the page on screen.
 */
public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG = MonthEditActivity.class.getSimpleName();

    public ProgressDialog mProgressDialog;

    private int currentMonthIndex;
    /**
     * Views are held weakly and looked up again through findViewById whenever the reference has
     * been cleared, so each getter below can return null only if the id is missing from the
     * current layout.
     */
    private WeakReference<ConstraintLayout> rootLayout;
    private WeakReference<RecyclerView> rvMonth;
    private WeakReference<ConstraintLayout> frm_events;
    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<ConstraintLayout> frm_preview;
    private WeakReference<ConstraintLayout> frm_edit_photo;
    private WeakReference<ConstraintLayout> frm_font_button;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<ImageView> ivActionbarClose2D;
    private WeakReference<ImageView> ivBack;
    private WeakReference<TextView> tvCart;
    private WeakReference<TextView> tvCartPreview2D;
    private WeakReference<Button> btnNextPreview;
    private WeakReference<ConstraintLayout> frm_font_changing_view;
    private WeakReference<ImageView> iv_font_pager_arrow_left;
    private WeakReference<ImageView> iv_font_pager_arrow_right;
    private WeakReference<ConstraintLayout> frm_background_button;
    private WeakReference<ViewPager> view_pager_font;
    private MonthEditAdapter monthEditAdapter;
    private Product product;
    private PrintProject project;
    private ColorPickerAdapterV3 colorPickerAdapter;
    private int strategyOffset;
    private GetTemplateResponse templateResponse;
    private int numOfMonth = 0;
    /**
     * When set, the next page that becomes current is rebound once, and then the flag is cleared.
     */
    private boolean needToRefresh = false;
    /**
     * Set while the list is scrolling to userSelectedIndex, so the template button is clicked once
     * it lands there.
     */
    private boolean waitingForTemplateChangingView = false;
    /**
     * The dialog is built once and reused. It can't be cancelled by back or by touch, so it stays
     * up until hideProgressDialog runs. A failure to show it is only logged.
     */
    public void showProgressDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Throwable ex) {
            Log.i(TAG, "hideProgressDialog: error = " + ex.getMessage());
        }
    }

    /**
     * Does nothing if no dialog was ever created or it isn't showing. Failures are only logged.
     */
    public void hideProgressDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Throwable ex) {
            Log.i(TAG, "hideProgressDialog: error = " + ex.getMessage());
        }
    }

    /**
     * Zero means no month was selected before this screen opened. Any other value is the page to
     * scroll to on start.
     */
    private int userSelectedIndex;
    private List<PrintItem> printItems = new ArrayList<>();

    /**
     * The adapter is sized from the main area's measured width and height, so this must run after
     * that view has been measured. Before layout both read 0.
     */
    private void initRecyclerView() {
        try {
            Log.i(TAG, "initRecyclerView: + getViewMainArea size: " + getViewMainArea().getMeasuredWidth() + " x " + getViewMainArea().getMeasuredHeight());
            monthEditAdapter = new MonthEditAdapter(MonthEditActivity.this, product, project, printItems,
                    getViewMainArea().getMeasuredWidth(), getViewMainArea().getMeasuredHeight());
            getRvMonth().setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            getRvMonth().setLayoutManager(layoutManager);
            getRvMonth().setAdapter(monthEditAdapter);

            SnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(getRvMonth());

            try {
                // Posted so it runs after the RecyclerView has been laid out; before that,
                // scrolling and the snapshot have no item views to work on.
                getRvMonth().post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Index 0 means no month was chosen earlier, so there is nothing to
                            // scroll to. The button layout is clicked right away, and only when
                            // more than one template exists.
                            if (userSelectedIndex == 0) { // no month selected before
                                if (Utils.getTemplates() != null && Utils.getTemplates().size() > 1) {
                                    getButtonLayout().performClick();
                                }
                            } else {
                                // jump next to the selected month, then smooth scroll onto it
                                getRvMonth().scrollToPosition(Math.max(0, userSelectedIndex - 1));
                                // The 100 ms delay lets the jump settle before the smooth scroll.
                                // For userSelectedIndex 5 the list jumps to 4 and then glides to
                                // 5. With more than one template the flag is set so onScrolled
                                // clicks the button layout once the scroll lands.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getRvMonth().smoothScrollToPosition(userSelectedIndex);
                                        if (Utils.getTemplates() != null && Utils.getTemplates().size() > 1) {
                                            waitingForTemplateChangingView = true;
                                        }
                                    }
                                }, 100);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        // first init: take a snapshot of the month list
                        try {
                            if (getRvMonth() != null) {
                                saveBitmapFromView(false, getRvMonth(), 200);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        monthEditAdapter.setOnItemClickListener(new MonthEditAdapter.OnItemClickListener() {
                            @Override
                            public void onClickDayItem(final int year, final int month, final int day) {
                                try {
                                    if (Utils.isSupportEvents(MonthEditActivity.this, templateResponse)) {
                                        Log.i(TAG, "onClickDayItem: currentMonthIndex: " +currentMonthIndex + ", numOfMonth: " + numOfMonth);
                                        // Day taps open events only for pages up to numOfMonth -
                                        // strategyOffset. With 12 months and an offset of 1,
                                        // indices 0 to 11 qualify.
                                        if (currentMonthIndex <= numOfMonth - strategyOffset) {
                                            Log.i(TAG, "onClickDayItem: onClickDayItem: year: " + year + ", month: " + month + ", day: " + day);

                                            // save project -> take a snapshot -> go to events screen
                                            SaveProjectTask saveProjectTask = new SaveProjectTask(new RenderCallback() {
                                                @Override
                                                public void onRenderBitmapComplete(Bitmap _result) {
                                                    try {
                                                        saveBitmapFromView(false, getRvMonth(), 0);
                                                    } catch (Throwable ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    try {
                                                        goToEventsScreen(year, month, day);
                                                    } catch (Throwable ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                            saveProjectTask.execute();
                                        }
                                    } else {
                                        Log.i(TAG, "onClickDayItem: doesn't support event!");
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onClickPrintItem(int position, PrintItem printItem) {

                            }
                        });
                    }
                });
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            getRvMonth().addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (waitingForTemplateChangingView) {
                        // Assumes every page is exactly one screen wide, so index 3 on a 1080 px
                        // wide screen gives 3240. The click fires only when the scroll offset
                        // equals this value exactly.
                        int targetScrolledX = userSelectedIndex * getResources().getDisplayMetrics().widthPixels;
                        if (targetScrolledX == recyclerView.computeHorizontalScrollOffset()) {
                            getButtonLayout().performClick();

                            // The flag stays set for another second instead of clearing at once,
                            // so the state changes of the settling snap don't run
                            // hideAllDropDownView and close what the click just opened.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    waitingForTemplateChangingView = false;
                                }
                            }, 1000);
                        }
                        Log.i(TAG, "onScrolled: userSelectedIndex: " + userSelectedIndex + ", targetScrolledX: " + targetScrolledX + ", recyclerView.computeHorizontalScrollOffset(): " + recyclerView.computeHorizontalScrollOffset());
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                    super.onScrollStateChanged(recyclerView, state);

                    // While the list is being steered to the page the user chose earlier,
                    // dropdowns are left open.
                    if (!waitingForTemplateChangingView) { // ignore hide call when redirect to the right page
                        hideAllDropDownView();
                    }

                    try {
                        View view = snapHelper.findSnapView(layoutManager);
                        int newSufaceIndex = layoutManager.getPosition(view);
                        Log.i(TAG, "onScrollStateChanged: newSufaceIndex: " + newSufaceIndex + ", currentMonthIndex: " + currentMonthIndex);
                        if (newSufaceIndex != currentMonthIndex) {

                            try{
                                // A pending refresh rebinds only the page that has just settled,
                                // and is cleared on the first page change whether or not it ran.
                                if (needToRefresh && monthEditAdapter != null) {
                                    monthEditAdapter.notifyItemChanged(newSufaceIndex);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            needToRefresh = false;

                            currentMonthIndex = newSufaceIndex;

                            // sync tab layout
                            selectTabByScrolling = true;
                            getTabLayout().getTabAt(currentMonthIndex).select();
                            selectTabByScrolling = false;

                            // sync the background picker with the current page
                            try {
                                // Picker slot 0 stands for an automatic background and slot 1 for
                                // a graphic one. A colour background selects its matching colour
                                // entry.
                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                                    Log.i(TAG, "onScrollStateChanged: Auto bg, currentMonthIndex: " + currentMonthIndex);
                                    // select auto template page options
                                    colorPickerAdapter.setSelectedIndex(0);
                                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                                    int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(MonthEditActivity.this, currentMonthIndex, false);
                                    Log.i(TAG, "onScrollStateChanged: Color bg, backgroundColor: " + backgroundColor + ", currentMonthIndex: " + currentMonthIndex);
                                    colorPickerAdapter.setSelectedIndexByColor(backgroundColor);
                                } else {
                                    Log.i(TAG, "onScrollStateChanged: Graphic bg, currentMonthIndex: " + currentMonthIndex);
                                    colorPickerAdapter.setSelectedIndex(1);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }

                        }

                        // refresh the snapshot of the month list
                        try {
                            if (getRvMonth() != null) {
                                saveBitmapFromView(false, getRvMonth(), 200);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        updateButtonStatus();
                        Log.i(TAG, "onScrollStateChanged: state = " + state);
                        // State 0 is the idle state, so the events help starts only after
                        // scrolling and snapping have stopped.
                        if (state == 0) {
                            startHelpForEvents();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                }
            });

            getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                    Log.i(TAG, "onTabSelected: selectTabByScrolling: " + selectTabByScrolling);
                        updateTextElement();
                        // Only a tab tapped by the user scrolls the list. The flag is then reset,
                        // so the next tap is never taken for a scroll-driven select.
                        if (!selectTabByScrolling) {
                            getRvMonth().smoothScrollToPosition(tab.getPosition());
                        }
                        selectTabByScrolling = false;
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private boolean selectTabByScrolling = false;
    // TabLayout has number of tab = number of surface
    private void initTabLayout() {
        try {
            // One tab per adapter item, so tab positions and page positions share the same index.
            int numOfSurface = monthEditAdapter.getItemCount();
            Log.i(TAG, "initTabLayout: numOfSurface: " + numOfSurface);
            for(int i = 0; i < numOfSurface; i ++) {
                getTabLayout().addTab(getTabLayout().newTab());
            }
            for (int i = 0; i < getTabLayout().getTabCount(); i++) {
                TabLayout.Tab tab = getTabLayout().getTabAt(i);
                tab.setIcon(R.drawable.tab_selector);
                if(tab != null) tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
            }
            // highlight current page
            getTabLayout().getTabAt(currentMonthIndex).select();

            // hide tab layout if there is only one page
            if (monthEditAdapter.getItemCount() <= 1) {
                getTabLayout().setVisibility(View.GONE);
            } else {
                getTabLayout().setVisibility(View.VISIBLE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Without a signed-in user, sign-in opens under request code 3000. Otherwise checkout opens
     * under code 2000 with the project id and action "ACTION_ADD_ITEM". The codes tell the two
     * results apart.
     */
    private void startCheckoutActivity() {
        try {
            Log.i(TAG, "startCheckoutActivity+");
            if (OpenCartManager.getCurrentUser(this) == null) {
                Intent intent = new Intent(this, SignInOptionsActivity.class);
                startActivityForResult(intent, 3000);
            } else {
                Intent intent = new Intent(this, CheckoutActivity.class);
                intent.setAction("ACTION_ADD_ITEM");
                intent.putExtra("project.id", project.getId());
                startActivityForResult(intent, 2000);
            }
            hideAllDropDownView();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every getter below uses the same pattern: it resolves the view lazily and looks it up again
     * when the weak reference has been cleared.
     */
    public ConstraintLayout getRootLayout() {
        if (rootLayout == null || rootLayout.get() == null) {
            this.rootLayout = new WeakReference<>((ConstraintLayout) findViewById(R.id.rootLayout));
        }
        return this.rootLayout.get();
    }

    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            this.ivBack = new WeakReference<>((ImageView) findViewById(R.id.ivBack));
        }
        return ivBack.get();
    }

    public TextView getButtonCart() {
        if (tvCart == null || tvCart.get() == null) {
            this.tvCart = new WeakReference<>((TextView) findViewById(R.id.tvCart));
        }
        return tvCart.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            this.tabDots = new WeakReference<>((TabLayout) findViewById(R.id.tabDots));
        }
        return this.tabDots.get();
    }

    public ConstraintLayout getButtonEvents() {
        if (frm_events == null || frm_events.get() == null) {
            this.frm_events = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_events));
        }
        return this.frm_events.get();
    }

    public ConstraintLayout getButtonEditPhoto() {
        if (frm_edit_photo == null || frm_edit_photo.get() == null) {
            this.frm_edit_photo = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_edit_photo));
        }
        return this.frm_edit_photo.get();
    }

    public ConstraintLayout getButtonPreview() {
        if (frm_preview == null || frm_preview.get() == null) {
            this.frm_preview = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_preview));
        }
        return this.frm_preview.get();
    }

    public RecyclerView getRvMonth() {
        if (rvMonth == null || rvMonth.get() == null) {
            this.rvMonth = new WeakReference<>((RecyclerView) findViewById(R.id.rvMonth));
        }
        return this.rvMonth.get();
    }

    public ConstraintLayout getFrmPreview2D() {
        if (frmPreview2D == null || frmPreview2D.get() == null) {
            this.frmPreview2D = new WeakReference<>((ConstraintLayout) findViewById(R.id.frmPreview2D));
        }
        return this.frmPreview2D.get();
    }

    public ImageView getButtonClosePreview2D() {
        if (ivActionbarClose2D == null || ivActionbarClose2D.get() == null) {
            this.ivActionbarClose2D = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarClose2D));
        }
        return ivActionbarClose2D.get();
    }

    public Button getButtonNextPreview() {
        if (btnNextPreview == null || btnNextPreview.get() == null) {
            this.btnNextPreview = new WeakReference<>((Button) findViewById(R.id.btnNextPreview));
        }
        return btnNextPreview.get();
    }

    public TextView getButtonNextPreview2D() {
        if (tvCartPreview2D == null || tvCartPreview2D.get() == null) {
            this.tvCartPreview2D = new WeakReference<>((TextView) findViewById(R.id.tvCartPreview2D));
        }
        return tvCartPreview2D.get();
    }

    public ConstraintLayout getButtonFont() {
        if (frm_font_button == null || frm_font_button.get() == null) {
            this.frm_font_button = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_font_button));
        }
        return frm_font_button.get();
    }

    public ConstraintLayout getButtonBackground() {
        if (frm_background_button == null || frm_background_button.get() == null) {
            this.frm_background_button = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_background_button));
        }
        return frm_background_button.get();
    }

    public ViewPager getViewPagerFont() {
        if (view_pager_font == null || view_pager_font.get() == null) {
            this.view_pager_font = new WeakReference<>((ViewPager) findViewById(R.id.view_pager_font));
        }
        return this.view_pager_font.get();
    }

    public ImageView getButtonFontPagerArrowLeft() {
        if (iv_font_pager_arrow_left == null || iv_font_pager_arrow_left.get() == null) {
            this.iv_font_pager_arrow_left = new WeakReference<>((ImageView) findViewById(R.id.iv_font_pager_arrow_left));
        }
        return iv_font_pager_arrow_left.get();
    }

    public ImageView getButtonFontPagerArrowRight() {
        if (iv_font_pager_arrow_right == null || iv_font_pager_arrow_right.get() == null) {
            this.iv_font_pager_arrow_right = new WeakReference<>((ImageView) findViewById(R.id.iv_font_pager_arrow_right));
        }
        return iv_font_pager_arrow_right.get();
    }

    public ConstraintLayout getFontChangingView() {
        if (frm_font_changing_view == null || frm_font_changing_view.get() == null) {
            this.frm_font_changing_view = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_font_changing_view));
        }
        return frm_font_changing_view.get();
    }
}
