/*
 * Shows one page of a tips pager about collections. It inflates the shared tips layout and sets
 * its description to an HTML-formatted string resource chosen by pageNumber. setPageNumber has to
 * be called before the view is created, since the number is kept only in a field and not in the
 * fragment's arguments.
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

public class TipsSlideFragmentCollections extends Fragment {

    /**
     * Defaults to 0, so a fragment whose page number was never set shows the first tip.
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


        // Pages 0 to 3 have text; any other number leaves the description as the layout defines
        // it.
        switch (pageNumber) {
            case 0:
                // Html.fromHtml turns the markup in the resource into styled text before it is
                // shown.
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_two_ways_of_creating_a_book_to_choose__br_1__create_with_automatic_function_br_2__create_your_book___)));
                break;
            case 1:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_tap_a_collection_to_design__br_photos_are_automatically_inserted_into_the_collection_so_edit_it_however_you_like____)));
                break;
            case 2:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_tap____create_your_book____when_you_choose_photos__br__then_you_go_to_the_galley____)));
                break;
            case 3:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_swipe_left_to_hide_collections_when_you_have_too_many_collections____)));
                break;
            default:
                break;
        }
        return rootView;
    }
}
