/*
 * Inflates the shared tips page layout and, for page 0, fills its description from the photo
 * picker tips string, parsed as HTML so its markup shows as styled text.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The page of the photo picker tips pager, which has one tip.
 */
public class TipsSlideFragmentGallery extends Fragment {

    /**
     * Set through setPageNumber before the view is made; being a plain field and not a saved
     * argument, it is back at 0 when the system recreates the fragment.
     */
    int pageNumber;

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.tips_view_pager, container, false);

        TextView tipsDescription = rootView.findViewById(R.id.tvTipsDescription);
        // Any other page number keeps whatever text the layout gives the description view.
        if (pageNumber == 0) {
            tipsDescription.setText(Html.fromHtml(getResources().getString(R.string.txt_tips_gallery)));
        }
        return rootView;
    }
}
