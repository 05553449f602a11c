/*
 * Shows the customer's saved addresses in a RecyclerView, one Address per row. Each row is a
 * horizontal scroll view whose content frame is stretched to the list's width, so the edit and
 * delete buttons sit off screen until the row is swiped sideways. The caller supplies data with
 * setAddresses and events with setOnItemClickListener; neither call notifies the adapter, so the
 * caller refreshes it. Touches and button taps reach the listener with the row's adapter position
 * read at the moment of the event.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.checkout.item.Address;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved addresses. Each row scrolls sideways to reveal its edit and delete buttons.
 */
public class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Starts empty so the list can be counted before setAddresses; setAddresses may also store
     * null, which getItemCount treats as zero rows.
     */
    private List<Address> addresses = new ArrayList<>();
    /**
     * Optional: every callback checks it for null, so events that happen before it is set are
     * dropped.
     */
    private OnItemClickListener listener;

    public AddressListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_address_list, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Address address = addresses.get(position);
        // First and last name are joined by one space.
        holder.txtName.setText(address.getFirstName() + " " + address.getLastName());
        StringBuilder text = new StringBuilder(address.getLine1());
        // The second line is added after a comma only when it is non-null and non-empty, so a
        // blank second line leaves no trailing comma.
        if (address.getLine2() != null && !address.getLine2().isEmpty()) text.append(", ").append(address.getLine2());
        // The text always has three lines: street, then city and postcode, then country. For
        // example, "1 High St" with "Flat 2" becomes "1 High St, Flat 2", a newline, the city and
        // postcode, a newline, and the country.
        text.append("\n").append(address.getCity()).append(" ").append(address.getPostcode())
                .append("\n").append(address.getCountry());
        holder.txtAddress.setText(text.toString());
        // The content frame takes the RecyclerView's width so it fills the visible row and pushes
        // the buttons past the edge. A row not yet attached has no parent, so the display width is
        // used instead.
        holder.frmContent.getLayoutParams().width = ((View) holder.itemView.getParent()) != null
                ? ((View) holder.itemView.getParent()).getWidth() : holder.itemView.getResources().getDisplayMetrics().widthPixels;
        // A recycled row may still be scrolled open from earlier use, so every bind scrolls it
        // back to the start.
        holder.scrHorizontal.scrollTo(0, 0);
        holder.scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is reported. Returning false leaves the event to the scroll
                // view, so the sideways swipe still works.
                if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                    listener.onItemDown(holder.itemView, holder.getAdapterPosition());
                }
                return false;
            }
        });
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onEditClicked(holder.getAdapterPosition());
            }
        });
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onDeleteClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses == null ? 0 : addresses.size();
    }

    /**
     * Looks up the row's views once, when the row is created, so binding does not search the
     * layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final HorizontalScrollView scrHorizontal;
        final View frmContent;
        final TextView txtName, txtAddress, btnEdit, btnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            scrHorizontal = itemView.findViewById(R.id.scrHorizontal);
            frmContent = itemView.findViewById(R.id.frm_content);
            txtName = itemView.findViewById(R.id.txt_name);
            txtAddress = itemView.findViewById(R.id.txt_address);
            btnEdit = itemView.findViewById(R.id.btn_edit);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }

    /**
     * Positions are adapter positions taken when the touch or tap happens, not when the row was
     * bound.
     */
    public interface OnItemClickListener {
        void onDeleteClicked(int position);

        void onEditClicked(int position);

        void onItemDown(View view, int position);
    }
}
