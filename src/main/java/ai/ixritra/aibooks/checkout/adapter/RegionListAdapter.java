/*
 * Supplies Region rows to an AdapterView, showing each region's name and reusing row views through
 * a holder kept in the view's tag. A region whose name equals the txt_region string gets a leading
 * asterisk colored with colorDangerCTA instead of plain text.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.opencart.item.Region;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.puppibook.app.R;

import java.util.List;

public class RegionListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Kept by reference from the constructor; a null list makes getCount throw.
     */
    private List<Region> regions;

    public RegionListAdapter(final Context context, final List<Region> regions) {
        layoutInflater = LayoutInflater.from(context);
        this.regions = regions;
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    @Override
    public Object getItem(final int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final ViewHolder holder;

        View v = convertView;
        // Inflates only when no recycled view is offered. The holder is stored in the tag, so
        // later calls skip findViewById.
        if (v == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so layout params declared on the row layout's root are
            // not applied.
            v = layoutInflater.inflate(R.layout.item_country_list_cart, null);
            holder.tvCountryName = v.findViewById(R.id.txt_country_name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final Region region = regions.get(position);
        // Plain text is set first; the placeholder branch below replaces it.
        holder.tvCountryName.setText(region.getName());

        final Context context = v.getContext();

        // The placeholder entry is marked with a red asterisk
        if (region.getName().equals(context.getString(R.string.txt_region))) {
            // With a name N the text becomes "*N", and the span covers only index 0 to 1, the
            // asterisk.
            String text = "*" + region.getName();
            final SpannableStringBuilder str = new SpannableStringBuilder(text);
            str.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorDangerCTA)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvCountryName.setText(str);
        }

        return v;
    }

    static class ViewHolder {
        private TextView tvCountryName;
    }

}
