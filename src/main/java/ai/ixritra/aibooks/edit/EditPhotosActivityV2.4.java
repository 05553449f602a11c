package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV2;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

	private static final String TAG = EditPhotosActivityV2.class.getSimpleName();

	private ViewPager viewPager;
	private EditPhotosAdapter photosAdapter;
	private ShortlistedPhotosAdapter shortlistedPhotosAdapter;
	private RecyclerView rvShortlistedPhotos;

	private List<PrintItem> printItems = new ArrayList<>();
	private List<ShortListedPhoto> shortListedPhotos = new ArrayList<>();
	private int requestCode;

	private PrintProject project;
	private Product product;
	private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
	private GetTemplateResponse templateResponse;
	private int currentItem;

	private RelativeLayout frmQuantity;
	private TextView txtQuantity;
	private ImageView ivDelete;
	private Button btnNext;

	private WeakReference<TextView> txt_title;

	private ViewPager viewPagerProductFamily;
	private ConstraintLayout tabOptions;

	private boolean isCoverOnly = false;
	private Handler lowResolutionWarningHandler = new Handler();
	private Runnable lowResolutionWarningRunnable = new Runnable() {
		@Override
		public void run() {
			if(getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
				getTvLowResolutionWarning().setVisibility(View.GONE);
			}
		}
	};

	private void hideLowResolutionWarningMessage() {
		Log.i(TAG, "hideLowResolutionWarningMessage+");
		if(getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
			getTvLowResolutionWarning().setVisibility(View.GONE);
		}
		// Also cancels the pending timed hide so the runnable does not fire later.
		lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
	}

	/**
	 * Marks a shortlist entry selected when a print item shares its path. In modes 4000 and 4002
	 * no entry is ever marked selected.
	 */
	private void updateShortlistedSelection() {
		for(ShortListedPhoto shortListedPhoto : shortListedPhotos) {
			boolean selected = false;
			for(PrintItem printItem : printItems) {
				if(shortListedPhoto.getPath().equals(printItem.getPath())) {
					if (requestCode != 4000 && requestCode != 4002) {
						selected = true;
						break;
					}
				}
			}
			shortListedPhoto.setSelected(selected);
		}

		shortlistedPhotosAdapter.notifyDataSetChanged();
	}

	private ColorPickerAdapterV2 colorPickerAdapter;
	private TextView txtTitle;
	private ProgressBar progressBar;
	private ConstraintLayout frmTimedMessage;
	private FloatingActionButton ivAddPhotos;

	/**
	 * Runs only for request code 1003. Shows the done banner with a progress bar draining from 100
	 * to 0 over 5 seconds and hides Next until it ends.
	 */
	private void showTimedMessage() {
		if(requestCode == 1003) {
			txtTitle = findViewById(R.id.txt_title);
			txtTitle.setText(R.string.txt_ai_magic_done_);

			frmTimedMessage = findViewById(R.id.frm_timed_message);
			frmTimedMessage.setVisibility(View.VISIBLE);

			btnNext.setVisibility(View.GONE);

			progressBar = findViewById(com.facebook.R.id.progress_bar);
			ObjectAnimator objectAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100, 0);
			objectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					frmTimedMessage.setVisibility(View.GONE);
					btnNext.setVisibility(View.VISIBLE);
					txtTitle.setText(R.string.txt_edit);
				}
			});
			objectAnimator.setDuration(5 * 1000);
			objectAnimator.start();
		}
	}

	private void loadData() {
		Log.i(TAG, "loadData+");

		if(getIntent() != null) {
			// A missing request_code defaults to 1001, which takes the new-project branch.
			requestCode = getIntent().getIntExtra("request_code", 1001);

			// Codes 1000, 4000 and 4002 reopen a saved project by id. Codes 4000 and 4002 hide the
			// editing controls.
			if(requestCode == 1000 || requestCode == 4000 || requestCode == 4002) {
				Log.i(TAG, "loadData: Load Project");
				project = PrintProjectDatabaseHelper.getProjectById(this,
						getIntent().getLongExtra("project_id", -1));

				Log.i(TAG, "loadData: printProject = " + project);

				product = project.getProduct();

				for(PrintItem printItem : project.getPrintItems()) {
					printItems.add(printItem);
					try {
						Log.i(TAG, "loadData: printItem.getCropRect(): " + printItem.getCropRect());
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
					ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
					shortListedPhoto.setPath(printItem.getPath());
					shortListedPhoto.setSelected(true);
					addBottomBarItem(shortListedPhoto);
				}

				try {
					if(requestCode == 4000 || requestCode == 4002) {
						if(ivDelete != null)
							ivDelete.setVisibility(View.GONE);
						if(btnNext != null)
							btnNext.setVisibility(View.GONE);
						if(ivAddPhotos != null)
							ivAddPhotos.setVisibility(View.GONE);
						if(frmQuantity != null)
							frmQuantity.setVisibility(View.GONE);
						// In these modes updateShortlistedSelection leaves every bottom-bar entry
						// unselected.
						updateShortlistedSelection();

						// currentItem comes from the intent only in these modes and otherwise
						// stays 0.
						currentItem = getIntent().getIntExtra("current_item", 0);
						rvShortlistedPhotos.smoothScrollToPosition(currentItem);
						shortlistedPhotosAdapter.setCurrentItem(currentItem);
						shortlistedPhotosAdapter.notifyDataSetChanged();
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			} else {
				Log.i(TAG, "loadData: Create New Project");

				product = ((StoryApplication) getApplication()).getSelectedProduct();

				long createTime = System.currentTimeMillis();

				project = new PrintProject();
				project.setCreatedTime(createTime);
				project.setTitle(product.getName());
				// printItems is handed to the project before any photos are added to it.
				project.setPrintItems(printItems);
				project.setProductId(product.getId());

				loadPhotosFromIntent();
			}
			photosAdapter = new EditPhotosAdapter(this, printItems, product, project);
			viewPager.setAdapter(photosAdapter);
			Log.i(TAG, "loadData: product id = " + product.getId() + " sku = " + product.getSku());

			String printType = product.getPrintType();
			Log.i(TAG, "loadData: printType = " + printType);
			if(printType.equals("regularprint")) {
				frmQuantity.setVisibility(View.VISIBLE);
			}

			if(printItems.size() > 0) {
				// currentItem has to be a valid index into printItems here.
				PrintItem printItem = printItems.get(currentItem);

				txtQuantity.setText(String.valueOf(printItem.getQuantity()));

				updateFilterButtons(printItem.getFilterName());

				colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
				colorPickerAdapter.notifyDataSetChanged();

				try {
					if(viewPager != null && (requestCode == 4000 || requestCode == 4002)) {
						viewPager.setCurrentItem(currentItem);
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		} else {
			Log.i(TAG, "loadData: NULL intent");
		}

		isCoverOnly = getIntent().getBooleanExtra("edit_cover_only", false);
		// Cover-only editing hides the bottom bar, but only in mode 4002.
		if(requestCode == 4002 && isCoverOnly) {
			rvShortlistedPhotos.setVisibility(View.GONE);
		}
	}

	/**
	 * Offers a pager of every product sharing the current product's family, the current one
	 * included. The pager is shown only when there are at least two.
	 */
	private void loadProductsInFamily() {
		viewPagerProductFamily = findViewById(R.id.vp_product_family);

		List<Product> products = new ArrayList<>();

		Log.i(TAG, "loadProductsInFamily: family = " + product.getFamily());

		if(product.getFamily() != null) {
			for(Integer productId : ProductUtils.getProductMap().keySet()) {
				// This local shadows the product field, so the field is reached through
				// this.product.
				Product product = ProductUtils.getProductMap().get(productId);
				if(product.getFamily() != null && this.product.getFamily().equals(product.getFamily())) {
					products.add(product);
				}
			}

			int currentItem = products.indexOf(this.product);

			Log.i(TAG, "loadProductsInFamily: products in family = " + products.size());
			Log.i(TAG, "loadProductsInFamily: currentItem = " + currentItem);

			if(products.size() > 1) {
				ProductFamilyAdapter productFamilyAdapter = new ProductFamilyAdapter(this, products);
				productFamilyAdapter.setOnItemClickListener(new ProductFamilyAdapter.OnItemClickListener() {
					@Override
					public void onPreviousClicked(View caller) {
						int currentItem1 = viewPagerProductFamily.getCurrentItem();
						Log.i(TAG, "onPreviousClicked: currentItem = " + currentItem1);
						// Previous stops at the first page.
						if(currentItem1 > 0) {
							viewPagerProductFamily.setCurrentItem(currentItem1-1);
						}
					}

					@Override
					public void onNextClicked(View caller) {
						int currentItem1 = viewPagerProductFamily.getCurrentItem();
						Log.i(TAG, "onNextClicked: currentItem = " + currentItem1);
						// Next stops at the last page.
						if(currentItem1 < products.size() - 1) {
							viewPagerProductFamily.setCurrentItem(currentItem1+1);
						}
					}
				});
				viewPagerProductFamily.setAdapter(productFamilyAdapter);
				viewPagerProductFamily.setCurrentItem(currentItem);
				viewPagerProductFamily.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						Log.i(TAG, "onPageScrolled: position = " + position);
					}

					@Override
					public void onPageSelected(int position) {
						Log.i(TAG, "onPageSelected: position = " + position);
						// Swiping replaces the product field, so later crop and print-type lookups
						// use the newly selected product.
						product = products.get(position);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						Log.i(TAG, "onPageScrollStateChanged: state = " + state);
					}
				});

				tabOptions.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1002) {
			if(data != null) {
				ArrayList<String> photos = data.getStringArrayListExtra("photos");
				if(photos != null) {
					Log.i(TAG, "onActivityResult: photos.size = " + photos.size());

					String printType = product.getPrintType();

					// For multiSPSS the returned list replaces the selection, so items whose path
					// is not in it are dropped first.
					if(printType.equals("multiSPSS")) {
						List<PrintItem> toRemovePrintItems = new ArrayList<>();
						List<ShortListedPhoto> toRemoveShortListedPhotos = new ArrayList<>();
						for(PrintItem printItem : printItems) {
							if(!photos.contains(printItem.getPath())) {
								toRemovePrintItems.add(printItem);
								ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
								shortListedPhoto.setPath(printItem.getPath());
								toRemoveShortListedPhotos.add(shortListedPhoto);
							}
						}
						Log.i(TAG, "onActivityResult: toRemovePrintItems.size = " + toRemovePrintItems.size());
						printItems.removeAll(toRemovePrintItems);
						photosAdapter.notifyDataSetChanged();

						Log.i(TAG, "onActivityResult: toRemoveShortListedPhotos.size = " + toRemoveShortListedPhotos.size());
						// Removal matches by equals on fresh objects that carry only the path, so
						// ShortListedPhoto equality has to cover the path.
						shortListedPhotos.removeAll(toRemoveShortListedPhotos);
						shortlistedPhotosAdapter.notifyDataSetChanged();
					}

					for(String photo : photos) {
						if(printType.equals("regularprint") || printType.equals("multiSPSS")) {
							// Once the maximum is reached the loop stops, and the remaining
							// returned photos are dropped after a single toast.
							if(isMaximumReached()) {
								ToastUtils.showToast(this, R.string.txt_maximum_number_of_photos_exceeded_);
								break;
							}

							PrintItem printItem = new PrintItem();
							printItem.setPath(photo);
							// The duplicate check uses a probe holding only the path, so it relies
							// on PrintItem equality covering the path.
							if(!printItems.contains(printItem)) {
								addPrintItem(photo);

								photosAdapter.notifyDataSetChanged();

								int currentItem = printItems.indexOf(printItem);
								viewPager.setCurrentItem(currentItem);
							} else {
								Log.i(TAG, "onActivityResult: Photo already exists!");
							}
						} else {
							// Other print types only add the photo to the bottom bar, unselected,
							// without creating a print item.
							ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
							shortListedPhoto.setPath(photo);
							shortListedPhoto.setSelected(false);
							addBottomBarItem(shortListedPhoto);
						}
					}

					rvShortlistedPhotos.smoothScrollToPosition(shortListedPhotos.size()-1);
				}
			}
		} else if(requestCode == 3000) {
			// On success, opens checkout to add this project by id. Its result comes back under
			// request code 2000.
			if(resultCode == RESULT_OK) {
				Intent intent = new Intent(this, CheckoutActivity.class);
				intent.setAction("ACTION_ADD_ITEM");
				intent.putExtra("project.id", project.getId());
				startActivityForResult(intent, 2000);
			}
		}
	}

	private void loadPhotosFromIntent() {
		Log.i(TAG, "loadPhotosFromIntent: ");

		if(getIntent() != null) {
			ArrayList<String> photos = getIntent().getStringArrayListExtra("photos");
			if(photos != null) {
				Log.i(TAG, "loadPhotosFromIntent: photos.size = " + photos.size());
				for(String photo : photos) {
					addPrintItem(photo);
				}
			}
		}
	}

	/**
	 * Inserts a new item so printItems keeps the shortlist's order of selected photos. Files that
	 * do not exist are ignored.
	 */
	private void addPrintItemAt(String path) {
		Log.i(TAG, "addPrintItemAt: path = " + path);
		final PrintItem printItem = new PrintItem();
		printItem.setPath(path);
		printItem.setCropRect(new RectF(0, 0, 1, 1));
		if(new File(path).exists()) {
			setCropRect(printItem, "addPrintItemAt");

			int insertIndex = 0;

			// Insert position is the number of selected photos that precede this path in the shortlist.
			for(ShortListedPhoto shortListedPhoto : shortListedPhotos) {
				Log.i(TAG, "addPrintItemAt: shortListedPhoto = " + shortListedPhoto.getPath()
						+ " selected = " + shortListedPhoto.isSelected());
				// Example: with A selected, B unselected and C selected before path D, the index
				// is 2. If the path is not among the selected entries, the index equals the number
				// of selected entries, which must not exceed printItems.size.
				if(shortListedPhoto.isSelected()) {
					if(shortListedPhoto.getPath().equals(path)) {
						break;
					}
					insertIndex += 1;
				}
			}

			Log.i(TAG, "addPrintItemAt: insertIndex = " + insertIndex + " printItems.size = " + printItems.size());

			printItems.add(insertIndex, printItem);
			photosAdapter.notifyDataSetChanged();

			checkFaces(printItem);

			// The page is selected after 100 ms and looked up again with indexOf at that moment
			// rather than reusing insertIndex.
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					int currentItem = printItems.indexOf(printItem);
					viewPager.setCurrentItem(currentItem);
				}
			}, 100);
		}
	}

	/**
	 * Appends to the end of printItems and adds a selected bottom-bar entry. A file that does not
	 * exist adds nothing.
	 */
	private void addPrintItem(String path) {
		Log.i(TAG, "addPrintItem: path = " + path);

		PrintItem printItem = new PrintItem();
		printItem.setPath(path);
		printItem.setCropRect(new RectF(0, 0, 1, 1));

		if(new File(path).exists()) {
			setCropRect(printItem, "addPrintItem");

			printItems.add(printItem);

			ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
			shortListedPhoto.setPath(printItem.getPath());
			shortListedPhoto.setSelected(true);
			addBottomBarItem(shortListedPhoto);

			checkFaces(printItem);
		}
	}

	/**
	 * Fills in an item's pixel size, orientation and crop rectangle from its image file and the
	 * current product. The from argument is only used for logging.
	 */
	private void setCropRect(PrintItem printItem, String from) {
		Log.i(TAG, "setCropRect: from: " + from);

		float productWidthMM = ProductUtils.getTargetWidthMMForProduct(product);
		float productHeightMM = ProductUtils.getTargetHeightMMForProduct(product);

		try {
			if(ProductUtils.isTemplates(product)) {
				if(ixriTra != null) {
					Log.i(TAG, "setCropRect: project.getIxritraId(): "
							+ project.getIxritraId() + ", " + "templateResponse: " + templateResponse);

					// A template target replaces the product dimensions with the span of its px
					// box. Any failure here leaves the product's millimetre sizes in use.
					Target target = ProductUtils.getPhotoTargetFromTemplate(this, currentItem, templateResponse);
					if(target != null && target.getPx() != null) {
						productWidthMM = target.getPx().getRight() - target.getPx().getLeft();
						productHeightMM = target.getPx().getBottom() - target.getPx().getTop();
						Log.i(TAG, "setCropRect: productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM);
					}
				} else {
					Log.i(TAG, "setCropRect: ixriTra is null!");
				}
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		RectF size = MediaUtils.decodeImageFileForSize(this, printItem.getPath());
		// When the size can't be decoded, the caller's full-image crop of 0,0,1,1 stays in place.
		if(size != null) {
			Log.i(TAG, "setCropRect: size = " + size.width() + " x " + size.height());
			printItem.setWidth((int) size.width());
			printItem.setHeight((int) size.height());

			// A square image counts as portrait.
			if(size.width() <= size.height()) {
				printItem.setPortrait(true);
			} else {
				printItem.setPortrait(false);
			}

			Log.i(TAG, "setCropRect: productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM
					+ ", printItem.isPortrait(): " + printItem.isPortrait());

			// Outset taken from the negative x offset of the first MPSS photo target.
			float outSet = 0.f;
			try {
				if(!ProductUtils.isMPSSForSelectedProduct(this)) {
					ai.ixritra.aibooks.products.item.Target target = ProductUtils.getMPSSPhotoTarget(this, 0);
					if(target != null) {
						// Only a negative x offset widens the print area. A zero or positive
						// offset leaves the outset at 0.
						outSet = -1 * target.getX();
						outSet = Math.max(outSet, 0.f);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			RectF srcRect = null;
			// The outset is added once per side, so each dimension grows by twice its value.
			float productWidthInchesWithSafeMargin = productWidthMM + outSet + outSet;
			float productHeightInchesWithSafeMargin = productHeightMM + outSet + outSet;

			// Rotatable products follow the photo's orientation. Portrait uses the short side over
			// the long side, and landscape uses the inverse. Example: 106 x 156 gives about 0.68
			// for portrait and about 1.47 for landscape.
			if(printItem.isPortrait()) {
				RectF imageRect = new RectF(0, 0, 1, 1);
				imageRect = IxriTraUiEngine.prepareSourceRect(imageRect, size.width(), size.height(), 0,
						1.f * Math.min(productWidthInchesWithSafeMargin,
								productHeightInchesWithSafeMargin)/Math.max(productWidthInchesWithSafeMargin, productHeightInchesWithSafeMargin));
				srcRect = imageRect;
			} else {
				RectF imageRect2 = new RectF(0, 0, 1, 1);
				imageRect2 = IxriTraUiEngine.prepareSourceRect(imageRect2, size.width(), size.height(), 0,
						1.f * Math.max(productWidthInchesWithSafeMargin,
								productHeightInchesWithSafeMargin)/Math.min(productWidthInchesWithSafeMargin, productHeightInchesWithSafeMargin));
				srcRect = imageRect2;
			}

			// Non-rotatable products crop to the product's own width to height ratio, with the
			// outset on both sides, whatever the photo's orientation. Example: 100 x 150 with
			// outSet 3 gives 106/156, about 0.68, even for a landscape photo.
			if(!product.getSpecifications().isRotatable()) {
				printItem.setCropRect(IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0,
						(1.f * productWidthMM + outSet + outSet)/(productHeightMM + outSet + outSet)));
			} else {
				printItem.setCropRect(srcRect);
			}

			Log.i(TAG, "setCropRect: cropRect = " + printItem.getCropRect());
		}
	}

}
