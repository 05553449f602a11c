package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ma.MediaAnalyzer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fills a book cover's image views, title and subtitle fields and spine text from a photo book,
 * and wires their click, editor and text change handling.
 */
public class CoverControlBuilder {
    private static final String TAG;

    private List<ImageView> imageViewList;
    private CoverLayoutSetting.LayoutType layoutType;
    private AdapterView.OnItemClickListener onItemClickListener;
    private List<EditText> textViewList;

    private List<TextView> textViewSpine;

    private boolean isEnableEdit = true;

    private boolean isEnableSelectCoverPhoto = false;

    /**
     * These two values are used only in the ratio that crops the back side of a wrapped cover.
     */
    float coverSpine = 96.0F;
    int coverWidth = 206;
    private List<View> coverPhotoSelectionList = new ArrayList<>();

    private boolean isRTL = false;

    private PageViewBuilder pageViewBuilder;

    public void setValues(
            String[] imageSources, String[] titles, final boolean enableAutoCorrect,
            final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final boolean isRtlLayout
    ) {
        if (imageSources != null && imageViewList != null) {
            try {
                for (int i = 0; i < imageSources.length; i++) {
                    // Sources beyond the number of image views are ignored.
                    if (i >= imageViewList.size()) {
                        continue;
                    }
                    final ImageView imageView = imageViewList.get(i);
                    String src = imageSources[i];
                    // Null sources get neither an image request nor a click listener.
                    if (src != null) {

                        final int finalI1 = i;
                        MediaAnalyzer.getInstance().get(
                                imageView.getContext(), src,
                                Arrays.asList(MediaAnalyzer.Property.FACE), new MediaAnalyzer.CallBack() {
                                    @Override
                                    public void onValue(final MediaDescriptorDatabase.Media media) {
                                        // The work is posted to the view's queue, so the view tag,
                                        // the layout request and the image load run there rather
                                        // than inside the analyzer callback.
                                        imageView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                PageViewBuilder.ViewParamTag viewParamTag = (PageViewBuilder.ViewParamTag) imageView.getTag(R.id.view_param_tag);
                                                RectF imageRect = viewParamTag.getTargetBounds();
                                                // Only the horizontal bounds of the target are
                                                // doubled, so the area of interest is computed for a
                                                // target twice as wide but just as tall. For
                                                // example, a target of 0..100 by 0..50 is passed as
                                                // 0..200 by 0..50.
                                                RectF sourceRect = MediaAnalyzer.getInstance().calculateAoi(imageView.getContext(), media, new RectF(imageRect.left * 2, imageRect.top, imageRect.right * 2, imageRect.bottom));


                                                CollectionMediaDescriptorDatabase.Page bookCoverPage = null;
                                                try {
                                                    if (ixriTra.getIxriTraId()!=null){
                                                        // Without a book id the page exists only in memory
                                                        // and takes its file path from the source
                                                        // collection's cover photo. When a collection is
                                                        // found, insertOrUpdate below may then store it.
                                                        bookCoverPage = CollectionMediaDescriptorDatabase.Pages.queryCoverPage(imageView.getContext(), ixriTra.getIxriTraId(), finalI1);
                                                    }else {
                                                        bookCoverPage = new CollectionMediaDescriptorDatabase.Page();
                                                        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(imageView.getContext(), ixriTra.getSourceCollectionId());
                                                        if (collection!=null){
                                                            Log.i(TAG, "getCoverPage: collection.getCoverPhoto(): "+collection.getCoverPhoto());
                                                            bookCoverPage.setFilePath(collection.getCoverPhoto());
                                                        }else {
                                                            Log.i(TAG, "getCoverPage: collection is null!");
                                                        }
                                                    }
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }
                                                CollectionMediaDescriptorDatabase.Page.Rect preferRect = bookCoverPage.getPreferRect();
                                                // A stored prefer rect always wins over the area of
                                                // interest computed for this call.
                                                if (preferRect != null) {
                                                    sourceRect = new RectF(preferRect.getLeft(), preferRect.getTop(), preferRect.getRight(), preferRect.getBottom());
                                                }else{
                                                    try {
                                                        // An area of interest of exactly 0..1 on both axes
                                                        // is never written to the page; updateCoverRect is
                                                        // called instead, and the rect stays empty for the
                                                        // next run.
                                                        if (sourceRect.left==0 && sourceRect.top==0 && sourceRect.right==1 && sourceRect.bottom==1){
                                                            updateCoverRect(imageView.getContext());
                                                        }else{
                                                            bookCoverPage.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(sourceRect.left).setTop(sourceRect.top).setRight(sourceRect.right).setBottom(sourceRect.bottom));
                                                            // The prefer rect is stored equal to the computed
                                                            // rect, so later runs take the branch above and
                                                            // reuse it instead of the new area of interest.
                                                            bookCoverPage.setPreferRect(bookCoverPage.getSourceRect());
                                                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(imageView.getContext(), bookCoverPage);
                                                        }
                                                    }catch (Throwable throwable){
                                                        throwable.printStackTrace();
                                                    }
                                                }

                                                Log.d(TAG, "setValues: run: sourceBounds " + sourceRect);

                                                // On the back side of a wrapped cover only the part after the front and the spine is shown
                                                RectF adjustedRect = sourceRect;
                                                try {
                                                    // The back-side cut applies only to the DALRIDEX
                                                    // and PRINTO layouts.
                                                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO){
                                                        CoverLayoutEngine.COVER_TYPE coverType = getCoverType(imageView.getContext(), ixriTra.getCoverTemplate());
                                                        // A layout rect that starts left of zero is treated
                                                        // like a wrapped cover, whatever the template says.
                                                        if (coverType == CoverLayoutEngine.COVER_TYPE.WRAPPED ||  (bookCoverPage != null && bookCoverPage.getLayoutRect() != null && bookCoverPage.getLayoutRect().left < 0)){
                                                            if (pageViewBuilder.getPageSide() == 2){
                                                                // With coverWidth 206 and coverSpine 96 the ratio is
                                                                // (206 + 96) / (2 * 206 + 96) = 302 / 508, about
                                                                // 0.594, so a source rect spanning 0..1 is cut to
                                                                // about 0.594..1 when page side 2 is shown.
                                                                float frontAndSpineRatio = (coverWidth + coverSpine) / (coverWidth * 2.0F + coverSpine);
                                                                adjustedRect = new RectF(sourceRect.left + sourceRect.width() * frontAndSpineRatio, sourceRect.top, sourceRect.right, sourceRect.bottom);
                                                                Log.d(TAG, "setValues: run: sourceBounds new "+adjustedRect);
                                                            }
                                                        }
                                                    }
                                                }catch (Throwable throwable){
                                                    throwable.printStackTrace();
                                                }
                                                viewParamTag.setSourceBounds(adjustedRect);
                                                imageView.requestLayout();

                                                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                                                    // The size stays 512 unless the cover is wrapped,
                                                    // the title field is enabled and ImageViewUtils
                                                    // returns true for the file, in which case it is
                                                    // 1024.
                                                    int imageSize = 512;
                                                    CoverLayoutEngine.COVER_TYPE coverType = getCoverType(imageView.getContext(), ixriTra.getCoverTemplate());
                                                    if (coverType == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
                                                        if (textViewList != null && textViewList.get(0).isEnabled()) {
                                                            if (ImageViewUtils.isEnableSmallBitmapForLowResDevices(imageView.getContext(),bookCoverPage.getFilePath())) {
                                                                imageSize = 1024;
                                                            }
                                                        }
                                                    }
                                                    // No image is set when the page has no file path,
                                                    // and the view keeps what it showed before.
                                                    if (bookCoverPage != null && bookCoverPage.getFilePath() != null) {
                                                        ImageViewUtils.setImage(imageView, bookCoverPage.getFilePath(), imageSize, bookCoverPage.getFilter(), true);
                                                    }
                                                }else {
                                                    ImageViewUtils.setImage(imageView, bookCoverPage.getFilePath(), 512, enableAutoCorrect);
                                                }
                                                // The unadjusted sourceRect is passed on here, while
                                                // the view's tag receives the back-side adjusted
                                                // rect above.
                                                setImageSourceRect(sourceRect);
                                            }
                                        });
                                    }
                                }
                        );
                        try {
                            // The click listener is attached only if onItemClickListener is
                            // already set when this runs.
                            if (onItemClickListener!=null) {
                                final int finalI = i;
                                imageViewList.get(i).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // All selection markers are hidden first, so at most one
                                        // is visible after a click.
                                        for (int j = 0; j < coverPhotoSelectionList.size(); j++) {
                                            coverPhotoSelectionList.get(j).setVisibility(View.GONE);
                                        }
                                        // The marker is shown only when selection is enabled and a
                                        // marker exists for this index. The selected index is
                                        // still recorded when the resource store hides the marker.
                                        if (isEnableSelectCoverPhoto && coverPhotoSelectionList != null && coverPhotoSelectionList.size() > finalI) {
                                            Log.i(TAG, "onClick: finalI: " + finalI);
                                            if (IxriTraUiEngine.getInstance().getResourceStore() != null && IxriTraUiEngine.getInstance().getResourceStore().isHidePhotoSelection()) {
                                                coverPhotoSelectionList.get(finalI).setVisibility(View.GONE);
                                            } else {
                                                coverPhotoSelectionList.get(finalI).setVisibility(View.VISIBLE);
                                            }
                                            IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(finalI);
                                        }

                                        if (onItemClickListener!=null) {
                                            Log.i(TAG, "onClick: to replace cover");
                                            // The position passed on is the cover photo index;
                                            // there is no parent view and the id is always 0.
                                            onItemClickListener.onItemClick(null, view, finalI, 0);
                                        }
                                    }
                                });
                            }

                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (titles != null && textViewList!=null  && textViewList.size()>0) {
            try {
                for (int i = 0; i < titles.length; i++) {
                    textViewList.get(i).setText(titles[i]);
                    try {
                        final int finalI = i;
                        // The length check is deferred to the view's queue, so it runs after the
                        // new text and any pending layout have been applied.
                        textViewList.get(i).post(new Runnable() {
                            @Override
                            public void run() {
                                IxriTraUiEngine.getInstance().checkTextLengthAndCrop(textViewList.get(finalI).getContext(), (AppCompatEditText) textViewList.get(finalI));
                            }
                        });
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                    // A German locale capitalises sentences, and every other locale capitalises
                    // each word.
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }else{
                        textViewList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                    }

                    textViewList.get(i).setSingleLine();
                    // The first field offers Next and the second offers Done. Next is handled
                    // below by moving focus to the second field.
                    if (i == 0) {
                        textViewList.get(i).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    }
                    if (i == 1) {
                        textViewList.get(i).setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }

                }

                if (textViewSpine!=null && textViewSpine.size()>0) {
                    textViewSpine.get(0).setText(titles[0]);
                    if (isRTL(textViewSpine.get(0).getContext())) {
                        textViewSpine.get(0).setTextDirection(View.TEXT_DIRECTION_RTL);
                        // Scaling by -1 on both axes turns the spine text by 180 degrees.
                        textViewSpine.get(0).setScaleX(-1);
                        textViewSpine.get(0).setScaleY(-1);
                    }
                    textViewSpine.get(0).setSingleLine();
                }

            }catch (Throwable throwable){
                throwable.printStackTrace();
            }

            try {
                textViewList.get(0).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Only the action bits are compared, so IME option flags in actionId do
                        // not hide a Next action.
                        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                            try {
                                textViewList.get(1).setFocusable(true);
                                textViewList.get(1).setFocusableInTouchMode(true);
                                textViewList.get(1).requestFocus();
                                textViewList.get(1).setSelection(textViewList.get(1).getText().length());
                            }catch (Throwable throwable){
                                throwable.printStackTrace();
                            }
                        }
                        // Returning false lets the default editor action run as well.
                        return false;
                    }
                });
                // The watchers are added only after the titles were set above, so filling the
                // fields from the book does not mark it as edited by the user.
                textViewList.get(0).addTextChangedListener(new TextWatcher() {
                    String beforeTitleText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                        try {
                            if (s!=null){
                                beforeTitleText = s.toString();
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }


                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        try {
                            IxriTraUiEngine.getInstance().checkTextLengthAndCrop(textViewList.get(0).getContext(), (AppCompatEditText) textViewList.get(0));
                            if (textViewSpine!=null && textViewSpine.size()>0 && textViewList != null && textViewList.size() > 0) {
                                // The spine always mirrors the trimmed title. It is disabled and
                                // unfocusable, so it can only change through the title field.
                                textViewSpine.get(0).setText(textViewList.get(0).getText().toString().trim());
                                textViewSpine.get(0).clearFocus();
                                textViewSpine.get(0).setEnabled(false);
                                textViewSpine.get(0).setClickable(false);
                                textViewSpine.get(0).setFocusable(false);
                                textViewSpine.get(0).setFocusableInTouchMode(false);
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        try {
                            // The edit status changes only when the text really differs from the
                            // text before the change. beforeTitleText stays null until the first
                            // beforeTextChanged call.
                            if (beforeTitleText!=null && s!=null && !beforeTitleText.equals(s.toString())) {
                                Log.i(TAG, "afterTextChanged: beforeTitleText: " + beforeTitleText + ", s: " + s.toString());
                                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(textViewList.get(0).getContext(), "update title");
                                try {
                                    // Only a title change switches the title type to user; a
                                    // subtitle change only updates the edit status.
                                    IxriTraUiEngine.getInstance().updateTitleTypeToUser(textViewList.get(0).getContext(), ixriTra);
                                }catch (Throwable throwable){
                                    throwable.printStackTrace();
                                }
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }
                });

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {

                if (textViewList.get(1) != null) {
                    textViewList.get(1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(final TextView view, int actionId, KeyEvent event) {
                            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                                if (view != null) {


                                    try {
                                        // Focus is cleared 300 ms later rather than at once, and
                                        // returning false keeps the default Done handling.
                                        view.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.clearFocus();
                                            }
                                        }, 300);
                                    }catch (Throwable throwable){
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }

                textViewList.get(1).addTextChangedListener(new TextWatcher() {
                    String beforeSubtitleText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                        try {
                            if (s!=null){
                                beforeSubtitleText = s.toString();
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }


                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        try {
                            IxriTraUiEngine.getInstance().checkTextLengthAndCrop(textViewList.get(1).getContext(), (AppCompatEditText) textViewList.get(1));
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        try {
                            if (beforeSubtitleText!=null && s!=null && !beforeSubtitleText.equals(s.toString())) {
                                Log.i(TAG, "afterTextChanged: beforeSubtitleText: " + beforeSubtitleText + ", s: " + s.toString());
                                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(textViewList.get(1).getContext(), "update subtitle");
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }
                });
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }

            // Put the cursor at the end of the title
            try {
                // The cursor is placed only after all listeners are attached, so it stays out of
                // the text change callbacks.
                if (getTextViewList()!=null && getTextViewList().size()>0) {
                    getTextViewList().get(0).setSelection(getTextViewList().get(0).getText().length());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void setValues(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        setValues(context, ixriTra, false);
    }

    public void setValues(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, boolean isRtlLayout) {
        // With no photo book, no cover photos and no titles are passed on.
        String[] coverPhotos = {};
        if (ixriTra != null) {
            List<String> list = new ArrayList<>();
            // Two cover slots are read. A slot without a book cover photo falls back to the
            // collection cover photo, and a slot with neither is left out, so the entries after it
            // move down one index. For example, if slot 0 has no photo and slot 1 does, slot 1's
            // photo goes to image view 0.
            for (int i=0; i<2; i++) {
                try {
                    if (ixriTra.getBookCoverPhoto(context, i)!=null) {
                        list.add(ixriTra.getBookCoverPhoto(context, i));
                    }else{
                        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId());
                        if (collection!=null){
                            Log.i(TAG, "setValues: collection.getCoverPhoto(): "+collection.getCoverPhoto());
                            list.add(collection.getCoverPhoto());
                        }else {
                            Log.i(TAG, "setValues: collection is null!");
                        }
                    }
                }catch (Throwable throwable){
                    throwable.printStackTrace();
                }
            }
            coverPhotos = list.toArray(new String[0]);
        }
        setValues(
                coverPhotos,
                ixriTra != null
                        ? new String[]{
                        ixriTra.getTitle(), ixriTra.getSubtitle()
                } : new String[]{},
                ixriTra != null && ixriTra.getBookAllPhotoFilter() == CollectionMediaDescriptorDatabase.Filter.AUTO,
                ixriTra,
                isRtlLayout
        );
        // The editor opens on click only while editing is enabled.
        if (isEnableEdit) {
            pageViewBuilder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoverEditorBuilder builder = new CoverEditorBuilder();
                    builder.create(v.getContext(), ixriTra);
                    builder.show(v.getContext());
                }
            });
        }
    }

    public void setBookCoverPhoto(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {

        // The SARAH, DALRIDEX and PRINTO layouts are laid out before their values are set.
        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
            layout(context, true, ixriTra);
        }

        String[] coverPhotos = {};
        if (ixriTra != null) {
            List<String> list = new ArrayList<>();
            // Null entries are kept here so indexes match the cover slots. The array-based
            // setValues skips null entries.
            for (int i=0; i<2; i++) {
                list.add(ixriTra.getBookCoverPhoto(context, i));
            }
            coverPhotos = list.toArray(new String[0]);
        }

        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
            setValues(coverPhotos, new String[]{
                    ixriTra.getTitle(), ixriTra.getSubtitle()
            }, ixriTra.getBookAllPhotoFilter() == CollectionMediaDescriptorDatabase.Filter.AUTO, ixriTra,isRTL);
        }else{
            // Other layouts pass no titles, so the text fields keep their current text and get no
            // listeners from this call.
            setValues(coverPhotos, null, ixriTra.getBookAllPhotoFilter() == CollectionMediaDescriptorDatabase.Filter.AUTO, ixriTra,isRTL);
        }

        if (isEnableEdit) {
            pageViewBuilder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoverEditorBuilder builder = new CoverEditorBuilder();
                    builder.create(v.getContext(), ixriTra);
                    builder.show(v.getContext());
                }
            });
        }

    }


}
