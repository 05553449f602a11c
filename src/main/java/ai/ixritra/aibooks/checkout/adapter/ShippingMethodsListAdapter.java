/*
 * Shows shipping methods as selectable rows, each with a name, a price or a free label, an icon, a
 * delivery-date line and an optional tag. The caller supplies the list and the current selection
 * through setters, and neither setter notifies the RecyclerView, so the caller must refresh
 * afterwards. onBindViewHolder compares each row's method with the stored selection using equals
 * to set its selected state. Tapping a row makes its method the selection, redraws all rows so
 * only that one looks selected, and then passes the position to the registered listener.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.opencart.item.ShippingMethod;
import ai.ixritra.aibooks.products.ProductUtils;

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

public class ShippingMethodsListAdapter extends RecyclerView.Adapter<ShippingMethodsListAdapter.ViewHolder> {

	private static final String TAG = ShippingMethodsListAdapter.class.getSimpleName();

	/**
	 * Starts empty so getItemCount returns 0 before setShippingMethods runs; the setter stores the
	 * caller's list reference, so later changes to that list appear on the next refresh.
	 */
	private List<ShippingMethod> shippingMethods = new ArrayList<>();
	private LayoutInflater mInflater;
	private OnItemClickListener mItemClickListener;
	private Context context;
	/**
	 * Matched with equals against each row's method; while null, no row is drawn as selected.
	 */
	private ShippingMethod selectedShippingMethod;

	public ShippingMethodsListAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public ShippingMethodsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.item_shipping_method_list, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ShippingMethodsListAdapter.ViewHolder holder, final int position) {
		ShippingMethod shippingMethod = shippingMethods.get(position);
		holder.txtName.setText(shippingMethod.getName());

		// A value of zero or less shows the free label, so a value of 0 reads as free while 4.5 is
		// formatted as a currency price.
		if (shippingMethod.getValue() > 0) {
			holder.txtPrice.setText(ProductUtils.formatPriceWithCurrency(shippingMethod.getValue().floatValue()));
		} else {
			holder.txtPrice.setText(R.string.txt_big_free);
		}

		// The row frame and its indicator frame always take the same state, and both branches set
		// it because recycled holders keep the previous row's state.
		if (shippingMethods.get(position).equals(selectedShippingMethod)) {
			holder.frmShippingMethod.setSelected(true);
			holder.frmSelected.setSelected(true);
		} else {
			holder.frmShippingMethod.setSelected(false);
			holder.frmSelected.setSelected(false);
		}

		// The icon is a relative path appended to the shared base URL.
		Glide.with(holder.img).load(ProductUtils.getBaseURL() + shippingMethod.getIcon()).centerCrop().into(holder.img);

		// The resource is a format string whose placeholder is filled with the method's delivery
		// date.
		String txtYourItemsWillArrive = context.getString(R.string.txt_your_items_will_arrive_on_);
		txtYourItemsWillArrive = String.format(txtYourItemsWillArrive, shippingMethod.getDeliveryDate());

		holder.txtDescription.setText(txtYourItemsWillArrive);
		if (shippingMethod.getTag() != null && shippingMethod.getTag().length() > 0) {
			holder.txtTag.setText(shippingMethod.getTag());
			holder.txtTag.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the tag's space, so untagged rows keep the same layout as tagged
			// ones.
			holder.txtTag.setVisibility(View.INVISIBLE);
		}
	}

	public void setShippingMethods(List<ShippingMethod> shippingMethods) {
		this.shippingMethods = shippingMethods;
	}

	public void setSelectedShippingMethod(ShippingMethod selectedShippingMethod) {
		this.selectedShippingMethod = selectedShippingMethod;
	}

	@Override
	public int getItemCount() {
		return shippingMethods.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView txtName, txtPrice, txtTag, txtDescription;
		ImageView imgSelected, img;
		ConstraintLayout frmShippingMethod;
		FrameLayout frmSelected;


		ViewHolder(View itemView) {
			super(itemView);
			txtName = itemView.findViewById(R.id.txt_name);
			txtPrice = itemView.findViewById(R.id.txt_price);
			txtTag = itemView.findViewById(R.id.txt_tag);
			txtDescription = itemView.findViewById(R.id.txt_description);
			imgSelected = itemView.findViewById(R.id.img_selected);
			img = itemView.findViewById(R.id.img);
			frmShippingMethod = itemView.findViewById(R.id.frm_shipping_method);
			frmSelected = itemView.findViewById(R.id.frm_selected);
			// Only the shipping-method frame reacts to taps, not the whole item view.
			frmShippingMethod.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = getAdapterPosition();
					Log.i(TAG, "onClick: position = " + position);
					// NO_POSITION occurs while the holder is detached or its position is still
					// pending, so the click is ignored.
					if (position == RecyclerView.NO_POSITION) {
						return;
					}

					selectedShippingMethod = shippingMethods.get(position);
					// A full refresh is needed because the previously selected row, anywhere in
					// the list, must lose its selected state.
					notifyDataSetChanged();
					if (mItemClickListener != null) {
						mItemClickListener.onDeliveryMethodClicked(position);
					}
				}
			});
		}

		@Override
		public void onClick(View view) {
			Log.i(TAG, "onClick: ");
		}
	}

	public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
		this.mItemClickListener = ItemClickListener;
	}

	/**
	 * Receives the adapter position of a tapped row after the adapter has already updated its own
	 * selection.
	 */
	public interface OnItemClickListener {
		void onDeliveryMethodClicked(int position);
	}

}
