/*
 * Shows one page of a tips pager for the cover editor. It fills the shared tips layout's
 * description with one of three HTML-formatted strings chosen by pageNumber, which setPageNumber
 * has to set before the view is created.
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

public class TipsSlideFragmentEditCover extends Fragment {

    /**
     * Defaults to 0; it is kept only in this field.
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

        // Only pages 0 to 2 have text; other numbers leave the layout's description unchanged.
        switch (pageNumber) {
            case 0:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_tap__b__to_input_edit_your_book_title_text____)));
                break;
            case 1:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata__b_tap__b__to_edit_your_cover_photo____)));
                break;
            case 2:
                tipsDescription.setText(Html.fromHtml(this.getResources().getString(R.string.txt____cdata_tap_each_tab_to_add_background_color__choose_a_cover_design___br_apply_wraparound_or_change_fonts____)));
                break;
            default:
                break;
        }
        return rootView;
    }
}
