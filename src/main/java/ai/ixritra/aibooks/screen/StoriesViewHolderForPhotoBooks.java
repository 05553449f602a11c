/*
 * Binds one row of a photo-book collection list inside a recycled adapter view holder. The row at
 * adapter position 0 becomes a header that shows only the title block and the hidden-collection
 * button. Every other row shows the collection's title, subtitle, photo count, a scaled cover
 * preview, action icons and a status line. The cover is drawn from the collection's saved item for
 * the selected product, or from a placeholder item built with the product's default cover
 * template. IxriTraUiEngine's group-collections mode swaps the hide and group icons for a checkbox
 * whose state is kept in the engine's checked-id list, and taps are forwarded to the listeners
 * passed into bindHolder.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.IxriTraEngine;
import com.puppibook.app.R;

public class StoriesViewHolderForPhotoBooks
        extends BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> {

    private static final String TAG = StoriesViewHolderForPhotoBooks.class.getSimpleName();
    LinearLayout frmTitle;
    /**
     * Looked up only in bindHolder's cover step, so it stays null until a non-header bind first
     * reaches that step; the null check before hiding it depends on this.
     */
    private ConstraintLayout frmBookCover;
    ImageView ivHiddenCollection;
    DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
    /**
     * Field initializers run right after the super constructor inflates the row layout, so
     * itemView is already set when these lookups run.
     */
    CardView frmStory = itemView.findViewById(R.id.frmStory);
    TextView textViewEventTitle = itemView.findViewById(R.id.tvIxriTraTitle);
    TextView textViewDate = itemView.findViewById(R.id.tvDate);
    TextView textViewPhotoNum = itemView.findViewById(R.id.tvPhotoNum);
    TextView tvStatus = itemView.findViewById(R.id.tvStatus);
    TextView tvSelectedPhotoNum = itemView.findViewById(R.id.tvSelectedPhotoNum);
    TextView tvPagesNum = itemView.findViewById(R.id.tvPagesNum);
    FrameLayout frmCheckbox = itemView.findViewById(R.id.frmCheckbox);
    CheckBox checkBox = itemView.findViewById(com.facebook.R.id.checkbox);
    ImageView ivHide = itemView.findViewById(R.id.ivHide);
    ImageView imageGrouped = itemView.findViewById(R.id.imgGrouped);
    ImageView ivGroupIndicator = itemView.findViewById(R.id.ivGroupIndicator);
    SharedPreferences preferences;
    private CardView cardCover;
    private ConstraintLayout coverView;
    private PageViewBuilder pageViewBuilderCover;
    public static final String COLLECTION_PREVIOUS_POSITION = "collection.previous.position";

    /**
     * Starts every row with the header block hidden; bindHolder then decides per position which
     * block is visible.
     */
    public StoriesViewHolderForPhotoBooks(ViewGroup parent) {
        super(parent, R.layout.stories_list_row_photo_books);
        frmTitle = itemView.findViewById(R.id.frmTitle);
        frmTitle.setVisibility(View.GONE);

        ivHiddenCollection = itemView.findViewById(R.id.ivHiddenCollection);
        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
    }

    /**
     * Holders are recycled, so both branches set the visibility of frmStory and frmTitle
     * explicitly; without that, a row reused from another position would keep the previous row's
     * layout.
     */
    @Override
    public void bindHolder(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        // Position 0 is the header row, and this branch never reads the collection argument.
        if (getAdapterPosition() == 0) {
            frmStory.setVisibility(View.GONE);
            frmTitle.setVisibility(View.VISIBLE);
            try {
                ivHiddenCollection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickListener.onClick(v);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }


        } else {
            frmStory.setVisibility(View.VISIBLE);
            frmTitle.setVisibility(View.GONE);

            try {
                // Hides the previous bind's cover until a new one is built; if any cover step
                // below throws, the cover stays hidden.
                if(frmBookCover != null){
                    frmBookCover.setVisibility(View.GONE);
                }


            } catch (Throwable e) {
                e.printStackTrace();
            }


            Log.i(TAG, "bindHolder: collection.getTitle(): " + collection.getTitle());
            // Falls back to the "my book" string when the collection has no title; the same title
            // is reused for a placeholder cover below.
            String title = itemView.getContext().getResources().getString(R.string.txt_my_book);
            if (collection.getTitle() != null) {
                title = collection.getTitle();
            }


            textViewEventTitle.setText(title);
            String strSubTitle = collection.getSubtitle();

            textViewDate.setText(strSubTitle);

            textViewPhotoNum.setText(String.format(itemView.getContext().getResources().getString(R.string.txt__d_photos), collection.getNumberOfPhotos()));

            // Cover size starts from a 105 dp square plus a 2 dp border; e.g. at display density
            // 2.0, coverSizePx = 210 and borderPx = 4.
            int COVER_WIDTH_DP = 105;

            float dpWidth = COVER_WIDTH_DP;
            float borderDp = 2;

            float coverSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dpWidth,
                    itemView.getContext().getResources().getDisplayMetrics());

            float borderPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    borderDp,
                    itemView.getContext().getResources().getDisplayMetrics());

            try {

                // The ratio feeds both the placeholder item's parameters and the card sizing
                // below.
                float coverAspectRatio = ProductUtils.getCoverAspectRatioForSelectedProduct(itemView.getContext());
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = null;
                // The inner check runs only when the list is non-empty. Otherwise ixriTra stays
                // null and a placeholder is built below.
                if(collection.getIxriTraList()!= null && collection.getIxriTraList().size() > 0)
                if(collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())) != null){
                    ixriTra = collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext()));
                }


                // Placeholder path: there is no saved item for the selected product, so an unsaved
                // item is built with the collection id, the cover aspect ratio, the title and the
                // subtitle, so the row still shows a cover.
                if( ixriTra == null) {
                    ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();

                    CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters = new CollectionMediaDescriptorDatabase.IxriTraParameters();
                    ixriTraParameters.setCoverAspectRatio(coverAspectRatio);
                    ixriTra.setSourceCollectionId (collection.getCollectionId());
                    ixriTra.setIxriTraParameters(ixriTraParameters);
                    // Requires the holder's context to be an AppCompatActivity whose application
                    // is a StoryApplication; a failed cast is caught by the outer catch, leaving
                    // the cover hidden.
                    StoryApplication application = (StoryApplication) ((AppCompatActivity) itemView.getContext()).getApplication();
                    int productId = application.getSelectedProduct().getId();
                    Log.i(TAG, "bindHolder: TemplateUtil.getMapDefaultCoverTemplate().get(productId): " + TemplateUtil.getMapDefaultCoverTemplate().get(productId));
                    // Uses the product's default cover template when the map has one. Otherwise it
                    // takes the first cover, in iteration order, from
                    // CoverLayoutEngine.getCoverList(). An empty cover list would throw here, and
                    // the outer catch would leave the cover hidden.
                    if(TemplateUtil.getMapDefaultCoverTemplate().get(productId) != null){
                        ixriTra.setCoverTemplate(TemplateUtil.getMapDefaultCoverTemplate().get(productId).getId());
                    }else {
                        ixriTra.setCoverTemplate(((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0]).getName());
                    }
                    ixriTra.setTitle(title);
                    ixriTra.setSubtitle(collection.getSubtitle());

                }





                Log.i(TAG, "bindHolder: collection.getIxriTraList().size(): " + (collection.getIxriTraList() != null ? collection.getIxriTraList().size() : 0));
                Log.i(TAG, "bindHolder: IxriTraEngine.getLayoutEngineVersion(): " + IxriTraEngine.getLayoutEngineVersion());
                // Looked up on every bind, which also sets the field checked at the start of later
                // binds.
                frmBookCover = itemView.findViewById(R.id.frmBookCover);

                    cardCover = itemView.findViewById(R.id.card_cover);
                    coverView = itemView.findViewById(R.id.coverView);

                    // The card starts square at coverSizePx. Tall products keep the height and set
                    // width = height × ratio; others keep the width and set height = width /
                    // ratio. E.g. 210 px with ratio 0.75 (tall) gives 157 × 210; ratio 1.5 (not
                    // tall) gives 210 × 140. The int casts truncate.
                    cardCover.getLayoutParams().width = (int) coverSizePx;
                    cardCover.getLayoutParams().height = cardCover.getLayoutParams().width;

                    if (ProductUtils.isTallForSelectedProduct(itemView.getContext())) {

                        cardCover.getLayoutParams().width = (int) (cardCover.getLayoutParams().height * coverAspectRatio);
                    } else {
                        cardCover.getLayoutParams().height = (int) (cardCover.getLayoutParams().width / coverAspectRatio);

                    }

                    // The outer frame is the card plus borderPx in each dimension, e.g. 214 × 144
                    // for a 210 × 140 card, and the cover view matches the card exactly.
                    frmBookCover.getLayoutParams().width = (int) (cardCover.getLayoutParams().width + borderPx);
                    frmBookCover.getLayoutParams().height = (int) (cardCover.getLayoutParams().height + borderPx);
                    coverView.getLayoutParams().width = cardCover.getLayoutParams().width;
                    coverView.getLayoutParams().height = cardCover.getLayoutParams().height;

                    // A fresh PageViewBuilder is made on each bind and bound to this row's cover
                    // view, so a recycled row never reuses the previous item's builder.
                    pageViewBuilderCover = new PageViewBuilder(coverView);
                    // The cover view's tag carries the item being displayed, whether it is saved
                    // or a placeholder.
                    coverView.setTag(ixriTra);
                    // 2 = cover page side
                    pageViewBuilderCover.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);
                    // The background colour comes from the item's cover template, not from the
                    // product.
                    pageViewBuilderCover.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(itemView.getContext(), ixriTra.getCoverTemplate()));
                    Log.i(TAG, "bindHolder: coverAspectRatio: " + coverAspectRatio);
                    try {
                        // ixriTra is reassigned above, so it is not effectively final and the
                        // anonymous Runnable cannot capture it directly.
                        final CollectionMediaDescriptorDatabase.IxriTra finalIxriTra = ixriTra;
                        // Font registration for the cover template runs on a new background thread
                        // that is never joined, so the layout calls below do not wait for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TemplateUtil.setBookFontsMapToUiLib(itemView.getContext(), finalIxriTra.getCoverTemplate());
                            }
                        }).start();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The builder is set to leave the background unfilled and to disable editing
                    // before layout runs. layout is then called before setValues, with the same
                    // template and item.
                    CoverControlBuilder coverControlBuilder = new CoverControlBuilder(coverAspectRatio, pageViewBuilderCover);
                    coverControlBuilder.setFillBgColor(false);
                    coverControlBuilder.setEnableEdit(false);

                    coverControlBuilder.layout(itemView.getContext(), false, false,ixriTra.getCoverTemplate(),ixriTra);


                    coverControlBuilder.setValues(itemView.getContext(),ixriTra);

                    // A tap on the cover is forwarded to the same click listener that was passed
                    // into bindHolder.
                    frmBookCover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickListener.onClick(view);
                        }
                    });
                    // Reached only if every cover step above completed without throwing.
                    frmBookCover.setVisibility(View.VISIBLE);


            } catch (Throwable e) {
                e.printStackTrace();


            }

            // A tap on the group indicator is forwarded to the long-click listener, so a tap acts
            // like a long press; nothing happens when no long-click listener was given.
            ivGroupIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (onLongClickListener != null) {
                        onLongClickListener.onLongClick(view);
                    }
                }
            });

            // The adapter position is read when the tap happens, not at bind time, so it reflects
            // any moves since binding; nothing happens when the engine has no list click adapter.
            ivHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView,getAdapterPosition());
                    }
                }
            });

            imageGrouped.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (onLongClickListener != null) {
                        onLongClickListener.onLongClick(view);
                    }
                }
            });

            if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
                Log.v("GroupCollectMode", "visible");
                ivHide.setVisibility(View.GONE);
                imageGrouped.setVisibility(View.GONE);

                checkBox.setVisibility(View.VISIBLE);

                // The old listener is removed before the checked state is restored, so that
                // setChecked on a recycled row cannot fire the previous collection's listener and
                // change the engine's checked list.
                checkBox.setOnCheckedChangeListener(null);
                // The box is reset to unchecked first and checked only if the engine's list
                // contains this collection id; a null list leaves it unchecked.
                checkBox.setChecked(false);
                if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null) {
                    Log.i(TAG, "bindHolder: collection.getCollectionId(): " + collection.getCollectionId());

                    if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList().contains(collection.getCollectionId())) {

                        checkBox.setChecked(true);

                    }

                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        Log.i(TAG, "onCheckedChanged: checked: " + isChecked);

                        if (isChecked) {
                            // When an untitled collection is checked, it first gets the "my book"
                            // title saved through its editor, then its id is added to the engine's
                            // list.
                            if (collection.getTitle() == null) {
                                Log.i(TAG, "onCheckedChanged: setTitle to My Book");
                                collection.editor().updateTile(itemView.getContext(), itemView.getContext().getResources().getString(R.string.txt_my_book));
                            }
                            IxriTraUiEngine.getInstance().addCheckedCollectionIdList(collection.getCollectionId());
                        } else {
                            IxriTraUiEngine.getInstance().removeCheckedCollectionIdList(collection.getCollectionId());
                        }

                        // The adapter is told after the engine's list has been updated, so it sees
                        // the new selection.
                        if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                            IxriTraUiEngine.getInstance().getListClickAdapter().onCheckedChanged(getAdapterPosition(), collection.getCollectionId());
                        }
                    }
                });

                // Tapping anywhere in the checkbox frame calls performClick, which toggles the box
                // and fires the listener above as a direct tap would.
                frmCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBox.performClick();
                    }
                });
            } else {
                Log.v("GroupCollectMode", "false");
                ivHide.setVisibility(View.VISIBLE);
                imageGrouped.setVisibility(View.VISIBLE);

                checkBox.setVisibility(View.GONE);
            }

            // Runs after the mode branch, so a collection with sub-collections hides the grouped
            // icon even when the non-group branch just showed it.
            if (collection.getSubCollectionIdList() != null && !collection.getSubCollectionIdList().isEmpty()) {
                ivGroupIndicator.setVisibility(View.VISIBLE);
                imageGrouped.setVisibility(View.GONE);
            } else {
                ivGroupIndicator.setVisibility(View.GONE);

            }

            Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
            // Each case sets all three status views, so a recycled row never keeps another
            // status's texts.
            switch (collection.getCurrentStatus()) {

                case COMPLETED:
                    tvStatus.setVisibility(View.GONE);
                    tvSelectedPhotoNum.setVisibility(View.VISIBLE);
                    tvPagesNum.setVisibility(View.GONE);
                    try {
                        // COMPLETED shows the selected-photo count from the saved item for the
                        // selected product. With no saved item or no count, the row falls back to
                        // the NEW look.
                        if(collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())) != null && collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())).getSelectedPhotoCount() != null) {
                            tvSelectedPhotoNum.setText(String.format(itemView.getContext().getResources().getString(R.string.txt_selected_photos___d), collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(itemView.getContext())).getSelectedPhotoCount()));
                        }else {
                            tvStatus.setText(itemView.getContext().getResources().getString(R.string.txt_new));
                            tvStatus.setVisibility(View.VISIBLE);
                            tvSelectedPhotoNum.setVisibility(View.GONE);
                            tvPagesNum.setVisibility(View.GONE);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    break;
                case NEW:
                    tvStatus.setText(itemView.getContext().getResources().getString(R.string.txt_new));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                case ON_PROGRESS:
                    // intValue drops the fraction of the progress value, e.g. 42.7 is shown as 42.
                    tvStatus.setText(String.format(itemView.getContext().getResources().getString(R.string.txt_analyzing___d___), Integer.valueOf(collection.getCurrentProgress().intValue())));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                case STOPPED:
                    tvStatus.setText(String.format(itemView.getContext().getResources().getString(R.string.txt_paused__d___), Integer.valueOf(collection.getCurrentProgress().intValue())));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                case REJECTED:

                    tvStatus.setText(itemView.getContext().getResources().getString(R.string.txt_rejected));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                // Statuses not listed above hide all three status views.
                default:
                    tvStatus.setVisibility(View.GONE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
            }
        }
    }


}
