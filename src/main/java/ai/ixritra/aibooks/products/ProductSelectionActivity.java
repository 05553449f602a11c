/*
 * Hosts the product-selection fragments and sends the user on from a chosen product and price to
 * photo picking or to checkout. onCreate colours the status bar, waits for the market's product
 * list from OpenCartRepository, and only then builds the first fragment for the selected category.
 * A "page" category gets a CategoryInfoFragment; any other category gets a
 * ProductSelectionFragment with its product ids. Fragments call back through getTxtTitle,
 * getFrmActionBar, getSeparatorTop and goToPhotoPicker. Non-printable products skip photos: a
 * signed-in user goes straight to checkout, and anyone else signs in first and returns through
 * onActivityResult.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.puppibook.app.R;

import java.util.List;

public class ProductSelectionActivity extends AppCompatActivity {
  private static final String TAG = ProductSelectionActivity.class.getSimpleName();
  /**
   * Request codes for startActivityForResult. Only REQUEST_CODE_LOGIN is acted on in
   * onActivityResult.
   */
  public static final int REQUEST_CODE_NEXT = 2000;
  public static final int REQUEST_CODE_LOGIN = 3000;

  private ImageView ivBack;
  private TextView txtTitle;
  private RelativeLayout frmActionBar;
  private View separatorTop;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_product_selection);

    // let the window draw the status bar background in the top bar colour
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

    frmActionBar = findViewById(R.id.action_bar);
    separatorTop = findViewById(R.id.separatorTop);

    txtTitle = findViewById(R.id.txt_title);
    ivBack = findViewById(R.id.ivBack);
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // With no market, no request is made and initUI never runs, so the fragment container stays
    // empty.
    Market market = getStoryApplication().getMarket();
    if (market!=null) {
      showProgressBar();
      OpenCartRepository repository = OpenCartRepository.getInstance(this);
      int marketId = market.getMarketId();
      LiveData<ListProductsResponse> productsResponseLiveData = repository.getProductsFromOC(marketId);
      // The observer is tied to this activity's lifecycle. onChanged ignores the response contents
      // and calls initUI on every emission.
      productsResponseLiveData.observe(this, new Observer<ListProductsResponse>() {
        @Override
        public void onChanged(ListProductsResponse listProductsResponse) {
          Log.i(TAG, "getProductsFromOC:onChanged:");
          hideProgressBar();
          initUI(savedInstanceState);
        }
      });
    }
  }

  private StoryApplication getStoryApplication() {
    StoryApplication storyApplication = (StoryApplication) getApplication();
    return storyApplication;
  }

  public void showProgressBar() {
    ProgressBar progressBar = findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.VISIBLE);
  }

  public void hideProgressBar() {
    ProgressBar progressBar = findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.GONE);
  }

  private void initUI(Bundle savedInstanceState) {
    Intent intent = getIntent();
    if (intent != null) {
      Category category = ProductUtils.getSelectedCategory();
      if (category !=null) {
        Log.i(TAG, "initUI: category.getProducts = " + category.getProducts());
        Log.i(TAG, "initUI: savedInstanceState = " + savedInstanceState);

        // On a fresh start the first fragment is added here. After recreation the FragmentManager
        // restores the existing fragments itself, so only the product map is reloaded from cache
        // if it was lost.
        if (savedInstanceState == null) {
          String displayStyle = category.getDisplayStyle();
          Log.i(TAG, "initUI: displayStyle = " + displayStyle);
          // The category's display style must be non-null, because equals is called on it.
          if (displayStyle.equals("page")) {
            CategoryInfoFragment categoryInfoFragment = new CategoryInfoFragment();
            addFragment(categoryInfoFragment);
          } else {
            List<Product> products = ProductUtils.getProductsForCategory(category);

            ProductSelectionFragment productSelectionFragment = new ProductSelectionFragment();
            // The bundle carries product ids rather than Product objects. Fragments look the ids
            // up in ProductUtils' product map, which is why that map is reloaded on restore.
            int[] productIds = new int[products.size()];
            for (int i = 0; i < products.size(); i++) {
              productIds[i] = products.get(i).getId();
            }
            Bundle data = new Bundle();
            data.putIntArray("productIds", productIds);
            data.putString("title", category.getName());
            data.putInt("index", 1);
            productSelectionFragment.setArguments(data);
            addFragment(productSelectionFragment);
          }
        }else {
          if (ProductUtils.getProductMap().isEmpty()) {
            ProductUtils.loadProductsFromCache(this);
          }
        }
      }
    }
  }

  public TextView getTxtTitle() {
    return txtTitle;
  }

  /**
   * Adds the fragment without a back stack entry, so pressing back from this first screen leaves
   * the activity.
   */
  public void addFragment(Fragment f) {
    // Begin the transaction
    String name = f.getClass().getSimpleName();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    ft.add(R.id.fragment_container, f, name);
    ft.commit();
  }

  /**
   * Replaces the current fragment and records the change on the back stack, so back returns to the
   * previous fragment. The four animations cover entering and leaving in both the forward and the
   * pop direction.
   */
  public void replaceFragment(Fragment fragment) {
    String name = fragment.getClass().getSimpleName();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    ft.setCustomAnimations(
        R.anim.slide_in_right, R.anim.slide_out_left,
        R.anim.slide_in_left, R.anim.slide_out_right
    );
    ft.replace(R.id.fragment_container, fragment, name);
    ft.addToBackStack(null);
    ft.commit();
  }

  protected void goToPhotoPicker(Product product, Price price) {
    Log.i(TAG, "goToPhotoPicker: ");
    // The chosen price is stored on the product and the product on the application. addItemToCart
    // reads it back from there after a sign-in round trip.
    product.getPayment().setSelectedPrice(price);
    ((StoryApplication) getApplication()).setSelectedProduct(product);

    if (product.getPrintType().equalsIgnoreCase(ProductConstants.PRINT_TYPE_NON_PRINTABLE)) {
      if (OpenCartManager.getCurrentUser(this) == null) {
        Intent intent = new Intent(this, SignInOptionsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
      } else {
        addItemToCart();
      }
    } else {
      // The code is 1001 for products ProductUtils.isIxriTra accepts and 1002 for all others. It
      // travels as an extra, because the picker is started without a result.
      int request_code = ProductUtils.isIxriTra(product) ? 1001 : 1002;

      int minPhotos = product.getSpecifications().getMin().getPhotos();
      int maxPhotos = product.getSpecifications().getMax().getPhotos();
      Log.i(TAG, "goToPhotoPicker: minPhotos = "+minPhotos +" maxPhotos = "+maxPhotos);
      try {
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("request_code", request_code);
        // Print sizes are rounded to the nearest whole millimetre, for example 148.5 becomes 149.
        intent.putExtra("print_width", Math.round(ProductUtils.getTargetWidthMMForProduct(product)));
        intent.putExtra("print_height", Math.round(ProductUtils.getTargetHeightMMForProduct(product)));
        intent.putExtra("print_dpi", product.getSpecifications().getBase().getDpi());
        intent.putExtra("min_selection", minPhotos);
        intent.putExtra("max_selection", maxPhotos);
        startActivity(intent);
      }catch (Exception e) {
        Log.i(TAG, "onClick: exception = "+e.getMessage());
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.i(TAG, "onActivityResult: requestCode = "+requestCode);
    Log.i(TAG, "onActivityResult: resultCode = "+resultCode);

    // Only a successful sign-in continues to checkout. A cancelled sign-in leaves the user on this
    // screen.
    if (requestCode==REQUEST_CODE_LOGIN) {
      if (resultCode== RESULT_OK) {
        addItemToCart();
      }
    }
  }

  private void addItemToCart() {
    // Reads the product stored by goToPhotoPicker. This path can run after the login activity
    // returns, so the product comes from the application rather than from a parameter.
    Product product = ((StoryApplication) getApplication()).getSelectedProduct();
    if (product!=null) {
      // create new project
      PrintProject project = new PrintProject();
      project.setState(PrintProject.State.NEW);
      project.setProductId(product.getId());
      project.setCreatedTime(System.currentTimeMillis());
      project.setTitle(product.getName());
      // The project is saved before the intent is built. Checkout receives only the project's id,
      // not the project.
      PrintProjectDatabaseHelper.saveProject(project, this);
      Log.i(TAG, "addItemToCart: project.getId = "+project.getId());

      // add item to cart
      Intent intent = new Intent(this, CheckoutActivity.class);
      // The action string tells CheckoutActivity to add the project as a cart item.
      intent.setAction("ACTION_ADD_ITEM");
      intent.putExtra("project.id", project.getId());
      startActivityForResult(intent, REQUEST_CODE_NEXT);
    }
  }

  public RelativeLayout getFrmActionBar() {
    return frmActionBar;
  }

  public View getSeparatorTop() {
    return separatorTop;
  }
}
