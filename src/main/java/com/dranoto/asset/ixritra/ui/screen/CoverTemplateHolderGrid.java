/*
 * Renders one cell of the grid cover-template list and marks its state. The adapter position
 * becomes a template index, and a CoverControlBuilder draws either an icon or a read-only preview
 * into a PageViewBuilder. The cell is then compared with the template currently set on the IxriTra
 * engine to choose how selection is shown. For DALRIDEX and PRINTO layouts it also shows download,
 * progress and star overlays from the CoverLayout at that index. All of this is read from the
 * IxriTraUiEngine singleton and the static CoverLayoutEngine list at bind time, so each rebind
 * reflects their current state.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

/**
 * View holder for one cover template in the grid cover template list.
 */
public class CoverTemplateHolderGrid extends BaseViewHolder<Integer> {

    private static final String TAG = CoverTemplateHolderGrid.class.getSimpleName();
    /**
     * Host for the template preview; it is used without a null check, so the layout must contain
     * it.
     */
    private ConstraintLayout frameEditPage;
    /**
     * These overlay views are optional, and bindHolder null-checks the frames and the progress bar
     * before changing them.
     */
    private ConstraintLayout frmStarIcon;
    private ConstraintLayout frmStarText;
    private ConstraintLayout frmTemplateSelection;
    private ConstraintLayout frmDownloadIcon;
    private ImageView ivStarIcon;
    private ImageView ivStarText;
    private ConstraintLayout frmDownloadingProgress;
    private ProgressBar downloadingProgressBar;

    /**
     * Built once per holder around frameEditPage and reused by every bind; each bind creates a
     * fresh CoverControlBuilder on it.
     */
    private PageViewBuilder pageViewBuilder;
    private FrameLayout frmSelectedBG;
    /**
     * Receives star icon and star text clicks; while null, those clicks are not wired.
     */
    private IxriTraCoverView.OnClickTemplateItem onClickTemplateItem;

    /**
     * Creates the holder from the grid item layout.
     *
     * @param viewGroup parent view group
     */
    public CoverTemplateHolderGrid(ViewGroup viewGroup) {
        super(viewGroup, R.layout.item_cover_template_list_grid);

        frameEditPage = itemView.findViewById(R.id.frame_page_spread_cover);

        // The generic findViewById result is cast on assignment, so a view of another type under
        // this id throws ClassCastException; the catch prints it and leaves the field null.
        try{
            frmTemplateSelection = itemView.findViewById(R.id.frmTemplateSelection);
        }catch (Throwable throwable){
            frmTemplateSelection = null;
            throwable.printStackTrace();
        }

        try{
            frmDownloadIcon = itemView.findViewById(R.id.frmDownloadIcon);
        }catch (Throwable throwable){
            frmDownloadIcon = null;
            throwable.printStackTrace();
        }

        try{
            frmDownloadingProgress = itemView.findViewById(R.id.frmDownloadingProgress);
        }catch (Throwable throwable){
            frmDownloadingProgress = null;
            throwable.printStackTrace();
        }

        try{
            downloadingProgressBar = itemView.findViewById(R.id.downloadingProgressBar);
        }catch (Throwable throwable){
            downloadingProgressBar = null;
            throwable.printStackTrace();
        }

        try{
            frmStarIcon = itemView.findViewById(R.id.frmStarIcon);
        }catch (Throwable throwable){
            frmStarIcon = null;
            throwable.printStackTrace();
        }

        try{
            frmStarText = itemView.findViewById(R.id.frmStarText);
        }catch (Throwable throwable){
            frmStarText = null;
            throwable.printStackTrace();
        }

        try{
            ivStarIcon = itemView.findViewById(R.id.ivStarIcon);
        }catch (Throwable throwable){
            ivStarIcon = null;
            throwable.printStackTrace();
        }


        try{
            ivStarText = itemView.findViewById(R.id.ivStarText);
        }catch (Throwable throwable){
            ivStarText = null;
            throwable.printStackTrace();
        }


        pageViewBuilder = new PageViewBuilder(frameEditPage);
        // Required: bindHolder sets this background color without a null check.
        frmSelectedBG = itemView.findViewById(R.id.frmSelectedBG);

    }

    /**
     * Binds the cover template at the given list position.
     *
     * @param headerLayout position of the cover template in the list
     */
    @Override
    public void bindHolder(final Integer headerLayout, final View.OnClickListener onClickListener) {
        // Slot 0 is the default cover unless the resource store hides it, so the template index is
        // position when hidden and position - 1 otherwise; with the default shown, position 3
        // draws template index 2.
        int position = headerLayout.intValue();
        // Sized by the cover aspect ratio from the engine's parameters, and draws into the shared
        // pageViewBuilder.
        final CoverControlBuilder coverControlBuilder =
                new CoverControlBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio(), pageViewBuilder);
        coverControlBuilder.setFillBgColor(false);
        boolean hideDefaultCover = IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover();
        // Icon mode draws only the template icon; otherwise the full layout is drawn on the right
        // page side, made non-editable and filled with the engine's current values.
        if (IxriTraUiEngine.getInstance().getResourceStore().isDrawCoverIcon()) {
            if(hideDefaultCover) {
                coverControlBuilder.drawIcon(frameEditPage.getContext(), position);
            } else {
                coverControlBuilder.drawIcon(frameEditPage.getContext(), position - 1);
            }
        } else {
            pageViewBuilder.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);
            if(hideDefaultCover) {
                coverControlBuilder.layout(frameEditPage.getContext(), false, position, IxriTraUiEngine.getInstance().getIxriTra());
            } else {
                coverControlBuilder.layout(frameEditPage.getContext(), false, position - 1, IxriTraUiEngine.getInstance().getIxriTra());
            }
            coverControlBuilder.setEnableEdit(false);
            coverControlBuilder.setValues(frameEditPage.getContext(), IxriTraUiEngine.getInstance().getIxriTra());
        }


        // Current template, looked up in the cover map by the engine's cover template key; it
        // stays null when the engine has no IxriTra or the lookup throws.
        CoverLayoutEngine.CoverLayout coverLayout = null;
        try {
            if(IxriTraUiEngine.getInstance().getIxriTra() != null) {
                coverLayout = CoverLayoutEngine.getCoverList().get(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            }
            Log.i(TAG, "bindHolder: position: " + position + ", coverLayout: " + coverLayout + ", DEFAULT: " + CoverLayoutEngine.COVER_LAYOUT_DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Compares object identity with the map value at the template index, so positions follow
        // the map's value iteration order. With the default slot shown, position 0 counts as
        // selected only when coverLayout is null.
        boolean isSelected = hideDefaultCover ? coverLayout == CoverLayoutEngine.getCoverList().values().toArray()[position] : position == 0 ? coverLayout == null : coverLayout == CoverLayoutEngine.getCoverList().values().toArray()[position - 1];


        // default hide all UI icon
        if(frmTemplateSelection != null){
            // A recycled holder may still show overlays from its previous item; the branches below
            // turn back on only the ones this item needs.
            frmTemplateSelection.setVisibility(View.GONE);

        }
        if(frmDownloadIcon != null){
            frmDownloadIcon.setVisibility(View.GONE);
        }
        if(frmDownloadingProgress != null){
            frmDownloadingProgress.setVisibility(View.GONE);
        }
        if(frmStarIcon != null){
            frmStarIcon.setVisibility(View.GONE);
        }
        if(frmStarText != null){
            frmStarText.setVisibility(View.GONE);
        }

        // For DALRIDEX and PRINTO, a selected item keeps the colorIron background and shows the
        // selection overlay. Other layout types mark selection only with colorBondiBlue.
        if (isSelected) {
            if(IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                    IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                frmSelectedBG.setBackgroundColor(frameEditPage.getContext().getResources().getColor(R.color.colorIron));
                if(frmTemplateSelection != null){
                    frmTemplateSelection.setVisibility(View.VISIBLE);

                }
            } else {
                frmSelectedBG.setBackgroundColor(frameEditPage.getContext().getResources().getColor(R.color.colorBondiBlue));
            }
        } else {
            // Unselected items get colorIron, which also replaces a colorBondiBlue left by an
            // earlier bind.
            frmSelectedBG.setBackgroundColor(frameEditPage.getContext().getResources().getColor(R.color.colorIron));

        }
        // Clicks on the preview go to the adapter's listener, which reports this position.
        pageViewBuilder.setOnClickListener(onClickListener);

        // Show download icon or progress if the cover still needs to be downloaded
        try{
            // Download and star overlays exist only for DALRIDEX and PRINTO; for other layout
            // types they stay hidden by the reset above.
            if(IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                    IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                // Same index rule as above. With the default slot shown, position 0 gives index
                // -1, which throws; the catch at the end takes it, so that slot gets no download
                // or star overlay.
                CoverLayoutEngine.CoverLayout coverLayoutPosition = hideDefaultCover ? (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position] : (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position - 1];
                // The download UI appears only for a template that is in the downloads list and
                // still needs downloading.
                if(coverLayoutPosition != null && CoverControlBuilder.isCoverInDownloadsList(coverLayoutPosition.getName())){
                    if(coverLayoutPosition.isNeedToDownload()){
                        // A positive progress shows the bar at that value and hides the selection
                        // overlay even on the selected item, for example 40 sets the bar to 40; 0
                        // or less shows the download icon instead.
                        if(coverLayoutPosition.getDownloadProgress() > 0){
                            if(downloadingProgressBar !=null){
                                downloadingProgressBar.setProgress( coverLayoutPosition.getDownloadProgress());

                            }
                            if(frmDownloadingProgress != null){
                                frmDownloadingProgress.setVisibility(View.VISIBLE);
                            }
                            if(frmTemplateSelection != null){
                                frmTemplateSelection.setVisibility(View.GONE);

                            }
                            Log.i(TAG, "bindHolder: frmDownloadingProgress VISIBLE " + "coverLayoutPosition: " + coverLayoutPosition.getName() );
                        }else{
                            if(frmDownloadIcon != null){
                                frmDownloadIcon.setVisibility(View.VISIBLE);
                            }
                            if(frmTemplateSelection != null){
                                frmTemplateSelection.setVisibility(View.GONE);
                            }
                            if(coverLayoutPosition != null){
                                Log.i(TAG, "bindHolder: frmDownloadIcon VISIBLE " + "coverLayoutPosition: " + coverLayoutPosition.getName() );
                            }else{
                                Log.i(TAG, "bindHolder: frmDownloadIcon VISIBLE " + "coverLayoutPosition is null!" );
                            }
                        }
                    }

                }
                // Show star icon if necessary
                if(coverLayoutPosition != null && coverLayoutPosition.getStarStatus() == CoverLayoutEngine.STAR_STATUS.SHOW_ICON){
                    if(frmStarIcon != null){
                        frmStarIcon.setVisibility(View.VISIBLE);

                        // Only the icon image takes the click; the callback receives the template
                        // and this adapter position, both captured at bind time.
                        if(onClickTemplateItem != null && ivStarIcon != null){
                            ivStarIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onClickTemplateItem.onClickStarIcon(coverLayoutPosition, position);
                                }
                            });
                        }
                    }
                }else if(coverLayoutPosition != null && coverLayoutPosition.getStarStatus() == CoverLayoutEngine.STAR_STATUS.SHOW_TEXT){
                    // The star image path is resolved from the template name and loaded into
                    // ivStarText, and here the whole frame takes the click.
                    if(frmStarText != null){
                        String iconPath = CoverLayoutEngine.getStarTextIconPath(frmStarText.getContext(), coverLayoutPosition.getName());
                        Log.i(TAG, "bindHolder: iconPath: " + iconPath);
                        ImageViewUtils.setImage(ivStarText, iconPath, false);
                        frmStarText.setVisibility(View.VISIBLE);
                        if(onClickTemplateItem != null){
                            frmStarText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onClickTemplateItem.onClickStarText(coverLayoutPosition, position);
                                }
                            });
                        }
                    }
                }
            }
        }catch (Throwable throwable){
            // Any failure in the overlay step is printed and ignored, so the item keeps the reset
            // overlays and the background already set.
            throwable.printStackTrace();
        }

    }

    /**
     * Returns this for chaining. CoverTemplateListAdapter calls it right after construction, so
     * the callback exists before bindHolder wires star clicks.
     */
    public CoverTemplateHolderGrid setOnClickTemplateItem(IxriTraCoverView.OnClickTemplateItem onClickTemplateItem) {
        this.onClickTemplateItem = onClickTemplateItem;
        return this;
    }

}
