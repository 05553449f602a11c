/*
 * Supplies the cover-template list. The item count is the number of templates in
 * CoverLayoutEngine, plus one default-cover slot at position 0 unless the resource store hides it.
 * get maps a position back to its CoverLayout by the same rule the holders use. Holders are grid
 * or standard according to a resource-store flag and receive the template-item callback; every
 * bound item reports clicks through the AdapterView listener with its position.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dranoto.asset.ixritra.ui.adapter.BaseAdapter;
import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

public class CoverTemplateListAdapter extends BaseAdapter<Integer> {
    private AdapterView.OnItemClickListener onItemClickListener;
    private Context context;
    private String TAG = CoverTemplateListAdapter.class.getSimpleName();
    private IxriTraCoverView.OnClickTemplateItem onClickTemplateItem;

    public CoverTemplateListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public BaseViewHolder<Integer> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // setOnClickTemplateItem must be called before holders are created, since the callback is
        // handed to each holder only here.
        if(IxriTraUiEngine.getInstance().getResourceStore().isGridCoverTemplateList()) {
            CoverTemplateHolderGrid coverTemplateHolderGrid = new CoverTemplateHolderGrid(viewGroup);
            coverTemplateHolderGrid.setOnClickTemplateItem(onClickTemplateItem);
            return coverTemplateHolderGrid;
        } else {
            CoverTemplateHolder coverTemplateHolder = new CoverTemplateHolder(viewGroup);
            coverTemplateHolder.setOnClickTemplateItem(onClickTemplateItem);
            return coverTemplateHolder;
        }
    }

    @Override
    public int getItemCount() {
        // Loads the cover list before its size is read; 8 templates give 9 items with the default
        // slot shown and 8 with it hidden.
        CoverLayoutEngine.loadCoverList(context);
        if(IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover()) {
            return CoverLayoutEngine.getCoverList().size();
        } else {
            return CoverLayoutEngine.getCoverList().size() + 1;
        }
    }

    public CoverTemplateListAdapter setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public CoverTemplateListAdapter setOnClickTemplateItem(IxriTraCoverView.OnClickTemplateItem onClickTemplateItem) {
        this.onClickTemplateItem = onClickTemplateItem;
        return this;

    }

    @Override
    protected void onBindHolder(BaseViewHolder<Integer> baseViewHolder, final int position) {
        baseViewHolder.bindHolder(Integer.valueOf(position), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position as both position and id, with a null parent view;
                // setOnItemClickListener must have been called before any click.
                onItemClickListener.onItemClick(null, v, position, position);
            }
        });
    }

    public CoverLayoutEngine.CoverLayout get(int position) {
        if(IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover()) {
            return (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position];
        } else {
            // Position 0 maps to COVER_LAYOUT_DEFAULT; other positions index the map values
            // shifted down by one.
            return position == 0 ? CoverLayoutEngine.COVER_LAYOUT_DEFAULT : (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position - 1];
        }
    }
}
