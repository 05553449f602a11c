/*
 * Shows the activity's promotions in a vertical list and stores the tapped one as the activity's
 * selected promotion, with the current selection highlighted on entry.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.PromotionListAdapter;
import ai.ixritra.aibooks.checkout.item.Promotion;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

public class PromotionListFragment extends Fragment {
    private static final String TAG = "PromotionListFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotions, container, false);
        final CheckoutActivity checkoutActivity = (CheckoutActivity) getActivity();
        // When the fragment is not attached to an activity, the layout is returned with an empty
        // list and no click handling.
        if (checkoutActivity != null) {
            PromotionListAdapter promotionListAdapter = new PromotionListAdapter(checkoutActivity);
            // The adapter reads the activity's own list, so a click position indexes the same
            // list.
            promotionListAdapter.setPromotions(checkoutActivity.getPromotions());
            promotionListAdapter.setSelectedPromotion(checkoutActivity.getSelectedPromotion());
            promotionListAdapter.setOnItemClickListener(new PromotionListAdapter.OnItemClickListener() {
                @Override
                public void onPromotionClicked(int position) {
                    Log.i(TAG, "onPromotionClicked: position = " + position);
                    Promotion promotion = checkoutActivity.getPromotions().get(position);
                    // Only the selection changes here; the Next button, price and progress are
                    // left as they were.
                    checkoutActivity.setSelectedPromotion(promotion);
                }
            });

            RecyclerView recyclerView = view.findViewById(R.id.rv_promotions);
            recyclerView.setAdapter(promotionListAdapter);
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            promotionListAdapter.notifyDataSetChanged();
        }
        return view;
    }


}
