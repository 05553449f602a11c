/*
 * Shows one page of a tips pager for the book editing screen. It inflates the shared tips layout
 * and sets the description to one of seven HTML-formatted string resources chosen by pageNumber.
 * The number has to be set with setPageNumber before the view is created, because it is kept only
 * in a field and not in the fragment's arguments.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TipsSlideFragmentEditBook extends Fragment {

    /**
     * Defaults to 0, so an unset fragment shows the first tip.
     */
    int pageNumber;

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.tips_view_pager, container, false);

        ImageView tipsImage = rootView.findViewById(R.id.ivTipsImage);
        TextView tipsDescription = rootView.findViewById(R.id.tvTipsDescription);

        // Pages 0 to 6 have text; any other number leaves the layout's own description.
        switch (pageNumber) {
            case 0:
                // Html.fromHtml turns the markup in each resource into styled text, such as the
                // bold spans.
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_tap__b__to_add_a_spread____)));
                break;
            case 1:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_swipe_left__b__to_delete_a_spread____)));
                break;
            case 2:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_tap__b__to_toggle_the_photo_layout____)));
                break;
            case 3:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_drag__b__a_spread_to_rearrange_them____)));
                break;
            case 4:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_long_press__b__to_delete_the_photo____)));
                break;
            case 5:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_tap_each_icon_to_change_ixritra_sizes_or_add_background_color____)));
                break;
            case 6:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_tap__b__on_a_photo_to_edit_it____)));
                break;
            default:
                break;
        }
        return rootView;
    }

}
