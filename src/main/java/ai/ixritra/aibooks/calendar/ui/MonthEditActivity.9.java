package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a calendar project's print items and fits each item's crop to the photo target at the same
 * index.
 */
public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG;
    private List<PrintItem> printItems = new ArrayList<>();
    private PrintProject project;
    private MonthEditAdapter monthEditAdapter;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private GetTemplateResponse templateResponse;

    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    private void updateCropRect() {
        // If the list is null, nothing is updated and only a log line is written.
        if (printItems != null) {
            for (int i = 0; i < printItems.size(); i++) {
                PrintItem printItem = printItems.get(i);
                //计算targetAspectRatio
                Log.i(TAG, "updateCropRect: project.getIxritraId(): " + project.getIxritraId() + ", templateResponse: " + templateResponse);
                // The template is reloaded from the current photo book's cover template each pass.
                // Without a photo book, the last loaded template is reused and may still be null.
                if ((ixriTra = IxriTraUiEngine.getInstance().getIxriTra()) != null) {
                    Log.i(TAG, "updateCropRect: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                    templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                }
                Target firstPhotoTarget = ProductUtils.getCalendarPhotoTarget(this, i, templateResponse);
                if (firstPhotoTarget != null) {
                    Target photoTarget = firstPhotoTarget;
                    if (photoTarget != null && photoTarget.getPx() != null) {
                        // Width over height of the target's pixel box: a box 1600 wide and 800
                        // high gives 2.
                        float targetAspectRatio =
                                (photoTarget.getPx().getRight() - photoTarget.getPx().getLeft()) / (photoTarget.getPx().getBottom() - photoTarget.getPx().getTop());
                        Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);

                        IxriTraUiEngine.getInstance();
                        // The new crop rectangle replaces the old one and is derived from the
                        // item's own size and rotation.
                        printItem.setCropRect(IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(), printItem.getWidth(), printItem.getHeight(), printItem.getRotation(), targetAspectRatio));
                    }
                }
            }
        } else {
            Log.i(TAG, "updateCropRect: ixriTra is null!");
        }
    }

    private void removeAllMasks() {
        try {
            Log.i(TAG, "removeAllSwapButton: ");
            if (monthEditAdapter != null && monthEditAdapter.getItemCount() > 0) {
                for (int i = 0; i < monthEditAdapter.getItemCount(); i++) {
                    // A failure at one position does not stop the remaining positions from being
                    // cleared.
                    try {
                        // 获取RecyclerView中特定位置的ViewHolder
                        MonthEditAdapter.ViewHolder holder = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(i);
                        // 检查ViewHolder是否不为空
                        if (holder != null && holder.pageControllerBuilder != null) {
                            holder.pageControllerBuilder.getMapPageMask().clear();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
