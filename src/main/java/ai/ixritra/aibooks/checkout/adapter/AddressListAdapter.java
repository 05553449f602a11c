/*
 * Lists the customer's checkout addresses in a RecyclerView, with one extra row after them for
 * adding a new address. getItemViewType tells the two row kinds apart by position. Tapping an
 * address stores it as selectedAddress, rebinds every row so only that one shows as selected, and
 * then tells the listener. setAddresses and setSelectedAddress only store their values, so the
 * caller must refresh the adapter afterwards.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.item.Address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the customer's delivery addresses at checkout. A row is picked by tapping it; a last row
 * adds a new address.
 */
public class AddressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * With three addresses, positions 0 to 2 are TYPE_ADDRESS and position 3 is TYPE_ADD_NEW.
     */
    private static final int TYPE_ADDRESS = 0;
    private static final int TYPE_ADD_NEW = 1;

    private final LayoutInflater mInflater;
    /**
     * Must not be null: getItemCount and getItemViewType call size() on it without a check.
     */
    private List<Address> addresses = new ArrayList<>();
    /**
     * Compared with equals on each bind, so it must be equal to an element of the list to show as
     * selected.
     */
    private Address selectedAddress;
    private OnItemClickListener mItemClickListener;

    public AddressListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        return position < addresses.size() ? TYPE_ADDRESS : TYPE_ADD_NEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD_NEW) {
            View view = mInflater.inflate(R.layout.item_address_add, parent, false);
            view.setOnClickListener(v -> {
                if (mItemClickListener != null) mItemClickListener.onAddNewAddressClicked();
            });
            // The add row has no views to bind, so a plain anonymous holder is enough. Its click
            // handler is set once here because it needs no position.
            return new RecyclerView.ViewHolder(view) { };
        }
        return new ViewHolder(mInflater.inflate(R.layout.item_address_select, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The add row's holder is not a ViewHolder, so it is skipped and addresses.get is never
        // called with the extra position.
        if (!(viewHolder instanceof ViewHolder)) {
            return;
        }
        ViewHolder holder = (ViewHolder) viewHolder;
        Address address = addresses.get(position);
        holder.txtName.setText(address.getName());
        // The second line is added after a comma only when it is present, for example "1 High St,
        // Flat 2" or just "1 High St".
        holder.txtLine1.setText(address.getLine2() == null || address.getLine2().isEmpty()
                ? address.getLine1() : String.format("%s, %s", address.getLine1(), address.getLine2()));
        holder.txtLine2.setText(String.format("%s %s, %s", address.getCity(), address.getPostcode(), address.getCountry()));
        // Relies on Address.equals, so a copy equal to the stored selection also counts as
        // selected.
        boolean selected = address.equals(selectedAddress);
        holder.frmAddress.setSelected(selected);
        holder.frmSelected.setSelected(selected);
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public void setSelectedAddress(Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    @Override
    public int getItemCount() {
        // One more than the number of addresses, for the add row; an empty list still shows that
        // row.
        return addresses.size() + 1;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View frmAddress, frmSelected;
        TextView txtName, txtLine1, txtLine2;

        ViewHolder(View itemView) {
            super(itemView);
            frmAddress = itemView.findViewById(R.id.frm_address);
            frmSelected = itemView.findViewById(R.id.frm_selected);
            txtName = itemView.findViewById(R.id.txt_name);
            txtLine1 = itemView.findViewById(R.id.txt_line_1);
            txtLine2 = itemView.findViewById(R.id.txt_line_2);
            frmAddress.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // A holder whose row has just been removed or is mid-update reports NO_POSITION;
                // ignoring the tap keeps addresses.get from running with minus one.
                if (position == RecyclerView.NO_POSITION) return;
                selectedAddress = addresses.get(position);
                // Rebinds every row so the previously selected row loses its mark, then tells the
                // listener.
                notifyDataSetChanged();
                if (mItemClickListener != null) mItemClickListener.onAddressClicked(position);
            });
        }
    }

    public interface OnItemClickListener {
        void onAddressClicked(int position);

        void onAddNewAddressClicked();
    }
}
