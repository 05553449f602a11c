package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.photopicker.ShortlistedPhotosActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Intent;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ma.MediaAnalyzer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Edits one month of a calendar project: picks its photos, fits crops to the template target and
 * to detected faces, saves first-page captions and drives the cover label pager.
 */
public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG = MonthEditActivity.class.getSimpleName();

    private CoverLabelsAdapter coverLabelsAdapter;

    private MonthEditAdapter monthEditAdapter;

    private com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private GetTemplateResponse templateResponse;

    private int productId;

    private int currentMonthIndex;

    private PrintProject project;

    private Product product;

    private List<PrintItem> printItems = new ArrayList<>();

    /**
     * Added to currentMonthIndex when reading per-surface photo counts for the start index and
     * range of this month's photos.
     */
    private int strategyOffset;

    private int numOfMonth = 0;

    /**
     * -1 until computed, and stays -1 as the base when there is no cover photo.
     */
    private int preSelectedPhotoStartIndex = -1;
    private int numOfPhotosInCurrentMonth = 0;

    private void goToGalleryToAddPhotos() {
        try {
            ArrayList<String> preSelectedPhotos = new ArrayList<>();

            ArrayList<String> allPhotos = new ArrayList<>();

            ArrayList<String> disabledPhotos = new ArrayList<>();

            // With no print items nothing opens. Any exception in this method is only printed, and
            // no picker starts.
            if (printItems != null && printItems.size() > 0) {


                // The exact selection size reads the surface map at currentMonthIndex alone, while
                // the start index and the pre-selected range below also add strategyOffset.
                int numOfPhoto = Utils.getPhotosInSurfaceMap().get(currentMonthIndex);

                String coverPhoto = null;
                try {
                    // A failure in the cover check leaves coverPhoto null, which is handled as no
                    // cover.
                    boolean isCoverPhoto = ProductUtils.isCoverPhotoInCalendar(this, templateResponse);
                    if (isCoverPhoto) {
                        coverPhoto = printItems.get(0).getPath();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                final String finalCoverPhoto = coverPhoto;

                preSelectedPhotoStartIndex = -1;
                if (finalCoverPhoto != null) {
                    preSelectedPhotoStartIndex = 0;
                }

                for (int i = 1; i <= currentMonthIndex + strategyOffset; i++) {
                    // Start index of this month's photos in printItems. It begins at 0 when there
                    // is a cover photo and at -1 when there is none, then adds the counts of
                    // surfaces 1 through currentMonthIndex + strategyOffset. With a cover, counts
                    // {1:1, 2:2}, currentMonthIndex 1 and strategyOffset 1, this gives 0 + 1 + 2 =
                    // 3.
                    preSelectedPhotoStartIndex = preSelectedPhotoStartIndex + Utils.getPhotosInSurfaceMap().get(i);
                }

                numOfPhotosInCurrentMonth = Utils.getPhotosInSurfaceMap().get(currentMonthIndex + strategyOffset);

                Log.i(TAG, "goToGalleryToAddPhotos: preSelectedPhotoStartIndex: " + preSelectedPhotoStartIndex + ", numOfPhotosInCurrentMonth: " + numOfPhotosInCurrentMonth);

                // A path shared by several print items is pre-selected once.
                for (int i = preSelectedPhotoStartIndex; i < preSelectedPhotoStartIndex + numOfPhotosInCurrentMonth; i++) {
                    if (!preSelectedPhotos.contains(printItems.get(i).getPath())) {
                        preSelectedPhotos.add(printItems.get(i).getPath());
                    }
                }


                // Only the first numOfMonth print items are checked. Those not pre-selected for
                // this month are disabled, except the cover photo on month 0, which stays
                // pickable.
                for (int i = 0; i < numOfMonth; i++) {
                    if (!disabledPhotos.contains(printItems.get(i).getPath())) {


                        if (!preSelectedPhotos.contains(printItems.get(i).getPath())) {
                            if (currentMonthIndex == 0 && finalCoverPhoto != null && finalCoverPhoto.equalsIgnoreCase(printItems.get(i).getPath())) {
                                Log.i(TAG, "goToGalleryToAddPhotos: SKIP cover in the disabledPhotos!");
                                continue;
                            }
                            disabledPhotos.add(printItems.get(i).getPath());
                        }
                    }
                }

                // With a source collection, the media list arrives through a callback and the
                // intent is built there. hideAllDropDownView and the log below therefore run
                // before ShortlistedPhotosActivity is started.
                if (ixriTra.getSourceCollectionId() != null) {
                    IxriTraUiEngine.getInstance().getMediaList(MonthEditActivity.this, new IxriTraUiEngine.OnMediaListCallback() {
                        @Override
                        public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                            try {
                                // Each media is guarded on its own so one failure does not drop
                                // the rest. Null paths are skipped and duplicate paths are added
                                // once. If the whole loop fails, the picker still opens with
                                // whatever was collected.
                                for (CollectionMediaDescriptorDatabase.Media media : mediaList) {

                                    try {
                                        if (media.getFilePath() != null) {

                                            if (!allPhotos.contains(media.getFilePath())) {
                                                allPhotos.add(media.getFilePath());
                                            }
                                        }
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }

                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }

                            Intent shortlistedPhotoIntent;
                            shortlistedPhotoIntent = new Intent(MonthEditActivity.this, ShortlistedPhotosActivity.class);

                            // Request code 5003 is sent only for the first month when a cover
                            // photo exists; PhotoPickerActivity below always gets 5000.
                            if (currentMonthIndex == 0 && finalCoverPhoto != null) {
                                shortlistedPhotoIntent.putExtra("request_code", 5003);
                            } else {
                                shortlistedPhotoIntent.putExtra("request_code", 5000);
                            }

                            shortlistedPhotoIntent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);

                            shortlistedPhotoIntent.putStringArrayListExtra("disabled_photos", disabledPhotos);


                            shortlistedPhotoIntent.putStringArrayListExtra("all_photos", allPhotos);

                            // Minimum and maximum are equal, so the picker asks for exactly
                            // numOfPhoto photos.
                            shortlistedPhotoIntent.putExtra("min_selection", numOfPhoto);

                            shortlistedPhotoIntent.putExtra("max_selection", numOfPhoto);

                            if (finalCoverPhoto != null) {
                                shortlistedPhotoIntent.putExtra("cover_photo", finalCoverPhoto);
                            }
                            // The scroll target is always the first print item's path, whether or
                            // not it is the cover.
                            shortlistedPhotoIntent.putExtra("max.scroll.to.media", printItems.get(0).getPath());

                            // Both branches return through request code 1002.
                            startActivityForResult(shortlistedPhotoIntent, 1002);
                        }
                    });
                } else {
                    Intent photoPickerIntent = new Intent(MonthEditActivity.this, PhotoPickerActivity.class);


                    photoPickerIntent.putExtra("request_code", 5000);

                    photoPickerIntent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);

                    photoPickerIntent.putStringArrayListExtra("disabled_photos", disabledPhotos);

                    if (finalCoverPhoto != null) {
                        photoPickerIntent.putExtra("cover_photo", finalCoverPhoto);
                    }

                    photoPickerIntent.putExtra("min_selection", numOfPhoto);

                    photoPickerIntent.putExtra("max_selection", numOfPhoto);

                    startActivityForResult(photoPickerIntent, 1002);
                }

                hideAllDropDownView();

                Log.i(TAG, "goToGalleryToAddPhotos: currentMonthIndex: " + currentMonthIndex + ", numOfPhoto: " + numOfPhoto + ", preSelectedPhotos.size(): " + preSelectedPhotos.size() + ", disabledPhotos.size(): " + disabledPhotos.size());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void setCropRect(PrintItem printItem, int finalPhotoIndex) {

        try {
            Log.i(TAG, "setCropRect: +");

            // Returns without touching the item when either is null.
            if (this.ixriTra == null || templateResponse == null) {
                Log.i(TAG, "setCropRect: ixriTra is null!");
                return;
            }

            Target targetRect = ProductUtils.getCalendarPhotoTarget(this, finalPhotoIndex, templateResponse);


            if (targetRect != null) {
                float photoWidth = targetRect.getPx().getRight() - targetRect.getPx().getLeft();
                float photoHeight = targetRect.getPx().getBottom() - targetRect.getPx().getTop();
                Log.i(TAG, "setCropRect: photoWidth: " + photoWidth + ", photoHeight: " + photoHeight);

                RectF originalSize = MediaUtils.decodeImageFileForSize(MonthEditActivity.this, printItem.getPath());

                // If the image size cannot be decoded, the item keeps its previous size,
                // orientation and crop.
                if (originalSize != null) {
                    Log.i(TAG, "setCropRect: size = " + originalSize.width() + " x " + originalSize.height());
                    printItem.setWidth((int) originalSize.width());
                    printItem.setHeight((int) originalSize.height());

                    if (originalSize.width() <= originalSize.height()) {
                        printItem.setPortrait(true);
                    } else {
                        printItem.setPortrait(false);
                    }

                    Log.i(TAG, "setCropRect: photoWidth: " + photoWidth + ", photoHeight: " + photoHeight + ", printItem.isPortrait(): " + printItem.isPortrait() + ", printItem.getCropRect(): " + printItem.getCropRect());

                    RectF cropRect;

                    if (printItem.isPortrait()) {

                        // The ratio follows the photo's orientation, not the target's. For a 300 x
                        // 200 target, a portrait photo gets 200/300 ≈ 0.667 and a landscape photo
                        // gets 1.5. A square photo counts as portrait.
                        cropRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1.0f, 1.0f), originalSize.width(), originalSize.height(), 0, Math.min(photoWidth, photoHeight) * 1.0f / (Math.max(photoWidth, photoHeight)));
                    } else {

                        cropRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1.0f, 1.0f), originalSize.width(), originalSize.height(), 0, Math.max(photoWidth, photoHeight) * 1.0f / (Math.min(photoWidth, photoHeight)));
                    }

                    // For a product that is not rotatable, the crop computed above is discarded
                    // and rebuilt from the target's own width/height. The same 300 x 200 target
                    // then gives 1.5 for every photo.
                    if (!product.getSpecifications().isRotatable()) {

                        float ratio = 1.0f * photoWidth / photoHeight;

                        Log.i(TAG, "setCropRect: isRotatable false! ratio: " + ratio);

                        cropRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1.0f, 1.0f), originalSize.width(), originalSize.height(), 0, ratio);
                    }

                    printItem.setCropRect(cropRect);

                    Log.i(TAG, "setCropRect: cropRect = " + printItem.getCropRect());
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void checkFaces(final PrintItem printItem, final int index) {

        try {
            Log.i(TAG, "checkFaces: path = " + printItem.getPath());

            MediaAnalyzer.getInstance().get(MonthEditActivity.this, printItem.getPath(), Arrays.asList(MediaAnalyzer.Property.FACE), new MediaAnalyzer.CallBack() {
                @Override
                public void onValue(MediaDescriptorDatabase.Media media) {
                    int faceCount = 0;

                    if (media.getSalientFaceRegionList() != null) {
                        faceCount = media.getSalientFaceRegionList().size();

                        // These start values make the first face set all four bounds, so the loop
                        // yields the union of all face boxes in the crop rect's 0..1 space. An
                        // empty but non-null list leaves them at 1/0, which centres the crop on
                        // (0.5, 0.5).
                        float minLeft = 1, maxRight = 0, minTop = 1, maxBottom = 0;

                        for (MediaDescriptorDatabase.Media.Rect r : media.getSalientFaceRegionList()) {
                            Log.d(TAG, "checkFaces: rect x = " + r.x
                                    + " y = " + r.y
                                    + " width = " + r.width
                                    + " height = " + r.height);

                            RectF faceRect = new RectF(r.x, r.y, r.x + r.width, r.y + r.height);

                            Log.i(TAG, "checkFaces: faceRect x = " + faceRect.left
                                    + " y = " + faceRect.top
                                    + " width = " + faceRect.right
                                    + " height = " + faceRect.bottom);

                            // Only logged; whether a face starts inside the crop does not change
                            // the result.
                            boolean isTopLeftIn = printItem.getCropRect().contains(faceRect.left, faceRect.top);

                            Log.i(TAG, "checkFaces: topLeftInside = " + isTopLeftIn);

                            if (faceRect.left < minLeft) {
                                minLeft = faceRect.left;
                            }

                            if (faceRect.right > maxRight) {
                                maxRight = faceRect.right;
                            }

                            if (faceRect.top < minTop) {
                                minTop = faceRect.top;
                            }

                            if (faceRect.bottom > maxBottom) {
                                maxBottom = faceRect.bottom;
                            }
                        }

                        Log.i(TAG, "checkFaces: minFaceLeft = " + minLeft + " maxFaceRight = " + maxRight);
                        Log.i(TAG, "checkFaces: minFaceTop = " + minTop + " maxFaceBottom = " + maxBottom);

                        // Faces spanning x 0.7 to 0.95 with a crop 0.5 wide centre at 0.825,
                        // giving left 0.575 and right 1.075. The right-edge clamp below shifts
                        // that back to 0.5..1.0. offsetTo moves the rect without resizing it.
                        RectF originalCropRect = printItem.getCropRect();

                        // Center the crop on the faces, then keep it inside the normalized image bounds
                        originalCropRect.offsetTo(((minLeft + maxRight) / 2f) - originalCropRect.width() / 2, ((minTop + maxBottom) / 2f) - originalCropRect.height() / 2);

                        // Top and left are clamped before bottom and right. When the crop is
                        // larger than 1.0 in a dimension, the later shift wins, so a 1.2-wide crop
                        // ends at left -0.2, right 1.0.
                        if (originalCropRect.top < 0) {

                            originalCropRect.offset(0, -originalCropRect.top);

                        }

                        if (originalCropRect.left < 0) {

                            originalCropRect.offset(-originalCropRect.left, 0);

                        }

                        if (originalCropRect.bottom > 1.0f) {
                            originalCropRect.offset(0, 1.0f - originalCropRect.bottom);
                        }

                        if (originalCropRect.right > 1.0f) {
                            originalCropRect.offset(1.0f - originalCropRect.right, 0);
                        }


                        Log.i(TAG, "checkFaces: cropRect = " + originalCropRect);

                        printItem.setCropRect(originalCropRect);


                    }

                    Log.i(TAG, "checkFaces: path = " + media.getFilePath() + " faceCount = " + faceCount);

                    // Posted to the RecyclerView so notifyItemChanged runs on the main thread. The
                    // item at index is redrawn even when no faces were found.
                    getRvMonth().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (monthEditAdapter != null) {
                                            Log.i(TAG, "checkFaces: run: " + "index: " + index);
                                            monthEditAdapter.notifyItemChanged(index);
                                        }
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                }
                            }
                    );
                }
            });

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void updateTextElement() {
        try {

            Log.i(TAG, "updateTextElement: + currentMonthIndex: " + currentMonthIndex);

            // Captions are saved only for the first month with no strategy offset; every other
            // page returns without writing.
            if (currentMonthIndex != 0 || strategyOffset != 0) {
                return;
            }

            // The holder is null when that position is not laid out, and then nothing is saved.
            MonthEditAdapter.ViewHolder viewHolder = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(currentMonthIndex);

            if (viewHolder != null) {
                if (viewHolder.pageControllerBuilder != null) {

                    if (viewHolder.pageControllerBuilder.getCaptionList() == null) {
                        return;
                    }


                    final List<AppCompatEditText> captionList = viewHolder.pageControllerBuilder.getCaptionList();

                    if (captionList != null) {
                        if (captionList.size() > 0) {

                            Log.i(TAG, "updateTextElement: captionList.size(): " + captionList.size());

                            for (int i = 0; i < captionList.size(); i++) {
                                // Caption pages are keyed as currentMonthIndex * 100 + 100 + i.
                                // Only month 0 gets this far, so caption 0 maps to page id 100 and
                                // caption 2 to 102.
                                final int finalTextIndex = currentMonthIndex * 100 + 100 + i;

                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});

                                Log.i(TAG, "updateTextElement: finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());

                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();

                                try {
                                    Utils.sortPageById(pages);
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {

                                        Log.i(TAG, "updateTextElement: page.getPageType(): " + page.getPageType());

                                        if (page != null) {

                                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                Log.i(TAG, "updateTextElement: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                textElementList.add(page);
                                            }
                                        }
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                }

                                Log.i(TAG, "updateTextElement: TYPE_TEXT textElementList.size(): " + textElementList.size());

                                if (textElementList.size() > 0) {
                                    // Only the first CAPTION page after sorting receives the
                                    // trimmed text. If the query returns no caption page, the edit
                                    // is not stored.
                                    CollectionMediaDescriptorDatabase.Page page = textElementList.get(0);
                                    if (page != null) {
                                        Log.i(TAG, "updateTextElement: captionList.get("+i+").getText().toString().trim(): " + captionList.get(i).getText().toString().trim());
                                        page.setText(captionList.get(i).getText().toString().trim());
                                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                                    }
                                }
                            }

                            // The database writes above run on the calling thread; only clearing
                            // focus and composing text is moved to the UI thread.
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < captionList.size(); i++) {
                                                try {
                                                    if (captionList.get(i) != null) {

                                                        captionList.get(i).clearComposingText();

                                                        captionList.get(i).clearFocus();

                                                        captionList.get(i).invalidate();

                                                        captionList.get(i).buildDrawingCache();

                                                    }
                                                } catch (Throwable th) {
                                                    th.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                            );
                        } else {
                            Log.i(TAG, "updateTextElement: captionList is null!");
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void updateTemplateListView() {
        try {
            Log.i(TAG, "updateTemplateListView: + ");

            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                productId = getStoryApplication().getSelectedProduct().getId();

                coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), 1);
                getViewPagerCover().setAdapter(coverLabelsAdapter);

                // The arrows stay hidden unless a label list exists for the product; the adapter
                // is set either way.
                getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
                getButtonCoverPagerArrowRight().setVisibility(View.GONE);

                // Local copy read by the posted runnable; same value as the field set above.
                final int productId = getStoryApplication().getSelectedProduct().getId();


                List<?> labelList = (List<?>) TemplateUtil.getMapLabelList().get(productId);

                if (labelList != null) {

                    Log.i(TAG, "updateTemplateListView: labelList.size(): " + labelList.size());

                    getButtonCoverPagerArrowLeft().setVisibility(View.VISIBLE);
                    getButtonCoverPagerArrowRight().setVisibility(View.VISIBLE);

                    getViewPagerCover().getAdapter().notifyDataSetChanged();

                    // The page count is read once, and the listener below enables the arrows
                    // against this snapshot.
                    final int totalNumofPage = getViewPagerCover().getAdapter().getCount();

                    getViewPagerCover().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {

                            try {
                                Log.i(TAG, "updateTemplateListView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);

                                if (position > 0) {
                                    getButtonCoverPagerArrowLeft().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowLeft().setEnabled(false);
                                }

                                if (position < totalNumofPage - 1) {
                                    getButtonCoverPagerArrowRight().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowRight().setEnabled(false);
                                }

                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    getButtonCoverPagerArrowLeft().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
                                }
                            }
                    );


                    getButtonCoverPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() + 1);
                        }
                    });

                    Log.i(TAG, "updateTemplateListView: totalNumofPage: " + totalNumofPage);

                    // The listener fires only on later page changes, so the arrow state for
                    // position 0 is set here.
                    getButtonCoverPagerArrowLeft().setEnabled(false);
                    if (totalNumofPage > 1) {
                        getButtonCoverPagerArrowRight().setEnabled(true);
                    } else {
                        getButtonCoverPagerArrowRight().setEnabled(false);
                    }

                    try {

                        // Deferred until the pager's queued work has run. Since post already runs
                        // on the UI thread, the inner runOnUiThread executes at once. An index not
                        // below the adapter count leaves the pager where it is.
                        getViewPagerCover().post(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int selectedLabelIndex = TemplateUtil.findSelectedLabelIndex(MonthEditActivity.this, productId);
                                            Log.i(TAG, "updateTemplateListView: selectedLabelIndex: " + selectedLabelIndex);

                                            if (getViewPagerCover() != null && getViewPagerCover().getAdapter() != null && getViewPagerCover().getAdapter().getCount() > selectedLabelIndex) {
                                                Log.i(TAG, "updateTemplateListView: getViewPagerCover().getAdapter().getCount(): " + getViewPagerCover().getAdapter().getCount());
                                                getViewPagerCover().setCurrentItem(selectedLabelIndex);
                                            }


                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }
                                });

                            }
                        });
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "updateTemplateListView: labelList is null!");
                }
            } else {
                Log.i(TAG, "updateTemplateListView: ixritra is null!");
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

}
