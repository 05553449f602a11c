/*
 * Binds the grouped-adapter base to concrete layouts: header rows inflate the media-title layout
 * into a GroupViewHolder, and grid cells inflate the grid-item layout into an ItemViewHolder.
 */
package ai.dalridex.ixritra.utils.debug.view;

import ai.dalridex.ixritra.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EditAlbumAdapters extends GroupedCursorRecyclerViewAdapter
{

    public EditAlbumAdapters(GroupList list)
    {
        super(list);
    }

    @Override
    public ViewHolder onCreateGroupViewHolder(ViewGroup prent)
    {
        // Passing false for attach lets RecyclerView add the view itself while the parent's layout
        // parameters still apply.
        View view = LayoutInflater.from(prent.getContext()).inflate(R.layout.debug_media_title, prent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup prent)
    {
        View view = LayoutInflater.from(prent.getContext()).inflate(R.layout.debug_media_grid_item, prent, false);
        return new ItemViewHolder(view);
    }
}
