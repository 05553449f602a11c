/*
 * Shows the pages of one collection as plain text rows. The pages load once, when the adapter is
 * attached to a RecyclerView, using that view's context; until then the count is 0, so no row is
 * bound before the list exists.
 */
package ai.dalridex.ixritra.utils.debug;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug list of the pages of one photo book: a row per page with its index and photo path.
 */
public class IxriTraAdapterV2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String ixriTraId;
    private List<CollectionMediaDescriptorDatabase.Page> pages;

    public IxriTraAdapterV2(String ixriTraId) {
        this.ixriTraId = ixriTraId;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The query runs on the thread that attaches the adapter, and its result is copied into a
        // new list; attaching again reloads it, and notifyDataSetChanged then redraws every row.
        pages = new ArrayList<>(CollectionMediaDescriptorDatabase.Pages.queryAll(recyclerView.getContext(), ixriTraId));
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; each row is a
        // bare TextView with no layout resource.
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A row reads, for example, page index 3 with its file path as the text after "3: ".
        CollectionMediaDescriptorDatabase.Page page = pages.get(position);
        ((TextView) holder.itemView).setText(page.getPageIndex() + ": " + page.getFilePath());
    }

    @Override
    public int getItemCount() {
        return pages == null ? 0 : pages.size();
    }
}
