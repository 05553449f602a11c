/*
 * Renders one entry of a cover template list: a page preview of the template, a selection
 * background and, for the DALRIDEX and PRINTO layout types, download and star overlays. Its data
 * comes from the IxriTraUiEngine singleton and from CoverLayoutEngine.getCoverList(). bindHolder
 * maps the adapter position to a template index. That index is the position itself when the
 * default cover is hidden, and position - 1 when position 0 holds the default entry.
 * setOnClickTemplateItem must be called before bindHolder, because star click listeners are
 * attached only when a callback is present at bind time.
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
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting.LayoutType;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

public class CoverTemplateHolder extends BaseViewHolder<Integer> {

    private static final String TAG = "CoverTemplateHolder";

    /**
     * The optional overlay views below may stay null, so bindHolder null-checks each one before
     * use.
     */
    private ConstraintLayout frameEditPage;
    private ConstraintLayout frmTemplateSelection;
    private ConstraintLayout frmDownloadIcon;
    private ConstraintLayout frmDownloadingProgress;
    private ConstraintLayout frmStarIcon;
    private ConstraintLayout frmStarText;
    private ImageView ivStarIcon;
    private ImageView ivStarText;
    private PageViewBuilder pageViewBuilder;
    private FrameLayout frmSelectedBG;
    private ProgressBar downloadingProgressBar;
    private int itemMargin;

    private IxriTraCoverView.OnClickTemplateItem onClickTemplateItem;

    public CoverTemplateHolder(ViewGroup parentView) {
        super(parentView, R.layout.item_cover_template_list);

        frameEditPage = itemView.findViewById(R.id.frame_page_spread_cover);
        // findViewById is generic, so a view of another type throws ClassCastException at the
        // assignment. The catch logs it and leaves the field null, and the remaining lookups still
        // run.
        try{
            frmTemplateSelection = itemView.findViewById(R.id.frmTemplateSelection);
        }catch (Throwable e){
            frmTemplateSelection = null;
            e.printStackTrace();
        }
        try{
            frmDownloadIcon = itemView.findViewById(R.id.frmDownloadIcon);
        }catch (Throwable e){
            frmDownloadIcon = null;
            e.printStackTrace();
        }
        try{
            frmDownloadingProgress = itemView.findViewById(R.id.frmDownloadingProgress);
        }catch (Throwable e){
            frmDownloadingProgress = null;
            e.printStackTrace();
        }
        try{
            downloadingProgressBar = itemView.findViewById(R.id.downloadingProgressBar);
        }catch (Throwable e){
            downloadingProgressBar = null;
            e.printStackTrace();
        }
        try{
            frmStarIcon = itemView.findViewById(R.id.frmStarIcon);
        }catch (Throwable e){
            frmStarIcon = null;
            e.printStackTrace();
        }
        try{
            frmStarText = itemView.findViewById(R.id.frmStarText);
        }catch (Throwable e){
            frmStarText = null;
            e.printStackTrace();
        }
        try{
            ivStarIcon = itemView.findViewById(R.id.ivStarIcon);
        }catch (Throwable e){
            ivStarIcon = null;
            e.printStackTrace();
        }
        try{
            ivStarText = itemView.findViewById(R.id.ivStarText);
        }catch (Throwable e){
            ivStarText = null;
            e.printStackTrace();
        }

        // Built once per holder and reused on every bind, so each bind must reset anything an
        // earlier bind set.
        pageViewBuilder = new PageViewBuilder(frameEditPage);
        frmSelectedBG = itemView.findViewById(R.id.frmSelectedBG);

        // getDimension returns pixels as a float, and the cast truncates toward zero.
        itemMargin = (int) itemView.getContext().getResources().getDimension(R.dimen.cover_template_item_margin);
    }

    @Override
    public void bindHolder(Integer position, View.OnClickListener pageItemClickListener) {

        // A new CoverControlBuilder is made on each bind, using the aspect ratio of the engine's
        // current photo book and drawing into the holder's reused pageViewBuilder.
        final CoverControlBuilder coverControlBuilder = new CoverControlBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio(),
                pageViewBuilder);
        coverControlBuilder.setFillBgColor(false);
        boolean isHideDefaultCover = IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover();

        // Both the icon path and the layout path use the shifted index when the default entry is
        // shown. For example, position 3 passes 2, and position 0 passes -1.
        if (IxriTraUiEngine.getInstance().getResourceStore().isDrawCoverIcon()){
            if(isHideDefaultCover){
                coverControlBuilder.drawIcon(frameEditPage.getContext(), position);
            }else {
                coverControlBuilder.drawIcon(frameEditPage.getContext(), (position - 1));
            }
        }else {
            pageViewBuilder.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);
            if(isHideDefaultCover){
                coverControlBuilder.layout(frameEditPage.getContext(), false, position, IxriTraUiEngine.getInstance().getIxriTra());
            }else {
                coverControlBuilder.layout(frameEditPage.getContext(), false, (position - 1), IxriTraUiEngine.getInstance().getIxriTra());
            }
            // On the layout path, editing is turned off before setValues fills the preview with
            // the current photo book's values.
            coverControlBuilder.setEnableEdit(false);
            coverControlBuilder.setValues(frameEditPage.getContext(), IxriTraUiEngine.getInstance().getIxriTra());
        }

        // Stays null when the engine has no current photo book, or when the lookup throws. The
        // exception is only logged, so binding goes on and the default entry counts as selected.
        CoverLayoutEngine.CoverLayout templateLayout = null;
        try {
            if(null != IxriTraUiEngine.getInstance().getIxriTra()) {
                templateLayout = CoverLayoutEngine.getCoverList().get(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            }
            Log.i(TAG, "bindHolder: position: "+position+", coverLayout: "+templateLayout + ", DEFAULT: "+CoverLayoutEngine.COVER_LAYOUT_DEFAULT);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Padding is reset on every bind because holders are reused. For example, itemMargin 10
        // gives the first item a left padding of 17. The last item is at size when the default
        // entry adds one to the count, otherwise at size - 1.
        if(LayoutType.DALRIDEX != IxriTraUiEngine.getInstance().getLayoutType() && LayoutType.PRINTO != IxriTraUiEngine.getInstance().getLayoutType()) {
            // For DALRIDEX and PRINTO this method sets no padding at all.
            if (position == 0) {
                itemView.setPadding((int) (itemMargin * 1.7), 0, 0, 0);
            } else if (position == (isHideDefaultCover ? CoverLayoutEngine.getCoverList().size() - 1 : CoverLayoutEngine.getCoverList().size())) {
                itemView.setPadding(0, 0, itemMargin, 0);
            } else {
                itemView.setPadding(0, 0, 0, 0);
            }
        }

        // When the default cover is shown, position 0 is the default entry and list indices shift by one
        boolean isSelected = isHideDefaultCover ? templateLayout == CoverLayoutEngine.getCoverList().values().toArray()[position] : position == 0 ?
                templateLayout == null : templateLayout == CoverLayoutEngine.getCoverList().values().toArray()[position- 1];
        // All overlays are hidden first because the holder is reused. Otherwise a badge from an
        // earlier bind would stay on a different template.
        if(frmTemplateSelection != null)frmTemplateSelection.setVisibility(View.GONE);
        if(frmDownloadIcon != null)frmDownloadIcon.setVisibility(View.GONE);
        if(frmDownloadingProgress != null)frmDownloadingProgress.setVisibility(View.GONE);
        if(frmStarIcon != null)frmStarIcon.setVisibility(View.GONE);
        if(frmStarText != null)frmStarText.setVisibility(View.GONE);

        // With the default entry shown, position 0 is selected only when templateLayout is null,
        // and position 2 compares against values()[1]. For DALRIDEX and PRINTO, an unselected item
        // gets colorIron, and so does a selected one when the engine's selection color is 0. In
        // that case only the frmTemplateSelection overlay tells the two apart.
        if (isSelected) {
            if(LayoutType.DALRIDEX == IxriTraUiEngine.getInstance().getLayoutType() || LayoutType.PRINTO == IxriTraUiEngine.getInstance().getLayoutType()) {
                if(IxriTraUiEngine.getInstance().getTemplateSelectionColor() != 0){
                    frmSelectedBG.setBackgroundColor(IxriTraUiEngine.getInstance().getTemplateSelectionColor());
                }else {
                    frmSelectedBG.setBackgroundColor(frameEditPage.getContext().getResources().getColor(R.color.colorIron));
                }
                if(frmTemplateSelection != null)frmTemplateSelection.setVisibility(View.VISIBLE);
            }else {
                frmSelectedBG.setBackgroundColor(frameEditPage.getContext().getResources().getColor(R.color.colorBondiBlue));
            }
        } else {
            frmSelectedBG.setBackgroundColor(frameEditPage.getContext().getResources().getColor(R.color.colorIron));
        }
        // Set on every bind, replacing the listener from the holder's previous item.
        pageViewBuilder.setOnClickListener(pageItemClickListener);

        // At position 0 with the default entry shown, the index is -1 and the array access throws.
        // The catch leaves that entry without download or star overlays, and any other failure in
        // this block is likewise only logged.
        try {
            if(LayoutType.DALRIDEX == IxriTraUiEngine.getInstance().getLayoutType() || LayoutType.PRINTO == IxriTraUiEngine.getInstance().getLayoutType()) {
                CoverLayoutEngine.CoverLayout coverLayoutPosition;
                if(isHideDefaultCover){
                    coverLayoutPosition = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position];
                }else {
                    coverLayoutPosition = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position - 1];
                }
                // Download overlays appear only when the cover is in the downloads list and still
                // needs downloading. Both states hide frmTemplateSelection, so download state wins
                // over the selection frame.
                if(coverLayoutPosition != null && CoverControlBuilder.isCoverInDownloadsList(coverLayoutPosition.getName())
                        && coverLayoutPosition.isNeedToDownload()){
                    // A positive progress value shows the progress bar filled to that value, while
                    // zero or less shows the download icon instead.
                    if(coverLayoutPosition.getDownloadProgress() > 0){
                        if(downloadingProgressBar != null)downloadingProgressBar.setProgress(coverLayoutPosition.getDownloadProgress());
                        if(frmDownloadingProgress != null)frmDownloadingProgress.setVisibility(View.VISIBLE);
                        if(frmTemplateSelection != null)frmTemplateSelection.setVisibility(View.GONE);
                        Log.i(TAG, "bindHolder: frmDownloadingProgress VISIBLE coverLayoutPosition: "+coverLayoutPosition.getName());

                    }else{
                        if(frmDownloadIcon != null)frmDownloadIcon.setVisibility(View.VISIBLE);
                        if(frmTemplateSelection != null)frmTemplateSelection.setVisibility(View.GONE);
                        if(coverLayoutPosition != null) {
                            Log.i(TAG, "bindHolder: frmDownloadIcon VISIBLE coverLayoutPosition: " + coverLayoutPosition.getName());
                        }else {
                            Log.i(TAG, "bindHolder: frmDownloadIcon VISIBLE coverLayoutPosition is null!");
                        }
                    }
                }

                // SHOW_ICON wires the click to ivStarIcon only, while SHOW_TEXT loads the
                // template's star image into ivStarText and wires the click to the whole
                // frmStarText. Both callbacks receive the template and the adapter position, not
                // the shifted list index.
                if(coverLayoutPosition != null && (coverLayoutPosition.getStarStatus() == CoverLayoutEngine.STAR_STATUS.SHOW_ICON)) {
                    if(frmStarIcon != null) {
                        frmStarIcon.setVisibility(View.VISIBLE);
                        if(null != onClickTemplateItem) {
                            if(null != ivStarIcon)ivStarIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onClickTemplateItem.onClickStarIcon(coverLayoutPosition, position);
                                }
                            });
                        }
                    }
                } else if(coverLayoutPosition != null && (coverLayoutPosition.getStarStatus() == CoverLayoutEngine.STAR_STATUS.SHOW_TEXT)) {
                    if(frmStarText != null) {
                        // The image path is resolved from the template's name on each bind.
                        String iconPath = CoverLayoutEngine.getStarTextIconPath(frmStarText.getContext(), coverLayoutPosition.getName());
                        Log.i(TAG, "bindHolder: iconPath: "+iconPath);
                        ImageViewUtils.setImage(ivStarText, iconPath, false);
                        frmStarText.setVisibility(View.VISIBLE);
                        if(null != onClickTemplateItem) {
                            frmStarText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onClickTemplateItem.onClickStarText(coverLayoutPosition, position);
                                }
                            });
                        }
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Returns this so it can be chained after the constructor, and it affects only binds that
     * happen after the call.
     */
    public CoverTemplateHolder setOnClickTemplateItem(IxriTraCoverView.OnClickTemplateItem onClickTemplateItem) {
        this.onClickTemplateItem = onClickTemplateItem;
        return this;
    }
}
