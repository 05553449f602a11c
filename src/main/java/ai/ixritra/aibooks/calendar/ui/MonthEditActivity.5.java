package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Month editor for a calendar project; it maps results from other screens back onto the project's
 * print items and writes the project cover image.
 */
public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG = MonthEditActivity.class.getSimpleName();
    private Product product;
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<PrintItem>();
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    /**
     * Starts at -1 and is never set in this class; with that value a photo result with a nonzero
     * month photo count fails at printItems.get(-1).
     */
    private int preSelectedPhotoStartIndex = -1;
    private int numOfPhotosInCurrentMonth = 0;

    private GetTemplateResponse templateResponse;
    private MonthEditAdapter monthEditAdapter;

    private int currentMonthIndex;

    /**
     * Subtracted from every month index that comes back in a result, so returned positions line up
     * with adapter positions.
     */
    private int strategyOffset;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.i(TAG, "onActivityResult: requestCode: " + requestCode);
            switch (requestCode) {
                case 4001:
                case 4002: {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            long projectId = data.getLongExtra("project_id", -1);
                            project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                            Log.i(TAG, "onActivityResult: projectId: " + projectId + ", project: " + project);
                            if (project != null && project.getPrintItems() != null && project.getPrintItems().size() > 0) {
                                // Refilled in place so the adapter gets the same list instance; a
                                // project with no print items leaves the old list untouched.
                                printItems.clear();
                                printItems.addAll(project.getPrintItems());
                                monthEditAdapter.updatePrintItems(printItems, true);
                                if (requestCode == 4001) {
                                    // Example: current_item 2 with strategyOffset 1 gives month
                                    // index 2 (2 + 1 - 1).
                                    currentMonthIndex = (data.getIntExtra("current_item", 0) + 1) - strategyOffset;
                                } else {
                                    // This result carries a photo index, which is first mapped to
                                    // a surface index before the offset is removed.
                                    currentMonthIndex = Utils.getSurfaceIndexFromPhotoIndex(this, data.getIntExtra("current_item", 0)) - strategyOffset;
                                }
                                Log.i(TAG, "onActivityResult: currentMonthIndex: " + currentMonthIndex);
                                try {
                                    // When landing on the last item, the previous item is scrolled
                                    // to and selected first. It has its own catch so that a
                                    // failure here does not stop the scroll below.
                                    if (currentMonthIndex == monthEditAdapter.getItemCount() - 1) {
                                        getRvMonth().scrollToPosition(Math.max(0, currentMonthIndex - 1));
                                        getTabLayout().getTabAt(Math.max(0, currentMonthIndex - 1)).select();
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                getRvMonth().scrollToPosition(currentMonthIndex);
                                getTabLayout().getTabAt(currentMonthIndex).select();
                            }
                        }
                    }
                    break;
                }
                // Unlike the other cases, resultCode is not checked here, so a cancelled result
                // with data still runs this block.
                case 1002: {
                    try {
                        List<String> photos = null;
                        if (data != null) {
                            photos = data.getStringArrayListExtra("photos");

                            try {
                                // For month 0 of a calendar whose template has a cover photo, the
                                // picked list is replaced by the single cover photo. If ixriTra
                                // is null, the exception is caught and the original list is kept.
                                if (ixriTra.getSourceCollectionId() != null && currentMonthIndex == 0 && ProductUtils.isCoverPhotoInCalendar(this, templateResponse)) {
                                        photos = new ArrayList<>();
                                        String coverPhoto = data.getStringExtra("cover_photo");
                                        Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD coverPhoto: " + coverPhoto);
                                        if (coverPhoto != null) {
                                            photos.add(coverPhoto);
                                        }
                                 }
                                 else {
                                    Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD currentMonthIndex: " + currentMonthIndex);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            if (photos != null) {
                                Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD photos.size: " + photos.size() + ", preSelectedPhotoStartIndex: " + preSelectedPhotoStartIndex);
                                int index = 0;
                                // Writes photos in order into numOfPhotosInCurrentMonth
                                // consecutive items. The list must hold at least that many
                                // entries. A shorter list throws partway, leaving earlier items
                                // changed and the adapter not refreshed.
                                for (int i = preSelectedPhotoStartIndex; i < preSelectedPhotoStartIndex + numOfPhotosInCurrentMonth; i++) {
                                    Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD photoIndex: " + i + ", currentMonthIndex: " + currentMonthIndex);
                                    printItems.get(i).setPath(photos.get(index));
                                    // Without a cover photo the crop target for month n sits at n
                                    // - 1. With one, the indices match.
                                    if (!ProductUtils.isCoverPhotoInCalendar(this, templateResponse)) {
                                        setCropRect(printItems.get(i), currentMonthIndex - 1);
                                    } else {
                                        setCropRect(printItems.get(i), currentMonthIndex);
                                    }
                                    checkFaces(printItems.get(i),currentMonthIndex);
                                    index++;
                                }
                                monthEditAdapter.updatePrintItems(printItems, true);
                            } else {
                                Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD photos is null!");
                            }
                        } else {
                            Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD data is null!");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 3000:
                    if (resultCode == Activity.RESULT_OK) {
                        Intent intent = new Intent(this, CheckoutActivity.class);
                        intent.setAction("ACTION_ADD_ITEM");
                        // project must already be loaded; if it is null, the exception is caught
                        // and checkout is not started.
                        intent.putExtra("project.id", project.getId());
                        startActivityForResult(intent, 2000);
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private void createProjectCoverForCalendar() {
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");
            // Square canvas; the target rect below relies on this by scaling both axes with
            // canvasWidth.
            int canvasWidth = 1080;
            int canvasHeight = 1080;
            int bgColor = getResources().getColor(R.color.colorEditPageBG, null);
            Bitmap canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas();
            bitmapCanvas.setBitmap(canvasBitmap);
            bitmapCanvas.drawColor(bgColor);

            float realWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float realHeightMM = ProductUtils.getHeightMMForProductCover(product);

            try {
                // A non-single cover spans two panels along its direction. Example: 200x300 mm
                // with "ltr" becomes 400x300. An unknown direction, or an exception, keeps the
                // single-panel size.
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb") || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        realHeightMM *= 2;
                    } else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr") || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        realWidthMM *= 2;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: product width = " + realWidthMM + " height = " + realHeightMM);
            TargetV2 surfaceTarget = new TargetV2();
            // The longer side takes 75% of the canvas and the shorter keeps the aspect ratio.
            // Example: 400x300 gives 0.75 x 0.5625, centered at x 0.125, y 0.21875.
            if (realWidthMM > realHeightMM) {
                surfaceTarget.setWidth(0.75f);
                surfaceTarget.setHeight(realHeightMM * 0.75f / realWidthMM);
            } else {
                surfaceTarget.setHeight(0.75f);
                surfaceTarget.setWidth(realWidthMM * 0.75f / realHeightMM);
            }
            surfaceTarget.setX(0.5f - surfaceTarget.getWidth() * 1.0f / 2);
            surfaceTarget.setY(0.5f - surfaceTarget.getHeight() * 1.0f / 2);
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            if (ixriTra != null) {
                // Also sets the field read later by the photo result handling.
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                if (templateResponse != null) {
                    //Draw surface canvas with template
                    int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                    // Example: screen width 1080 with 0.5625 / 0.75 gives height 810.
                    int surfaceHeight = (int)(surfaceWidth * ((surfaceTarget.getHeight() * 1.0f) / (surfaceTarget.getWidth() * 1.0f)));
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                    Canvas surfaceCanvas = new Canvas();
                    surfaceCanvas.setBitmap(bitmapSurface);
                    drawCoverSurfaceWithTemplate(templateResponse, surfaceCanvas);

                    Rect surfaceTargetRect = new Rect();
                    // Example: 1080 canvas with the target above gives left 135, top 236, right
                    // 945, bottom 843.
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * canvasWidth);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * canvasWidth);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * canvasWidth);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * canvasWidth);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);
                    if (bitmapSurface != null) {
                        bitmapCanvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    }
                } else {
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                }
            } else {
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }

            // The cover is written even without a template or ixriTra; it then holds only the
            // background color. It is saved as JPEG at quality 90.
            try {
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverFile);
                canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
