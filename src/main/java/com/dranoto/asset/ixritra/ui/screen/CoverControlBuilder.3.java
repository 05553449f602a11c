package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.util.List;

public class CoverControlBuilder {

    private static final String TAG;
    /**
     * Static, so setting it affects how every builder scales its layout.
     */
    public static boolean isUpdatedCoverInformation;

    private List<ImageView> imageViewList;

    private boolean isEnableAddBackCoverButton = false; //edit cover
    private float elevation = 0.0F;
    private float photoElevation = 0.0F;
    //page: 5399 x 2819
    float coverMarginLeft = 180.0F;
    float coverMarginTop = 180.0F;
    int coverCanvasWidth = 5399;
    int coverCanvasHeight = 2819;

    private CoverLayoutEngine.CoverLayout coverLayout;
    private PageViewBuilder pageViewBuilder;

    private AdapterView.OnItemClickListener onItemClickListener;
    private View.OnClickListener onDipWarningClickListener;

    /**
     * Fits the page view to the cover canvas, scaling by the ratio of full width to width inside
     * the left and right margins.
     */
    private void scaleLayout() {
        // The fixed 5399 x 2819 canvas with 180 margins is used only when a cover layout exists
        // and the static flag is set. Otherwise the margins and canvas come from
        // CoverLayoutEngine.
        if(coverLayout != null && isUpdatedCoverInformation) {
            RectF layoutSetting = new RectF(coverMarginLeft, coverMarginTop, coverCanvasWidth , coverCanvasHeight);

            // With the default fields this is 5399 / (5399 - 2 * 180) = 5399 / 5039, about 1.071.
            // The expression 1 + (a - 1) passes that same value to resizeLayout.
            float a = coverCanvasWidth / (coverCanvasWidth - coverMarginLeft * 2);
            pageViewBuilder.resizeLayout(layoutSetting, 1 + (a - 1), this.elevation);

        }else {
            CoverLayoutEngine.LayoutSetting layoutSetting = CoverLayoutEngine.getLayoutSetting();

            RectF rect = new RectF(layoutSetting.getMarginLeft(), layoutSetting.getMarginTop(), layoutSetting.getCanvasWidth(), layoutSetting.getCanvasHeight());

            float a = layoutSetting.getCanvasWidth() / (layoutSetting.getCanvasWidth() - layoutSetting.getMarginLeft() * 2.0F);
            pageViewBuilder.resizeLayout(rect, 1 + (a - 1), this.elevation);
        }
    }


    /**
     * Binds one cover image to its stored cover page, saves the page's new layout, and adds the
     * view with its click, add and low-resolution controls.
     */
    private void addImage(Context context, CoverLayoutEngine.Image image, RectF srcRectF, CollectionMediaDescriptorDatabase.IxriTra pageImages, boolean hasDipWarning) {
        Log.d(TAG, "layout: image.getImageType() = " + image.getImageType());
        int index;
        switch (image.getImageType()) {
            // BACK images use cover page 1; every other image type uses page 0.
            case BACK: {
                index = 1;
                break;
            }
            default: {
                index = 0;
                break;
            }
        }
        CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(context, pageImages, index);
        CollectionMediaDescriptorDatabase.Page.Rect preferRect = page.getPreferRect();
        RectF preferRectF = null;
        if (preferRect != null) {
            preferRectF = new RectF((float) preferRect.getLeft(), (float) preferRect.getTop(), (float) preferRect.getRight(), (float) preferRect.getBottom());
        }


        String rotate = page.getRotate();
        float angle = 0;
        try {
            if (rotate != null) {
                // A null or unparsable rotation leaves the angle at 0.
                angle = Float.valueOf(rotate);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String flip = page.getFlip();
        boolean flipHorizontal = false;
        boolean flipVertical = false;
        if (flip != null) {
            // The pipe is escaped because split takes a regex. "true|false" sets horizontal and
            // vertical flip; a single value sets only the horizontal flip.
            String[] flips = flip.split("\\|");
            if (flips.length >= 2) {
                flipHorizontal = flips[0].equals("true");
                flipVertical = flips[1].equals("true");
            } else {
                flipHorizontal = flip.equals("true");
            }
        }

        // The page is saved with this image's layout rect and a full 0..1 source rect before its
        // view is built.
        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(srcRectF.left).setTop(srcRectF.top).setRight(srcRectF.right).setBottom(srcRectF.bottom));
        page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0d).setTop(0d).setRight(1d).setBottom(1d));
        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        Log.d(TAG, "layout: preferRect = " +  preferRect + " " + preferRectF);
        Log.d(TAG, "layout: pageSide = " + pageViewBuilder.getPageSide());
        Log.d(TAG, "layout: dst = " + srcRectF);
        Log.d(TAG, "layout: image.getImageType() = " + image.getImageType());

        ImageView imageView = pageViewBuilder.addImage(srcRectF, preferRectF, angle, flipHorizontal, flipVertical, true, null);
        Log.i(TAG, "layout: onItemClickListener: " + onItemClickListener);
        if (onItemClickListener != null) {
            if (this.isEnableAddBackCoverButton()) {
                ImageButton addButton = PageViewBuilder.addActionButton(pageViewBuilder.getConstraintLayout(), imageView, R.drawable.ic_add_back_cover_button, false);
                // The add button shows only on the back cover (index 1), and only while that page
                // has no file.
                if (index == 0) {
                    addButton.setVisibility(View.GONE);
                } else {
                    if (page != null && page.getFilePath() == null) {
                        addButton.setVisibility(View.VISIBLE);
                    } else {
                        addButton.setVisibility(View.GONE);
                    }
                }
                try {
                    imageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    addButton.setPressed(true);
                                    break;
                                }

                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    addButton.setPressed(false);
                                    break;
                                }
                            }
                            // Returning false lets the click listener still receive the touch;
                            // this only mirrors the pressed state onto the add button.
                            return false;
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
            //DIP
            if (imageView.getVisibility() == View.VISIBLE) {
                try {

                    // The resolution check runs only for pages with a file, so empty slots never
                    // get a warning.
                    if (page != null && page.getFilePath() != null) {
                        boolean enough = IxriTraUiEngine.getInstance().dpiCheck(imageView.getContext(), page);
                        if (!enough && page.getFilePath() != null) {
                            View dipWarningButton = PageViewBuilder.addActionButton(pageViewBuilder.getConstraintLayout(), imageView, R.drawable.ic_low_resolution_warning_red, true, 6, 3);
                            dipWarningButton.setVisibility(View.VISIBLE);
                            dipWarningButton.setPadding(30, 30, 70, 70);
                            dipWarningButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A listener set on this builder takes priority over the
                                    // engine's cover photo edit adapter.
                                    if (onDipWarningClickListener != null) {
                                        onDipWarningClickListener.onClick(view);
                                    } else if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null) {
                                        Log.i(TAG, "onClick: dip warning ");
                                        IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().onClickDipWarning();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.i(TAG, "addImage: index: " + index + ", page: " + page);
                        if (page != null) {
                            Log.i(TAG, "addImage: page.getFilePath: " + page.getFilePath());
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Final copies so the anonymous listener can capture them.
            final int ii = index;
            final CollectionMediaDescriptorDatabase.Page ppp = page;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: " + onItemClickListener);
                    if (onItemClickListener != null) {
                        // The front cover reports clicks only when it holds a photo. The back
                        // cover reports clicks only while adding a back cover is enabled. The
                        // position is the cover index.
                        if (ii == 0) {
                            if (ppp != null && ppp.getFilePath() != null) {
                                onItemClickListener.onItemClick(null, view, ii, 0 );
                            }
                        } else {
                            if (isEnableAddBackCoverButton()) {
                                onItemClickListener.onItemClick(null, view, ii, 0);
                            }
                        }

                    }
                }
            });

        }

        try {
            // Elevation is applied only when positive, so views keep their default otherwise.
            if (photoElevation > 0) {
                imageView.setElevation(photoElevation);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Every image view is recorded, whether or not listeners were attached.
        imageViewList.add(imageView);
    }
}
