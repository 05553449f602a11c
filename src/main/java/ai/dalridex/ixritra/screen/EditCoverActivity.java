/*
 * Runs the screen where the user edits a photo book's cover. Both covers sit side by side in a
 * horizontal scroll view, and the top tabs open panels for photo edits (rotate, flip, crop,
 * title), templates, color filters, plain-color backgrounds and fonts. The book, its cover
 * template and the selected cover photo index live in the IxriTraUiEngine singleton.
 * ixriTraCoverView draws them, and each edit is written through the engine or the page database
 * before the view is rebuilt. Setup runs in this order: the restore block in onCreate, startUI to
 * wire views and listeners, a private onCreate() posted 10 ms later to build the cover view and
 * pick the focused side and tab, then startHelp. The scroll position decides which cover has
 * focus, and that focus decides which edit buttons are enabled.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.service.item.LayoutsByPage;
import ai.dalridex.ixritra.service.item.Template;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.PrintProjectUtils;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.utils.layout.LayoutLoader;
import ai.dalridex.ixritra.view.ZoomUtilsV26;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.screen.IxriTraCoverView;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ixritra.style.Font;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds little model state of its own. Most fields are view lookups cached through weak
 * references, plus flags that coordinate zoom, the analysis-complete dialog, the wraparound list
 * scroll and the font selection.
 */
public class EditCoverActivity extends AppCompatActivity
{
  private static final String TAG = "EditCoverActivity";

  /**
   * Request code for the next screen in the journey; a RESULT_OK under it makes onActivityResult
   * close this screen as well. In this class, onClickNext starts that screen with startActivity,
   * which returns no result.
   */
  public static final int REQUEST_CODE_NEXT = 1001;
  /**
   * Request code for the crop screen opened by the crop button. The switch in onActivityResult has
   * no case for it, so its result reaches only the engine's result callback, if one is set, and
   * the superclass.
   */
  public static final int REQUEST_CODE_EDIT_FRONT_PHOTO = 5001;
  /**
   * Preference key that the close button of the tips pager sets to false in the default shared
   * preferences.
   */
  public static final String KEY_SHOW_GUIDE_EDIT_COVER = "show_guide_edit_cover";
  /**
   * Id of the selected product. updateTemplateListView fills it, and it is then passed to every
   * FragmentCoverLabels page and to the selected-label lookup; it stays 0 until that method runs
   * with a book present.
   */
  private int productId;
  private CoverLabelsAdapter coverLabelsAdapter;
  private FontPagerAdapter fontPagerAdapter;

  /**
   * Created together with the activity object, before onCreate runs. Its onCreate(), onResume()
   * and onDestroy() are called from the matching steps of this activity, and every flip, rotate,
   * filter or template change rebuilds it through onCreate().
   */
  private IxriTraCoverView ixriTraCoverView = new IxriTraCoverView(this);
  /**
   * Created on the thread that constructs the activity, which is the main thread, so runnables
   * posted here, such as the delayed private onCreate(), run on the UI thread.
   */
  private Handler handler = new Handler();

  /**
   * Replaced by a fresh TipsPagerAdapter each time the help button is tapped.
   */
  private PagerAdapter mTipsPagerAdapter;
  private SharedPreferences preferences;
  /**
   * State returned by ZoomUtilsV26.prepareZoom in startUI. onBackPressed passes it to
   * ZoomUtilsV26.onComplete to leave the zoom instead of closing the screen.
   */
  private ZoomUtilsV26.ZoomState zoomState;

  /**
   * Each view field from here down is a weak reference that its getter fills on first use. The
   * getter looks the id up again if the reference is missing or cleared, and returns null when the
   * layout has no view with that id.
   */
  private WeakReference<TextView> txt_message;
  private WeakReference<TextView> tvNumOfDroppedPhotos;
  private WeakReference<TextView> tvLowResolutionWarning;
  private WeakReference<TextView> tvAnalysisCompleteOkay;
  private WeakReference<TextView> tvCloseTips;
  private WeakReference<ImageView> ivActionbarBack;
  private WeakReference<ImageView> ivActionbarHelp;
  private WeakReference<ImageView> ivSelectionColors;
  private WeakReference<ImageView> ivSelectionLocal;
  private WeakReference<ImageView> ivSelectionWraparound;
  private WeakReference<ImageView> ivSelectionFontType;
  private WeakReference<ImageView> iv_font_pager_arrow_left;
  private WeakReference<ImageView> iv_font_pager_arrow_right;
  private WeakReference<ImageView> iv_cover_pager_arrow_left;
  private WeakReference<ImageView> iv_cover_pager_arrow_right;
  private WeakReference<ConstraintLayout> rootLayout;
  private WeakReference<RelativeLayout> frmAnaysisComplete;
  private WeakReference<ConstraintLayout> frmSelectTemplateColors;
  private WeakReference<ConstraintLayout> frmSelectTemplateLocal;
  private WeakReference<ConstraintLayout> frmSelectTemplateWraparound;
  private WeakReference<ConstraintLayout> frmSelectFontType;
  private WeakReference<ConstraintLayout> frm_crop;
  private WeakReference<ConstraintLayout> frm_flip;
  private WeakReference<ConstraintLayout> frm_caption;
  private WeakReference<ConstraintLayout> frm_rotate;
  private WeakReference<ConstraintLayout> frm_cover_edit;
  private WeakReference<ConstraintLayout> frm_cover_edit_tab;
  private WeakReference<ConstraintLayout> frm_edit;
  private WeakReference<ConstraintLayout> frm_filter;
  private WeakReference<ConstraintLayout> frm_background;
  private WeakReference<ConstraintLayout> frm_font;
  private WeakReference<RelativeLayout> frmTipsPager;
  private WeakReference<ConstraintLayout> frm_edit_tab;
  private WeakReference<ConstraintLayout> frm_background_tab;
  private WeakReference<ConstraintLayout> frm_filter_tab;
  private WeakReference<ConstraintLayout> frm_font_tab;
  private WeakReference<ConstraintLayout> layout_preview_page_spread_row;
  private WeakReference<ConstraintLayout> frm_top_2nd_buttons;
  private WeakReference<ConstraintLayout> ivIxriTra;

  private WeakReference<FloatingActionButton> iv_gallery_button;

  private WeakReference<RecyclerView> recycle_view_download_template_list;
  private WeakReference<RecyclerView> rv_background;
  private WeakReference<RecyclerView> recycle_view_wraparound_cover_template_list;

  private WeakReference<ViewPager> view_pager_font;
  private WeakReference<ViewPager> view_pager_covers;
  private WeakReference<ViewPager> tipsPager;

  private WeakReference<TabLayout> tabDots;

  private WeakReference<View> vPreviewPages;
  private WeakReference<View> viewDisableEditButton;
  private WeakReference<HorizontalScrollView> scrHorizontalIxriTra;
  private WeakReference<CardView> card_default;
  private WeakReference<CardView> card_auto;
  private WeakReference<CardView> card_bw;
  private WeakReference<CardView> card_sepia;

  /**
   * Set once the wraparound template list has been scrolled to the book's current template, so
   * later layout passes of that list stop scrolling it. It stays false while the current template
   * sits in the first two positions.
   */
  private boolean isScrolledToCurrentTemplate = false;

  /**
   * The font fragment most recently created by FontPagerAdapter.getItem; a finished template
   * download resets its selection to index 0.
   */
  private FragmentFonts fragmentFonts;
  private FontsAdapter fontsAdapter;
  /**
   * Labels of the font pager pages. updateFontsView clears the list and adds one default label, so
   * the pager has a single page.
   */
  private List<String> fontsList = new ArrayList<>();
  /**
   * Index into Constants.FontType.values() for the book's title font. Index 0 is the default
   * entry, which updateTitleFont saves as an empty asset font rather than as that FontType's own
   * font.
   */
  private int selectedFontIndex = 0;
  /**
   * True between onActionZoomStart and onActionZoomEnd. While it is set, back ends the zoom
   * instead of closing the screen, and the keyboard-hidden branch of the layout listener leaves
   * the scroll view's scale and translation alone.
   */
  private boolean isZoomInState = false;

  /**
   * Main-thread handler that only runs the auto-hide for the low-resolution warning, so its
   * callbacks can be removed without touching other posted work.
   */
  private Handler lowResolutionWarningHandler = new Handler();
  /**
   * Auto-hide for the low-resolution warning, posted 5000 ms after the warning is shown. It hides
   * the text only if it is still visible, and any failure is printed.
   */
  private Runnable lowResolutionWarningRunnable =  new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        if(getTvLowResolutionWarning().getVisibility()==View.VISIBLE)
        {
          getTvLowResolutionWarning().setVisibility(View.GONE);
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
  };

  /**
   * Copies of the cover photo path, title and subtitle taken on each resume. onPause compares the
   * current title against backupTitle to log a title-change event once per visible period.
   */
  private String backupPhoto, backupTitle, backupSubtitle;

  /**
   * Set by any analysis progress callback received while this screen's adapter is registered. The
   * analysis-complete dialog appears only when this is true, so an analysis that finished before
   * the screen began listening shows nothing.
   */
  private boolean isAnalyzingResumed;
  /**
   * Set when the user closes the analysis-complete dialog, so later completion callbacks in the
   * same activity instance do not show it again.
   */
  private boolean isClosedDialog;

  /**
   * Lays out the screen and tints the status bar. When the activity is recreated from saved state,
   * it first rebuilds the engine's book or collection from the saved id, then hands over to
   * startUI and startHelp.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_edit_cover);
    try
    {
      Window window = getWindow();
      // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect; if
      // this fails, the bar keeps its default color.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // A non-null bundle means the activity is being recreated and the engine's in-memory book may
    // be gone. The block below restores it from the "ixritraId" that onSaveInstanceState stored.
    if(savedInstanceState!=null)
    {
      try
      {
        // After a process restart the product map can be empty, so it is refilled from cache
        // before the book and templates are restored.
        if(ProductUtils.getProductMap().isEmpty())
        {
          ProductUtils.loadProductsFromCache(this);
        }
        Log.i(TAG, "onCreate: ixritraId: " + savedInstanceState.getString("ixritraId"));
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, savedInstanceState.getString("ixritraId"));
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);
        // With "hide_book_category" set, the engine is given the single book directly; otherwise
        // it is given the book's source collection.
        if(getIntent().getBooleanExtra("hide_book_category", false))
        {
          if(ixriTra!=null)
          {
            Log.i(TAG, "onCreate: setIxriTra");
            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
          }
          else
          {
            Log.i(TAG, "onCreate: ixritra is null!");
          }
        }
        else
        {
          Log.i(TAG, "onCreate: setCurrentCollection");
          IxriTraUiEngine.getInstance().setCurrentCollection(this, collection, false);
        }
        // Re-applies engine and layout settings and reloads the cover templates for the selected
        // product. A failure anywhere in this restore block is printed, and startUI still runs.
        IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);
        CoverLayoutEngine.setLocalTargetFromJSON(true);
        IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);
        TemplateUtil.loadCoverTemplates(this, getStoryApplication().getSelectedProduct());
        IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }

    // Both run on every creation, whether restored or not.
    startUI();
    startHelp();
  }

  /**
   * Saves only the book id, under the "ixritraId" key that onCreate reads back. If the engine has
   * no book, the error is printed and the key is left out.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    try
    {
      Log.i(TAG, "onSaveInstanceState: ixritraId: " + IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
      outState.putString("ixritraId", IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Only the toolbar home item is handled here, by finishing after any shared-element return
   * transition; every other item falls through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      default:
        break;
      case android.R.id.home:
        supportFinishAfterTransition();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Second stage of setup, posted from startUI 10 ms after the views are wired. It builds the
   * cover view, focuses the cover side the intent asks for, clicks the top button matching the
   * current cover type, arms the one-time scroll of the wraparound list and builds the font pager.
   */
  private void onCreate()
  {
    ixriTraCoverView.setFillBgColor(false);
    ixriTraCoverView.setDrawFrontAndBack(true);
    try
    {
      // The background color comes from the book's current template. If the book or template is
      // missing, the error is printed and the view is built with whatever color it already had.
      ixriTraCoverView.setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    ixriTraCoverView.onCreate();

    // An extra "current_focus_index" of 0, which is also the default when it is absent, focuses
    // the front of a left-to-right book and the back of a right-to-left one; any other value swaps
    // them. Example: a left-to-right book with extra 1 calls selectBackCover. With no intent, the
    // swapped choice is used.
    if(getIntent()!=null)
    {
      if(getIntent().getIntExtra("current_focus_index", 0)==0)
      {
        if(ProductUtils.isRTLBookForSelectedProduct(this))
        {
          selectBackCover();
        }
        else
        {
          selectFrontCover();
        }
      }
      else
      {
        if(ProductUtils.isRTLBookForSelectedProduct(this))
        {
          selectFrontCover();
        }
        else
        {
          selectBackCover();
        }
      }
    }
    else
    {
      if(ProductUtils.isRTLBookForSelectedProduct(this))
      {
        selectFrontCover();
      }
      else
      {
        selectBackCover();
      }
    }

    // The back arrow goes through onBackPressed, so the zoom exit and the cover capture there
    // apply to it too.
    getButtonBack().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onBackPressed();
      }
    });

    // COLOR is the fallback: if the cover view has no control builder yet or the lookup throws,
    // the colors button is the one clicked.
    CoverLayoutEngine.COVER_TYPE coverType = CoverLayoutEngine.COVER_TYPE.COLOR;
    try
    {
      if(ixriTraCoverView!=null)
      {
        if (ixriTraCoverView.getCoverControlBuilder() != null)
        {
          coverType = CoverControlBuilder.getCoverType(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    Log.i(TAG, "onCreate: coverTypetype: " + coverType);
    // TEMPLATE and DOWNLOAD share the local template button; a type outside the four handled here
    // clicks nothing.
    if(coverType== CoverLayoutEngine.COVER_TYPE.COLOR)
    {
      getButtonSelectedColors().performClick();
    }
    else if(coverType== CoverLayoutEngine.COVER_TYPE.TEMPLATE || coverType== CoverLayoutEngine.COVER_TYPE.DOWNLOAD)
    {
      getButtonSelectTemplateLocal().performClick();
    }
    else if(coverType== CoverLayoutEngine.COVER_TYPE.WRAPPED)
    {
      getButtonSelectTemplateWraparound().performClick();
    }

    try
    {
      // The wraparound list fills asynchronously, so the scroll to the current template waits for
      // the list's layout changes instead of running once here.
      getRecyclerViewTemplateWraparound().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
          Log.i(TAG, "onCreate: onLayoutChange: count: " + getRecyclerViewTemplateWraparound().getAdapter().getItemCount() + ", isScrolledToCurrentTemplate: " + isScrolledToCurrentTemplate);
          if(!isScrolledToCurrentTemplate)
          {
            CoverLayoutEngine.CoverLayout coverLayout = null;
            try
            {
              if(IxriTraUiEngine.getInstance().getIxriTra()!=null)
              {
                // Looks up the layout object registered under the book's template id. It stays
                // null when there is no book or no entry, and then no position matches.
                coverLayout = CoverLayoutEngine.getCoverList().get(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            // Finds the adapter position whose layout is the same object as the book's, comparing
            // by reference. Position i indexes both the adapter and the cover list's value order,
            // so this relies on the adapter having no more items than the cover list. If several
            // positions match, the last one wins; if none match, the result is -1.
            int selectedPosition = -1;
            for(int i=0; i<getRecyclerViewTemplateWraparound().getAdapter().getItemCount(); i++)
            {
              if(coverLayout==CoverLayoutEngine.getCoverList().values().toArray()[i])
              {
                selectedPosition = i;
              }
            }
            Log.i(TAG, "onCreate: onLayoutChange: finalSelectedPosition: " + selectedPosition + ", count: " + getRecyclerViewTemplateWraparound().getAdapter().getItemCount());
            // Positions 0 and 1 are left alone and the flag stays false, so every later layout
            // repeats the search. Example: a book template at position 5 scrolls the list to 5 and
            // sets the flag.
            if(selectedPosition>=2)
            {
              int finalSelectedPosition = selectedPosition;
              // Posted so the scroll happens after the current layout pass finishes.
              getRecyclerViewTemplateWraparound().post(new Runnable()
              {
                @Override
                public void run() {
                  getRecyclerViewTemplateWraparound().scrollToPosition(finalSelectedPosition);
                  isScrolledToCurrentTemplate = true;
                }
              });
            }
          }
        }
      });
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    // Runs after ixriTraCoverView.onCreate(), so the font read from the book is applied to the
    // freshly built cover view.
    updateFontsView();
  }

  /**
   * Registers a downloaded template's first-page layout unless its template id is already in the
   * downloads list. With a cover view, the layout goes through the view even if it is null;
   * otherwise CoverLayoutEngine receives it directly and a null layout is skipped. layoutsByPages
   * must have at least one entry, and the template must have a folder.
   */
  private static void loadLayout(Template template, List<LayoutsByPage> layoutsByPages, IxriTraCoverView ixriTraCoverView)
  {
    if(IxriTraCoverView.isCoverInDownloadsList(template.getTemplateId()))
    {
      Log.i(TAG, "loadLayout: layout exists.");
      return;
    }
    CoverLayoutEngine.CoverLayout coverLayout = LayoutLoader.createLayout(template.getTemplateId(), layoutsByPages.get(0),
            template.getFolder().getAbsolutePath());
    if(ixriTraCoverView!=null)
    {
      ixriTraCoverView.addLayoutToDownloadsList(coverLayout);
    }
    else
    {
      if(coverLayout!=null)
      {
        CoverLayoutEngine.addLayoutToDownloadsList(coverLayout);
      }
    }
  }

  /**
   * Saves the selected title font through the engine. Index 0 sends an empty asset font through
   * the two-argument call; a higher index sends that FontType's font for the current book. The
   * caller updates the cover view separately.
   */
  private void updateTitleFont()
  {
    try
    {
      Log.i(TAG, "updateTitleFont: selectedFontIndex: " + selectedFontIndex);
      if(selectedFontIndex>0)
      {
        IxriTraUiEngine.getInstance().updateFont(this, IxriTraUiEngine.getInstance().getIxriTra(), Constants.FontType.values()[selectedFontIndex].getFont());
      }
      else
      {
        IxriTraUiEngine.getInstance().updateFont(this, new Font.AssetFont(""));
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Same cast as getStoryApplication; it throws ClassCastException if the application is not a
   * StoryApplication.
   */
  private StoryApplication getSmartPhotoApplication()
  {
    return (StoryApplication) getApplication();
  }

  /**
   * Sets RESULT_OK on every back press. While zoomed, it only finishes the zoom and stays on the
   * screen; otherwise it saves a JPEG of the cover for a saved book and then finishes.
   */
  @Override
  public void onBackPressed()
  {
    setResult(Activity.RESULT_OK);

    if(isZoomInState)
    {
      // The zoom helper reports the end of the zoom through onZoomEnd, which restores the panels
      // and buttons that onActionZoomStart hid.
      ZoomUtilsV26.onComplete(zoomState, new ZoomUtilsV26.Callback()
      {
        @Override
        public void onZoomStart()
        {
          Log.i(TAG, "onBackPressed: onZoomStart: ");
        }

        @Override
        public void onZoomEnd()
        {
          Log.i(TAG, "onBackPressed: onZoomEnd: ");
          onActionZoomEnd();
        }

        @Override
        public void onSingleTapConfirmed()
        {
          Log.i(TAG, "onBackPressed: onSingleTapConfirmed: ");
        }

        @Override
        public void onZoomChanged(float zoomRatio)
        {
          Log.i(TAG, "onZoomChanged: zoom: " + zoomRatio);
        }

        @Override
        public void onScrollChanged(float percentX, float percentY)
        {

        }
      });
    }
    else
    {
      try
      {
        if(getIvIxriTra()!=null && IxriTraUiEngine.getInstance().getIxriTra()!=null)
        {
          // Only a book whose user edit status is SAVED gets its cover captured; a null status or
          // any other value skips the capture.
          if(IxriTraUiEngine.getInstance().getIxriTra().getUserEditStatus()!=null && IxriTraUiEngine.getInstance().getIxriTra().getUserEditStatus()== CollectionMediaDescriptorDatabase.UserEditStatus.SAVED)
          {
            // The project id names the folder the capture goes into. Without one, nothing is
            // saved, but the screen still closes.
            String folder_name = PrintProjectUtils.getProjectId(this, IxriTraUiEngine.getInstance().getIxriTra());
            if(folder_name!=null)
            {
              // Captures the cover container view, not the whole screen, as a JPEG named "Cover"
              // in that project folder.
              CaptureUtils.saveBitmapFromView(getIvIxriTra(), Bitmap.CompressFormat.JPEG, folder_name, "Cover", 0);
            }
          }
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }

      // Reached even when the capture throws, because that failure is caught above.
      finish();
    }
  }

  /**
   * Runs on each return to the screen. It refreshes engine state and the cover view, re-registers
   * the engine callbacks for photo taps, resolution warnings and analysis progress, logs the
   * screen view, and snapshots the title fields for onPause.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    updateCoverSpineShadowMargin();
    IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);

    try
    {
      Log.i(TAG, "onResume: app version: v3.7.45");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);
    ixriTraCoverView.onResume();

    // Registered again on each resume. The handlers below only change this screen's views and
    // flags.
    IxriTraUiEngine.getInstance().setCoverPhotoEditAdapter(new IxriTraUiEngine.CoverPhotoEditAdapter()
    {
      @Override
      public void onClickPhoto()
      {
        Log.i(TAG, "onClickPhoto: IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex(): " + IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
      }

      @Override
      public void onClickDipWarning()
      {
        Log.i(TAG, "onClickDipWarning: ");
        // Each warning tap toggles the message: it is shown if gone and hidden otherwise, and an
        // INVISIBLE message also counts as shown and gets hidden.
        if(getTvLowResolutionWarning().getVisibility() == View.GONE)
        {
          showLowResolutionWarningMessage();
        }
        else
        {
          hideLowResolutionWarningMessage();
        }
      }

      @Override
      public void onAnalysisUpdate(int currentProgress)
      {
        Log.i(TAG, "onAnalysisUpdate: currentProgress: " + currentProgress);
        // Any progress report marks that analysis ran while this screen was listening, which
        // onAnalysisComplete requires.
        isAnalyzingResumed = true;
      }

      @Override
      public void onAnalysisComplete()
      {
        Log.i(TAG, "onAnalysisComplete: isAnalyzingResumed: " + isAnalyzingResumed + ", isClosedDialog: " + isClosedDialog);
        // The dialog is skipped when the caller passed "disable_next_button", when no progress was
        // seen since registering, or once the user has closed it.
        if(getIntent()!=null)
        {
          if(getIntent().getBooleanExtra("disable_next_button", false))
          {
            return;
          }
        }

        if(!isAnalyzingResumed)
        {
          return;
        }

        if(isClosedDialog)
        {
          return;
        }

        try
        {
          // Dropped photos are the collection's total minus its selected count. Example: 120
          // photos with 100 selected shows 20. If either count is missing, the text keeps its old
          // value and the dialog still opens.
          int numOfPhotos = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getNumberOfPhotos().intValue();
          int numOfSelectedPhotos = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getSelectedPhotoCount().intValue();
          getTvNumOfDroppedPhotos().setText(String.format(getResources().getString(R.string.txt_we_have_dropped__d_photos_nafter_analysis_), numOfPhotos - numOfSelectedPhotos));
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        getFrmAnaysisComplete().setVisibility(View.VISIBLE);
        // Consuming every touch keeps taps from reaching the cover and buttons behind the dialog;
        // only the okay button closes it.
        getFrmAnaysisComplete().setOnTouchListener(new View.OnTouchListener()
        {
          @Override
          public boolean onTouch(View v, MotionEvent event)
          {
            return true;
          }
        });

        getButtonAnalysisCompleteOkay().setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            getFrmAnaysisComplete().setVisibility(View.GONE);
            // Remembered so a later completion in this activity instance does not reopen the
            // dialog.
            isClosedDialog = true;
          }
        });
      }
    });

    UserDataAnalyticsUtils.setScreenName(this, "EditCoverActivity", "screen_cover_edit");
    UserDataAnalyticsUtils.logEvent("resume_screen_cover_edit");
    AppsFlyerUtils.trackEvent(this, "resume_screen_cover_edit");

    // Snapshots are taken at each resume so onPause can tell whether the title changed during this
    // visit; new String copies the current values.
    try
    {
      if(IxriTraUiEngine.getInstance().getIxriTra()!=null)
      {
        backupPhoto = new String(IxriTraUiEngine.getInstance().getIxriTra().getBookCoverPhoto(this, 0));
        backupTitle = new String(IxriTraUiEngine.getInstance().getIxriTra().getTitle());
        backupSubtitle = new String(IxriTraUiEngine.getInstance().getIxriTra().getSubtitle());
        Log.i(TAG, "onResume: backupPhoto: " + backupPhoto + ", backupTitle: " + backupTitle + ", backupSubtitle: " + backupSubtitle);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Commits the in-progress title text and the cover layout before the screen leaves the
   * foreground. It then logs a title-change event if the title differs from the copy taken in
   * onResume.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    try
    {
      if(ixriTraCoverView!=null)
      {
        ixriTraCoverView.updateTitle();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    ixriTraCoverView.updateCoverLayout();

    try
    {
      if(IxriTraUiEngine.getInstance().getIxriTra()!=null)
      {
        // A null backup means onResume had no book or failed, and the comparison is skipped.
        if(backupTitle!=null)
        {
          if (!IxriTraUiEngine.getInstance().getIxriTra().getTitle().equals(backupTitle))
          {
            UserDataAnalyticsUtils.logEvent("action_change_cover_title");
            AppsFlyerUtils.trackEvent(this, "action_change_cover_title");
          }
        }
        if(backupSubtitle!=null)
        {
          if (!IxriTraUiEngine.getInstance().getIxriTra().getSubtitle().equals(backupSubtitle))
          {
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Routes picker results to the cover view, using the wraparound path when the wraparound button
   * is selected. It logs analytics for successful photo changes, closes the screen after a
   * successful next step, then runs any result callback the engine holds.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
    switch (requestCode)
    {
      case IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS:
      case IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS:
      case IxriTraUiEngine.REQUEST_CODE_REPLACE_COVER:
        // With the wraparound button selected, add, replace and replace-cover results are all
        // handed on as REQUEST_CODE_REPLACE_WRAP; otherwise the cover view gets the original code.
        if(getButtonSelectTemplateWraparound().isSelected())
        {
          updateCoverImageForWraparoundCover(IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP, resultCode, data);
        }
        else
        {
          ixriTraCoverView.onActivityResult(requestCode, resultCode, data);
        }
        try
        {
          // Events are logged only for RESULT_OK with data. A replace on cover photo index 0
          // counts as the front cover, and any other index as the back.
          if(resultCode== Activity.RESULT_OK && requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS && data!=null)
          {
            UserDataAnalyticsUtils.logEvent("action_add_back_cover");
            AppsFlyerUtils.trackEvent(this, "action_add_back_cover");
          }
          else if(resultCode== Activity.RESULT_OK && requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS && data!=null)
          {
            if(IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() == 0)
            {
              UserDataAnalyticsUtils.logEvent("action_change_front_cover_photo");
              AppsFlyerUtils.trackEvent(this, "action_change_front_cover_photo");
            }
            else
            {
              UserDataAnalyticsUtils.logEvent("action_change_back_cover_photo");
              AppsFlyerUtils.trackEvent(this, "action_change_back_cover_photo");
            }
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
        break;
      // A wraparound replacement targets cover photo index 0, set before the cover view handles
      // the result.
      case IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP:
        IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(0);
        updateCoverImageForWraparoundCover(requestCode, resultCode, data);
        if(resultCode== Activity.RESULT_OK && data!=null)
        {
          try
          {
            UserDataAnalyticsUtils.logEvent("action_change_front_cover_photo");
            AppsFlyerUtils.trackEvent(this, "action_change_front_cover_photo");
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
        break;
      // A successful next screen closes this one too; other result codes keep it open.
      case REQUEST_CODE_NEXT:
        if(resultCode == Activity.RESULT_OK)
        {
          finish();
        }
        break;
    }

    // Runs after the switch, so a callback installed by updateCoverImageForWraparoundCover during
    // this same call fires here with the original request code.
    IxriTraUiEngine.OnActivityResultCallback onActivityResultCallback = IxriTraUiEngine.getInstance().getOnActivityResultCallback();
    if(onActivityResultCallback!=null)
    {
      onActivityResultCallback.onActivityResult(requestCode, resultCode, data);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Installs a one-shot engine callback, then lets the cover view apply the result.
   * onActivityResult runs that callback after its switch: with REQUEST_CODE_REPLACE_WRAP it
   * re-clicks the wraparound button, and with any other code it only removes itself. Example:
   * ADD_PHOTOS while wraparound is selected updates the cover as REPLACE_WRAP, but the callback
   * sees ADD_PHOTOS and does not click.
   */
  private void updateCoverImageForWraparoundCover(int requestCode, int resultCode, Intent data)
  {
    IxriTraUiEngine.getInstance().setOnActivityResultCallback(new IxriTraUiEngine.OnActivityResultCallback()
    {
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        if(requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP)
        {
          getButtonSelectTemplateWraparound().performClick();
        }
        // Cleared after one use so later results do not repeat the click.
        IxriTraUiEngine.getInstance().setOnActivityResultCallback(null);
      }
    });

    ixriTraCoverView.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Its View parameter matches the android:onClick signature used from layout XML. The target
   * class is looked up in Constants.ScreenJourney.NEXT_SCREEN with this class as the key.
   */
  public void onClickNext(View v)
  {
    Intent intent = new Intent(this, (Class<?>) Constants.ScreenJourney.NEXT_SCREEN.get(EditCoverActivity.class));
    startActivity(intent);
  }

  /**
   * Cached lookup that every getter below follows: a new weak reference is made only when none
   * exists or its view has been collected, and a missing id yields null.
   */
  public ImageView getButtonBack()
  {
    if(ivActionbarBack==null || ivActionbarBack.get()==null)
    {
      ivActionbarBack = new WeakReference<>(findViewById(R.id.ivActionbarBack));
    }
    return ivActionbarBack.get();
  }

  /**
   * In this class these buttons are clicked programmatically: onCreate() clicks the one that
   * matches the cover type, and the wraparound one is clicked again after a wraparound photo
   * result.
   */
  public ConstraintLayout getButtonSelectedColors()
  {
    if(frmSelectTemplateColors==null || frmSelectTemplateColors.get()==null)
    {
      frmSelectTemplateColors = new WeakReference<>(findViewById(R.id.frmSelectTemplateColors));
    }
    return frmSelectTemplateColors.get();
  }

  public ConstraintLayout getButtonSelectTemplateLocal()
  {
    if(frmSelectTemplateLocal==null || frmSelectTemplateLocal.get()==null)
    {
      frmSelectTemplateLocal = new WeakReference<>(findViewById(R.id.frmSelectTemplateLocal));
    }
    return frmSelectTemplateLocal.get();
  }

  /**
   * Its selected state tells onActivityResult whether photo results belong to the wraparound
   * cover.
   */
  public ConstraintLayout getButtonSelectTemplateWraparound()
  {
    if(frmSelectTemplateWraparound==null || frmSelectTemplateWraparound.get()==null)
    {
      frmSelectTemplateWraparound = new WeakReference<>(findViewById(R.id.frmSelectTemplateWraparound));
    }
    return frmSelectTemplateWraparound.get();
  }

  public ConstraintLayout getButtonSelectedFontType()
  {
    if(frmSelectFontType==null || frmSelectFontType.get()==null)
    {
      frmSelectFontType = new WeakReference<>(findViewById(R.id.frmSelectFontType));
    }
    return frmSelectFontType.get();
  }

  public ImageView getSelectionColors()
  {
    if(ivSelectionColors==null || ivSelectionColors.get()==null)
    {
      ivSelectionColors = new WeakReference<>(findViewById(R.id.ivSelectionColors));
    }
    return ivSelectionColors.get();
  }

  public ImageView getSelectionLocal()
  {
    if(ivSelectionLocal==null || ivSelectionLocal.get()==null)
    {
      ivSelectionLocal = new WeakReference<>(findViewById(R.id.ivSelectionLocal));
    }
    return ivSelectionLocal.get();
  }

  public ImageView getSelectionWraparound()
  {
    if(ivSelectionWraparound==null || ivSelectionWraparound.get()==null)
    {
      ivSelectionWraparound = new WeakReference<>(findViewById(R.id.ivSelectionWraparound));
    }
    return ivSelectionWraparound.get();
  }

  public ImageView getSelectionFontType()
  {
    if(ivSelectionFontType==null || ivSelectionFontType.get()==null)
    {
      ivSelectionFontType = new WeakReference<>(findViewById(R.id.ivSelectionFontType));
    }
    return ivSelectionFontType.get();
  }

  /**
   * Message view, hidden whenever the templates or background panel opens.
   */
  public TextView getTextMessage()
  {
    if(txt_message==null || txt_message.get()==null)
    {
      txt_message = new WeakReference<>(findViewById(R.id.txt_message));
    }
    return txt_message.get();
  }

  /**
   * Same view id as the cover template list registered in the engine's resource store in startUI;
   * hidden when the templates or background panel opens.
   */
  public RecyclerView getRecyclerViewTemplateDownloadable()
  {
    if(recycle_view_download_template_list==null || recycle_view_download_template_list.get()==null)
    {
      recycle_view_download_template_list = new WeakReference<>(findViewById(R.id.recycle_view_download_template_list));
    }
    return recycle_view_download_template_list.get();
  }

  /**
   * Same view id as the wraparound list registered in the resource store. onCreate() watches its
   * layout changes to scroll to the current template.
   */
  public RecyclerView getRecyclerViewTemplateWraparound()
  {
    if(recycle_view_wraparound_cover_template_list==null || recycle_view_wraparound_cover_template_list.get()==null)
    {
      recycle_view_wraparound_cover_template_list = new WeakReference<>(findViewById(R.id.recycle_view_wraparound_cover_template_list));
    }
    return recycle_view_wraparound_cover_template_list.get();
  }

  /**
   * May be null if the layout lacks the help button; startUI checks for that before adding the
   * click listener.
   */
  public ImageView getButtonActionbarHelp()
  {
    if(ivActionbarHelp==null || ivActionbarHelp.get()==null)
    {
      ivActionbarHelp = new WeakReference<>(findViewById(R.id.ivActionbarHelp));
    }
    return ivActionbarHelp.get();
  }

  public RelativeLayout getFrmTipsPager()
  {
    if(frmTipsPager==null || frmTipsPager.get()==null)
    {
      frmTipsPager = new WeakReference<>(findViewById(R.id.frmTipsPager));
    }
    return frmTipsPager.get();
  }

  public ViewPager getTipsPager()
  {
    if(tipsPager==null || tipsPager.get()==null)
    {
      tipsPager = new WeakReference<>(findViewById(R.id.tipsPager));
    }
    return tipsPager.get();
  }

  public TabLayout getTabLayout()
  {
    if(tabDots==null || tabDots.get()==null)
    {
      tabDots = new WeakReference<>(findViewById(R.id.tabDots));
    }
    return tabDots.get();
  }

  public TextView getButtonCloseTips()
  {
    if(tvCloseTips==null || tvCloseTips.get()==null)
    {
      tvCloseTips = new WeakReference<>(findViewById(R.id.tvCloseTips));
    }
    return tvCloseTips.get();
  }

  /**
   * Overlay for the analysis-complete message; it consumes touches while shown.
   */
  public RelativeLayout getFrmAnaysisComplete()
  {
    if(frmAnaysisComplete==null || frmAnaysisComplete.get()==null)
    {
      frmAnaysisComplete = new WeakReference<>(findViewById(R.id.frmAnaysisComplete));
    }
    return frmAnaysisComplete.get();
  }

  public TextView getButtonAnalysisCompleteOkay()
  {
    if(tvAnalysisCompleteOkay==null || tvAnalysisCompleteOkay.get()==null)
    {
      tvAnalysisCompleteOkay = new WeakReference<>(findViewById(R.id.tvAnalysisCompleteOkay));
    }
    return tvAnalysisCompleteOkay.get();
  }

  public TextView getTvNumOfDroppedPhotos()
  {
    if(tvNumOfDroppedPhotos==null || tvNumOfDroppedPhotos.get()==null)
    {
      tvNumOfDroppedPhotos = new WeakReference<>(findViewById(R.id.tvNumOfDroppedPhotos));
    }
    return tvNumOfDroppedPhotos.get();
  }

  /**
   * Tab button for photo edits, whose panel is getFrmEdit. Tab and panel getters come in pairs:
   * edit, cover edit with getFrmTemplates, filter, background and font.
   */
  public ConstraintLayout getButtonEdit()
  {
    if(frm_edit_tab==null || frm_edit_tab.get()==null)
    {
      frm_edit_tab = new WeakReference<>(findViewById(R.id.frm_edit_tab));
    }
    return frm_edit_tab.get();
  }

  /**
   * Container for the second row under the tabs. Every panel shares it, so it is shown with any
   * panel and hidden when a panel closes.
   */
  public ConstraintLayout getFrmTop2ndButtons()
  {
    if(frm_top_2nd_buttons==null || frm_top_2nd_buttons.get()==null)
    {
      frm_top_2nd_buttons = new WeakReference<>(findViewById(R.id.frm_top_2nd_buttons));
    }
    return frm_top_2nd_buttons.get();
  }

  public ConstraintLayout getFrmEdit()
  {
    if(frm_edit==null || frm_edit.get()==null)
    {
      frm_edit = new WeakReference<>(findViewById(R.id.frm_edit));
    }
    return frm_edit.get();
  }

  public ConstraintLayout getButtonRotate()
  {
    if(frm_rotate==null || frm_rotate.get()==null)
    {
      frm_rotate = new WeakReference<>(findViewById(R.id.frm_rotate));
    }
    return frm_rotate.get();
  }

  public ConstraintLayout getButtonFlip()
  {
    if(frm_flip==null || frm_flip.get()==null)
    {
      frm_flip = new WeakReference<>(findViewById(R.id.frm_flip));
    }
    return frm_flip.get();
  }

  public ConstraintLayout getButtonCrop()
  {
    if(frm_crop==null || frm_crop.get()==null)
    {
      frm_crop = new WeakReference<>(findViewById(R.id.frm_crop));
    }
    return frm_crop.get();
  }

  /**
   * The caption button that edits the cover title. Its enabled state and alpha come from whichever
   * of updateEditCationButton, enabledCoverEditButtons or disabledCoverEditButtons ran last.
   */
  public ConstraintLayout getButtonEditTitle()
  {
    if(frm_caption==null || frm_caption.get()==null)
    {
      frm_caption = new WeakReference<>(findViewById(R.id.frm_caption));
    }
    return frm_caption.get();
  }

  public ConstraintLayout getButtonCoverEdit()
  {
    if(frm_cover_edit_tab==null || frm_cover_edit_tab.get()==null)
    {
      frm_cover_edit_tab = new WeakReference<>(findViewById(R.id.frm_cover_edit_tab));
    }
    return frm_cover_edit_tab.get();
  }

  /**
   * Templates panel, frm_cover_edit, opened by the tab from getButtonCoverEdit.
   */
  public ConstraintLayout getFrmTemplates()
  {
    if(frm_cover_edit==null || frm_cover_edit.get()==null)
    {
      frm_cover_edit = new WeakReference<>(findViewById(R.id.frm_cover_edit));
    }
    return frm_cover_edit.get();
  }

  public ConstraintLayout getButtonFilter()
  {
    if(frm_filter_tab==null || frm_filter_tab.get()==null)
    {
      frm_filter_tab = new WeakReference<>(findViewById(R.id.frm_filter_tab));
    }
    return frm_filter_tab.get();
  }

  public ConstraintLayout getFrmFilter()
  {
    if(frm_filter==null || frm_filter.get()==null)
    {
      frm_filter = new WeakReference<>(findViewById(R.id.frm_filter));
    }
    return frm_filter.get();
  }

  public ConstraintLayout getButtonBackground()
  {
    if(frm_background_tab==null || frm_background_tab.get()==null)
    {
      frm_background_tab = new WeakReference<>(findViewById(R.id.frm_background_tab));
    }
    return frm_background_tab.get();
  }

  public ConstraintLayout getFrmBackground()
  {
    if(frm_background==null || frm_background.get()==null)
    {
      frm_background = new WeakReference<>(findViewById(R.id.frm_background));
    }
    return frm_background.get();
  }

  public RecyclerView getRvBackground()
  {
    if(rv_background==null || rv_background.get()==null)
    {
      rv_background = new WeakReference<>(findViewById(R.id.rv_background));
    }
    return rv_background.get();
  }

  public ConstraintLayout getButtonFont()
  {
    if(frm_font_tab==null || frm_font_tab.get()==null)
    {
      frm_font_tab = new WeakReference<>(findViewById(R.id.frm_font_tab));
    }
    return frm_font_tab.get();
  }

  public ConstraintLayout getFrmFont()
  {
    if(frm_font==null || frm_font.get()==null)
    {
      frm_font = new WeakReference<>(findViewById(R.id.frm_font));
    }
    return frm_font.get();
  }

  /**
   * Container that holds both covers. Its id is registered as the cover image in the resource
   * store; updateIxriTraViewSize sizes it, zoom targets it, and onBackPressed captures it as the
   * JPEG.
   */
  public ConstraintLayout getIvIxriTra()
  {
    if(ivIxriTra==null || ivIxriTra.get()==null)
    {
      ivIxriTra = new WeakReference<>(findViewById(R.id.ivIxriTra));
    }
    return ivIxriTra.get();
  }

  public View getVPreviewPages()
  {
    if(vPreviewPages==null || vPreviewPages.get()==null)
    {
      vPreviewPages = new WeakReference<>(findViewById(R.id.vPreviewPages));
    }
    return vPreviewPages.get();
  }

  /**
   * Scroll view holding both covers side by side; its horizontal scroll position decides which
   * cover has focus.
   */
  public HorizontalScrollView getScrHorizontalIxriTra()
  {
    if(scrHorizontalIxriTra==null || scrHorizontalIxriTra.get()==null)
    {
      scrHorizontalIxriTra = new WeakReference<>(findViewById(R.id.scrHorizontalIxriTra));
    }
    return scrHorizontalIxriTra.get();
  }

  /**
   * The four filter cards act like radio buttons: each click, and enabledCoverEditButtons, selects
   * exactly one.
   */
  public CardView getFrmFilterDefault()
  {
    if(card_default==null || card_default.get()==null)
    {
      card_default = new WeakReference<>(findViewById(R.id.card_default));
    }
    return card_default.get();
  }

  public CardView getFrmFilterAuto()
  {
    if(card_auto==null || card_auto.get()==null)
    {
      card_auto = new WeakReference<>(findViewById(R.id.card_auto));
    }
    return card_auto.get();
  }

  public CardView getFrmFilterBW()
  {
    if(card_bw==null || card_bw.get()==null)
    {
      card_bw = new WeakReference<>(findViewById(R.id.card_bw));
    }
    return card_bw.get();
  }

  public CardView getFrmFilterSepia()
  {
    if(card_sepia==null || card_sepia.get()==null)
    {
      card_sepia = new WeakReference<>(findViewById(R.id.card_sepia));
    }
    return card_sepia.get();
  }

  public ConstraintLayout getRootLayout()
  {
    if(rootLayout==null || rootLayout.get()==null)
    {
      rootLayout = new WeakReference<>(findViewById(R.id.rootLayout));
    }
    return rootLayout.get();
  }

  /**
   * Low-resolution notice, toggled by the engine's warning callback and hidden automatically after
   * 5000 ms.
   */
  public TextView getTvLowResolutionWarning()
  {
    if(tvLowResolutionWarning==null || tvLowResolutionWarning.get()==null)
    {
      tvLowResolutionWarning = new WeakReference<>(findViewById(R.id.tvLowResolutionWarning));
    }
    return tvLowResolutionWarning.get();
  }

  public View getViewDisableEditButton()
  {
    if(viewDisableEditButton==null || viewDisableEditButton.get()==null)
    {
      viewDisableEditButton = new WeakReference<>(findViewById(R.id.viewDisableEditButton));
    }
    return viewDisableEditButton.get();
  }

  /**
   * Floating gallery button, registered as the open-gallery button. It is hidden while the
   * keyboard is up or the cover is zoomed.
   */
  public FloatingActionButton getButtonGallery()
  {
    if(iv_gallery_button==null || iv_gallery_button.get()==null)
    {
      iv_gallery_button = new WeakReference<>(findViewById(R.id.iv_gallery_button));
    }
    return iv_gallery_button.get();
  }

  /**
   * Font pager filled by updateFontsView; the arrow getters below move it one page at a time.
   */
  public ViewPager getViewPagerFont()
  {
    if(view_pager_font==null || view_pager_font.get()==null)
    {
      view_pager_font = new WeakReference<>(findViewById(R.id.view_pager_font));
    }
    return view_pager_font.get();
  }

  public ImageView getButtonFontPagerArrowLeft()
  {
    if(iv_font_pager_arrow_left==null || iv_font_pager_arrow_left.get()==null)
    {
      iv_font_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_left));
    }
    return iv_font_pager_arrow_left.get();
  }

  public ImageView getButtonFontPagerArrowRight()
  {
    if(iv_font_pager_arrow_right==null || iv_font_pager_arrow_right.get()==null)
    {
      iv_font_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_right));
    }
    return iv_font_pager_arrow_right.get();
  }

  /**
   * Cover template pager, with one FragmentCoverLabels page per label from
   * TemplateUtil.getLabelList().
   */
  public ViewPager getViewPagerCover()
  {
    if(view_pager_covers==null || view_pager_covers.get()==null)
    {
      view_pager_covers = new WeakReference<>(findViewById(R.id.view_pager_covers));
    }
    return view_pager_covers.get();
  }

  public ImageView getButtonCoverPagerArrowLeft()
  {
    if(iv_cover_pager_arrow_left==null || iv_cover_pager_arrow_left.get()==null)
    {
      iv_cover_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_left));
    }
    return iv_cover_pager_arrow_left.get();
  }

  public ImageView getButtonCoverPagerArrowRight()
  {
    if(iv_cover_pager_arrow_right==null || iv_cover_pager_arrow_right.get()==null)
    {
      iv_cover_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_right));
    }
    return iv_cover_pager_arrow_right.get();
  }

  /**
   * Spread row whose elevation drops to 0 while zoomed in and returns to 4 dp at zoom ratio 1 or
   * below.
   */
  public ConstraintLayout getLayoutCoverView()
  {
    if(layout_preview_page_spread_row==null || layout_preview_page_spread_row.get()==null)
    {
      layout_preview_page_spread_row = new WeakReference<>(findViewById(R.id.layout_preview_page_spread_row));
    }
    return layout_preview_page_spread_row.get();
  }

  /**
   * Wires the whole screen. It loads or shows the template labels, sizes the cover container,
   * registers view ids with the engine's resource store, posts the second setup stage and makes
   * sure a media picker adapter exists. It then sets listeners for help, the five tabs, photo
   * edits, filters, cover scrolling, the keyboard and zoom, and ends by opening the templates tab.
   */
  private void startUI()
  {
    Log.i(TAG, "startUI: ++");

    // With no labels loaded yet, checkExistCover shows a progress dialog and fills them, and its
    // hide step builds the template pager; otherwise the pager is built at once.
    if(TemplateUtil.getLabelList().size()==0)
    {
      checkExistCover();
    }
    else
    {
      updateTemplateListView();
    }

    try
    {
      IxriTraUiEngine.getInstance().setTemplateSelectionColor(getResources().getColor(R.color.colorAppMain));
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    // Sized before the ids are registered and before the cover view is built, so the cover is laid
    // out at the product's proportions.
    updateIxriTraViewSize();
    // Registers this layout's view ids with the engine's resource store, along with display
    // switches. The ids match the getters in this class, such as rv_background for the color list
    // and iv_gallery_button for the gallery.
    IxriTraUiEngine.getInstance().getResourceStore()
            .setIdProgressBarJobCoverScreen(R.id.progressBarJob)
            .setIdTextProgress(R.id.text_progress)
            .setIdImageIxriTraCover(R.id.ivIxriTra)
            .setIdRecycleViewColorTemplateList(R.id.rv_background)
            .setIdRecycleViewCoverTemplateList(R.id.recycle_view_download_template_list)
            .setIdRecycleViewWraparoundCoverTemplateList(R.id.recycle_view_wraparound_cover_template_list)
            .setGridCoverTemplateList(false)
            .setDrawCoverIcon(true)
            .setHideDefaultCover(true)
            .setHidePhotoSelection(true)
            .setIdButtonEditTitle(R.id.frm_caption)
            .setIdButtonOpenGallery(R.id.iv_gallery_button)
            .setIdLayoutNoticeDialog(R.id.frmNoticeDialog)
            .setIdTextNoticeDialogCancel(R.id.tvNoticeDialogCancel)
            .setIdTextNoticeDialogSelectPhotos(R.id.tvNoticeDialogSelectPhoto);

    // -1 means no cover photo is selected. toggleCoverEditButtons then disables rotate, flip, crop
    // and the filters until the index becomes 0 or the front cover is selected.
    IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(-1);
    // Posted with a 10 ms delay, so it runs after startUI and the rest of onCreate have returned,
    // including the opening click on the templates tab below.
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run() {
        onCreate();
      }
    }, 10);

    try
    {
      // Restores a media picker adapter only if the engine has none; getPathList and
      // startPickerBySingle both forward to MediaPicker.
      if(IxriTraUiEngine.getInstance().getAdapter()==null)
      {
        Log.i(TAG, "startUI: somehow adapter is null. need to set it again.");
        IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter()
        {
          @Override
          public String[] getPathList(Intent data)
          {
            return MediaPicker.getPathList(data);
          }

          @Override
          public void startPickerBySingle(Activity activity, int requestCode, int categoryId, int type, String overrideTheme)
          {
            MediaPicker.startPickerBySingle(activity, requestCode, categoryId, type, overrideTheme);
          }
        });
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Help
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    if (getButtonActionbarHelp() != null)
    {
      getButtonActionbarHelp().setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // A new tips adapter is attached on each tap, and the dot tabs are bound to the pager
          // again.
          mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
          getTipsPager().setAdapter(mTipsPagerAdapter);
          getTabLayout().setupWithViewPager(getTipsPager(), true);
          getFrmTipsPager().setVisibility(View.VISIBLE);
          // The tips overlay swallows all touches until the close button is used.
          getFrmTipsPager().setOnTouchListener(new View.OnTouchListener()
          {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
              return true;
            }
          });

          getButtonCloseTips().setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              getFrmTipsPager().setOnTouchListener(null);
              getFrmTipsPager().setVisibility(View.GONE);
              // Closing the tips stores false under KEY_SHOW_GUIDE_EDIT_COVER; apply writes it
              // asynchronously.
              preferences.edit().putBoolean(KEY_SHOW_GUIDE_EDIT_COVER, false).apply();
            }
          });
        }
      });
    }

    // Edit tab listener. All five tabs follow one pattern. A click on an unselected tab commits
    // the title, clears caption focus, selects only itself and shows only its panel with the
    // second row. A click on the selected tab closes its panel and the second row.
    getButtonEdit().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(!getButtonEdit().isSelected())
        {
          try
          {
            if(ixriTraCoverView!=null)
            {
              // Commits any typed title text before the panel changes.
              ixriTraCoverView.updateTitle();
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          try
          {
            if (ixriTraCoverView.getCoverControlBuilder() != null)
            {
              ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCations(EditCoverActivity.this);
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
          getButtonEdit().setSelected(true);
          getButtonCoverEdit().setSelected(false);
          getButtonFilter().setSelected(false);
          getButtonBackground().setSelected(false);
          getButtonFont().setSelected(false);
          getFrmEdit().setVisibility(View.VISIBLE);
          getFrmTemplates().setVisibility(View.GONE);
          getFrmFilter().setVisibility(View.GONE);
          getFrmBackground().setVisibility(View.GONE);
          getFrmFont().setVisibility(View.GONE);
        }
        else if(getButtonEdit().isSelected())
        {
          // Second click on the open tab closes it and the shared second row.
          getButtonEdit().setSelected(false);
          getFrmEdit().setVisibility(View.GONE);
          getFrmTop2ndButtons().setVisibility(View.GONE);
        }
      }
    });

    // Templates tab. Besides the shared tab pattern, it hides the message and all three template
    // and color lists. It then re-checks the edit buttons against the selected cover photo.
    getButtonCoverEdit().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(!getButtonCoverEdit().isSelected())
        {

          try
          {
            if(ixriTraCoverView!=null)
            {
              ixriTraCoverView.updateTitle();
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          try
          {
            if (ixriTraCoverView.getCoverControlBuilder() != null)
            {
              ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCations(EditCoverActivity.this);
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
          getButtonEdit().setSelected(false);
          getButtonCoverEdit().setSelected(true);
          getButtonFilter().setSelected(false);
          getButtonBackground().setSelected(false);
          getButtonFont().setSelected(false);
          getFrmEdit().setVisibility(View.GONE);
          getFrmTemplates().setVisibility(View.VISIBLE);
          getFrmFilter().setVisibility(View.GONE);
          getFrmBackground().setVisibility(View.GONE);
          getFrmFont().setVisibility(View.GONE);
          getTextMessage().setVisibility(View.GONE);
          getRvBackground().setVisibility(View.GONE);
          getRecyclerViewTemplateDownloadable().setVisibility(View.GONE);
          getRecyclerViewTemplateWraparound().setVisibility(View.GONE);

          // Opening templates while the book has a plain color cover switches it to the first
          // entry of the cover list and the first label page. This assumes the cover list is not
          // empty; an empty list throws. The click that startUI makes comes before the posted
          // onCreate() builds the cover view, and it leaves a color cover as it is.
          if(ixriTraCoverView.getCoverControlBuilder()!=null && CoverControlBuilder.getCoverType(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.COLOR)
          {
            String templateId = (String) CoverLayoutEngine.getCoverList().keySet().toArray()[0];
            ixriTraCoverView.setCoverTemplate(CoverLayoutEngine.COVER_TYPE.TEMPLATE, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), templateId, 0);
            try
            {
              if(getViewPagerCover()!=null)
              {
                getViewPagerCover().setCurrentItem(0);
              }
            }
            catch (Throwable e)
            {
              e.printStackTrace();
            }
            getViewPagerCover().getAdapter().notifyDataSetChanged();
          }

          // Runs each time the tab opens, so the photo edit buttons match the current cover photo
          // selection.
          toggleCoverEditButtons();
        }
        else if(getButtonCoverEdit().isSelected())
        {
          getButtonCoverEdit().setSelected(false);
          getFrmTemplates().setVisibility(View.GONE);
          getFrmTop2ndButtons().setVisibility(View.GONE);
        }
      }
    });

    // Filter tab. The edit buttons are re-checked before the panel shows, so the filter cards
    // reflect the selected cover page's filter.
    getButtonFilter().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(!getButtonFilter().isSelected())
        {
          try
          {
            if(ixriTraCoverView!=null)
            {
              ixriTraCoverView.updateTitle();
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          try
          {
            if (ixriTraCoverView.getCoverControlBuilder() != null)
            {
              ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCations(EditCoverActivity.this);
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          try
          {
            toggleCoverEditButtons();
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
          getButtonEdit().setSelected(false);
          getButtonCoverEdit().setSelected(false);
          getButtonFilter().setSelected(true);
          getButtonBackground().setSelected(false);
          getButtonFont().setSelected(false);
          getFrmEdit().setVisibility(View.GONE);
          getFrmTemplates().setVisibility(View.GONE);
          getFrmFilter().setVisibility(View.VISIBLE);
          getFrmBackground().setVisibility(View.GONE);
          getFrmFont().setVisibility(View.GONE);
        }
        else if(getButtonFilter().isSelected())
        {
          getButtonFilter().setSelected(false);
          getFrmFilter().setVisibility(View.GONE);
          getFrmTop2ndButtons().setVisibility(View.GONE);
        }
      }
    });

    // Background tab. It opens the plain-color list and, when the cover is not already a color
    // cover, switches the book to a COLOR cover based on the first entry of the cover list.
    getButtonBackground().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(!getButtonBackground().isSelected())
        {
          try
          {
            if(ixriTraCoverView!=null)
            {
              ixriTraCoverView.updateTitle();
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          try
          {
            if (ixriTraCoverView.getCoverControlBuilder() != null)
            {
              ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCations(EditCoverActivity.this);
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
          getButtonEdit().setSelected(false);
          getButtonCoverEdit().setSelected(false);
          getButtonFilter().setSelected(false);
          getButtonBackground().setSelected(true);
          getButtonFont().setSelected(false);
          getFrmEdit().setVisibility(View.GONE);
          getFrmTemplates().setVisibility(View.GONE);
          getFrmFilter().setVisibility(View.GONE);
          getFrmBackground().setVisibility(View.VISIBLE);
          getFrmFont().setVisibility(View.GONE);

          // Sets the engine-wide cover type and the cover view's list adapter to COLOR before the
          // color list is shown.
          CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.COLOR);
          ixriTraCoverView.setRecyclerViewAdapter(CoverLayoutEngine.COVER_TYPE.COLOR);
          getTextMessage().setVisibility(View.GONE);
          getRvBackground().setVisibility(View.VISIBLE);
          getRecyclerViewTemplateDownloadable().setVisibility(View.GONE);
          getRecyclerViewTemplateWraparound().setVisibility(View.GONE);

          // Tap analytics are logged only when the color list already has an adapter.
          if(getRvBackground().getAdapter()!=null)
          {
            getRvBackground().getAdapter().notifyDataSetChanged();
            UserDataAnalyticsUtils.logEvent("tap_templates_color");
            AppsFlyerUtils.trackEvent(EditCoverActivity.this, "tap_templates_color");
          }

          // Converts to a color cover only when needed, so reopening the tab on a color cover
          // keeps the chosen color. It uses the key at index 0 of the cover list, so the list must
          // not be empty.
          if(CoverControlBuilder.getCoverType(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) != CoverLayoutEngine.COVER_TYPE.COLOR)
          {
            String templateId = (String) CoverLayoutEngine.getCoverList().keySet().toArray()[0];
            ixriTraCoverView.setCoverTemplate(CoverLayoutEngine.COVER_TYPE.COLOR, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), templateId, 0);
            // Posted so the scroll to the first color runs after the list has laid out with its
            // new adapter.
            getRvBackground().post(new Runnable()
            {
              @Override
              public void run() {
                getRvBackground().scrollToPosition(0);
              }
            });
            getViewPagerCover().getAdapter().notifyDataSetChanged();
          }

          toggleCoverEditButtons();
        }
        else if(getButtonBackground().isSelected())
        {
          getButtonBackground().setSelected(false);
          getFrmBackground().setVisibility(View.GONE);
          getFrmTop2ndButtons().setVisibility(View.GONE);
        }
      }
    });

    // Font tab. It follows the same tab pattern, shows only the font panel and changes no cover
    // state itself.
    getButtonFont().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if(!getButtonFont().isSelected())
        {
          try
          {
            if(ixriTraCoverView!=null)
            {
              ixriTraCoverView.updateTitle();
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          try
          {
            if (ixriTraCoverView.getCoverControlBuilder() != null)
            {
              ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCations(EditCoverActivity.this);
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
          getButtonEdit().setSelected(false);
          getButtonCoverEdit().setSelected(false);
          getButtonFilter().setSelected(false);
          getButtonBackground().setSelected(false);
          getButtonFont().setSelected(true);
          getFrmEdit().setVisibility(View.GONE);
          getFrmTemplates().setVisibility(View.GONE);
          getFrmFilter().setVisibility(View.GONE);
          getFrmBackground().setVisibility(View.GONE);
          getFrmFont().setVisibility(View.VISIBLE);
        }
        else if(getButtonFont().isSelected())
        {
          getButtonFont().setSelected(false);
          getFrmFont().setVisibility(View.GONE);
          getFrmTop2ndButtons().setVisibility(View.GONE);
        }
      }
    });

    // Flips the selected cover photo horizontally while keeping its rotation, filter and crop
    // rectangle, then rebuilds the cover view with the same side focused.
    getButtonFlip().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        try
        {
          if(ixriTraCoverView!=null)
          {
            ixriTraCoverView.updateTitle();
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        // Reads the page of the selected cover photo. Its rotation is kept as a number, and a
        // rotation that does not parse stays 0.
        CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(EditCoverActivity.this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
        String strRotation = page.getRotate();
        float rotation = 0;
        if(strRotation!=null)
        {
          try
          {
            rotation = Float.valueOf(strRotation);
          } catch (NumberFormatException e)
          {
            e.printStackTrace();
          }
        }

        // The flip string is either "h|v" or a single flag. Examples: "true|false" gives
        // horizontal true; "true" gives horizontal true and vertical false; null gives both false.
        String strFlip = page.getFlip();
        boolean isHorizontal = false, isVertical = false;
        if(strFlip!=null)
        {
          String[] array = strFlip.split("\\|");
          if(array.length>=2)
          {
            isHorizontal = array[0].equals("true");
            isVertical = array[1].equals("true");
          }
          else
          {
            isHorizontal = strFlip.equals("true");
            isVertical = false;
          }
        }

        // Only the horizontal flag is toggled. Example: a stored "true" becomes false, and null
        // becomes true.
        isHorizontal = !isHorizontal;

        IxriTraUiEngine.getInstance().updateCoverPageElement(EditCoverActivity.this, isHorizontal, rotation, page.getFilter(), page.getPreferRect(), IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
        // The focused index is read before the rebuild and written back after it, so the same
        // cover side stays focused. Analytics treat index 0 as the front.
        int currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
        ixriTraCoverView.onCreate();
        ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(currentIndex);

        try
        {
          if(currentIndex==0)
          {
            UserDataAnalyticsUtils.logEvent("action_flip_front_cover");
            AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_flip_front_cover");
          }
          else
          {
            UserDataAnalyticsUtils.logEvent("action_flip_back_cover");
            AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_flip_back_cover");
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }

    });

    // Turns the selected cover photo by 90 degrees, keeping its filter and crop rectangle, and
    // rebuilds the cover view. The direction depends on the stored flip.
    getButtonRotate().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        try
        {
          if(ixriTraCoverView!=null)
          {
            ixriTraCoverView.updateTitle();
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        // Rotation needs the selected cover page; without one, the click does nothing beyond
        // committing the title.
        CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(EditCoverActivity.this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
        if(page!=null)
        {
          boolean isHorizontal = false, isVertical = false;
          float rotation = 90;
          try
          {
            // Here the flip is read only as the exact string "true", which sets both flags; any
            // other value leaves them false.
            if (page.getFlip() != null)
            {
              if (page.getFlip().equals("true"))
              {
                isHorizontal = true;
                isVertical = true;
              } else
              {
                isHorizontal = false;
                isVertical = false;
              }
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }

          // A flipped photo turns by +90 and any other by -90, wrapped into 0 to 359. Examples:
          // rotate "90" with flip "true" gives 180; rotate "0" without that flip gives 270; "270"
          // flipped gives 0.
          if (page.getRotate() != null)
          {
            float r = Float.valueOf(page.getRotate());
            if (page.getFlip() != null && page.getFlip().equals("true"))
            {
              rotation = r + 90;
              if (rotation >= 360)
              {
                rotation = rotation - 360;
              }
            }
            else
            {
              rotation = r - 90;
              if (rotation < 0)
              {
                rotation = rotation + 360;
              }
            }
          }
          else
          {
            // Without a stored rotation, the first turn lands on 90 for a "true" flip and 270
            // otherwise, the same as starting from 0.
            if(page.getFlip()!=null)
            {
              if(page.getFlip().equals("true"))
              {
                rotation = 90;
              }
              else
              {
                rotation = 270;
              }
            }
            else
            {
              rotation = 270;
            }
          }

          // Passes the new rotation with the horizontal flag from the exact-"true" check, then
          // rebuilds while keeping the focused side. Analytics use index 0 for the front.
          IxriTraUiEngine.getInstance().updateCoverPageElement(EditCoverActivity.this, isHorizontal, rotation, page.getFilter(), page.getPreferRect(), IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
          int currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
          ixriTraCoverView.onCreate();
          ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(currentIndex);

          try
          {
            if(currentIndex==0)
            {
              UserDataAnalyticsUtils.logEvent("action_rotate_front_cover");
              AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_rotate_front_cover");
            }
            else
            {
              UserDataAnalyticsUtils.logEvent("action_rotate_back_cover");
              AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_rotate_back_cover");
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
      }

    });

    // Crop opens EditPhotoActivity for the selected cover photo. The page is handed over through
    // the application object rather than the intent.
    getButtonCrop().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        try
        {
          if(ixriTraCoverView!=null)
          {
            ixriTraCoverView.updateTitle();
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(EditCoverActivity.this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
        getStoryApplication().setCurrentEditPage(page);

        Intent intent = new Intent(EditCoverActivity.this, EditPhotoActivity.class);

        // Falls back to 0, the front cover, if the focused index can't be read. Index 0 sends
        // "front_cover", and any other index sends "back_cover".
        int currentIndex = 0;
        try
        {
          currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        if(currentIndex==0)
        {
          intent.putExtra("edit_photo_type", "front_cover");
        }
        else
        {
          intent.putExtra("edit_photo_type", "back_cover");
        }

        try
        {
          // Forwards the caller's "hide_book_category" flag, default false, to the crop screen.
          intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        startActivityForResult(intent, REQUEST_CODE_EDIT_FRONT_PHOTO);
      }

    });

    // Filter cards. Each one saves its MvEffects name on the selected cover page through
    // updateCoverPageFilter, marks only itself selected and logs the choice.
    getFrmFilterDefault().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        updateCoverPageFilter(MvEffects.Type.NONE.getName());
        getFrmFilterDefault().setSelected(true);
        getFrmFilterAuto().setSelected(false);
        getFrmFilterBW().setSelected(false);
        getFrmFilterSepia().setSelected(false);

        try
        {
          UserDataAnalyticsUtils.logEvent("action_cover_edit_color_filters", "color_filter", "default");
          AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "default");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });

    getFrmFilterAuto().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        updateCoverPageFilter(MvEffects.Type.AUTOFIX.getName());
        getFrmFilterDefault().setSelected(false);
        getFrmFilterAuto().setSelected(true);
        getFrmFilterBW().setSelected(false);
        getFrmFilterSepia().setSelected(false);

        try
        {
          UserDataAnalyticsUtils.logEvent("action_cover_edit_color_filters", "color_filter", "auto");
          AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "auto");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });

    getFrmFilterBW().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        updateCoverPageFilter(MvEffects.Type.GRAYSCALE.getName());
        getFrmFilterDefault().setSelected(false);
        getFrmFilterAuto().setSelected(false);
        getFrmFilterBW().setSelected(true);
        getFrmFilterSepia().setSelected(false);

        try
        {
          UserDataAnalyticsUtils.logEvent("action_cover_edit_color_filters", "color_filter", "b&w");
          AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "b&w");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });

    getFrmFilterSepia().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        updateCoverPageFilter(MvEffects.Type.SEPIA.getName());
        getFrmFilterDefault().setSelected(false);
        getFrmFilterAuto().setSelected(false);
        getFrmFilterBW().setSelected(false);
        getFrmFilterSepia().setSelected(true);

        try
        {
          UserDataAnalyticsUtils.logEvent("action_cover_edit_color_filters", "color_filter", "sepia");
          AppsFlyerUtils.trackEvent(EditCoverActivity.this, "action_cover_edit_color_filters", "color_filter", "sepia");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });

    // Posted so the scroll view has been laid out before the first scroll is set; the inner post
    // delays it by one more message-loop turn.
    getScrHorizontalIxriTra().post(new Runnable()
    {
      // Scroll position recorded 300 ms after the first scroll. It is shared by the nested
      // runnables and read only by the move logging in the touch listener.
      int offset = 0;
      @Override
      public void run() {
        try
        {
          getScrHorizontalIxriTra().post(new Runnable()
          {
            @Override
            public void run() {
              if(getIntent()!=null)
              {
                // Extra 0, the default, scrolls to the far end, getIxriTraWidth, and focuses index
                // 1 for a right-to-left book or 0 otherwise. Any other value, or no intent,
                // scrolls to 0 and focuses the other index.
                if(getIntent().getIntExtra("current_focus_index", 0)==0)
                {
                  getScrHorizontalIxriTra().scrollTo(getIxriTraWidth(), 0);
                  // Waits 300 ms so the scroll has settled before focus and offset are set; the
                  // "edit_title" extra then opens title editing at once.
                  getScrHorizontalIxriTra().postDelayed(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      offset = getScrHorizontalIxriTra().getScrollX();
                      if(ixriTraCoverView.getCoverControlBuilder()!=null)
                      {
                        ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this) ? 1 : 0);
                      }


                      if(getIntent()!=null)
                      {
                        if(getIntent().getBooleanExtra("edit_title", false))
                        {
                          getButtonEditTitle().performClick();
                        }
                      }
                    }
                  }, 300);
                }
                else
                {
                  getScrHorizontalIxriTra().scrollTo(0, 0);
                  getScrHorizontalIxriTra().postDelayed(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      offset = getScrHorizontalIxriTra().getScrollX();
                      if(ixriTraCoverView.getCoverControlBuilder()!=null)
                      {
                        ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(!ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this) ? 1 : 0);
                      }
                    }
                  }, 300);
                }
              }
              else
              {
                getScrHorizontalIxriTra().scrollTo(0, 0);
                getScrHorizontalIxriTra().postDelayed(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    offset = getScrHorizontalIxriTra().getScrollX();
                    if(ixriTraCoverView.getCoverControlBuilder()!=null)
                    {
                      ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(!ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this) ? 1 : 0);
                    }
                  }
                }, 300);
              }
            }
          });
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        try
        {
          // On finger lift, the scroll position chooses the focused cover. Returning false lets
          // the scroll view keep handling every event itself.
          getScrHorizontalIxriTra().setOnTouchListener(new View.OnTouchListener()
          {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
              if (event.getAction() == MotionEvent.ACTION_UP)
              {
                // The snap threshold is a quarter of getIxriTraWidth, or a sixth for portrait
                // covers. Example: a 1080 px wide screen gives 1944, so a landscape or square
                // cover switches sides at 486 and a portrait one at 324. Below the threshold a
                // left-to-right book selects the back cover, and at or above it the front; a
                // right-to-left book does the reverse.
                float minRatio = 4;
                try
                {
                  if(ProductUtils.getCoverAspectRatioForSelectedProduct(EditCoverActivity.this) < 1)
                  {
                    minRatio = 6;
                  }
                }
                catch (Throwable e)
                {
                  e.printStackTrace();
                }

                if(getScrHorizontalIxriTra().getScrollX()<getIxriTraWidth()/minRatio)
                {
                  if(ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this))
                  {
                    selectFrontCover();
                  }
                  else
                  {
                    selectBackCover();
                  }
                }
                else
                {
                  if(ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this))
                  {
                    selectBackCover();
                  }
                  else
                  {
                    selectFrontCover();
                  }
                }
              }

              // While dragging, caption focus is cleared, posted so it runs after the current
              // touch event.
              if (event.getAction() == MotionEvent.ACTION_MOVE)
              {
                try
                {
                  Log.i(TAG, "onTouch: getScrollX(): " + getScrHorizontalIxriTra().getScrollX() + ", offset: " + offset);
                  getScrHorizontalIxriTra().post(new Runnable()
                  {
                    @Override
                    public void run() {
                      if (ixriTraCoverView.getCoverControlBuilder() != null)
                      {
                        ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCations(EditCoverActivity.this);
                      }
                    }
                  });
                }
                catch (Throwable e)
                {
                  e.printStackTrace();
                }
              }

              return false;
            }
          });
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });

    // A tap on empty background commits the title and closes whichever panel is open.
    getRootLayout().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Log.i(TAG, "onClick: RootLayout");
        try
        {
          if(ixriTraCoverView!=null)
          {
            ixriTraCoverView.updateTitle();
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }

        try
        {
          hideAllDropDownView();
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });

    try
    {
      // Detects the soft keyboard on every layout pass. The height missing from the visible frame,
      // beyond the status and navigation bars, is taken as the keyboard.
      getRootLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
        @Override
        public void onGlobalLayout()
        {
          try
          {
            // Bar heights come from the platform's dimension resources; an id of 0 means the
            // resource is absent, and that bar counts as 0.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarHeight = 0;
            if (resourceId > 0) {
              navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
              statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int appHeight = rectangle.height();
            int screenHeight = getRootLayout().getRootView().getHeight();
            // Example: a 2400 px root view, 80 px status bar, 130 px navigation bar and 1300 px
            // visible frame give 890, so the keyboard is up. With the keyboard down, the frame is
            // 2190 and the result is 0.
            int keyboardHeight = screenHeight - (statusBarHeight + navigationBarHeight + appHeight);

            Log.i(TAG, "onGlobalLayout: keyboardHeight: " + keyboardHeight);

            // Above 100 px the keyboard counts as open. Open panels close if the gallery button is
            // still showing, the covers grow to 1.2 times and shift left, and the gallery button
            // hides.
            if (keyboardHeight > 100)
            {
              try
              {
                if(getButtonGallery().getVisibility()==View.VISIBLE)
                {
                  hideAllDropDownView();
                }
              }
              catch(Throwable e)
              {
                e.printStackTrace();
              }

              getScrHorizontalIxriTra().setScaleX(1.2f);
              getScrHorizontalIxriTra().setScaleY(1.2f);

              Product product = getStoryApplication().getSelectedProduct();
              // A product whose first attribute slug contains "hard" shifts left by 8 percent of
              // the screen width, and any other by 2 percent. Example: a 1080 px width gives -86.4
              // px or -21.6 px.
              if(product!=null && product.getAttributes()!=null && product.getAttributes().get(0)!=null && product.getAttributes().get(0).getSlug()!=null && product.getAttributes().get(0).getSlug().contains("hard"))
              {
                getScrHorizontalIxriTra().setTranslationX(-getResources().getDisplayMetrics().widthPixels * 0.08f);
              }
              else
              {
                getScrHorizontalIxriTra().setTranslationX(-getResources().getDisplayMetrics().widthPixels * 0.02f);
              }

              getButtonGallery().setVisibility(View.GONE);
            }
            else
            {
              // With the keyboard down, scale and translation reset only when not zoomed in, and
              // the gallery button reappears on the next frame; while zoomed, the transform is
              // left unchanged.
              if(!isZoomInState)
              {
                getScrHorizontalIxriTra().setScaleX(1);
                getScrHorizontalIxriTra().setScaleY(1);
                getScrHorizontalIxriTra().setTranslationY(0);
                getScrHorizontalIxriTra().setTranslationX(0);
                getRootLayout().post(new Runnable()
                {
                  @Override
                  public void run() {
                    getButtonGallery().setVisibility(View.VISIBLE);
                  }
                });
              }
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
      });
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    // Enables pinch zoom on the spread row. The callbacks hide the panels and lock the tabs at
    // zoom start, restore them at zoom end, close panels on a single tap, and remove elevation
    // while enlarged.
    zoomState = ZoomUtilsV26.prepareZoom(this, getVPreviewPages(), getScrHorizontalIxriTra(), new ZoomUtilsV26.Callback()
    {
      @Override
      public void onZoomStart()
      {
        onActionZoomStart();
      }

      @Override
      public void onZoomEnd()
      {
        onActionZoomEnd();
      }

      @Override
      public void onSingleTapConfirmed()
      {
        Log.i(TAG, "onSingleTapConfirmed: ");
        try
        {
          hideAllDropDownView();
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }

      @Override
      public void onZoomChanged(float zoomRatio)
      {
        try
        {
          Log.i(TAG, "onZoomChanged: zoom: " + zoomRatio);
          // A zoom ratio of 1 or below restores the 4 dp shadow, converted to pixels for the
          // current density (e.g. 11 px at density 2.75); any enlargement removes it.
          if(zoomRatio<=1)
          {
            getLayoutCoverView().setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
          }
          else
          {
            getLayoutCoverView().setElevation(0);
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }

      @Override
      public void onScrollChanged(float percentX, float percentY)
      {

      }
    }, R.id.layout_preview_page_spread_row, false, false, new int[]{R.id.ivIxriTra}, false);

    // Clicking the templates tab opens it as the starting panel. Its toggle step, with the cover
    // photo index at -1 from above, leaves at most the title button enabled among the photo edits.
    getButtonCoverEdit().performClick();
    // Then disables the title button again if the book's template cannot print text.
    updateEditCationButton();
  }

  /**
   * Scroll offset of the far end of the two-cover row: 1.8 screen widths. Example: a 1080 px
   * screen gives 1944, and scrolling there shows the front cover of a left-to-right book.
   */
  private int getIxriTraWidth()
  {
    return (int) (getResources().getDisplayMetrics().widthPixels * 0.9f * 2);
  }

  /**
   * The cover view is released after the superclass; a failure there is printed.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    try
    {
      Log.i(TAG, "onDestroy: ");
      if(ixriTraCoverView!=null)
      {
        ixriTraCoverView.onDestroy();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads the book's saved font, maps it to a FontType index, applies it to the cover view, and
   * rebuilds the font pager with its arrow buttons. It is called from onCreate() and again after a
   * template download.
   */
  private void updateFontsView()
  {
    Log.i(TAG, "updateFontsView: +");

    try
    {
      // Reset first, so a book with no font or an unknown one falls back to index 0, the default.
      selectedFontIndex = 0;
      CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
      String json = null;

      if (ixriTra != null)
      {
        json = ixriTra.getFont();
      }

      if (json != null)
      {
        // Matches by Font.equals against each FontType's font in enum order; the first match wins.
        Font font = Font.fromJson(json);
        for (int i = 0; i < Constants.FontType.values().length; i++)
        {
          if (Constants.FontType.values()[i].getFont().equals(font))
          {
            selectedFontIndex = i;
            break;
          }
        }
      }

      Log.d(TAG, "updateFontsView: selectedFontIndex = " + selectedFontIndex + " " + json);
      if (selectedFontIndex >= 0)
      {
        ixriTraCoverView.updateTitleFont(this, Constants.FontType.values()[selectedFontIndex].getFont());
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    // A new adapter is made on each call; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the
    // visible page reach the resumed state.
    fontPagerAdapter = new FontPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    getViewPagerFont().setAdapter(fontPagerAdapter);

    getButtonFontPagerArrowLeft().setVisibility(View.GONE);
    getButtonFontPagerArrowRight().setVisibility(View.GONE);

    // The list ends up with exactly one page, the default fonts label, so the count is 1 and both
    // arrows end up disabled.
    fontsList.clear();
    fontsList.add(getResources().getString(R.string.txt_default_fonts));

    if(fontsList!=null)
    {
      Log.i(TAG, "updateFontsView: fontsList.size(): " + fontsList.size());

      getButtonFontPagerArrowLeft().setVisibility(View.VISIBLE);
      getButtonFontPagerArrowRight().setVisibility(View.VISIBLE);

      getViewPagerFont().getAdapter().notifyDataSetChanged();
      // The page count is captured once here and the listener added below keeps using it. Each
      // call of this method adds one more listener to the pager.
      int totalNumofPage = getViewPagerFont().getAdapter().getCount();
      getViewPagerFont().addOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
        @Override
        public void onPageScrolled(int i, float v, int i1)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
          try
          {
            Log.i(TAG, "updateFontsView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
            // Example with 3 pages: page 0 disables left and enables right, and page 2 enables
            // left and disables right.
            if (position > 0)
            {
              getButtonFontPagerArrowLeft().setEnabled(true);
            }
            else
            {
              getButtonFontPagerArrowLeft().setEnabled(false);
            }

            if (position < totalNumofPage - 1)
            {
              getButtonFontPagerArrowRight().setEnabled(true);
            }
            else
            {
              getButtonFontPagerArrowRight().setEnabled(false);
            }
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }

        @Override
        public void onPageScrollStateChanged(int i)
        {

        }
      });

      getButtonFontPagerArrowLeft().setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // ViewPager clamps the target, so a tap on the first or last page leaves the page
          // unchanged.
          getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() - 1);
        }
      });

      getButtonFontPagerArrowRight().setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() + 1);
        }
      });

      Log.i(TAG, "updateFontsView: totalNumofPage: " + totalNumofPage);
      getButtonFontPagerArrowLeft().setEnabled(false);
      if (totalNumofPage > 1)
      {
        getButtonFontPagerArrowRight().setEnabled(true);
      }
      else
      {
        getButtonFontPagerArrowRight().setEnabled(false);
      }
    }
    else
    {
      Log.i(TAG, "updateFontsView: fontsList is null!");
    }

  }

  /**
   * Saves the filter name on the selected cover photo's page in the database, then rebuilds the
   * cover view while keeping the focused side. The names come from MvEffects.Type; a missing page
   * or builder is caught and printed.
   */
  private void updateCoverPageFilter(String filterName)
  {
    try
    {
      Log.i(TAG, "updateCoverPageFilter: filterName: " + filterName);
      CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
      page.setFilter(filterName);
      CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
      int currentIndex = ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex();
      ixriTraCoverView.onCreate();
      Log.i(TAG, "updateCoverPageFilter: 9 > currentIndex: " + currentIndex);
      ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(currentIndex);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  private StoryApplication getStoryApplication()
  {
    return (StoryApplication) getApplication();
  }

  /**
   * Three fixed tip slides; each getItem call creates a new fragment and tells it its page number.
   */
  private class TipsPagerAdapter extends FragmentStatePagerAdapter
  {
    public TipsPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position)
    {
      Log.i(TAG, "getItem: position: " + position);

      TipsSlideFragmentEditCover tipsSlideFragment = new TipsSlideFragmentEditCover();
      tipsSlideFragment.setPageNumber(position);

      return tipsSlideFragment;
    }

    @Override
    public int getCount()
    {
      return 3;
    }
  }

  /**
   * Template pager adapter with one FragmentCoverLabels page per label. Each page gets a callback
   * that applies a clicked template, either at once or after a download.
   */
  public class CoverLabelsAdapter extends FragmentPagerAdapter
  {
    CoverLabelsAdapter(FragmentManager fragmentManager, int behavior)
    {
      super(fragmentManager, behavior);
    }

    @Override
    public Fragment getItem(int position)
    {
      CoverTemplateAdapter.callback callback = new CoverTemplateAdapter.callback()
      {
        @Override
        public void onTemplateClicked(boolean needToDownload, String templateId)
        {
          // needToDownload false means the template is applied at once. Clicking the current
          // template, compared ignoring case, does nothing.
          if(!needToDownload)
          {
            Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + templateId + ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()))
            {
              // Commits the typed title before the template is switched.
              ixriTraCoverView.updateTitle();

              IxriTraUiEngine.getInstance().updateCoverTemplate(EditCoverActivity.this, templateId);

              // After the template id is stored, the view's background color, the layout and the
              // template pager are refreshed. Every graphic page gets the template's default text
              // color, the book is marked saved, and the title button is re-checked for the new
              // template.
              ixriTraCoverView.setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
              ixriTraCoverView.onCreate();
              getViewPagerCover().getAdapter().notifyDataSetChanged();

              IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(EditCoverActivity.this, false, TemplateUtil.getDefaultPageTextColor(EditCoverActivity.this), "theme");
              IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditCoverActivity.this, "changeCoverTemplate");
              updateEditCationButton();
            }
          }
          else
          {
            Log.i(TAG, "getItem: onTemplateClicked: this is downlaoded, templateId: " + templateId);

            if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()))
            {
              // Kept so that a download failing for lack of internet can put the previous template
              // back.
              CoverLayoutEngine.CoverLayout finalOldCoverLayout = CoverLayoutEngine.getCoverLayout(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

              ixriTraCoverView.updateTitle();

              // The new id is stored before the download, so while it runs the book already points
              // at the new template.
              IxriTraUiEngine.getInstance().updateCoverTemplate(EditCoverActivity.this, templateId);

              CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(EditCoverActivity.this, templateId);
              Log.i(TAG, "onTemplateClicked: coverLayout: " + coverLayout);

              // Only a known layout starts a download.
              if(coverLayout!=null)
              {
                // Download events arrive through the engine, and each callback moves its work onto
                // the UI thread with runOnUiThread before touching views and layout state.
                IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter()
                {
                  @Override
                  public void onStartedDownload(final String templateId)
                  {
                    runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run() {
                        Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + templateId);
                      }
                    });
                  }

                  @Override
                  public void onFinishedDownload(final String templateId)
                  {
                    runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run() {

                        try
                        {
                          Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + templateId);

                          // Read at finish time from the book's current template. If the user
                          // picked another template during the download, the completion runnable
                          // below only redraws the pager.
                          CoverLayoutEngine.CoverLayout selectedCoverLayout = CoverLayoutEngine.getCoverLayout(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                          CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                          // Marks the downloaded layout complete. The layout must be in the
                          // DOWNLOAD list, or the outer catch ends this callback early.
                          coverLayout.setDownloadProgress(100);
                          coverLayout.setNeedToDownload(false);

                          try
                          {
                            // Resets the book's font to the default and rebuilds the font pager
                            // before the template's font map is set.
                            IxriTraUiEngine.getInstance().updateFont(EditCoverActivity.this, new Font.AssetFont(""));
                          }
                          catch (Throwable e)
                          {
                            e.printStackTrace();
                          }

                          try
                          {
                            updateFontsView();
                          }
                          catch (Throwable e)
                          {
                            e.printStackTrace();
                          }

                          try
                          {
                            // A task sets the template's font map, and the cover is refreshed only
                            // in its completion runnable.
                            if(IxriTraUiEngine.getInstance().getIxriTra()!=null)
                            {
                              (new TemplateUtil.SetBookFontsMapTask(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable()
                              {
                                @Override
                                public void run()
                                {
                                  Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() + ", templateId: " + templateId);
                                  // Compares the layout name with the finished template id
                                  // exactly. On a match, the same refresh as the preinstalled path
                                  // runs; otherwise only the pager is redrawn.
                                  if (selectedCoverLayout.getName().equals(templateId))
                                  {
                                    Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: >>> layout templateId: " + templateId);

                                    ixriTraCoverView.setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
                                    ixriTraCoverView.onCreate();
                                    getViewPagerCover().getAdapter().notifyDataSetChanged();

                                    IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(EditCoverActivity.this, false, TemplateUtil.getDefaultPageTextColor(EditCoverActivity.this), "theme");
                                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditCoverActivity.this, "changeCoverTemplate");
                                    updateEditCationButton();
                                  }
                                  else
                                  {
                                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                                  }
                                }
                              })).execute();
                            }
                          }
                          catch (Throwable e)
                          {
                            e.printStackTrace();
                          }

                          // Resets the most recently created font page to its first entry,
                          // matching the default font set above.
                          try
                          {
                            if(fragmentFonts!=null)
                            {
                              fragmentFonts.setSelectedFontIndex(0);
                            }
                          }
                          catch (Throwable e)
                          {
                            e.printStackTrace();
                          }
                        }
                        catch (Throwable e)
                        {
                          e.printStackTrace();
                        }
                      }
                    });
                  }

                  @Override
                  public void onProgressDownload(final String templateId, final int progress)
                  {
                    runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run() {

                        try
                        {
                          Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + templateId + ", progress: " + progress);
                          CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                          coverLayout.setDownloadProgress(progress);
                          getViewPagerCover().getAdapter().notifyDataSetChanged();
                        }
                        catch (Throwable e)
                        {
                          e.printStackTrace();
                        }
                      }
                    });
                  }

                  @Override
                  public void onErrorDownload(final String templateId, final int errorCode)
                  {
                    runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run() {
                        try
                        {
                          Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + templateId);

                          // Only NO_INTERNET restores the old template; other error codes leave
                          // the new id in place.
                          if (errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal())
                          {
                            // restore the previous cover template
                            updateCoverSpineShadowMargin();
                            IxriTraUiEngine.getInstance().updateCoverTemplate(EditCoverActivity.this, finalOldCoverLayout.getName());
                          }

                          CoverLayoutEngine.CoverLayout layout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                          // Returns the layout to its not-downloaded state, so it shows as
                          // downloadable again at 0 percent.
                          layout.setNeedToDownload(true);
                          layout.setDownloadProgress(0);

                          // Refreshes the pager for each cover whose getGpsId() value contains the
                          // failed layout's; with several matches, notifyDataSetChanged runs once
                          // per match.
                          Map<String, CoverLayoutEngine.CoverLayout> coverList = CoverLayoutEngine.getCoverList();
                          for (int i=0; i<coverList.size(); i++)
                          {
                            if(((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(layout.getGpsId()))
                            {
                              getViewPagerCover().getAdapter().notifyDataSetChanged();
                            }
                          }
                        }
                        catch (Throwable e)
                        {
                          e.printStackTrace();
                        }
                      }
                    });
                  }
                });
                // The adapter is installed first, then the download is started by the layout's
                // name.
                TemplateUtil.startDownloadTemplate(EditCoverActivity.this, coverLayout.getName());
              }
              else
              {
                Log.i(TAG, "onTemplateClicked: coverLayout is null!");
              }
            }
            else
            {
              Log.i(TAG, "onTemplateClicked: cover is the same!");
            }
          }
        }
      };
      // Each page gets the product id set by updateTemplateListView and the label at its position,
      // taken from the same label list that getCount reads.
      FragmentCoverLabels fragmentCoverLabels = FragmentCoverLabels.newInstance(productId, callback);

      Log.i(TAG, "getItem: TemplateUtil.getLabelList().get(" + position + ").getName(): " + TemplateUtil.getLabelList().get(position).getName());
      fragmentCoverLabels.setLabel(TemplateUtil.getLabelList().get(position));
      return fragmentCoverLabels;
    }

    @Override
    public int getCount()
    {
      return TemplateUtil.getLabelList().size();
    }

    @Override
    public int getItemPosition(Object object)
    {
      // POSITION_NONE makes notifyDataSetChanged remove and re-add every page, so each page's view
      // is rebuilt.
      return POSITION_NONE;
    }
  }

  /**
   * Font pager adapter. Each page is a FragmentFonts started at the current selectedFontIndex, and
   * its clicks change the book's title font.
   */
  public class FontPagerAdapter extends FragmentPagerAdapter
  {
    FontPagerAdapter(FragmentManager fragmentManager, int behavior)
    {
      super(fragmentManager, behavior);
    }

    @Override
    public Fragment getItem(int position)
    {
      FontsAdapterV2.callback fontsCallback = new FontsAdapterV2.callback()
      {
        @Override
        public void onFontClicked(View view, int pos)
        {
          Log.i(TAG, "onFontClicked: ");

          try
          {
            // The clicked position is used directly as a FontType index. It is saved through
            // updateTitleFont and drawn on the cover view, and the book is marked saved.
            selectedFontIndex = pos;
            Log.i(TAG, "onFontClicked: selectedFontIndex: " + selectedFontIndex);
            updateTitleFont();
            ixriTraCoverView.updateTitleFont(EditCoverActivity.this, Constants.FontType.values()[selectedFontIndex].getFont());
            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditCoverActivity.this, "update font");
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
      };

      // The field keeps only the latest page, which the download finish handler resets.
      fragmentFonts = new FragmentFonts(selectedFontIndex, fontsCallback);

      Log.i(TAG, "getItem: fontsList.get(" + position + ").getName(): " + fontsList.get(position));
      fragmentFonts.setLabel(fontsList.get(position));
      return fragmentFonts;
    }

    @Override
    public int getCount()
    {
      return fontsList.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
      return POSITION_NONE;
    }
  }

  /**
   * Shows the low-resolution notice and restarts its 5000 ms auto-hide; tapping the notice hides
   * it.
   */
  private void showLowResolutionWarningMessage()
  {
    try
    {
      Log.i(TAG, "showLowResolutionWarningMessage: ");
      getTvLowResolutionWarning().setVisibility(View.VISIBLE);
      getTvLowResolutionWarning().setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          hideLowResolutionWarningMessage();
          return true;
        }
      });

      // Removing the pending auto-hide first keeps a single timer, so showing the notice again at
      // 4 s still gives a full 5 s.
      lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
      lowResolutionWarningHandler.postDelayed(lowResolutionWarningRunnable, 5000);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Hides the notice and cancels the pending auto-hide so it cannot fire later.
   */
  private void hideLowResolutionWarningMessage()
  {
    try
    {
      Log.i(TAG, "hideLowResolutionWarningMessage: ");
      if(getTvLowResolutionWarning().getVisibility()==View.VISIBLE)
      {
        getTvLowResolutionWarning().setVisibility(View.GONE);
      }
      lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Enables title, rotate, flip and crop at full alpha plus the four filter cards, and selects the
   * filter card matching the selected cover page's stored filter.
   */
  private void enabledCoverEditButtons()
  {
    Log.i(TAG, "enabledCoverEditButtons: +");
    getButtonEditTitle().setEnabled(true);
    getButtonEditTitle().setAlpha(1f);
    getButtonRotate().setEnabled(true);
    getButtonRotate().setAlpha(1f);
    getButtonFlip().setEnabled(true);
    getButtonFlip().setAlpha(1f);
    getButtonCrop().setEnabled(true);
    getButtonCrop().setAlpha(1f);

    try
    {
      CollectionMediaDescriptorDatabase.Page frontCoverPage = IxriTraUiEngine.getInstance().getCoverPage(this, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
      // No page or no filter selects the default card. Names are compared ignoring case, and an
      // unknown name also falls back to the default.
      if(frontCoverPage==null || frontCoverPage.getFilter()==null)
      {
        Log.i(TAG, "enabledCoverEditButtons: FILTER null filter case");
        getFrmFilterDefault().setSelected(true);
        getFrmFilterAuto().setSelected(false);
        getFrmFilterBW().setSelected(false);
        getFrmFilterSepia().setSelected(false);
      }
      else
      {
        if(frontCoverPage.getFilter().equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName()))
        {
          Log.i(TAG, "enabledCoverEditButtons: FILTER auto applied");
          getFrmFilterDefault().setSelected(false);
          getFrmFilterAuto().setSelected(true);
          getFrmFilterBW().setSelected(false);
          getFrmFilterSepia().setSelected(false);
        }
        else if(frontCoverPage.getFilter().equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName()))
        {
          Log.i(TAG, "enabledCoverEditButtons: FILTER grayscale applied");
          getFrmFilterDefault().setSelected(false);
          getFrmFilterAuto().setSelected(false);
          getFrmFilterBW().setSelected(true);
          getFrmFilterSepia().setSelected(false);
        }
        else if(frontCoverPage.getFilter().equalsIgnoreCase(MvEffects.Type.SEPIA.getName()))
        {
          Log.i(TAG, "enabledCoverEditButtons: FILTER sepia applied");
          getFrmFilterDefault().setSelected(false);
          getFrmFilterAuto().setSelected(false);
          getFrmFilterBW().setSelected(false);
          getFrmFilterSepia().setSelected(true);
        }
        else
        {
          Log.i(TAG, "enabledCoverEditButtons: FILTER default applied");
          getFrmFilterDefault().setSelected(true);
          getFrmFilterAuto().setSelected(false);
          getFrmFilterBW().setSelected(false);
          getFrmFilterSepia().setSelected(false);
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    getFrmFilterDefault().setEnabled(true);
    getFrmFilterAuto().setEnabled(true);
    getFrmFilterBW().setEnabled(true);
    getFrmFilterSepia().setEnabled(true);
  }

  /**
   * Dims rotate, flip and crop to 0.3 alpha and disables them along with the filter cards. The
   * title button stays enabled only when the flag is true.
   */
  private void disabledCoverEditButtons(boolean enabledCaptionButton)
  {
    Log.i(TAG, "disabledCoverEditButtons: +");
    if(enabledCaptionButton)
    {
      getButtonEditTitle().setEnabled(true);
      getButtonEditTitle().setAlpha(1f);
    }
    else
    {
      getButtonEditTitle().setEnabled(false);
      getButtonEditTitle().setAlpha(0.3f);
    }

    getButtonRotate().setEnabled(false);
    getButtonRotate().setAlpha(0.3f);
    getButtonFlip().setEnabled(false);
    getButtonFlip().setAlpha(0.3f);
    getButtonCrop().setEnabled(false);
    getButtonCrop().setAlpha(0.3f);

    getFrmFilterDefault().setEnabled(false);
    getFrmFilterAuto().setEnabled(false);
    getFrmFilterBW().setEnabled(false);
    getFrmFilterSepia().setEnabled(false);

    // Clearing all four selections shows no filter for a cover that is not being edited.
    getFrmFilterDefault().setSelected(false);
    getFrmFilterAuto().setSelected(false);
    getFrmFilterBW().setSelected(false);
    getFrmFilterSepia().setSelected(false);
  }

  /**
   * Builds the template pager when the engine has a book: it sets the adapter, the arrow buttons
   * and their enabled state, then moves to the label that holds the book's current template. It is
   * called from startUI when labels exist, or after checkExistCover's dialog hides.
   */
  private void updateTemplateListView()
  {
    try
    {
      Log.i(TAG, "updateTemplateListView: + ");
      if(IxriTraUiEngine.getInstance().getIxriTra()!=null)
      {
        // Requires a selected product; if there is none, the error is caught and the pager is not
        // built.
        productId = getStoryApplication().getSelectedProduct().getId();
        coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        getViewPagerCover().setAdapter(coverLabelsAdapter);

        getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
        getButtonCoverPagerArrowRight().setVisibility(View.GONE);

        if(TemplateUtil.getLabelList()!=null)
        {
          Log.i(TAG, "updateTemplateListView: TemplateUtil.getLabelList().size(): " + TemplateUtil.getLabelList().size());
          getButtonCoverPagerArrowLeft().setVisibility(View.VISIBLE);
          getButtonCoverPagerArrowRight().setVisibility(View.VISIBLE);

          getViewPagerCover().getAdapter().notifyDataSetChanged();
          // The count is captured once, as in updateFontsView, and each call adds a new
          // page-change listener.
          int totalNumofPage = getViewPagerCover().getAdapter().getCount();
          getViewPagerCover().addOnPageChangeListener(new ViewPager.OnPageChangeListener()
          {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
              try
              {
                Log.i(TAG, "updateTemplateListView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
                if (position > 0)
                {
                  getButtonCoverPagerArrowLeft().setEnabled(true);
                } else
                {
                  getButtonCoverPagerArrowLeft().setEnabled(false);
                }

                if (position < totalNumofPage - 1)
                {
                  getButtonCoverPagerArrowRight().setEnabled(true);
                } else
                {
                  getButtonCoverPagerArrowRight().setEnabled(false);
                }
              }
              catch (Throwable e)
              {
                e.printStackTrace();
              }
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
          });

          getButtonCoverPagerArrowLeft().setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v) {
              getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
            }
          });

          getButtonCoverPagerArrowRight().setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() + 1);
            }
          });

          Log.i(TAG, "updateTemplateListView: totalNumofPage: " + totalNumofPage);
          getButtonCoverPagerArrowLeft().setEnabled(false);
          if (totalNumofPage > 1)
          {
            getButtonCoverPagerArrowRight().setEnabled(true);
          }
          else
          {
            getButtonCoverPagerArrowRight().setEnabled(false);
          }

          try
          {
            // Posted so the pager has its pages before the jump. The jump happens only when the
            // page count is greater than the index, and ViewPager clamps a negative index to the
            // first page.
            getViewPagerCover().post(new Runnable()
            {
              @Override
              public void run()
              {
                runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    try
                    {
                      int selectedLabelIndex = TemplateUtil.findSelectedLabelIndex(EditCoverActivity.this, productId);
                      Log.i(TAG, "updateTemplateListView: selectedLabelIndex: " + selectedLabelIndex);
                      if (getViewPagerCover() != null)
                      {
                        if(getViewPagerCover().getAdapter()!=null)
                        {
                          if(getViewPagerCover().getAdapter().getCount()>selectedLabelIndex)
                          {
                            Log.i(TAG, "updateTemplateListView: getViewPagerCover().getAdapter().getCount(): " + getViewPagerCover().getAdapter().getCount());
                            getViewPagerCover().setCurrentItem(selectedLabelIndex);
                          }
                        }
                      }
                    }
                    catch (Throwable e)
                    {
                      e.printStackTrace();
                    }
                  }
                });
              }
            });
          }
          catch (Throwable e)
          {
            e.printStackTrace();
          }
        }
        else
        {
          Log.i(TAG, "updateTemplateListView: labelList is null!");
        }
      }
      else
      {
        Log.i(TAG, "updateTemplateListView: ixritra is null!");
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Prepares the screen for zoom. It commits the title, clears caption focus, removes the spread
   * row shadow, paints the cover container with the template background, hides any open panel as
   * INVISIBLE, hides the gallery button, and dims and disables the five tabs.
   */
  private void onActionZoomStart()
  {
    Log.i(TAG, "onActionZoomStart: ");

    try
    {
      if(ixriTraCoverView!=null)
      {
        ixriTraCoverView.updateTitle();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    try
    {
      if (ixriTraCoverView.getCoverControlBuilder() != null)
      {
        ixriTraCoverView.getCoverControlBuilder().clearFocusForAllCations(EditCoverActivity.this);
      }

      try
      {
        getLayoutCoverView().setElevation(0);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }

      try
      {
        getIvIxriTra().setBackgroundColor(TemplateUtil.getCoverBackgroundColor(EditCoverActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      try
      {
        // hide the open drop down view while zoomed
        if(getButtonEdit().isSelected())
        {
          getButtonEdit().setSelected(false);
          // INVISIBLE rather than GONE marks this panel as the one to reopen; onActionZoomEnd
          // looks for INVISIBLE panels.
          getFrmEdit().setVisibility(View.INVISIBLE);
          getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
        }
        if(getButtonCoverEdit().isSelected())
        {
          getButtonCoverEdit().setSelected(false);
          getFrmTemplates().setVisibility(View.INVISIBLE);
          getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
        }
        if(getButtonFilter().isSelected())
        {
          getButtonFilter().setSelected(false);
          getFrmFilter().setVisibility(View.INVISIBLE);
          getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
        }
        if(getButtonBackground().isSelected())
        {
          getButtonBackground().setSelected(false);
          getFrmBackground().setVisibility(View.INVISIBLE);
          getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
        }
        if(getButtonFont().isSelected())
        {
          getButtonFont().setSelected(false);
          getFrmFont().setVisibility(View.INVISIBLE);
          getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }

      getButtonGallery().setVisibility(View.GONE);

      getButtonEdit().setAlpha(0.3f);
      getButtonEdit().setEnabled(false);
      getButtonCoverEdit().setAlpha(0.3f);
      getButtonCoverEdit().setEnabled(false);
      getButtonFilter().setAlpha(0.3f);
      getButtonFilter().setEnabled(false);
      getButtonBackground().setAlpha(0.3f);
      getButtonBackground().setEnabled(false);
      getButtonFont().setAlpha(0.3f);
      getButtonFont().setEnabled(false);

      // Set only when every step above completed or was caught, since it sits in the same try.
      isZoomInState = true;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Undoes onActionZoomStart. It restores the 4 dp shadow, reopens any panel left INVISIBLE, shows
   * the gallery button, and re-enables the five tabs at full alpha.
   */
  private void onActionZoomEnd()
  {
    Log.i(TAG, "onActionZoomEnd: ");

    try
    {
      getLayoutCoverView().setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    try
    {
      try
      {
        // reopen the drop down view hidden while zoomed
        if(getFrmEdit().getVisibility()==View.INVISIBLE)
        {
          getButtonEdit().setSelected(true);
          getFrmEdit().setVisibility(View.VISIBLE);
          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
        }
        if(getFrmTemplates().getVisibility()==View.INVISIBLE)
        {
          getButtonCoverEdit().setSelected(true);
          getFrmTemplates().setVisibility(View.VISIBLE);
          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
        }
        if(getFrmFilter().getVisibility()==View.INVISIBLE)
        {
          getButtonFilter().setSelected(true);
          getFrmFilter().setVisibility(View.VISIBLE);
          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
        }
        if(getFrmBackground().getVisibility()==View.INVISIBLE)
        {
          getButtonBackground().setSelected(true);
          getFrmBackground().setVisibility(View.VISIBLE);
        }
        if(getFrmFont().getVisibility()==View.INVISIBLE)
        {
          getButtonFont().setSelected(true);
          getFrmFont().setVisibility(View.VISIBLE);
          getFrmTop2ndButtons().setVisibility(View.VISIBLE);
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }

      getButtonGallery().setVisibility(View.VISIBLE);

      getButtonEdit().setAlpha(1f);
      getButtonEdit().setEnabled(true);
      getButtonCoverEdit().setAlpha(1f);
      getButtonCoverEdit().setEnabled(true);
      getButtonFilter().setAlpha(1f);
      getButtonFilter().setEnabled(true);
      getButtonBackground().setAlpha(1f);
      getButtonBackground().setEnabled(true);
      getButtonFont().setAlpha(1f);
      getButtonFont().setEnabled(true);

      // Cleared here, so onBackPressed and the keyboard listener treat the screen as not zoomed
      // again.
      isZoomInState = false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sizes the cover container to two covers plus the spine at the product's proportions, based on
   * screen width. Example: a 1080 px screen gives 1792.8 px for two covers; an aspect of 0.75
   * gives a height of 1792.8 / 2 / 0.75 = 1195.2. A spine of 100 on a product width of 2000 adds
   * 89.64, giving 1882 by 1195 px, then 1693 by 1075 after the portrait shrink.
   */
  private void updateIxriTraViewSize()
  {
    try
    {
      Log.i(TAG, "updateIxriTraViewSize: ");
      float productWidth = ProductUtils.getWidthPxForSelectedProduct(this);
      float spineSize = ProductUtils.getSpinePxForSelectedProduct(this, IxriTraUiEngine.getInstance().getIxriTra());
      float aspectRatio = ProductUtils.getCoverAspectRatioForSelectedProduct(this);

      Log.i(TAG, "updateIxriTraViewSize: productWidth: " + productWidth + ", spineSize: " + spineSize);
      float productViewWidth = getResources().getDisplayMetrics().widthPixels * 0.83f * 2;
      float productViewHeight = productViewWidth / 2 / aspectRatio;
      // The spine is scaled by the same ratio as the product width to the two-cover view width.
      float spineSizeInView = (spineSize / productWidth) * productViewWidth;

      Log.i(TAG, "updateIxriTraViewSize: productViewWidth: " + productViewWidth + ", productViewHeight: " + productViewHeight + ", spineViewWidth: " + spineSizeInView);
      getIvIxriTra().getLayoutParams().width = (int) (productViewWidth + spineSizeInView);
      getIvIxriTra().getLayoutParams().height = (int) (productViewHeight);

      // portrait covers are shrunk to fit
      if(aspectRatio<1)
      {
        getIvIxriTra().getLayoutParams().width = (int) (getIvIxriTra().getLayoutParams().width * 0.9f);
        getIvIxriTra().getLayoutParams().height = (int) (getIvIxriTra().getLayoutParams().height * 0.9f);
      }

      Log.i(TAG, "updateIxriTraViewSize: getIvIxriTra().getLayoutParams().width: " + getIvIxriTra().getLayoutParams().width + ", getIvIxriTra().getLayoutParams().height: " + getIvIxriTra().getLayoutParams().height);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Enables the title button unless TemplateUtil says the current template cannot print text; in
   * that case it is disabled and dimmed to 0.3.
   */
  private void updateEditCationButton()
  {
    try
    {
      Log.i(TAG, "updateEditCationButton: ");
      if(TemplateUtil.isNotTextPrintableCover(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()))
      {
        Log.i(TAG, "updateEditCationButton: disabled");
        getButtonEditTitle().setEnabled(false);
        getButtonEditTitle().setAlpha(0.3f);
      }
      else
      {
        Log.i(TAG, "updateEditCationButton: enabled");
        getButtonEditTitle().setEnabled(true);
        getButtonEditTitle().setAlpha(1f);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sets the edit buttons from two checks in order. First, cover photo index 0 enables them all,
   * and any other index disables all but the title. Then a focused index other than 0 disables the
   * title too. Example: index 0 with the back cover focused ends fully disabled.
   */
  private void toggleCoverEditButtons()
  {
    try
    {
      Log.i(TAG, "toggleCoverEditButtons: IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex(): " + IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() + ", pageIndex: " + 0);
      if(IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() == 0)
      {
        enabledCoverEditButtons();
      }
      else
      {
        disabledCoverEditButtons(true);
      }
    } catch (Throwable e)
    {
      e.printStackTrace();
    }

    try
    {
      if(ixriTraCoverView!=null)
      {
        if(ixriTraCoverView.getCoverControlBuilder()!=null)
        {
          // Focused index 0 keeps the result of the first check.
          if(ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex()==0)
          {
          }
          else
          {
            Log.i(TAG, "toggleCoverEditButtons: ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex(): " + ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex());
            disabledCoverEditButtons(false);
          }
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Scrolls to the front cover, focuses index 0, tells the builder to select the front cover and
   * enables the edit buttons. In a left-to-right book the front is at the far end,
   * getIxriTraWidth; in a right-to-left book it is at 0.
   */
  private void selectFrontCover()
  {
    Log.i(TAG, "selectFrontCover: +");
    getScrHorizontalIxriTra().post(new Runnable()
    {
      @Override
      public void run() {
        try
        {
          if(ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this))
          {
            getScrHorizontalIxriTra().smoothScrollTo(0, 0);
          }
          else
          {
            getScrHorizontalIxriTra().smoothScrollTo(getIxriTraWidth(), 0);
          }

          // Without a control builder only the scroll happens; focus and buttons stay as they are.
          if (ixriTraCoverView.getCoverControlBuilder() != null)
          {
            Log.i(TAG, "selectFrontCover: getCurrentFocusedIndex: " + ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex());
            ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(0);
            ixriTraCoverView.getCoverControlBuilder().selectFrontCover();
            enabledCoverEditButtons();
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Mirror of selectFrontCover for the back cover. It scrolls to 0 in a left-to-right book or to
   * the far end in a right-to-left one, focuses index 1, unselects every cover photo and disables
   * all edit buttons, including the title.
   */
  private void selectBackCover()
  {
    Log.i(TAG, "selectBackCover: +");
    getScrHorizontalIxriTra().post(new Runnable()
    {
      @Override
      public void run() {
        try
        {
          if(ProductUtils.isRTLBookForSelectedProduct(EditCoverActivity.this))
          {
            getScrHorizontalIxriTra().smoothScrollTo(getIxriTraWidth(), 0);
          }
          else
          {
            getScrHorizontalIxriTra().smoothScrollTo(0, 0);
          }
          if (ixriTraCoverView.getCoverControlBuilder() != null)
          {
            Log.i(TAG, "selectBackCover: getCurrentFocusedIndex: " + ixriTraCoverView.getCoverControlBuilder().getCurrentFocusedIndex());

            ixriTraCoverView.getCoverControlBuilder().setCurrentFocusedIndex(1);
            ixriTraCoverView.getCoverControlBuilder().unSelectAllCoverPhotos();
            disabledCoverEditButtons(false);
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Starts the spotlight tour 250 ms after creation, pointing first at the gallery button and then
   * at the top tab row; each item carries a key string passed to HelpUtils.
   */
  private void startHelp() {
    SpotLightView spotLightView = findViewById(R.id.spotlight);
    spotLightView.postDelayed(new Runnable() {
      @Override
      public void run() {
        List<HelpJourneyItem> helpJourneyItemList = new ArrayList<>();

        helpJourneyItemList.add(new HelpJourneyItem(getButtonGallery(),
                getString(R.string.txt_go_here_to_pick_a_different_cover_photo),
                "edit_cover_gallery_button"));
        helpJourneyItemList.add(new HelpJourneyItem(findViewById(R.id.frm_top_1st_buttons),
                getString(R.string.txt_personalize_your_cover_with_templates_filters_and_beautiful_titles),
                "edit_cover_top_buttons"));

        HelpUtils.startHelpJourney(EditCoverActivity.this, helpJourneyItemList, spotLightView);
      }
    }, 250);
  }

  /**
   * Closes whichever panel is open and hides the second row, setting the panel GONE so
   * onActionZoomEnd will not reopen it; tabs that are not selected are left alone.
   */
  private void hideAllDropDownView()
  {
    try
    {
      if(getButtonEdit().isSelected())
      {
        getButtonEdit().setSelected(false);
        getFrmEdit().setVisibility(View.GONE);
        getFrmTop2ndButtons().setVisibility(View.GONE);
      }
      if(getButtonCoverEdit().isSelected())
      {
        getButtonCoverEdit().setSelected(false);
        getFrmTemplates().setVisibility(View.GONE);
        getFrmTop2ndButtons().setVisibility(View.GONE);
      }
      if(getButtonFilter().isSelected())
      {
        getButtonFilter().setSelected(false);
        getFrmFilter().setVisibility(View.GONE);
        getFrmTop2ndButtons().setVisibility(View.GONE);
      }
      if(getButtonBackground().isSelected())
      {
        getButtonBackground().setSelected(false);
        getFrmBackground().setVisibility(View.GONE);
        getFrmTop2ndButtons().setVisibility(View.GONE);
      }
      if(getButtonFont().isSelected())
      {
        getButtonFont().setSelected(false);
        getFrmFont().setVisibility(View.GONE);
        getFrmTop2ndButtons().setVisibility(View.GONE);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Created on first show and reused for later checks.
   */
  public ProgressDialog mExistCoverProgressDialog;
  /**
   * Loads the template labels when none are cached. It shows a blocking progress dialog, installs
   * a result adapter, clears the cached labels and existing-template list, then asks TemplateUtil
   * to check the book's current template. The finish and error callbacks both hide the dialog, and
   * hiding it also builds the template pager.
   */
  private void checkExistCover() {
    try {
      Log.i(TAG, "checkExistCover: +");
      showExistCoverProgressDialog();

      IxriTraUiEngine.getInstance().setCheckExistCoverAdapter(new IxriTraUiEngine.CheckExistCoverAdapter() {
        @Override
        public void onFinishedDownload(String templateId) {
          Log.i(TAG, "checkExistCover: setCheckExistCoverAdapter: onFinishedDownload: ");
          hideExistCoverProgressDialog();
        }

        @Override
        public void onErrorDownload(String templateId, int errorCode) {
          Log.i(TAG, "checkExistCover: setCheckExistCoverAdapter: onErrorDownload: templateId: " + templateId);

          hideExistCoverProgressDialog();
          // On error, the templates tab and panel are removed from view after
          // hideExistCoverProgressDialog has run its pager build.
          getButtonCoverEdit().setVisibility(View.GONE);
          getFrmTemplates().setVisibility(View.GONE);
        }
      });
    } catch (Throwable e) {
      e.printStackTrace();
    }

    try
    {
      // The caches are cleared before the check, so the labels are rebuilt from scratch. If the
      // call throws, the dialog is hidden at once, which also builds the pager from whatever is
      // left.
      TemplateUtil.getLabels().clear();
      TemplateUtil.getLabelList().clear();
      TemplateUtil.getCheckExistTemplates().clear();
      TemplateUtil.checkExistCover(this, null, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
    } catch (Throwable e)
    {
      e.printStackTrace();
      hideExistCoverProgressDialog();
    }
  }

  /**
   * Shows a non-cancelable, indeterminate "please wait" dialog; neither back nor taps outside
   * close it.
   */
  public void showExistCoverProgressDialog()
  {
    try
    {
      Log.i(TAG, "showExistCOverProgressDialog: ");
      if (mExistCoverProgressDialog == null)
      {
        mExistCoverProgressDialog = new ProgressDialog(EditCoverActivity.this, R.style.aiBooksProgressDialogStyle);
        mExistCoverProgressDialog.setMessage(getString(R.string.txt_please_wait___));
        mExistCoverProgressDialog.setCancelable(false);
        mExistCoverProgressDialog.setCanceledOnTouchOutside(false);
        mExistCoverProgressDialog.setIndeterminate(true);
      }
      mExistCoverProgressDialog.show();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Dismisses the dialog if it is showing, then builds the template pager whether or not the
   * dismissal worked, so every end of checkExistCover leads to updateTemplateListView.
   */
  public void hideExistCoverProgressDialog()
  {
    try
    {
      Log.i(TAG, "hideExistCoverProgressDialog: ");
      if (mExistCoverProgressDialog != null && mExistCoverProgressDialog.isShowing())
      {
        mExistCoverProgressDialog.dismiss();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    try
    {
      updateTemplateListView();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  private void updateCoverSpineShadowMargin()
  {
  }
}
