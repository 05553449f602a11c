/*
 * Lists the saved CreditCard items in a RecyclerView, showing name, scheme and card number as each
 * card holds them. A tap stores the card as selectedCreditCard, rebinds all rows so only that row
 * shows as selected, and tells the listener. There is no setter for the selection, so a card
 * becomes selected only by a tap. setCreditCards does not notify, so the caller must refresh the
 * adapter.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.item.CreditCard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists saved cards with bank name, scheme and masked number. The tapped card is marked selected.
 */
public class CreditCardListAdapter extends RecyclerView.Adapter<CreditCardListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Must not be null: getItemCount calls size() on it without a check.
     */
    private List<CreditCard> creditCards = new ArrayList<>();
    /**
     * Null until the first tap, so no row starts selected.
     */
    private CreditCard selectedCreditCard;
    private OnItemClickListener mItemClickListener;

    public CreditCardListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_credit_card_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CreditCard creditCard = creditCards.get(position);
        holder.txtName.setText(creditCard.getName());
        holder.txtScheme.setText(creditCard.getScheme());
        holder.txtCardNumber.setText(creditCard.getCardNumber());
        // Selection uses CreditCard.equals, so an equal card object also shows as selected after
        // the list is replaced.
        holder.itemView.setSelected(creditCard.equals(selectedCreditCard));
    }

    public void setCreditCards(List<CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

    @Override
    public int getItemCount() {
        return creditCards.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtScheme, txtCardNumber;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtScheme = itemView.findViewById(R.id.txt_scheme);
            txtCardNumber = itemView.findViewById(R.id.txt_card_number);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Taps on a row with no adapter position are ignored, so creditCards.get never
                    // receives minus one.
                    if (position == RecyclerView.NO_POSITION) return;
                    selectedCreditCard = creditCards.get(position);
                    // A full rebind clears the previous row's mark before the listener hears of
                    // the new choice.
                    notifyDataSetChanged();
                    if (mItemClickListener != null) mItemClickListener.onCreditCardClicked(position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onCreditCardClicked(int position);
    }
}
