/*
 * Lists the credit cards held by CheckoutActivity and, on a tap, stores the tapped card as the
 * activity's selected card. The view is built and wired in onCreateView, and the Next button is
 * hidden for this step.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.CreditCardListAdapter;
import ai.ixritra.aibooks.checkout.item.CreditCard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

public class CreditCardListFragment extends Fragment {
    private static final String TAG = "CreditCardListFragment";

    public CreditCardListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_card_list, container, false);

        // The cast requires a CheckoutActivity host. While the fragment is detached it is null,
        // and the bare layout is returned.
        CheckoutActivity checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            // INVISIBLE hides Next but keeps its space in the bottom panel, so the panel layout
            // does not shift.
            checkoutActivity.getBtnNext().setVisibility(View.INVISIBLE);

            CreditCardListAdapter creditCardListAdapter = new CreditCardListAdapter(checkoutActivity);
            // Unlike the address list, no initial selection is handed to the adapter.
            creditCardListAdapter.setCreditCards(checkoutActivity.getCreditCards());
            creditCardListAdapter.setOnItemClickListener(new CreditCardListAdapter.OnItemClickListener() {
                @Override
                public void onCreditCardClicked(int position) {
                    Log.i(TAG, "onCreditCardClicked: position = " + position);
                    // The position indexes the activity's card list, the list the adapter was
                    // given. Nothing else here reacts to the choice.
                    CreditCard selectedCreditCard = checkoutActivity.getCreditCards().get(position);
                    checkoutActivity.setSelectedCreditCard(selectedCreditCard);
                }
            });

            RecyclerView rvCreditCards = view.findViewById(R.id.rv_credit_cards);
            rvCreditCards.setAdapter(creditCardListAdapter);
            rvCreditCards.setHasFixedSize(true);
            LinearLayoutManager creditCardsLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rvCreditCards.setLayoutManager(creditCardsLayoutManager);

            creditCardListAdapter.notifyDataSetChanged();
        }

        return view;
    }
}
