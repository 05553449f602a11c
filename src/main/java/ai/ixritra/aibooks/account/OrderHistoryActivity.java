/*
 * Hosts the order history screens and holds the state its fragments share: the loaded results, a
 * status map and the currently selected order. On first creation it opens the details fragment
 * directly when the launch intent carries an "orderId" extra, and otherwise it opens the list
 * fragment. onSaveInstanceState stores the three state values as JSON through Gson, and onCreate
 * reads them back on re-creation, while the fragment manager restores the fragments themselves.
 * Fragments reach the title view, the progress bar and the add and replace helpers through its
 * public methods.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryResult;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.puppibook.app.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderHistoryActivity extends AppCompatActivity {
    private static final String TAG = OrderHistoryActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private TextView txtTitle;
    public static final int REQUEST_CODE_UPLOAD = 1009;

    /**
     * Initialised empty in the constructor so getters return empty collections before any fetch.
     * After a restore they hold whatever Gson parses from the saved text.
     */
    private List<OrderHistoryResult> results;
    private Map<String, String> orderStatusMap;
    /**
     * Set by the fragments. The details fragment reads it first so it can skip its network
     * request.
     */
    private OrderHistoryResult selectedOrderHistoryResult;

    public OrderHistoryActivity() {
        results = new ArrayList<>();
        orderStatusMap = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        Window window = getWindow();
        // This flag is needed for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The id comes from another library's R class, so the layout inflated above must contain a
        // ProgressBar with that id.
        progressBar = findViewById(com.facebook.R.id.progress_bar);
        txtTitle = findViewById(R.id.txt_title);

        // Fragments are added only on first creation. On re-creation the fragment manager brings
        // back the existing ones, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            String orderId = getIntent().getStringExtra("orderId");
            Log.i(TAG, "onCreate: orderId = " + orderId);

            // An order id in the intent skips the list and opens the details fragment straight
            // away.
            if (orderId != null) {
                OrderDetailsFragment orderDetailsFragment = new OrderDetailsFragment();
                orderDetailsFragment.setOrderId(orderId);
                addFragment(orderDetailsFragment);

            } else {
                addFragment(new OrderHistoryListFragment());
            }
        } else {
            Gson gson = new Gson();
            String jsonResults = savedInstanceState.getString("results");
            String jsonOrderStatusMap = savedInstanceState.getString("orderStatusMap");
            String jsonSelectedOrderHistoryResult = savedInstanceState.getString("selectedOrderHistoryResult");

            Type type = new TypeToken<List<OrderHistoryResult>>() {}.getType();
            // A missing key gives null JSON and a null result here, so the fields can be null
            // after a restore even though the constructor starts them empty.
            results = gson.fromJson(jsonResults, type);

            type = new TypeToken<Map<String, String>>() {}.getType();
            orderStatusMap = gson.fromJson(jsonOrderStatusMap, type);

            // A null selection is saved as the JSON text null and comes back as null.
            selectedOrderHistoryResult = gson.fromJson(jsonSelectedOrderHistoryResult, OrderHistoryResult.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: resultCode = " + resultCode);

        if (resultCode == RESULT_OK && data != null) {
            String orderId = data.getStringExtra("orderId");

            // The lookup by simple class name works because addFragment and replaceFragment use
            // that name as the tag.
            OrderHistoryListFragment orderHistoryListFragment = (OrderHistoryListFragment) getSupportFragmentManager().findFragmentByTag(OrderHistoryListFragment.class.getSimpleName());
            // A returned order id refreshes only a list fragment that is currently visible.
            // Otherwise the result is ignored.
            if (orderHistoryListFragment != null && orderHistoryListFragment.isVisible()) {
                orderHistoryListFragment.getOrderHistoryForOrder(orderId);
            }
        }
    }

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Replaces the current fragment with slide animations and adds the change to the back stack,
     * so Back returns to the previous fragment with the reverse slide.
     */
    public void replaceFragment(Fragment newFragment) {
        String fragmentTag = newFragment.getClass().getSimpleName();
        Log.i(TAG, "replaceFragment: newFragment name = " + fragmentTag);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.fragment_container, newFragment, fragmentTag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Adds without a back stack entry, so pressing Back on this first fragment leaves the
     * activity.
     */
    public void addFragment(Fragment newFragment) {
        String fragmentTag = newFragment.getClass().getSimpleName();
        Log.i(TAG, "addFragment: newFragment name = " + fragmentTag);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, newFragment, fragmentTag);
        transaction.commit();
    }

    public List<OrderHistoryResult> getResults() {
        return results;
    }

    public void setResults(List<OrderHistoryResult> results) {
        this.results = results;
    }

    public Map<String, String> getOrderStatusMap() {
        return orderStatusMap;
    }

    public void setOrderStatusMap(Map<String, String> orderStatusMap) {
        this.orderStatusMap = orderStatusMap;
    }

    public OrderHistoryResult getSelectedOrderHistoryResult() {
        return selectedOrderHistoryResult;
    }

    /**
     * The details fragment calls this after its fetch, so a later re-creation can restore the
     * order and render it without another request.
     */
    public void setSelectedOrderHistoryResult(OrderHistoryResult selectedOrderHistoryResult) {
        this.selectedOrderHistoryResult = selectedOrderHistoryResult;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The super call keeps the fragment manager's own saved state. The keys written below must
        // match the ones read back in onCreate.
        super.onSaveInstanceState(outState);

        Gson gson = new Gson();
        String resultsJson = gson.toJson(results);
        String orderStatusMapJson = gson.toJson(orderStatusMap);
        String orderHistoryResultJson = gson.toJson(selectedOrderHistoryResult);

        outState.putString("results", resultsJson);
        outState.putString("orderStatusMap", orderStatusMapJson);
        outState.putString("selectedOrderHistoryResult", orderHistoryResultJson);
    }
}
