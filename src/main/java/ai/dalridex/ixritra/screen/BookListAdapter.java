/*
 * Book-list adapter built on IxriTraAdapter. It creates BookListViewHolder rows and turns the base
 * class's book callbacks, which carry a whole IxriTra, into callbacks that carry only the book's
 * id. Holders receive both listeners when they are created. Set the listeners before rows are
 * created, so that the favorite, cart, delete and long-click handling inside each row uses them.
 */
package ai.dalridex.ixritra.screen;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.adapter.v4.IxriTraAdapter;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;

public class BookListAdapter extends IxriTraAdapter {
    private String TAG = "BookListAdapter";
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public BookListAdapter(Context context, boolean lastModifiedOnly, ArrayList<String> ordered, boolean isOnGoingOnly) {
        super(context, 24, true, lastModifiedOnly, ordered, isOnGoingOnly);
    }

    @Override
    public BaseViewHolder<CollectionMediaDescriptorDatabase.IxriTra> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Log.i(TAG, "BaseViewHolder: ");
        // Listeners set after this holder is made do not reach its own button and long-click
        // handlers.
        return new BookListViewHolder(viewGroup, onItemClickListener, onItemLongClickListener);
    }


    /**
     * onBookItemClick arrives through the base adapter's click listener; the favorite, cart and
     * delete methods are called directly by each row's buttons.
     */
    public interface OnItemClickListener {
        void onBookItemClick(View view, int position, String ixriTraId);

        void onBookFavoriteClick(View view, int position, String ixriTraId);

        void onBookCartClick(View view, int position, String ixriTraId);

        void onBookDeleteClick(View view, int position, String ixriTraId);
    }


    public BookListAdapter setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemClickListener = onItemClickListener;

        // forward book clicks to the item click listener
        super.setOnIxriTraClickListener(new OnIxriTraClickListener() {
            @Override
            public void onClickIxriTra(View view, int position, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
                if (onItemClickListener != null){
                    onItemClickListener.onBookItemClick(view, position, ixriTra.getIxriTraId());
                }
            }
        });
        return this;
    }


    public interface OnItemLongClickListener {
        void onBookLongItemClick(View view, int position, String ixriTraId);
    }

    public BookListAdapter setOnItemLongClickListener(final OnItemLongClickListener onItemLongClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemLongClickListener = onItemLongClickListener;

        // forward book long clicks to the item long click listener
        super.setOnIxriTraLongClickListener(new OnIxriTraLongClickListener() {
            @Override
            public void onLongClickIxriTra(View view, int position, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
                if (onItemLongClickListener != null){
                    onItemLongClickListener.onBookLongItemClick(view, position, ixriTra.getIxriTraId());
                }
            }
        });

        return this;
    }


}
