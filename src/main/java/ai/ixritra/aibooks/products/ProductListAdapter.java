/*
 * Binds a list of ProductSelectionItem objects to RecyclerView rows, with a display style string
 * choosing the layout and which elements show. Callers set the items and the selected index and
 * then call notifyDataSetChanged. Each bind fills in the name, description and price, adds
 * optional coloured and struck-through spans to the display price, loads a thumbnail with Glide
 * unless the style hides images, and marks the row at selectedIndex. Row taps go from the
 * ViewHolder to the registered OnItemClickListener for enabled items only; the listener decides
 * whether the selection changes.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.DisplayPrice;
import ai.ixritra.aibooks.products.item.PriceColor;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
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

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {
    private static final String TAG = ProductListAdapter.class.getSimpleName();

    private List<ProductSelectionItem> productSelectionItems = new ArrayList<>();
    /**
     * This is the default style. Only "listWithHero" gets a different layout; "listWithTextOnly"
     * and "swipe" change only what is shown at bind time.
     */
    private String displayStyle = "listWithThumbnail";

    private LayoutInflater mInflater;
    /**
     * Starts at 0, so row 0 is highlighted until setSelectedIndex is called. The value is not
     * range-checked, so an index past the end leaves no row selected.
     */
    private int selectedIndex;

    public ProductListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    public ProductListAdapter(Context context, String displayStyle) {
        this.mInflater = LayoutInflater.from(context);
        this.displayStyle = displayStyle;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // displayStyle must be non-null, because equals is called on it here and again in
        // onBindViewHolder.
        if (displayStyle.equals("listWithThumbnail")) {
            view = mInflater.inflate(R.layout.product_list_item_with_thumb, parent, false);
        } else if (displayStyle.equals("listWithTextOnly")) {
            view = mInflater.inflate(R.layout.product_list_item_with_thumb, parent, false);
        } else if (displayStyle.equals("listWithHero")) {
            view = mInflater.inflate(R.layout.product_list_item_with_hero, parent, false);
        } else if (displayStyle.equals("fullCarousel")) {
            view = mInflater.inflate(R.layout.product_list_item_with_thumb, parent, false);
        } else if (displayStyle.equals("swipe")) {
            view = mInflater.inflate(R.layout.product_list_item_with_thumb, parent, false);
        } else {
            // default
            view = mInflater.inflate(R.layout.product_list_item_with_thumb, parent, false);
        }


        return new ViewHolder(view);
    }

    // binds the data to textviews in each cell
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ProductSelectionItem item = productSelectionItems.get(position);

        holder.txtName.setText(item.getName());
        holder.txtDescription.setText(item.getDescription());
        // The plain price is set first. It is replaced below by a styled copy when a display price
        // exists.
        holder.txtPrice.setText(item.getPrice());

        if (item.getDisplayPrice()!=null) {
          DisplayPrice displayPrice = item.getDisplayPrice();
          String value = displayPrice.getValue();

          // Spans are placed with indexOf, so only the first occurrence of each string is styled.
          // For example, with value "€10 €8" and strikethrough "€10", indexOf gives 0 and the span
          // covers characters 0 to 3.
          SpannableString spannableString = new SpannableString(value);

          if (displayPrice.getColors()!=null) {
            for (PriceColor priceColor: displayPrice.getColors()) {
              for (String s: priceColor.getValues()) {
                if (value.contains(s)) {
                  // Color.parseColor accepts forms such as "#RRGGBB". It throws
                  // IllegalArgumentException for a colour string it cannot parse.
                  ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor(priceColor.getColor()));
                  spannableString.setSpan(fcs, value.indexOf(s), value.indexOf(s) + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
              }
            }
          }

          if (displayPrice.getStrikethrough()!=null) {
            for (String s: displayPrice.getStrikethrough()) {
              if (value.contains(s)) {
                spannableString.setSpan(new StrikethroughSpan(), value.indexOf(s), value.indexOf(s) + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }
          }
          holder.txtPrice.setText(spannableString);

          if (item.getDescription().isEmpty()) {
            holder.txtDescription.setVisibility(View.GONE);
          } else {
            holder.txtDescription.setVisibility(View.VISIBLE);
          }
        }

        // Text-only styles hide both the cover image and the tag. Because rows are recycled, every
        // other style must set them back to visible.
        if (displayStyle.equals("listWithTextOnly") || displayStyle.equals("swipe")) {
            holder.imgCover.setVisibility(View.GONE);

            if (item.getDescription().isEmpty()) {
              holder.txtDescription.setVisibility(View.GONE);
            } else {
              holder.txtDescription.setVisibility(View.VISIBLE);
            }

            holder.txtTag.setVisibility(View.GONE);
        } else {
            holder.imgCover.setVisibility(View.VISIBLE);
            String base_url = ProductUtils.getBaseURL();
            // The image is loaded from the base URL plus the thumbnail path. A drawable resource
            // looked up by the same thumbnail name is used as the placeholder while the image
            // loads.
            Glide.with(holder.imgCover)
                .load(base_url + item.getThumbnail())
                .placeholder(ResourceUtils.getResourceId(mInflater.getContext(), item.getThumbnail()))
                .centerCrop()
                .into(holder.imgCover);

            if (item.getDescription().isEmpty()) {
              holder.txtDescription.setVisibility(View.GONE);
            } else {
              holder.txtDescription.setVisibility(View.VISIBLE);
            }
            // The tag shows only when it is non-null and non-empty.
            if (item.getTag()!=null) {
                holder.txtTag.setText(item.getTag());
                if (item.getTag().isEmpty()) {
                    holder.txtTag.setVisibility(View.GONE);
                } else {
                    holder.txtTag.setVisibility(View.VISIBLE);
                }
            } else {
                holder.txtTag.setVisibility(View.GONE);
            }
        }

        // A disabled row is drawn at half opacity and is never marked selected, even when it sits
        // at selectedIndex.
        if (item.isDisabled()) {
          holder.frmCover.setAlpha(0.5f);
          holder.frmCover.setSelected(false);
          holder.frmSelected.setSelected(false);
        } else {
          holder.frmCover.setAlpha(1.0f);
          holder.frmCover.setSelected(position == selectedIndex);
          holder.frmSelected.setSelected(position == selectedIndex);
        }
    }

    public void setSelectedIndex(int selected) {
        this.selectedIndex = selected;
    }

    /**
     * Stores the caller's list itself, not a copy. Changes to that list appear only after the
     * caller calls notifyDataSetChanged.
     */
    public void setProductSelectionItems(List<ProductSelectionItem> productSelectionItems) {
        this.productSelectionItems = productSelectionItems;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return productSelectionItems.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder  {
        TextView txtName;
        TextView txtDescription;
        TextView txtPrice;
        FrameLayout frmSelected;

        TextView txtTag;
        ImageView imgCover;
        ConstraintLayout frmCover;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtDescription = itemView.findViewById(R.id.txt_description);
            txtPrice = itemView.findViewById(R.id.txt_price);
            frmSelected = itemView.findViewById(R.id.frm_selected);

            txtTag = itemView.findViewById(R.id.txt_tag);
            imgCover = itemView.findViewById(R.id.img_cover);
            frmCover = itemView.findViewById(R.id.frm_product);
            frmCover.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // While a layout is pending this can be RecyclerView.NO_POSITION (-1). In that
                    // case get throws, and the catch below logs the error.
                    int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = "+position);
                    // All rows are redrawn before the listener runs. PricePackSelectionFragment's
                    // listener redraws again after it updates selectedIndex.
                    notifyDataSetChanged();
                    if (mItemClickListener!=null) {
                      try {
                        ProductSelectionItem item = productSelectionItems.get(position);
                        // Taps on disabled rows are ignored, so a tap can never select them.
                        if (!item.isDisabled()) {
                          mItemClickListener.onItemClicked(position);
                        }
                      }catch (Exception e) {
                        Log.i(TAG, "onClick: error = "+e.getMessage());
                      }
                    }
                }
            });
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    // notified when an enabled item is clicked
    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * This is null until setOnItemClickListener is called. Until then a tap only redraws the list.
     */
    private OnItemClickListener mItemClickListener;

}
