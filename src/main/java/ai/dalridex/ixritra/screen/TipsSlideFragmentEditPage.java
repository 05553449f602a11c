/*
 * Shows one page of a tips pager for the page editor. It inflates the shared tips layout and puts
 * one of eight HTML-formatted string resources, chosen by pageNumber, into the description.
 * setPageNumber has to be called before the view is created, since the number is kept only in a
 * field and not in the fragment's arguments.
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

public class TipsSlideFragmentEditPage extends Fragment {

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

        // Pages 0 to 7 have text; any other number leaves the layout's own description.
        switch (pageNumber) {
            case 0:
                // Html.fromHtml turns the markup in each resource into styled text before it is
                // set.
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_add__b__to_add_photos_to_the_page____)));
                break;
            case 1:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_a_panoramic_photo_is_put_over_a_spread____)));
                break;
            case 2:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_edit__b__or__b_add__b__page_captions____)));
                break;
            case 3:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_tap_photos_to_edit_them____)));
                break;
            case 4:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_tap_the_icon_to_change_photos____)));
                break;
            case 5:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_tap__b__the_icon_to_rotate_a_photo____)));
                break;
            case 6:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_tap__b__the_icon_to_mirror_a_photo____)));
                break;
            case 7:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_delete__b__multiple_photos_at_a_time____)));
                break;
            default:
                break;
        }
        return rootView;
    }
}
