/*
 * Shows one of five first-launch tutorial pages, setting a title, an image and a description from
 * resources chosen by pageNumber. When isRTL is set, the order is mirrored so that swiping the
 * other way walks the same steps. Both setPageNumber and setRTL have to be called before the view
 * is created, because they are read only in onCreateView and kept only in fields. The texts are
 * set as plain resources, not parsed as HTML.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TipsSlideFragmentFirstLaunch extends Fragment {

    /**
     * Defaults to 0, so an unset fragment shows the first page in its order.
     */
    int pageNumber;

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Defaults to left-to-right; setRTL has to be called before onCreateView for the mirrored
     * order to apply.
     */
    private boolean isRTL = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.tips_view_pager_first_launch, container, false);

        TextView tipsTitle = rootView.findViewById(R.id.tvTipsTitle);
        ImageView tipsImage = rootView.findViewById(R.id.ivTipsImage);
        TextView tipsDescription = rootView.findViewById(R.id.tvTipsDescription);

        // In right-to-left layouts the pages are shown in reverse order
        switch (pageNumber) {
            // Mirrored, page p shows step 5 minus p: page 0 shows step 5, page 1 shows step 4,
            // page 3 shows step 2 and page 4 shows step 1.
            case 0:
                if(isRTL) {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_5);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_05);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_5);
                }
                else {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_1);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_01);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_1);
                }
                break;
            case 1:
                if(isRTL) {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_4);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_04);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_4);
                }
                else {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_2);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_02);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_2);
                }
                break;
            // The middle page shows step 3 in both directions, so it needs no RTL check.
            case 2:
                tipsTitle.setText(R.string.txt_tutorial_first_launch_title_3);
                tipsImage.setImageResource(R.drawable.tutorial_first_launch_03);
                tipsDescription.setText(R.string.txt_tutorial_first_launch_description_3);
                break;
            case 3:
                if(isRTL) {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_2);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_02);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_2);
                }
                else {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_4);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_04);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_4);
                }
                break;
            case 4:
                if(isRTL) {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_1);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_01);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_1);
                }
                else {
                    tipsTitle.setText(R.string.txt_tutorial_first_launch_title_5);
                    tipsImage.setImageResource(R.drawable.tutorial_first_launch_05);
                    tipsDescription.setText(R.string.txt_tutorial_first_launch_description_5);
                }
                break;
            // Numbers outside 0 to 4 leave the title, image and description as the layout defines
            // them.
            default:
                break;
        }
        return rootView;
    }

    /**
     * Only views created after this call use the new order.
     */
    public void setRTL(boolean RTL) {
        isRTL = RTL;
    }
}
