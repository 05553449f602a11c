/*
 * Hosts the product detail flow for the product the application object holds as selected. onCreate
 * reads optional promo extras and shows ProductInfoFragment; the fragments call back into the
 * getters, replaceFragment and goToPhotoPicker. goToPhotoPicker records the chosen price on the
 * product. Printable products then go to the photo picker with print size and photo limits.
 * Products whose print type is "nonPrintable" get a new print project saved and checkout opened,
 * going through sign in first when no user is signed in; a successful sign-in result resumes at
 * addItemToCart.
 */
package ai.ixritra.aibooks.products.banner;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.puppibook.app.R;

public class ProductInfoActivity extends AppCompatActivity {
    private static final String TAG = ProductInfoActivity.class.getSimpleName();
    /**
     * onActivityResult reacts only to REQUEST_CODE_LOGIN; REQUEST_CODE_NEXT is used when checkout
     * is opened.
     */
    public static final int REQUEST_CODE_NEXT = 2000;
    public static final int REQUEST_CODE_LOGIN = 3000;

    private Product product;
    private TextView txtTitle;
    private View separator;
    private String promoPrice;
    private String promoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);

        Window window = getWindow();
        // setStatusBarColor takes effect only when the window draws system bar backgrounds, so the
        // flag is set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        ImageView btnBack = (ImageView) findViewById(R.id.ivBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        product = getStoryApplication().getSelectedProduct();
        // Both extras are null when the caller set none, and ProductInfoFragment then shows no
        // discounted price or promo code.
        promoPrice = getIntent().getStringExtra("promoPrice");
        promoCode = getIntent().getStringExtra("promoCode");
        Log.i(TAG, "onCreate: promoPrice = " + promoPrice);
        Log.i(TAG, "onCreate: promoCode = " + promoCode);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        separator = findViewById(R.id.separator);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            final ProductInfoFragment productInfoFragment = new ProductInfoFragment();
            addFragment(productInfoFragment);
        }
    }

    public Product getProduct() {
        return product;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getPromoPrice() {
        return promoPrice;
    }

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public View getSeparator() {
        return separator;
    }

    /**
     * Gets the base application object.
     *
     * @return {@link StoryApplication} object.
     */
    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Added without a back stack entry, so Back from the first fragment closes the activity; the
     * tag is the fragment's simple class name.
     */
    public void addFragment(Fragment fragment) {
        String fragmentTag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment, fragmentTag);
        transaction.commit();
    }

    public void replaceFragment(Fragment fragment) {
        String fragmentTag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Order is enter, exit, pop enter, pop exit: the new fragment slides in from the right,
        // and on Back the previous one slides back in from the left.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, fragment, fragmentTag);
        // The back stack entry lets Back return to the previous fragment, for example from price
        // pack selection to product info.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    protected void goToPhotoPicker(Product product, Price price) {
        Log.i(TAG, "goToPhotoPicker: ");

        Intent intent = null;
        // Price and product are stored before branching because addItemToCart reads the product
        // back from the application, including after the sign-in round trip.
        product.getPayment().setSelectedPrice(price);
        ((StoryApplication) getApplication()).setSelectedProduct(product);

        // The match ignores case, so "NonPrintable" also takes the cart path.
        if (product.getPrintType().equalsIgnoreCase("nonPrintable")) {

            if (OpenCartManager.getCurrentUser(this) == null) {
                // Launch the sign in options screen
                intent = new Intent(this, SignInOptionsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_LOGIN);
            } else {
                addItemToCart();
            }
        } else {

            // The request code travels only as an extra; the picker is started with startActivity,
            // so no result comes back to this activity.
            int requestCode = ProductUtils.isIxriTra(product) ? 1001 : 1002;
            int minPhotos = product.getSpecifications().getMin().getPhotos();
            int maxPhotos = product.getSpecifications().getMax().getPhotos();
            Log.i(TAG, "goToPhotoPicker: minPhotos = " + minPhotos + " maxPhotos = " + maxPhotos);

            try {
                intent = new Intent(this, PhotoPickerActivity.class);
                intent.putExtra("request_code", requestCode);
                // Width and height from ProductUtils are rounded to the nearest whole number, e.g.
                // 101.6 becomes 102.
                intent.putExtra("print_width", Math.round(ProductUtils.getTargetWidthMMForProduct(product)));
                intent.putExtra("print_height", Math.round(ProductUtils.getTargetHeightMMForProduct(product)));
                intent.putExtra("print_dpi", product.getSpecifications().getBase().getDpi());
                intent.putExtra("min_selection", minPhotos);
                intent.putExtra("max_selection", maxPhotos);
                startActivity(intent);
            } catch (Exception e) {
                // A failure while reading the dpi or building the intent is logged and the picker
                // is not opened.
                Log.i(TAG, "onClick: exception = " + e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode = " + requestCode);
        Log.i(TAG, "onActivityResult: resultCode = " + resultCode);

        if (requestCode == REQUEST_CODE_LOGIN) {
            // A cancelled or failed sign-in leaves the user on this screen with nothing added.
            if (resultCode == Activity.RESULT_OK) {
                // If sign in is successful, add the product to cart.
                addItemToCart();
            }
        }
    }

    /**
     * Adds a {@link PrintProject} object for the {@link Product} in cart.
     */
    private void addItemToCart() {
        Product product = getStoryApplication().getSelectedProduct();
        // With no selected product, nothing is saved and checkout does not open.
        if (product != null) {
            PrintProject project = new PrintProject();
            project.setState(PrintProject.State.NEW);
            project.setProductId(product.getId());
            project.setCreatedTime(System.currentTimeMillis());
            project.setTitle(product.getName());

            PrintProjectDatabaseHelper.saveProject(project, this);
            Log.i(TAG, "addItemToCart: project.getId = " + project.getId());
            Intent intent = new Intent(this, CheckoutActivity.class);
            intent.setAction("ACTION_ADD_ITEM");
            // The id is read after saveProject and sent as "project.id" with the ACTION_ADD_ITEM
            // action.
            intent.putExtra("project.id", project.getId());
            startActivityForResult(intent, REQUEST_CODE_NEXT);
        }
    }
}
