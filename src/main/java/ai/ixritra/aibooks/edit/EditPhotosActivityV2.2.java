package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV2;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for editing a print project's photos. The pager shows one PrintItem per page. The
 * horizontal strip lists shortlisted photos, and the tabs switch between edit panels. Nearly every
 * handler acts on printItems.get(currentItem).
 */
public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;
    private ConstraintLayout tabEdit;
    private ConstraintLayout tabFilter;
    private ConstraintLayout tabRotate;
    private ConstraintLayout tabFlip;
    private ConstraintLayout tabOptions;
    private ConstraintLayout frmFilters;
    private ViewPager viewPager;
    private EditPhotosAdapter photosAdapter;
    private RecyclerView rvShortlistedPhotos;
    private ShortlistedPhotosAdapter shortlistedPhotosAdapter;
    private Product product;
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private Button btnNext;
    /**
     * Index into printItems of the page on screen. It is updated only in onPageSelected and must
     * stay within printItems' bounds for every handler that reads it.
     */
    private int currentItem;
    private ConstraintLayout frmEditOptions;
    /**
     * Fixed order: 0 edit, 1 border, 2 filter, 3 rotate, 4 flip, 5 preview, 6 options, as assigned
     * in onCreate.
     */
    private ConstraintLayout[] tabs = new ConstraintLayout[7];
    /**
     * Fixed order: 0 default, 1 auto, 2 black and white, 3 sepia.
     */
    private CardView[] filters = new CardView[4];
    private ImageView ivFlip;
    private ImageView ivRotate;
    private ImageView ivDelete;
    private View viewColorBg;
    private ConstraintLayout frmBorderColors;
    private RecyclerView rvBorderColors;
    private ColorPickerAdapterV2 colorPickerAdapter;
    private ImageView btnMinus;
    private RelativeLayout frmQuantity;
    private TextView txtQuantity;
    private ImageView btnPlus;
    private FloatingActionButton ivAddPhotos;
    private List<ShortListedPhoto> shortListedPhotos = new ArrayList<>();
    private List<Label> labelList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photos_v2);
        Window window = getWindow();
        // The status bar color set on the next line only takes effect when the window draws the
        // system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        Log.i(TAG, "onCreateView: savedInstanceState = " + savedInstanceState);
        // A non-null bundle means the activity is being recreated. If the process was restarted,
        // the static product map starts empty, so it is refilled from cache before anything below
        // looks up products.
        if (savedInstanceState != null && ProductUtils.getProductMap().isEmpty()) {
            ProductUtils.loadProductsFromCache(this);
        }

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tabEdit = findViewById(R.id.tab_edit);
        ConstraintLayout tabBorder = findViewById(R.id.tab_border);
        tabFilter = findViewById(R.id.tab_filter);
        tabRotate = findViewById(R.id.tab_rotate);
        tabFlip = findViewById(R.id.tab_flip);
        ConstraintLayout tabPreview = findViewById(R.id.tab_preview);

        tabOptions = findViewById(R.id.tab_options);
        tabs[0] = tabEdit;
        tabs[1] = tabBorder;
        tabs[2] = tabFilter;
        tabs[3] = tabRotate;
        tabs[4] = tabFlip;
        tabs[5] = tabPreview;
        tabs[6] = tabOptions;

        tabEdit.setOnClickListener(onTabClick);
        tabBorder.setOnClickListener(onTabClick);
        tabFilter.setOnClickListener(onTabClick);
        tabRotate.setOnClickListener(onTabClick);
        tabFlip.setOnClickListener(onTabClick);
        tabPreview.setOnClickListener(onTabClick);
        tabOptions.setOnClickListener(onTabClick);

        CardView cardDefault = findViewById(R.id.card_default);
        CardView cardAuto = findViewById(R.id.card_auto);
        CardView cardBw = findViewById(R.id.card_bw);
        CardView cardSepia = findViewById(R.id.card_sepia);

        filters[0] = cardDefault;
        filters[1] = cardAuto;
        filters[2] = cardBw;
        filters[3] = cardSepia;

        cardDefault.setOnClickListener(onFilterClick);
        cardAuto.setOnClickListener(onFilterClick);
        cardBw.setOnClickListener(onFilterClick);
        cardSepia.setOnClickListener(onFilterClick);

        frmEditOptions = findViewById(R.id.frm_edit_options);
        frmBorderColors = findViewById(R.id.frm_borders);

        frmFilters = findViewById(R.id.frm_filters);

        ivFlip = findViewById(R.id.iv_flip);
        ivRotate = findViewById(R.id.iv_rotate);
        ivDelete = findViewById(R.id.iv_delete);

        ivFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip();
            }
        });

        ivRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String printType = product.getPrintType();
                // For these two print types a delete removes the page entirely. For other types
                // the item stays and only its path is cleared, leaving an empty slot and disabling
                // Next until a photo is placed in it again.
                if (printType.equals("regularprint") || printType.equals("multiSPSS")) {
                    // The last remaining item can never be removed; a toast is shown instead.
                    if (printItems.size() > 1) {
                        printItems.remove(currentItem);
                        photosAdapter.notifyDataSetChanged();
                        updateShortlistedSelection();

                        // After the removal, currentItem points at the item that followed the
                        // deleted one. The quantity, border and filter controls are refilled from
                        // that item.
                        PrintItem printItem = printItems.get(currentItem);
                        txtQuantity.setText(String.valueOf(printItem.getQuantity()));
                        colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                        colorPickerAdapter.notifyDataSetChanged();
                        updateFilterButtons(printItem.getFilterName());
                    } else {
                        ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_cannot_delete_this_item);
                    }
                } else {
                    PrintItem printItem = printItems.get(currentItem);
                    printItem.setPath("");

                    btnNext.setEnabled(false);
                    photosAdapter.notifyDataSetChanged();
                    updateShortlistedSelection();
                }
            }
        });

        frmQuantity = findViewById(R.id.frm_quantity);
        txtQuantity = findViewById(R.id.txt_quantity);
        btnMinus = findViewById(R.id.txt_minus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Minus");
                PrintItem item = printItems.get(currentItem);
                // An empty path marks an empty slot, and the quantity buttons do nothing for it.
                if (!item.getPath().isEmpty()) {
                    int quantity = item.getQuantity();
                    // Quantity never drops below 1.
                    if (quantity > 1) {
                        quantity--;
                        item.setQuantity(quantity);
                        txtQuantity.setText(String.valueOf(item.getQuantity()));
                    }
                }
            }
        });
        btnPlus = findViewById(R.id.txt_plus);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Plus");
                PrintItem item = printItems.get(currentItem);
                if (!item.getPath().isEmpty()) {
                    // Increments stop once isMaximumReached reports the limit; a toast explains
                    // why.
                    if (!isMaximumReached()) {
                        int quantity = item.getQuantity();
                        quantity += 1;
                        item.setQuantity(quantity);
                        txtQuantity.setText(String.valueOf(item.getQuantity()));
                    } else {
                        ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_maximum_number_of_photos_exceeded_);
                    }
                }
            }
        });

        rvShortlistedPhotos = findViewById(R.id.rvShortlistedPhotos);
        shortlistedPhotosAdapter = new ShortlistedPhotosAdapter(this);
        shortlistedPhotosAdapter.setSelectedPhotosList(shortListedPhotos);
        shortlistedPhotosAdapter.setOnItemClickListener(new ShortlistedPhotosAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                Log.i(TAG, "onItemClicked: position = " + position + " currentItem = " + currentItem);

                String printType = product.getPrintType();
                // For these print types, tapping a shortlisted photo either jumps to the page that
                // already holds it or appends a new item. All other types replace the photo in the
                // current slot.
                if (printType.equals("regularprint")
                        || printType.equals("quikprints")
                        || printType.equals("multiSPSS")
                        || printType.equals("MPSS")
                        || printType.equals("calendar")) {
                    ShortListedPhoto photo = shortListedPhotos.get(position);
                    PrintItem printItem = new PrintItem();
                    printItem.setPath(photo.getPath());
                    // The probe item carries only the path, so whether a match is found depends on
                    // how PrintItem.equals compares items.
                    int index = printItems.indexOf(printItem);
                    Log.i(TAG, "onItemClicked: printItem index = " + index);
                    if (index >= 0) {
                        viewPager.setCurrentItem(index);
                    } else {
                        if (!isMaximumReached()) {
                            photo.setSelected(true);
                            shortlistedPhotosAdapter.notifyDataSetChanged();
                            addPrintItemAt(photo.getPath());
                            txtQuantity.setText(String.valueOf(printItem.getQuantity()));
                            colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                            colorPickerAdapter.notifyDataSetChanged();

                            updateFilterButtons(printItem.getFilterName());
                        } else {
                            ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_maximum_number_of_photos_exceeded_);
                        }
                    }
                } else {
                    PrintItem printItem = null;
                    // With no items yet, a fresh item is created so there is a slot to fill.
                    if (printItems.isEmpty()) {
                        printItem = new PrintItem();
                        printItems.add(printItem);
                    } else {
                        printItem = printItems.get(currentItem);

                        // Before the slot is overwritten, its edits are copied back to its
                        // shortlisted photo. That way flip, rotation, crop, orientation, filter
                        // and border come back if the photo is placed again.
                        ShortListedPhoto photo = getShortListedPhotoForPath(printItem.getPath());
                        if (photo != null) {
                            photo.setFlip(printItem.isFlip());
                            photo.setRotation(printItem.getRotation());
                            photo.setCropRect(printItem.getCropRect());
                            photo.setPortrait(printItem.isPortrait());
                            photo.setFilterName(printItem.getFilterName());
                            photo.setBorderColor(printItem.getBorderColor());
                        }
                    }

                    // The chosen photo's stored edits are applied to the slot.
                    ShortListedPhoto photo = shortListedPhotos.get(position);
                    printItem.setPath(photo.getPath());
                    printItem.setFlip(photo.isFlip());
                    printItem.setRotation(photo.getRotation());
                    printItem.setPortrait(photo.isPortrait());

                    // A photo with no saved crop gets one computed by setCropRect.
                    if (photo.getCropRect() != null) {
                        printItem.setCropRect(photo.getCropRect());
                    } else {
                        setCropRect(printItem, "onCreate");
                    }

                    printItem.setFilterName(photo.getFilterName());
                    printItem.setBorderColor(photo.getBorderColor());

                    colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                    colorPickerAdapter.notifyDataSetChanged();

                    updateFilterButtons(printItem.getFilterName());

                    // The slot now holds a path, so Next is enabled again; deleting in the
                    // non-removing branch disables it.
                    btnNext.setEnabled(true);
                    photosAdapter.notifyDataSetChanged();
                    updateShortlistedSelection();
                }
            }
        });

        rvShortlistedPhotos.setAdapter(shortlistedPhotosAdapter);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rvShortlistedPhotos.setLayoutManager(layoutManager1);
        shortlistedPhotosAdapter.notifyDataSetChanged();

        viewPager = findViewById(R.id.view_pager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected: position = " + position);
                currentItem = position;
                PrintItem printItem = printItems.get(currentItem);

                txtQuantity.setText(String.valueOf(printItem.getQuantity()));
                colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                colorPickerAdapter.notifyDataSetChanged();

                updateFilterButtons(printItem.getFilterName());

                try {
                    // The strip only follows the pager for these product kinds. The checks are
                    // wrapped so that a failure is just logged and the page change still
                    // completes.
                    if (ProductUtils.isMPSSForSelectedProduct(EditPhotosActivityV2.this) ||
                            ProductUtils.isQuikPrintsForSelectedProduct(EditPhotosActivityV2.this) ||
                            ProductUtils.isCalendarForSelectedProduct(EditPhotosActivityV2.this) ||
                            ProductUtils.isTemplatesForSelectedProduct(EditPhotosActivityV2.this)) {
                        rvShortlistedPhotos.smoothScrollToPosition(currentItem);

                        shortlistedPhotosAdapter.setCurrentItem(currentItem);
                        shortlistedPhotosAdapter.notifyDataSetChanged();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging from the last page only logs the counts; no state changes.
                if (currentItem == printItems.size() - 1) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        int maxPhotos = product.getSpecifications().getMax().getPhotos();
                        Log.i(TAG, "onPageScrollStateChanged: printItems = " + printItems.size() + " maxPhotos = " + maxPhotos);
                    }
                }
            }
        });

        ivAddPhotos = findViewById(R.id.ivAddPhotos);
        ivAddPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picker rules by print type: regularprint disables already-shortlisted photos and
                // allows up to 100 new ones. multiSPSS preselects the current items' paths and
                // uses the product's own min and max photo counts. Every other type disables
                // shortlisted photos and allows up to 5.
                ArrayList<String> disabledPhotos = new ArrayList<>();
                ArrayList<String> preSelectedPhotos = new ArrayList<>();
                int minSelection = 0;
                int maxSelection = 5;

                String printType = product.getPrintType();
                if (printType.equals("regularprint")) {
                    for (ShortListedPhoto photo : shortListedPhotos) {
                        disabledPhotos.add(photo.getPath());
                    }
                    maxSelection = 100;
                } else if (printType.equals("multiSPSS")) {
                    minSelection = product.getSpecifications().getMin().getPhotos();
                    maxSelection = product.getSpecifications().getMax().getPhotos();

                    for (PrintItem item : printItems) {
                        preSelectedPhotos.add(item.getPath());
                    }
                } else {
                    for (ShortListedPhoto photo : shortListedPhotos) {
                        disabledPhotos.add(photo.getPath());
                    }
                    maxSelection = 5;
                }

                Intent intent = new Intent(EditPhotosActivityV2.this, PhotoPickerActivity.class);
                intent.putExtra("request_code", 5000);
                intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                intent.putStringArrayListExtra("disabled_photos", disabledPhotos);
                intent.putExtra("min_selection", minSelection);
                intent.putExtra("max_selection", maxSelection);
                // The picker's result comes back to onActivityResult with request code 1002.
                startActivityForResult(intent, 1002);
            }
        });

        // Listeners registered above use colorPickerAdapter and btnNext. Those fields must be
        // assigned before any of those listeners can fire.
        colorPickerAdapter = new ColorPickerAdapterV2(this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV2.ItemClickListener() {
            @Override
            public void onItemClick(View view, int color, int position) {
                Log.i(TAG, "onItemClick: " + position + " color = " + color);

                // A color tap changes the border of the current item only.
                PrintItem printItem = printItems.get(currentItem);
                printItem.setBorderColor(color);
                photosAdapter.notifyDataSetChanged();
            }
        });

        rvBorderColors = findViewById(R.id.rv_border_colors);
        rvBorderColors.setHasFixedSize(true);
        // The palette is laid out in 8 columns.
        rvBorderColors.setLayoutManager(new GridLayoutManager(this, 8));
        rvBorderColors.setAdapter(colorPickerAdapter);

        viewColorBg = findViewById(R.id.view_color_bg);
        viewColorBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the backdrop closes the border palette without changing the color.
                frmBorderColors.setVisibility(View.GONE);
            }
        });

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCheckoutScreen();
            }
        });

        // product is dereferenced right after these calls, so it must be non-null once they
        // return.
        loadData();
        loadProductsInFamily();

        // A mop of 1 or 2 selects the overlay download routine. Any other value downloads no
        // overlays.
        if (product.getMop() == 1) {
            downloadOverlays();
        } else if (product.getMop() == 2) {
            downloadOverlaysV2();
        }

        // The template and label lists are static and shared, so they are cleared before this
        // project's photo book is loaded. This keeps entries from a previous project out of it.
        if (ProductUtils.isTemplates(product)) {
            Utils.getTemplates().clear();
            Utils.getLabels().clear();

            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);

            try {
                if (labelList != null && labelList.size() > 0) {
                    labelList.clear();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            downloadDefaultTemplate(null);
        } else {
            // Non-template products show the timed message and tab state right away. Template
            // products instead go through the default template download above.
            showTimedMessage();
            updateTabView();
        }

        // The preview starts hidden for every product type.
        hidePreview();

        try {
            String printType = product.getPrintType();
            // Only MPSS, calendar and template products get the photo edit title. The call is
            // wrapped so that a failure cannot abort onCreate.
            if (printType.equals("MPSS") || printType.equals("calendar") || ProductUtils.isTemplates(product)) {
                getActionBarTitle().setText(getResources().getString(R.string.txt_photo_edit));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
