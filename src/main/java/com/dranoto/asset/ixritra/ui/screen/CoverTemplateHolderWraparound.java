/*
 * Renders one cell of the wraparound cover-template list the way the grid holder does. The adapter
 * position becomes a template index, a CoverControlBuilder draws an icon or a read-only preview,
 * and the cell is marked selected when its CoverLayout is the engine's current template. It shows
 * no download or star overlays. For layout types other than DALRIDEX and PRINTO it also pads the
 * first and last cells away from the list edges.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

/**
 * View holder for one cover template in the wraparound cover template list.
 */
public class CoverTemplateHolderWraparound extends BaseViewHolder<Integer> {

    private static final String TAG = CoverTemplateHolderWraparound.class.getSimpleName();
    private ConstraintLayout frameEditPage;
    /**
     * Optional selection overlay: null when the layout lacks it or holds another view type under
     * that id.
     */
    private ConstraintLayout frmTemplateSelection;
    private PageViewBuilder pageViewBuilder;
    private FrameLayout frmSelectedBG;
    /**
     * Base outer padding in pixels; getDimension returns a float, which the cast truncates.
     */
    private int itemMargin;

    /**
     * Creates the holder from the wraparound item layout.
     *
     * @param viewGroup parent view group
     */
    public CoverTemplateHolderWraparound(ViewGroup viewGroup) {
        super(viewGroup, R.layout.item_cover_template_list_wraparound);
        frameEditPage = itemView.findViewById(R.id.frame_page_spread_cover);

        try{
            frmTemplateSelection = itemView.findViewById(R.id.frmTemplateSelection);
        }catch (Throwable throwable){
            frmTemplateSelection = null;
            throwable.printStackTrace();
        }

        pageViewBuilder = new PageViewBuilder(frameEditPage);
        frmSelectedBG = itemView.findViewById(R.id.frmSelectedBG);
        itemMargin = (int) itemView.getContext().getResources().getDimension(R.dimen.cover_template_item_margin);
    }

    /**
     * Binds the cover template at the given list position.
     *
     * @param headerLayout position of the cover template in the list
     */
    @Override
    public void bindHolder(final Integer headerLayout, final View.OnClickListener onClickListener) {
        // Template index is position, or position - 1 when slot 0 is the default cover; with the
        // default shown, position 1 draws template 0.
        int position = headerLayout.intValue();
        final CoverControlBuilder coverControlBuilder =
                new CoverControlBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio(), pageViewBuilder);
        coverControlBuilder.setFillBgColor(false);
        boolean hideDefaultCover = IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover();
        // Icon mode draws only the template icon; otherwise the full layout is drawn on the right
        // page side, made non-editable and filled with current values.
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


        // Stays null when the engine has no IxriTra or the lookup throws; with the default slot
        // shown, that selects only position 0.
        CoverLayoutEngine.CoverLayout coverLayout = null;
        try {
            if(IxriTraUiEngine.getInstance().getIxriTra() != null) {
                coverLayout = CoverLayoutEngine.getCoverList().get(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            }
            Log.i(TAG, "bindHolder: position: " + position + ", coverLayout: " + coverLayout + ", DEFAULT: " + CoverLayoutEngine.COVER_LAYOUT_DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // DALRIDEX and PRINTO leave the item padding unchanged.
        if(IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

        }else{
            // Only the first and last items get outer padding. Middle items are reset to 0 because
            // a holder can be rebound. Example: a margin of 10 px gives the first item 17 px of
            // left padding. The last item is at the list size when the default slot is shown,
            // otherwise at size - 1.
            if (position == 0) {
                itemView.setPadding((int)(itemMargin * 1.7), 0 , 0, 0);
            } else if (position == (hideDefaultCover ? CoverLayoutEngine.getCoverList().size() - 1 : CoverLayoutEngine.getCoverList().size())) {
                // Position 0 is tested first, so a single item that is both first and last gets
                // only the left padding.
                itemView.setPadding(0, 0, itemMargin, 0);
            } else {
                itemView.setPadding(0, 0, 0, 0);
            }

        }

        // Identity comparison with the map value at the template index, so the map's value order
        // must match the positions the adapter counted.
        boolean isSelected = hideDefaultCover ? coverLayout == CoverLayoutEngine.getCoverList().values().toArray()[position] : position == 0 ? coverLayout == null : coverLayout == CoverLayoutEngine.getCoverList().values().toArray()[position - 1];


        // default hide all UI icon
        if(frmTemplateSelection != null){
            // Reset for a recycled holder; only a selected DALRIDEX or PRINTO item turns the
            // overlay back on.
            frmTemplateSelection.setVisibility(View.GONE);
        }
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
            // Unselected items get colorIron, which also replaces a colorBondiBlue from an earlier
            // bind.
            frmSelectedBG.setBackgroundColor(frameEditPage.getContext().getResources().getColor(R.color.colorIron));
        }

        // Clicks on the preview go to the adapter's listener for this position.
        pageViewBuilder.setOnClickListener(onClickListener);
    }

}
