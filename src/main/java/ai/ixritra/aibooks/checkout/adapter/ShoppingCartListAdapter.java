/*
 * Binds cart items into horizontally swipeable rows in one of two fixed modes. Simple-cart mode
 * shows the delete and quantity buttons. Summary mode flattens the card, hides those buttons and
 * shows the service option text. Reorder items load a remote cover preview, and local ixritra
 * items read stored parameters from the media descriptor database to size the cover and split the
 * extra-page cost out of the price. Other products load either a printable cover file or a
 * thumbnail. Each row's scroll view snaps open to reveal the delete icon or snaps shut, and
 * SharedPreferences remembers the last opened position. Quantity changes, deletes and swipes are
 * reported to the listener.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ResourceUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartListAdapter extends RecyclerView.Adapter<ShoppingCartListAdapter.ViewHolder> {

	/**
	 * Mode values passed to the constructor and fixed for the adapter's lifetime.
	 */
	public static final int MODE_SIMPLE_CART = 0;
	public static final int MODE_CART_SUMMARY = 1;

	private static final String TAG = ShoppingCartListAdapter.class.getSimpleName();
	/**
	 * Used as the SharedPreferences file name; its key "cart.previous.position" holds the adapter
	 * position of the last row swiped open.
	 */
	public static final String PREF = ShoppingCartListAdapter.class.getSimpleName();

	private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
	private LayoutInflater mInflater;
	private OnItemClickListener onItemClickListener;
	private Context context;
	private int mode;
	private SharedPreferences preferences;
	private DisplayMetrics displayMetrics;
	private double subtotal, shipping, taxes, discount;

	public ShoppingCartListAdapter(Context context, int mode, OnItemClickListener onItemClickListener) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		this.displayMetrics = context.getResources().getDisplayMetrics();
		this.onItemClickListener = onItemClickListener;
		this.mode = mode;
	}

	@Override
	public ShoppingCartListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.item_shopping_cart_slide, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ShoppingCartListAdapter.ViewHolder holder, final int position) {
		final ShoppingCartItem shoppingCartItem = shoppingCartItems.get(position);
		int cardMinWidth;
		// Because the mode never changes, the summary-only settings below never have to be undone
		// for recycled holders. Example with 1080 px width and density 3: simple mode gives 1080 -
		// 180 = 900 px, and summary mode gives 1080 - 246 = 834 px.
		if (mode == MODE_SIMPLE_CART) {
			cardMinWidth = (int) (displayMetrics.widthPixels - displayMetrics.density * 60);
			holder.ivHide.setVisibility(View.VISIBLE);
		} else {
			cardMinWidth = (int) (displayMetrics.widthPixels - displayMetrics.density * 82);
			holder.ivHide.setVisibility(View.GONE);
			holder.cardCartItem.setElevation(0);
			holder.cardCartItem.setRadius(0);
			// The cast requires the card's parent to be a RelativeLayout; any other parent throws
			// ClassCastException here.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cardCartItem.getLayoutParams();
			params.rightMargin = 0;
			params.leftMargin = 0;
			holder.cardCartItem.setLayoutParams(params);

			holder.ivMinus.setVisibility(View.GONE);
			holder.ivPlus.setVisibility(View.GONE);

			// Both branches set visibility because recycled holders keep the previous row's state.
			if (shoppingCartItem.getOption() != null) {
				holder.txtServiceOption.setVisibility(View.VISIBLE);
				String serviceOption = shoppingCartItem.getOption();
				holder.txtServiceOption.setText(serviceOption);
				holder.txtServiceOption.setText(shoppingCartItem.getOption());
			} else {
				holder.txtServiceOption.setVisibility(View.INVISIBLE);
			}
		}

		holder.frmShoppingCartItem.setMinWidth(cardMinWidth);

		PrintProject printProject = shoppingCartItem.getPrintProject();
		// Assumes every cart item has a print project with a product; a null in either throws
		// here.
		holder.txtName.setText(printProject.getProduct().getName());

		// Reorder rows and non-ixritra rows overwrite this with getDisplayQuantity(). Only local
		// ixritra rows keep getQuantity().
		holder.txtQuantityValue.setText(String.format("%d", shoppingCartItem.getQuantity()));
		// The full cart-item price is the default; the local ixritra branch replaces it with the
		// price minus the extra-page cost.
		holder.txtPrice.setText(ProductUtils.formatPriceWithCurrency(shoppingCartItem.getOcCartItem().getPrice().floatValue()));
		// Scale and the 100 dp square size are reset on every bind because the branches below
		// shrink to 0.85 and change dimensions, and a recycled holder would otherwise keep the
		// previous row's sizes.
		holder.coverImage.setScaleX(1);
		holder.coverImage.setScaleY(1);
		holder.coverImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
				holder.itemView.getContext().getResources().getDisplayMetrics());
		holder.coverImage.getLayoutParams().height = holder.coverImage.getLayoutParams().width;

		// Reorder rows load a remote cover preview and show the display quantity. No local
		// ixritra lookup happens for them.
		if (shoppingCartItem.getState() == ShoppingCartItem.State.REORDER_ITEM) {

			try {
				Log.i(TAG, "onBindViewHolder: printType: " + printProject.getProduct().getPrintType());
				// Fits the cover into the square by its aspect ratio. Example: with a 300 px box,
				// ratio 0.75 gives width 225 and ratio 1.5 gives height 200. In both cases the
				// card stays max(…) = 300 px square.
				if (ProductUtils.isIxriTra(printProject.getProduct())) {
					float coverAspectRatio = ProductUtils.getCoverAspectRatio(context, printProject.getProduct());
					Log.i(TAG, "onBindViewHolder: coverAspectRatio: "+coverAspectRatio);
					holder.coverImage.setScaleX(.85f);
					holder.coverImage.setScaleY(.85f);
					if (coverAspectRatio < 1) { // Portrait
						holder.coverImage.getLayoutParams().width = (int) (holder.coverImage.getLayoutParams().height * coverAspectRatio);
					} else if (coverAspectRatio > 1) { // Landscape
						holder.coverImage.getLayoutParams().height = (int) (holder.coverImage.getLayoutParams().width / coverAspectRatio);
					} else { // Square
						holder.coverImage.getLayoutParams().height = holder.coverImage.getLayoutParams().width;
					}
					holder.cardImg.getLayoutParams().width = Math.max(holder.coverImage.getLayoutParams().width,
							holder.coverImage.getLayoutParams().height);
					holder.cardImg.getLayoutParams().height = holder.cardImg.getLayoutParams().width;
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}

			holder.txtQuantityValue.setText(String.format("%d", shoppingCartItem.getDisplayQuantity()));
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.coverImageBg.setVisibility(View.VISIBLE);
			holder.txtExtraPages.setVisibility(View.GONE);
			holder.txtExtraPagesPrice.setVisibility(View.GONE);
			// Reorder rows load the cover from the item's remote preview URL.
			Glide.with(context).load(shoppingCartItem.getCoverPreviewURL()).centerCrop().into(holder.coverImage);

		} else {
			if (ProductUtils.isIxriTra(printProject.getProduct())) {

				holder.coverImage.setScaleX(.85f);
				holder.coverImage.setScaleY(.85f);
				holder.coverImage.setVisibility(View.VISIBLE);
				holder.coverImageBg.setVisibility(View.GONE);
				holder.pageSpreadCover.setVisibility(View.GONE);
				CollectionMediaDescriptorDatabase.IxriTra ixriTra;
				// Looks up the local descriptor by the project's ixritra id. A null result means
				// there is no local record, so the extras are hidden and any previous image is
				// cleared.
				ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, printProject.getIxritraId());
				if (ixriTra != null) {
					try {
						// Same portrait, landscape and square sizing as the reorder branch, but
						// the ratio comes from the stored parameters.
						if (ixriTra.getIxriTraParameters().getCoverAspectRatio() < 1) { // Portrait
							holder.coverImage.getLayoutParams().width = (int) (holder.coverImage.getLayoutParams().height * ixriTra.getIxriTraParameters().getCoverAspectRatio());
						} else if (ixriTra.getIxriTraParameters().getCoverAspectRatio() > 1) { // Landscape
							holder.coverImage.getLayoutParams().height = (int) (holder.coverImage.getLayoutParams().width / ixriTra.getIxriTraParameters().getCoverAspectRatio());
						} else { // Square
							holder.coverImage.getLayoutParams().height = holder.coverImage.getLayoutParams().width;
						}
						holder.cardImg.getLayoutParams().width = Math.max(holder.coverImage.getLayoutParams().width,
								holder.coverImage.getLayoutParams().height);
						holder.cardImg.getLayoutParams().height = holder.cardImg.getLayoutParams().width;
					} catch (Throwable t) {
						t.printStackTrace();
					}

					holder.pageSpreadCover.setTag(ixriTra);
					holder.pageViewBuilderCover.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);
					// A failure to resolve the template colour is logged and the builder keeps
					// whatever background it had.
					try {
						int templateBackgroundColor = TemplateUtil.getCoverBackgroundColor(context, ixriTra.getCoverTemplate());
						holder.pageViewBuilderCover.setBackgroundColor(templateBackgroundColor);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Example: a price of 30.00 with 4 extra pages at 1.50 gives extras of 6.00
					// and a shown base price of 24.00. The extras line reads "x 4" beside 6.00.
					int extraPage = shoppingCartItem.getOcCartItem().getExtraPage();
					float extrasPrice = extraPage * shoppingCartItem.getOcCartItem().getExtraCostPerPage().floatValue();
					float productPrice = shoppingCartItem.getOcCartItem().getPrice().floatValue() - extrasPrice;
					holder.txtPrice.setText(ProductUtils.formatPriceWithCurrency(productPrice));

					String txtAdditionalPage = String.format("%s x %d", context.getString(R.string.txt_extra_pages), extraPage);
					holder.txtExtraPages.setText(txtAdditionalPage);
					holder.txtExtraPagesPrice.setText(ProductUtils.formatPriceWithCurrency(extrasPrice));

					// The extras lines are built for every local ixritra row but shown only when
					// there is at least one extra page.
					if (extraPage > 0) {
						holder.txtExtraPages.setVisibility(View.VISIBLE);
						holder.txtExtraPagesPrice.setVisibility(View.VISIBLE);
					} else {
						holder.txtExtraPages.setVisibility(View.GONE);
						holder.txtExtraPagesPrice.setVisibility(View.GONE);
					}

					// Memory and disk caching are skipped so a cover file rewritten at the same
					// path is reloaded instead of being served from Glide's caches.
					Glide.with(context).load(printProject.getCoverFilePath(context)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(holder.coverImage);
				} else {
					holder.txtExtraPages.setVisibility(View.GONE);
					holder.txtExtraPagesPrice.setVisibility(View.GONE);
					// Clearing cancels any pending load and removes the image a recycled holder
					// may still show.
					Glide.with(context).clear(holder.coverImage);
				}
			} else {
				// Non-ixritra rows show the display quantity, replacing the getQuantity value set
				// above.
				holder.txtQuantityValue.setText(String.format("%d", shoppingCartItem.getDisplayQuantity()));
				holder.coverImage.setVisibility(View.VISIBLE);
				holder.coverImageBg.setVisibility(View.VISIBLE);
				holder.pageSpreadCover.setVisibility(View.GONE);
				holder.txtExtraPages.setVisibility(View.GONE);
				holder.txtExtraPagesPrice.setVisibility(View.GONE);
				Product product = printProject.getProduct();

				// Printable products load their generated cover file. Others load the remote
				// thumbnail, using as placeholder the resource id looked up from the same
				// thumbnail name.
				if (product.getSpecifications().isPrintable()) {
					Glide.with(holder.coverImage).load(printProject.getCoverFilePath(context)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(holder.coverImage);
				} else {
					Glide.with(holder.coverImage).load(ProductUtils.getBaseURL() + product.getThumbnail()).placeholder(ResourceUtils.getResourceId(context, product.getThumbnail())).centerCrop().into(holder.coverImage);
				}
			}
		}

		// The listener is reattached on every bind so it captures this row's holder, and it
		// returns false so the scroll view still handles the drag itself.
		holder.scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The default of -1 means no row has been opened yet, so the first drag on any
					// row is reported. After that, only a drag on a row other than the last opened
					// one is reported.
					int previousPosition = preferences.getInt("cart.previous.position", -1);
					Log.i(TAG, "onTouch: DOWN previousPosition: " + previousPosition + ", getAdapterPosition(): " + holder.getAdapterPosition());
					if (previousPosition != holder.getAdapterPosition() && onItemClickListener != null) {
						onItemClickListener.onItemDown(v, holder.getAdapterPosition());
					}
				}

				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					Log.i(TAG, "onTouch: UP");
					// The snap threshold is half the delete icon's width. Example with a 120 px
					// icon at density 3: a scroll of 50 px snaps shut, and 80 px snaps open to 120
					// + 60 = 180 px.
					if (holder.scrHorizontal.getScrollX() < holder.ivHide.getWidth() / 2) {
						// Posted so the scroll starts after the current touch event has been
						// handled.
						holder.scrHorizontal.post(new Runnable() {
							@Override
							public void run() {
								holder.scrHorizontal.smoothScrollTo(0, 0);
							}
						});
					} else {
						holder.scrHorizontal.post(new Runnable() {
							@Override
							public void run() {
								holder.scrHorizontal.smoothScrollTo(holder.ivHide.getWidth() + (int) (displayMetrics.density * 20), 0);
								// Only opening a row records its position; closing leaves the
								// stored position unchanged.
								preferences.edit().putInt("cart.previous.position", holder.getAdapterPosition()).apply();
							}
						});
					}
				}
				return false;
			}
		});

		holder.ivHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick: delete");
				if (onItemClickListener != null) {
					// Reads the adapter position at click time, because the bound position may be
					// stale after insertions or removals.
					onItemClickListener.onDeleteClick(v, holder.getAdapterPosition());
				}
			}
		});

		holder.ivMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick: Minus");
				// Quantity never drops below 1 through this button; at 1, pressing minus swipes
				// the row open to reveal delete instead.
				if (shoppingCartItem.getQuantity() > 1) {
					shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() - 1);
					// Rebinding refreshes the quantity text, and the listener is told so it can
					// react to the changed item.
					notifyItemChanged(holder.getAdapterPosition());
					if (onItemClickListener != null) {
						onItemClickListener.onQuantityChanged(v, holder.getAdapterPosition());
					}
					holder.scrHorizontal.post(new Runnable() {
						@Override
						public void run() {
							holder.scrHorizontal.smoothScrollTo(0, 0);
						}
					});
				} else {
					holder.scrHorizontal.post(new Runnable() {
						@Override
						public void run() {
							holder.scrHorizontal.smoothScrollTo(holder.ivHide.getWidth() + (int) (displayMetrics.density * 20), 0);
							preferences.edit().putInt("cart.previous.position", holder.getAdapterPosition()).apply();
						}
					});
				}
			}
		});

		holder.ivPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick: Plus");
				// There is no upper bound on quantity here.
				shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() + 1);
				notifyItemChanged(holder.getAdapterPosition());

				if (onItemClickListener != null) {
					onItemClickListener.onQuantityChanged(v, holder.getAdapterPosition());
				}
				holder.scrHorizontal.post(new Runnable() {
					@Override
					public void run() {
						holder.scrHorizontal.smoothScrollTo(0, 0);
					}
				});
			}
		});

	}

	/**
	 * Stores the reference without notifying, so the caller must refresh the RecyclerView.
	 */
	public void setShoppingCartItems(List<ShoppingCartItem> shoppingCartItems) {
		this.shoppingCartItems = shoppingCartItems;
	}

	public void setSubtotal(double subtotal) {
		this.subtotal = subtotal;
	}

	public void setShipping(double shipping) {
		this.shipping = shipping;
	}

	public void setTaxes(double taxes) {
		this.taxes = taxes;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	@Override
	public int getItemCount() {
		return shoppingCartItems.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView txtItemPrice, txtName, txtPrice, txtQuantity, txtQuantityValue, txtMakeAnother, txtServiceOption, txtExtraPages, txtExtraPagesPrice, txtSubtotal, txtShipping, txtTaxes, txtDiscount;
		ImageView coverImage, coverImageBg, ivHide, ivPlus, ivMinus;
		CardView cardImg;
		ConstraintLayout frmShoppingCartBottom, frmShoppingCartItem, frmShoppingCartBack, pageSpreadCover;
		PageViewBuilder pageViewBuilderCover;
		HorizontalScrollView scrHorizontal;
		CardView cardCartItem;

		/**
		 * Views are looked up once per holder, and the PageViewBuilder wraps the cover-spread
		 * container for reuse across binds.
		 */
		ViewHolder(View itemView) {
			super(itemView);

			txtName = itemView.findViewById(R.id.txt_name);
			txtPrice = itemView.findViewById(R.id.txt_price);
			txtQuantity = itemView.findViewById(R.id.txt_quantity);
			// The quantity value comes from R.id.txtQuantity, while txtQuantity above uses the
			// different id txt_quantity.
			txtQuantityValue = itemView.findViewById(R.id.txtQuantity);
			txtMakeAnother = itemView.findViewById(R.id.txt_make_another);
			txtServiceOption = itemView.findViewById(R.id.txt_service_option);
			txtExtraPages = itemView.findViewById(R.id.txt_extra_pages);
			txtExtraPagesPrice = itemView.findViewById(R.id.txt_extra_pages_price);

			coverImage = itemView.findViewById(R.id.coverImage);
			coverImageBg = itemView.findViewById(R.id.coverImageBg);
			ivHide = itemView.findViewById(R.id.ivHide);
			ivPlus = itemView.findViewById(R.id.ivPlus);
			ivMinus = itemView.findViewById(R.id.ivMinus);

			cardImg = itemView.findViewById(R.id.img);
			frmShoppingCartBottom = itemView.findViewById(R.id.frm_shopping_cart_bottom);
			frmShoppingCartItem = itemView.findViewById(R.id.frm_shopping_cart_item);
			frmShoppingCartBack = itemView.findViewById(R.id.frm_shopping_cart_back);

			pageSpreadCover = itemView.findViewById(R.id.frmPageSpreadCover);

			pageViewBuilderCover = new PageViewBuilder(pageSpreadCover);

			scrHorizontal = itemView.findViewById(R.id.scrHorizontal);
			cardCartItem = itemView.findViewById(R.id.card_view_cart);

			txtSubtotal = itemView.findViewById(R.id.txt_subtotal_value);
			txtShipping = itemView.findViewById(R.id.txt_shipping_fee_value);
			txtTaxes = itemView.findViewById(R.id.txt_taxes_value);
			txtDiscount = itemView.findViewById(R.id.txt_discount_value);

		}

		@Override
		public void onClick(View view) {
			Log.i(TAG, "onClick: ");
		}
	}

	/**
	 * Positions are adapter positions at event time, and quantity changes have already been
	 * applied to the item before onQuantityChanged runs.
	 */
	public interface OnItemClickListener {
		void onDeleteClick(View view, int position);

		void onItemDown(View view, int position);

		void onQuantityChanged(View view, int position);
	}

}
