/*
 * Shows a list of upgrades in a RecyclerView. Each row has a name, message and description, plus a
 * thumbnail and a price above the base product when the upgrade's id is found in ProductUtils'
 * product map. The caller supplies the rows through setUpgrades and may preset the highlighted row
 * through setSelectedUpgrade. A tap on a row toggles the single selection, rebinds every row so
 * only the chosen one is marked, then reports the tapped position to the registered listener. The
 * selection is held as an Upgrade object matched with equals, not as an index.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class UpgradesListAdapter extends RecyclerView.Adapter<UpgradesListAdapter.ViewHolder> {

    private static final String TAG = UpgradesListAdapter.class.getSimpleName();
    /**
     * Starts empty so getItemCount returns 0 before setUpgrades is called; setUpgrades replaces
     * this reference rather than adding to it.
     */
    private List<Upgrade> upgrades = new ArrayList<>();
    private LayoutInflater mInflater;
    private UpgradesListAdapter.OnItemClickListener mItemClickListener;
    private Product originalProduct;
    /**
     * The one highlighted upgrade, or null when none is selected; rows are matched against it with
     * equals.
     */
    private Upgrade selectedUpgrade;

    // the original product is used as the base for the price difference of each upgrade
    public UpgradesListAdapter(Context context, Product originalProduct) {
        this.mInflater = LayoutInflater.from(context);
        this.originalProduct = originalProduct;
    }

    // inflates the row layout from xml when needed
    @Override
    public UpgradesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while the parent
        // still supplies the layout params.
        View view = mInflater.inflate(R.layout.item_upgrades_list, parent, false);
        return new UpgradesListAdapter.ViewHolder(view);
    }

    // binds the upgrade data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Upgrade upgrade = upgrades.get(position);

        holder.txtName.setText(upgrade.getName());
        holder.txtMessage.setText(upgrade.getMessage());
        holder.txtDescription.setText(upgrade.getDescription());

        // Image and price are only set when the upgrade id is in the product map. Otherwise both
        // are cleared so the recycled row shows nothing from its previous upgrade.
        Product product = ProductUtils.getProductMap().get(upgrade.getId());

        if (product != null) {
            Glide.with(holder.imgUpgrade)
                    .load(ProductUtils.getBaseURL() + product.getThumbnail())
                    .placeholder(ResourceUtils.getResourceId(mInflater.getContext(), product.getThumbnail()))
                    .centerCrop()
                    .into(holder.imgUpgrade);

            // Both prices come from the first entry of each product's price list, so a payment
            // with an empty price list throws here. Example: a base of 20.0 and an upgrade of 25.5
            // give a difference of 5.5, shown as "+ " followed by 5.5 formatted with the currency.
            double originalPrice = originalProduct.getPayment().getPrices().get(0).getPrice();
            double upgradePrice = product.getPayment().getPrices().get(0).getPrice();

            float priceDifference = (float) (upgradePrice - originalPrice);
            holder.txtPrice.setText(String.format("+ %s", ProductUtils.formatPriceWithCurrency(priceDifference)));
        } else {
            Glide.with(holder.imgUpgrade).clear(holder.imgUpgrade);
            holder.imgUpgrade.setImageDrawable(null);
            holder.txtPrice.setText("");
        }

        // The row container and the check frame get the same selected state, so their selector
        // drawables switch together; the else branch resets rows recycled from a selected
        // position.
        if (upgrades.get(position).equals(selectedUpgrade)) {
            holder.frmUpgrade.setSelected(true);
            holder.frmSelected.setSelected(true);
        } else {
            holder.frmUpgrade.setSelected(false);
            holder.frmSelected.setSelected(false);
        }
    }

    /**
     * Keeps the caller's list object and sends no change notification, so the caller must notify
     * the adapter after replacing the list.
     */
    public void setUpgrades(List<Upgrade> upgrades) {
        this.upgrades = upgrades;
    }

    public Upgrade getSelectedUpgrade() {
        return selectedUpgrade;
    }

    /**
     * Does not rebind any rows; the highlight only appears after the next bind or data-change
     * notification.
     */
    public void setSelectedUpgrade(Upgrade selectedUpgrade) {
        this.selectedUpgrade = selectedUpgrade;
    }

    @Override
    public int getItemCount() {
        return upgrades.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtMessage, txtPrice, txtDescription;
        ConstraintLayout frmUpgrade;
        ImageView imgSelected, imgUpgrade;
        FrameLayout frmSelected;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtMessage = itemView.findViewById(R.id.txt_message);
            txtPrice = itemView.findViewById(R.id.txt_price);
            txtDescription = itemView.findViewById(R.id.txt_description);
            frmUpgrade = itemView.findViewById(R.id.frm_upgrade);
            imgSelected = itemView.findViewById(R.id.img_selected);
            imgUpgrade = itemView.findViewById(R.id.img_upgrade);
            frmSelected = itemView.findViewById(R.id.frm_selected);

            frmUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);
                    // getAdapterPosition returns NO_POSITION while the row is being removed or
                    // before a pending data change is laid out; indexing the list with it would
                    // throw.
                    if (position == RecyclerView.NO_POSITION) return;
                    Upgrade selectedUpgrade = upgrades.get(position);
                    // clicking the selected upgrade again deselects it
                    if (selectedUpgrade.equals(UpgradesListAdapter.this.selectedUpgrade)) {
                        UpgradesListAdapter.this.selectedUpgrade = null;
                    } else {
                        UpgradesListAdapter.this.selectedUpgrade = selectedUpgrade;
                    }
                    // Rebinds every row, so the previously highlighted row is cleared as well as
                    // the new one marked.
                    notifyDataSetChanged();
                    // The listener gets the position even when the tap cleared the selection, so
                    // it must read getSelectedUpgrade to tell a select from a deselect.
                    if (mItemClickListener != null) mItemClickListener.onUpgradeClicked(position);
                }
            });

        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(UpgradesListAdapter.OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    // implemented by callers to respond to click events
    public interface OnItemClickListener {
        void onUpgradeClicked(int position);
    }
}
