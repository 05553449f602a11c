/*
 * List adapter for books, built on IxriTraAdapter. It creates BookListViewHolder rows and turns
 * the base adapter's item clicks into book-level callbacks that carry the item's id. Listeners are
 * kept in fields and handed to each holder when it is created, so they must be set before rows are
 * first created. Holders made earlier keep whatever listener was current then, possibly null. Each
 * setter also registers a wrapper with the base adapter and returns this adapter so calls can be
 * chained.
 */
package ai.ixritra.aibooks.screen;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.adapter.v4.IxriTraAdapter;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;

public class BookListAdapter extends IxriTraAdapter {

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private String TAG = "BookListAdapter";

    public BookListAdapter(Context context, boolean lastModifiedOnly, ArrayList<String> ordered, boolean isOnGoingOnly) {
        // The 6 * 4 product, 24, and the flags are passed straight to the IxriTraAdapter
        // constructor.
        super(context, 6 * 4, true, lastModifiedOnly, ordered, isOnGoingOnly);
    }

    @Override
    public BaseViewHolder<CollectionMediaDescriptorDatabase.IxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "BaseViewHolder: ");
        return new BookListViewHolder(parent, onItemClickListener, onItemLongClickListener);
    }

    /**
     * Callbacks for a book row. Only onBookItemClick is invoked from this class; the whole
     * listener is handed to each holder.
     */
    public interface OnItemClickListener {
        void onBookItemClick(View item, int position, String ixriTraId);
        void onBookCartClick(View item, int position, String ixriTraId);
        void onBookDeleteClick(View item, int position, String ixriTraId);
        void onBookFavoriteClick(View item, int position, String ixriTraId);
        void onBookItemMove(View item, int position, boolean isManuallyRanked);
    }
    public interface OnItemLongClickListener {
        void onBookLongItemClick(View item, int position, String ixriTraId);

    }
    public BookListAdapter setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemClickListener = onItemClickListener;
        // The wrapper captures the final parameter, so passing null registers a wrapper that does
        // nothing rather than removing the click handling.
        setOnIxriTraClickListener(new OnIxriTraClickListener() {
            @Override
            public void onClickIxriTra(View item, int position, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
                if (onItemClickListener != null) {
                    // Only the id of the clicked IxriTra record is passed on, not the record
                    // itself.
                    onItemClickListener.onBookItemClick(item, position, ixriTra.getIxriTraId());
                }
            }
        });
        return this;
    }
    public BookListAdapter setOnItemLongClickListener(final OnItemLongClickListener onItemLongClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemLongClickListener = onItemLongClickListener;
        // Same pattern as the click setter: a null listener leaves a registered wrapper that
        // ignores long clicks.
        setOnIxriTraLongClickListener(new OnIxriTraLongClickListener() {
            @Override
            public void onLongClickIxriTra(View item, int position, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onBookLongItemClick(item, position, ixriTra.getIxriTraId());
                }
            }
        });
        return this;
    }

}
