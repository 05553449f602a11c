/*
 * Fills a fixed set of nine cells with thumbnails of a print project's items, applying each item's
 * stored crop rectangle, flip and rotation to an EditPhotoView. Cell i always shows print item i,
 * so every cell binds only when the project holds at least nine items.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoView;
import com.puppibook.app.R;

public class PrintCoverAdapter extends BaseAdapter {
    private LayoutInflater inflter;
    private PrintProject printProject;

    public PrintCoverAdapter(Context applicationContext, PrintProject printProject) {
        this.printProject = printProject;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // The count is constant and does not follow the size of the project's item list.
        return 9;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled view is reused as is; inflating with a null parent means the root's
            // layout attributes from the XML are not applied.
            view = inflter.inflate(R.layout.item_print_thumb, null);
        }

        PrintItem printItem = printProject.getPrintItems().get(i);

        EditPhotoView photoView = view.findViewById(R.id.photoView);
        ImageViewUtils.setImage(photoView,printItem.getPath(),128, false);
        photoView.setScaleType(ImageView.ScaleType.MATRIX);
        photoView.setSourceBounds(printItem.getCropRect());
        photoView.setFlip(printItem.isFlip());
        photoView.setUserRotation(printItem.getRotation());
        // The cell index is stored as the view's tag so code holding the view can recover which
        // item it shows.
        photoView.setTag(i);
        return view;
    }
}
