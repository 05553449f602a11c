/*
 * Lists the items of a shopping cart for pick-up, showing each item's product category name and,
 * for IxriTra products, a rendered cover. Each row reads the PrintProject from its
 * ShoppingCartItem and the Product from that PrintProject. For IxriTra products the two cover
 * image views are hidden, and the cover is laid out into pageSpreadCover by a CoverControlBuilder
 * driven by the holder's PageViewBuilder. That builder uses the IxriTra record queried from
 * CollectionMediaDescriptorDatabase by the project's id. For other products the image views are
 * shown and the page spread is hidden. Rows carry no selection state.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class PickUpItemListAdapter extends RecyclerView.Adapter<PickUpItemListAdapter.ViewHolder> {

    public static final String PREF = "PickUpItemListAdapter";
    private static final String TAG = PickUpItemListAdapter.class.getSimpleName();

    /**
     * Empty by default, so no rows show until setShoppingCartItems is called.
     */
    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public PickUpItemListAdapter(final Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = mInflater.inflate(R.layout.item_pick_up_item_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Assumes that every cart item has a PrintProject with a Product; a null at either step
        // throws here.
        final PrintProject printProject = shoppingCartItems.get(position).getPrintProject();
        final Product product = printProject.getProduct();

        holder.txtName.setText(ProductUtils.getCategoryName(product));

        // Visibility is set in both branches on every bind, because a recycled holder may last
        // have shown the other kind of product.
        if (ProductUtils.isIxriTra(product)) {
            holder.coverImage.setVisibility(View.GONE);
            holder.coverImageBg.setVisibility(View.GONE);
            holder.pageSpreadCover.setVisibility(View.VISIBLE);
        } else {
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.coverImageBg.setVisibility(View.VISIBLE);
            holder.pageSpreadCover.setVisibility(View.GONE);
        }

        if (ProductUtils.isIxriTra(product)) {
            // The record is queried synchronously during each bind. It is stored as the tag of
            // pageSpreadCover, so code holding that view can reach the IxriTra record.
            final CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, printProject.getIxritraId());
            holder.pageSpreadCover.setTag(ixriTra);
            holder.pageViewBuilderCover.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);
            // If resolving the template's background color fails, the error is only printed. The
            // builder then keeps whatever background it already had, and the cover is still built.
            try {
                holder.pageViewBuilderCover.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(context, ixriTra.getCoverTemplate()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sizes the cover by the IxriTra's cover aspect ratio, draws into the holder's
            // PageViewBuilder, and turns off the background fill and editing. layout arranges the
            // template's controls first, and setValues then fills them from the same record.
            final CoverControlBuilder builder = new CoverControlBuilder(ixriTra.getIxriTraParameters().
                    getCoverAspectRatio(), holder.pageViewBuilderCover);
            builder.setFillBgColor(false);
            builder.setEnableEdit(false);
            builder.layout(holder.pageSpreadCover.getContext(), false, false, ixriTra.getCoverTemplate(), ixriTra);
            Log.v("CheckRTL", "call:" + this.getClass().getSimpleName());
            builder.setValues(holder.pageSpreadCover.getContext(), ixriTra);
        }
    }

    /**
     * Keeps the caller's list reference and does not notify the RecyclerView; a refresh has to
     * follow for new items to show.
     */
    public void setShoppingCartItems(final List<ShoppingCartItem> shoppingCartItems) {
        this.shoppingCartItems = shoppingCartItems;
    }

    @Override
    public int getItemCount() {
        return shoppingCartItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtName;
        ImageView coverImageBg;
        ImageView coverImage;
        ConstraintLayout pageSpreadCover;
        /**
         * Created once per holder around pageSpreadCover and reused by every bind, so each rebuild
         * of the cover targets the same container.
         */
        com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder pageViewBuilderCover;

        ViewHolder(final View itemView) {
            super(itemView);
            this.txtName = itemView.findViewById(R.id.txt_name);
            this.coverImage = itemView.findViewById(R.id.coverImage);
            this.coverImageBg = itemView.findViewById(R.id.coverImageBg);
            this.pageSpreadCover = itemView.findViewById(R.id.frmPageSpreadCover);
            pageViewBuilderCover = new PageViewBuilder(pageSpreadCover);
        }

        @Override
        public void onClick(final View view) {
            Log.i(TAG, "onClick: ");
        }
    }
}
