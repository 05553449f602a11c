/*
 * Hosts the account fragments in one container and lends them its top bar, title, progress views
 * and shared data. onCreate adds the first fragment only when there is no saved state, because
 * after recreation the fragment manager restores its fragments itself and adding again would stack
 * a second copy. Later screens come in through replaceFragment, which uses the back stack, while
 * the first fragment is added without it, so Back from the first screen closes the activity. The
 * customer, countries, phone country map and addresses are plain fields, so they last only as long
 * as this activity instance.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.account.fragment.AccountInfoFragment;
import ai.ixritra.aibooks.account.fragment.MarketSelectionFragment;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the account fragments (account info, profile edit, password, addresses, market switch)
 * and holds what they share: the customer, the countries and the addresses. With the extra
 * "switchMarket" it opens on the market selection.
 */
public class AccountActivityV2 extends AppCompatActivity {
    private static final String TAG = AccountActivityV2.class.getSimpleName();
    private RelativeLayout topBar;
    private TextView txtTitle;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    private GetCustomerResponse getCustomerResponse;
    /**
     * Final collections: fragments fill and read them in place through the getters, and they can
     * be cleared but never replaced.
     */
    private final List<DeliveryCountry> countries = new ArrayList<>();
    private final List<DeliveryCountry> phoneCountries = new ArrayList<>();
    private final Map<String, DeliveryCountry> phoneCountryMap = new HashMap<>();
    private final List<Address> addresses = new ArrayList<>();
    private Address selectedAddress;
    /**
     * False until setNewAddress is called.
     */
    private boolean newAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_v2);
        topBar = findViewById(R.id.top_bar);
        txtTitle = findViewById(R.id.txt_title);
        progressBar = findViewById(com.facebook.R.id.progress_bar);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system Back: it pops the last replaced fragment,
                // or finishes the activity when the back stack is empty.
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            // The extra defaults to false, so an intent without it opens on the account info.
            if (getIntent().getBooleanExtra("switchMarket", false)) {
                addFragment(new MarketSelectionFragment());
            } else {
                addFragment(new AccountInfoFragment());
            }
        }
    }

    public RelativeLayout getTopBar() {
        return topBar;
    }

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgressDialog() {
        // The dialog is built once and reused; it cannot be cancelled, so it stays until
        // hideProgressDialog dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
            progressDialog.setMessage(getString(R.string.txt_please_wait___));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Checking for a shown dialog lets hideProgressDialog be called before any show, or twice,
        // without error.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The fragment goes on the back stack so Back returns to the previous screen.
     */
    public void replaceFragment(Fragment newFragment) {
        // The tag is the fragment's simple class name, so a fragment can be found later by class
        // name, and two fragments of the same class share one tag.
        String fragmentTag = newFragment.getClass().getSimpleName();
        Log.i(TAG, "replaceFragment: newFragment name = " + fragmentTag);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Forward moves slide the new screen in from the right, and popping with Back plays the
        // reverse pair.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.fragment_container, newFragment, fragmentTag);
        fragmentTransaction.addToBackStack(null);
        // The commit is carried out later on the main thread, and a commit after the activity has
        // saved its state throws IllegalStateException.
        fragmentTransaction.commit();
    }

    /**
     * Added without a back stack entry, so there is nothing below the first screen to go back to.
     */
    private void addFragment(Fragment newFragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, newFragment, newFragment.getClass().getSimpleName())
                .commit();
    }

    public GetCustomerResponse getGetCustomerResponse() {
        return getCustomerResponse;
    }

    public void setGetCustomerResponse(GetCustomerResponse getCustomerResponse) {
        this.getCustomerResponse = getCustomerResponse;
    }

    public List<DeliveryCountry> getCountries() {
        return countries;
    }

    public List<DeliveryCountry> getPhoneCountries() {
        return phoneCountries;
    }

    public Map<String, DeliveryCountry> getPhoneCountryMap() {
        return phoneCountryMap;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public Address getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public boolean isNewAddress() {
        return newAddress;
    }

    public void setNewAddress(boolean newAddress) {
        this.newAddress = newAddress;
    }
}
