package ai.dalridex.ixritra.opencart.templates;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Spine;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.io.File;
import java.util.List;
import java.util.Map;

public class TemplateUtil {
    public static final String TAG = TemplateUtil.class.getSimpleName();

    /**
     * Fills the cover preview views from the first downloaded cover template. Every failure is
     * logged and swallowed, so the views may be left partly updated.
     */
    public static void setDefaultCoverImage(
            Context context, ImageView ivCoverBG,
            ImageView ivCoverTemplate, ImageView ivPhoto,
            TextView tvTitle, TextView tvSubtitle
    ) {
        try {
            if (CoverLayoutEngine.getCoverList() == null || CoverLayoutEngine.getCoverList().size() <= 0) {
                Log.i(TAG, "setDefaultCoverImage: getCoverList() is null!");
                return;
            }
            Log.i(TAG, "setDefaultCoverImage: getCoverList().size: " + CoverLayoutEngine.getCoverList().size());

            // This takes the first cover in the map's iteration order.
            CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0];
            if (coverLayout != null) {
                // the first cover is not downloaded yet: fall back to a downloaded one, if any
                if (!isDownloadedTemplate(context, coverLayout.getGpsId())) {
                    Map<String, CoverLayoutEngine.CoverLayout> downloadList = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
                    for (int i = 0; i < downloadList.size(); i++) {
                        CoverLayoutEngine.CoverLayout downloadLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i];
                        if (downloadLayout != null && isDownloadedTemplate(context, downloadLayout.getGpsId())) {
                            coverLayout = downloadLayout;
                            break;
                        }
                    }
                }
            }
            // This can only be null when the first entry itself was null.
            if (coverLayout == null) return;

            Log.i(TAG, "setDefaultCoverImage: coverLayout.getName(): " + coverLayout.getName());

            // If this is null, the asset loop below throws, and the outer catch skips the photo,
            // crop and text setup.
            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, coverLayout.getName());

            File templateDir = new File(context.getFilesDir(), "templates");
            File coverTemplateDir = new File(templateDir, coverLayout.getName());

            File fileCoverFrame = new File(coverTemplateDir, "frame.png");
            Log.i(TAG, "setDefaultCoverImage: fileCoverFrame path: " + fileCoverFrame.getAbsolutePath());
            // Without a frame file, none of the views are touched.
            if (!fileCoverFrame.exists()) {
                Log.i(TAG, "setDefaultCoverImage: fileCoverFrame is null!");
                return;
            }

            // decode the frame at a quarter of its resolution
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A sample size of 4 makes each side about a quarter as long, so there are a sixteenth
            // as many pixels.
            opt.inSampleSize = 4;

            // Try to get cached bitmap first
            String cacheKey = "default_cover_" + fileCoverFrame.getAbsolutePath();
            // The key includes the frame path, so each template keeps its own cached entry. The
            // cached bitmap is the subsampled one.
            Bitmap bitmapCover = getBitmapFromMemCache(cacheKey);
            if (bitmapCover == null) {
                bitmapCover = BitmapFactory.decodeFile(fileCoverFrame.getAbsolutePath(), opt);
                if (bitmapCover != null) {
                    addBitmapToMemoryCache(cacheKey, bitmapCover);
                }
            } else {
                Log.i(TAG, "setDefaultCoverImage: using cached bitmap for: " + fileCoverFrame.getAbsolutePath());
            }

            // The context must be an AppCompatActivity whose application is a StoryApplication.
            // Otherwise the outer catch ends the method and nothing after this point is applied.
            Product product = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct();
            int dpi = product.getSpecifications().getBase().getDpi();

            // Millimetres to print pixels. For example, 210 mm at 300 dpi gives 210 * 300 / 25.4 =
            // 2480.3, which rounds to 2480.
            float coverWidth = (float) Math.round(product.getSpecifications().getDimensions().getCover().getWidth() * dpi / 25.4f);
            float coverHeight = (float) Math.round(product.getSpecifications().getDimensions().getCover().getHeight() * dpi / 25.4f);
            float coverSpine = 0;
            try {
                if (product.getSpecifications().getDimensions().getCover() != null &&
                        product.getSpecifications().getDimensions().getCover().getSpines() != null) {
                    // The last spine entry sets the spine width. If the lookup fails, coverSpine
                    // stays 0.
                    coverSpine =
                            (float) Math.round(((Spine) product.getSpecifications().getDimensions().getCover().getSpines()
                                    .get(product.getSpecifications().getDimensions().getCover().getSpines().size() - 1))
                                    .getWidth().floatValue() * dpi / 25.4f);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            RectF originalSize = MediaUtils.decodeImageFileForSize(context, fileCoverFrame.getAbsolutePath());

            float originalMaxLength = Math.max(originalSize.width(), originalSize.height());
            float maxLengthAfterEncode = Math.max(bitmapCover.getWidth(), bitmapCover.getHeight());

            // This ratio of the decoded bitmap's longer side to originalSize's longer side
            // rescales the print pixel sizes to the decoded bitmap. For example, 4000 shrunk to
            // 1000 gives 0.25.
            float resizingRate = maxLengthAfterEncode / originalMaxLength;
            Log.i(TAG, "setDefaultCoverImage: BEFORE coverWidth: " + coverWidth
                    + ", coverHeight: " + coverHeight
                    + ", coverSpine: " + coverSpine
            );
            coverWidth *= resizingRate;
            coverHeight *= resizingRate;
            coverSpine *= resizingRate;

            Log.i(TAG, "setDefaultCoverImage: AFTER coverWidth: " + coverWidth
                    + ", coverHeight: " + coverHeight
                    + ", coverSpine: " + coverSpine
                    + ", resizingRate: " + resizingRate
            );
            // The full spread is the back cover, the spine and the front cover.
            float fullCoverWidth = coverWidth * 2 + coverSpine;

            try {
                // A failed background colour lookup does not stop the layout.
                ivCoverBG.setBackgroundColor(getCoverBackgroundColor(context, coverLayout.getName()));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            List<Asset> asset = getTemplateResponse.getCover().getAssets();

            // place the photo view
            for (Asset asset1 : asset) {
                try {
                    if (asset1.getId().equals("photo1")) {
                        // convert percentages to px
                        float ivWidth = ivCoverTemplate.getLayoutParams().width;
                        float ivHeight = ivCoverTemplate.getLayoutParams().height;

                        // This is half the spine as a fraction of the full spread, halved again.
                        // For example, a spine of 50 in a spread of 1050 gives 0.0119.
                        float diffX = (float) ((coverSpine / 2 / (fullCoverWidth * 1f)) / 2);
                        Log.i(TAG, "setDefaultCoverImage: frontCoverWidth: " + ivWidth + ", frontCoverHeight: " + ivHeight);
                        // The formula x * 2 - 1 maps a spread-relative x in 0.5..1 onto the front
                        // cover view, 0..ivWidth. For example, a left of 0.6 gives 0.2 * ivWidth.
                        float targetLeft = (asset1.getTarget().getRelative().getLeft() * 2 - 1) * ivWidth - diffX;
                        float targetTop = asset1.getTarget().getRelative().getTop() * ivHeight;
                        float targetRight = (asset1.getTarget().getRelative().getRight() * 2 - 1) * ivWidth + diffX;
                        float targetBottom = asset1.getTarget().getRelative().getBottom() * ivHeight;

                        ViewGroup.LayoutParams paramTmp = ivPhoto.getLayoutParams();
                        // This widens the photo by 4% of the template width, for example 24 px at
                        // 600.
                        int offsetWidth = (int) (ivWidth * 0.04f);
                        int offsetHeight = 0;

                        paramTmp.width = (int) (targetRight - targetLeft) + offsetWidth;
                        ivPhoto.getLayoutParams().height = (int) (targetBottom - targetTop) + offsetHeight;

                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) ivPhoto.getLayoutParams();

                        int sizeDiff = 0;
                        // When the template view is wider than tall, half the excess is added to
                        // the top offset. For example, 600 x 500 gives 50.
                        if (ivWidth > ivHeight) {
                            sizeDiff = (int) ((ivWidth - ivHeight) / 2.0f);
                        }

                        param.setMargins(0, (int) targetTop + sizeDiff, 0, 0);

                        float rightSpace = ivWidth - targetRight;
                        // When the left and right gaps differ, the photo is shifted by a share of
                        // the free width (mLeft) that matches the imbalance. For example, with
                        // gaps of 100 and 40, ivWidth 600 and mLeft 200, the left margin is 20.
                        if (targetLeft != rightSpace) {
                            try {
                                float mLeft = ivWidth - ivPhoto.getLayoutParams().width;
                                if (targetLeft > rightSpace) {
                                    int marginLeft = (int) (mLeft * ((targetLeft - rightSpace) / ivWidth));
                                    param.setMargins(marginLeft, (int) targetTop + sizeDiff, 0, 0);
                                    Log.i(TAG, "setDefaultCoverImage: marginLeft: " + marginLeft);
                                } else {
                                    int marginRight = (int) (mLeft * ((rightSpace - targetLeft) / ivWidth));
                                    param.setMargins(0, (int) targetTop + sizeDiff, marginRight, 0);
                                    Log.i(TAG, "setDefaultCoverImage: marginRight: " + marginRight);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        ivPhoto.setLayoutParams(param);

                        Log.i(TAG, "setDefaultCoverImage: photo1: targetLeft: " + targetLeft
                                + ", targetTop: " + targetTop
                                + ", targetRight: " + targetRight
                                + ", targetBottom: " + targetBottom
                                + ", coverWidth: " + coverWidth
                                + ", coverHeight: " + coverHeight
                                + ", frontCoverWidth: " + ivWidth
                                + ", frontCoverHeight: " + ivHeight
                                + ", bitmapCover.getWidth(): " + bitmapCover.getWidth()
                                + ", bitmapCover.getHeight(): " + bitmapCover.getHeight()
                                + ", ivPhoto.getLayoutParams().width: " + ivPhoto.getLayoutParams().width
                                + ", ivPhoto.getLayoutParams().height: " + ivPhoto.getLayoutParams().height
                                + ", offsetWidth: " + offsetWidth
                                + ", offsetHeight: " + offsetHeight
                                + ", sizeDiff: " + sizeDiff
                        );
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // crop the front cover out of the frame
            for (Asset asset1 : asset) {
                try {
                    if (asset1.getId().equals("coverElement1")) {
                        // The relative target of coverElement1 may reach outside 0..1, so the
                        // bitmap's width is divided by how far the target extends to get the width
                        // of the whole spread. For example, left -0.5 and right 1.1 give a divisor
                        // of 1.6.
                        float coverSpreadWidth = (float) bitmapCover.getWidth() / (float) ((1 - asset1.getTarget().getRelative().getLeft()) + (asset1.getTarget().getRelative().getRight() - 1));
                        float coverSpreadHeight = (float) bitmapCover.getHeight() / (float) ((1 - asset1.getTarget().getRelative().getTop()) + (asset1.getTarget().getRelative().getBottom() - 1));
                        try {
                            Log.i(TAG, "setDefaultCoverImage: bitmapCover.getWidth(): " + bitmapCover.getWidth()
                                    + ", bitmapCover.getHeight(): " + bitmapCover.getHeight()
                                    + ", coverSpreadWidth: " + coverSpreadWidth
                                    + ", coverSpreadHeight: " + coverSpreadHeight
                            );
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        // The top edge uses the absolute value of the relative top, so a negative
                        // top crops the same distance as a positive one.
                        int targetTop = (int) (coverSpreadHeight * Math.abs(asset1.getTarget().getRelative().getTop()));
                        int targetRight = bitmapCover.getWidth() - (int) (coverSpreadWidth * (asset1.getTarget().getRelative().getRight() - 1.0));
                        int targetBottom = bitmapCover.getHeight() - (int) (coverSpreadHeight * (asset1.getTarget().getRelative().getBottom() - 1.0));
                        // The crop's left edge comes from its height times the product's cover
                        // aspect ratio, not from the asset's relative left, so the crop always has
                        // the cover's proportions. For example, a height of 800 px at a ratio of
                        // 0.75 gives a width of 600 px.
                        float targetLeft = targetRight - ((targetBottom - targetTop) * ProductUtils.getCoverAspectRatioForSelectedProduct(context));

                        try {
                            Log.i(TAG, "setDefaultCoverImage: coverElement1: targetLeft: " + targetLeft
                                    + ", targetTop: " + targetTop
                                    + ", targetRight: " + targetRight
                                    + ", targetBottom: " + targetBottom
                                    + ", coverWidth: " + coverWidth
                                    + ", coverHeight: " + coverHeight
                                    + ", bitmapCover.getWidth(): " + bitmapCover.getWidth()
                                    + ", bitmapCover.getHeight(): " + bitmapCover.getHeight()
                            );
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        try {
                            if (ProductUtils.isRTLBook(product)) {
                                bitmapCover = Bitmap.createBitmap(bitmapCover, (int) targetLeft, targetTop, (int) (targetRight - targetLeft), targetBottom - targetTop);
                                // mirror horizontally for right-to-left books
                                Matrix matrix = new Matrix();
                                // Scaling x by -1 about the centre mirrors the image in place, so
                                // no extra translation is needed.
                                matrix.postScale(-1.0f, 1.0f, bitmapCover.getWidth() / 2.0f, bitmapCover.getHeight() / 2.0f);
                                bitmapCover = Bitmap.createBitmap(bitmapCover, 0, 0, bitmapCover.getWidth(), bitmapCover.getHeight(), matrix, true);
                            } else {
                                bitmapCover = Bitmap.createBitmap(bitmapCover, (int) targetLeft, targetTop, (int) (targetRight - targetLeft), targetBottom - targetTop);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        ivCoverTemplate.setImageBitmap(bitmapCover);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            boolean hasTitle = false;
            boolean hasSubtitle = false;

            for (Asset asset2 : asset) {
                try {
                    if (asset2.getId().equals("title1")) {
                        hasTitle = true;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    if (asset2.getId().equals("subtitle1")) {
                        // convert percentages to px
                        int ivWidth = (int) ivCoverTemplate.getLayoutParams().width;
                        int ivHeight = (int) ivCoverTemplate.getLayoutParams().height;

                        // This is the distance from the asset's relative bottom to the bottom of
                        // the view. For example, a bottom of 0.9 at height 500 gives 50.
                        float marginBottom = ivHeight - (asset2.getTarget().getRelative().getBottom() * ivHeight);

                        LinearLayout.LayoutParams paramSubTitle = (LinearLayout.LayoutParams) tvSubtitle.getLayoutParams();

                        int sizeDiff = 0;
                        if (ivWidth > ivHeight) {
                            sizeDiff = (int) ((ivWidth - ivHeight) / 2.0f);
                        }

                        paramSubTitle.setMargins(0, 0, 0, (int) (marginBottom + sizeDiff));
                        tvSubtitle.setLayoutParams(paramSubTitle);

                        Log.i(TAG, "setDefaultCoverImage: subtitle1: marginBottom: " + marginBottom
                                + ", sizeDiff: " + sizeDiff
                        );
                        hasSubtitle = true;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            try {
                // parseColor throws on an unrecognised colour string. The text colours then stay
                // as they were.
                int color = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                tvTitle.setTextColor(color);
                tvSubtitle.setTextColor(color);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                // The title and subtitle stay hidden unless the template has title1 or subtitle1
                // assets.
                if (hasTitle) {
                    tvTitle.setVisibility(View.VISIBLE);
                } else {
                    tvTitle.setVisibility(View.GONE);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                if (hasSubtitle) {
                    tvSubtitle.setVisibility(View.VISIBLE);
                } else {
                    tvSubtitle.setVisibility(View.GONE);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
