/*
 * Lists pick-up stores in a RecyclerView and keeps one chosen Store. Each row shows the store's
 * name, distance and address. The opening hours for each day of the week are shown only in the
 * selected row. Tapping a row's address area makes that Store the selection and rebinds all rows,
 * so the hours panel opens on the new row and closes on the old one. The position is then passed
 * to the OnItemClickListener. The host supplies stores through setPickUpLocations and may preset
 * the selection with setSelectedPickUpLocation; both setters only store their value.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.opencart.item.Store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class PickUpListAdapter extends RecyclerView.Adapter<PickUpListAdapter.ViewHolder> {

    private static final String TAG = PickUpListAdapter.class.getSimpleName();
    private OnItemClickListener mItemClickListener;
    /**
     * Starts empty, so getItemCount returns 0 until setPickUpLocations is called.
     */
    private List<Store> pickUpLocations = new ArrayList<>();
    /**
     * Null selects no row, which leaves every hours panel collapsed; rows are matched against it
     * with equals.
     */
    private Store selectedPickUpLocation;
    private LayoutInflater mInflater;
    private Context context;

    public PickUpListAdapter(final Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public PickUpListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = mInflater.inflate(R.layout.item_pick_up_list, parent, false);
        return new PickUpListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PickUpListAdapter.ViewHolder holder, final int position) {
        final Store store = pickUpLocations.get(position);
        holder.txtName.setText(store.getName());
        // Builds the distance text, e.g. a distance of 2.5 with unit km gives "(2.5 km away)". Any
        // null value prints as "null".
        holder.txtDistance.setText(String.format("(%s %s away)", store.getDistance(), store.getDistanceUnit()));
        // Always joins both address lines with a comma, so an empty second line gives text such as
        // "12 Main St, ".
        holder.txtLine1.setText(String.format("%s, %s", store.getAddress1(), store.getAddress2()));
        holder.txtLine2.setText(store.getCity());
        // Each day line puts the day name from string resources before the store's hours, e.g. a
        // label "Monday" and hours "9-5" give "Monday: 9-5".
        holder.txtMonday.setText(String.format("%s: %s", context.getString(R.string.txt_monday), store.getMonday()));
        holder.txtTuesday.setText(String.format("%s: %s", context.getString(R.string.txt_tuesday), store.getTuesday()));
        holder.txtWednesday.setText(String.format("%s: %s", context.getString(R.string.txt_wednesday), store.getWednesday()));
        holder.txtThursday.setText(String.format("%s: %s", context.getString(R.string.txt_thursday), store.getThursday()));
        holder.txtFriday.setText(String.format("%s: %s", context.getString(R.string.txt_friday), store.getFriday()));
        holder.txtSaturday.setText(String.format("%s: %s", context.getString(R.string.txt_saturday), store.getSaturday()));
        holder.txtSunday.setText(String.format("%s: %s", context.getString(R.string.txt_sunday), store.getSunday()));

        // The hours panel is collapsed with GONE, not INVISIBLE, so unselected rows take only the
        // height of their address part. All three views are reset in each branch because holders
        // are recycled.
        if (pickUpLocations.get(position).equals(selectedPickUpLocation)) {
            holder.frmAddress.setSelected(true);
            holder.frmSelected.setSelected(true);
            holder.frmOpenHours.setVisibility(View.VISIBLE);
        } else {
            holder.frmAddress.setSelected(false);
            holder.frmSelected.setSelected(false);
            holder.frmOpenHours.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the caller's list reference without copying or notifying, so a refresh has to follow.
     */
    public void setPickUpLocations(final List<Store> pickUpLocations) {
        this.pickUpLocations = pickUpLocations;
    }

    /**
     * Only stores the value; rows reflect it on their next bind.
     */
    public void setSelectedPickUpLocation(final Store selectedPickUpLocation) {
        this.selectedPickUpLocation = selectedPickUpLocation;
    }

    @Override
    public int getItemCount() {
        return pickUpLocations.size();
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Holds the views of one row, looked up once when the holder is created and reused on every
     * later bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtName;
        TextView txtDistance;
        TextView txtLine1;
        TextView txtLine2;
        ConstraintLayout frmAddress;
        ImageView imgSelected;
        FrameLayout frmSelected;
        LinearLayout frmOpenHours;
        TextView txtTuesday;
        TextView txtMonday;
        TextView txtWednesday;
        TextView txtThursday;
        TextView txtFriday;
        TextView txtSaturday;
        TextView txtSunday;

        ViewHolder(final View itemView) {
            super(itemView);
            this.txtName = itemView.findViewById(R.id.txt_name);
            this.txtDistance = itemView.findViewById(R.id.txt_distance);
            this.txtLine1 = itemView.findViewById(R.id.txt_line_1);
            this.txtLine2 = itemView.findViewById(R.id.txt_line_2);
            this.frmAddress = itemView.findViewById(R.id.frm_address);
            this.imgSelected = itemView.findViewById(R.id.img_selected);
            this.frmSelected = itemView.findViewById(R.id.frm_selected);
            this.frmOpenHours = itemView.findViewById(R.id.frm_open_hours);
            this.txtTuesday = itemView.findViewById(R.id.txt_tuesday);
            this.txtMonday = itemView.findViewById(R.id.txt_monday);
            this.txtWednesday = itemView.findViewById(R.id.txt_wednesday);
            this.txtThursday = itemView.findViewById(R.id.txt_thursday);
            this.txtFriday = itemView.findViewById(R.id.txt_friday);
            this.txtSaturday = itemView.findViewById(R.id.txt_saturday);
            this.txtSunday = itemView.findViewById(R.id.txt_sunday);
            frmAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // NO_POSITION means the row is being removed or the data changed before
                    // layout, so the tap is ignored.
                    final int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The selection is set before the rebind so that onBindViewHolder sees it. The
                    // rebind runs before the listener, so the host already sees the expanded row
                    // in its callback.
                    selectedPickUpLocation = pickUpLocations.get(position);
                    notifyDataSetChanged();
                    if (mItemClickListener != null) {
                        mItemClickListener.onAddressClicked(position);
                    }
                }
            });
        }

        /**
         * Unlike the frmAddress handler, this does not change the selection and forwards the
         * position without checking for NO_POSITION.
         */
        @Override
        public void onClick(final View view) {
            Log.i(TAG, "onClick: ");
            if (mItemClickListener != null) {
                mItemClickListener.onAddressClicked(getAdapterPosition());
            }
        }
    }

    /**
     * Receives the adapter position of the tapped store; the host maps it back to its own list.
     */
    public interface OnItemClickListener {
        void onAddressClicked(int position);
    }
}
