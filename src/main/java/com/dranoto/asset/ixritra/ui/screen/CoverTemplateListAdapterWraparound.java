/*
 * Supplies the wraparound cover-template list with the same item count, position-to-template
 * mapping and click reporting as CoverTemplateListAdapter. It creates grid holders when the
 * resource store asks for a grid list and wraparound holders otherwise. Neither kind is given a
 * template-item callback, so grid holders created here leave star clicks unwired.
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

public class CoverTemplateListAdapterWraparound extends BaseAdapter<Integer> {


    private AdapterView.OnItemClickListener onItemClickListener;
    private Context context;
    private String TAG = CoverTemplateListAdapterWraparound.class.getSimpleName();

    public CoverTemplateListAdapterWraparound(Context context) {
        this.context = context;
    }

    @Override
    public BaseViewHolder<Integer> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(IxriTraUiEngine.getInstance().getResourceStore().isGridCoverTemplateList()) {
            CoverTemplateHolderGrid coverTemplateHolderGrid = new CoverTemplateHolderGrid(viewGroup);
            return coverTemplateHolderGrid;
        } else {
            CoverTemplateHolderWraparound coverTemplateHolder = new CoverTemplateHolderWraparound(viewGroup);
            return coverTemplateHolder;
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the same rule as CoverTemplateListAdapter. The last position equals
        // the list size when the default slot is shown, and size - 1 when it is hidden; the
        // wraparound holder pads its end by that rule.
        CoverLayoutEngine.loadCoverList(context);
        // The list is loaded just above before its size is read; 5 templates give 6 items,
        // positions 0 to 5, with the default slot shown.
        if(IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover()) {
            return CoverLayoutEngine.getCoverList().size();
        } else {
            return CoverLayoutEngine.getCoverList().size() + 1;
        }
    }

    public CoverTemplateListAdapterWraparound setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;

    }

    @Override
    protected void onBindHolder(BaseViewHolder<Integer> baseViewHolder, final int position) {
        baseViewHolder.bindHolder(Integer.valueOf(position), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position goes out as both position and id with a null parent; the listener must
                // be set before any click.
                onItemClickListener.onItemClick(null, v, position, position);
            }
        });
    }

    public CoverLayoutEngine.CoverLayout get(int position) {
        if(IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover()) {
            return (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position];
        } else {
            // Position 0 is COVER_LAYOUT_DEFAULT; otherwise the result is the map value at
            // position - 1, or at position itself when the default is hidden.
            return position == 0 ? CoverLayoutEngine.COVER_LAYOUT_DEFAULT : (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position - 1];
        }
    }
}
