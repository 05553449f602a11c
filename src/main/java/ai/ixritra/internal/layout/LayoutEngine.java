/*
 * Lays out the images of each pair of facing pages of the PIxritra given to setIxritra, working on
 * a private background thread. start posts a task to that thread, and the task first registers the
 * IxritraLayout with the layout store. For each pair of pages it collects the images, each with a
 * focus box taken from detected faces or a default centre box, runs NativeLayoutBuilder on them,
 * and records each image's source and target rectangles as a page layout entry. When all pairs are
 * done, the state becomes COMPLETED and the callback, if one is set, receives the layout. The
 * context and ixritra must be set before the task runs, because it reads those fields then.
 */
package ai.ixritra.internal.layout;

import ai.ixritra.api.common.PEngineState;
import ai.ixritra.api.common.PRectangle;
import ai.ixritra.api.layout.PLayoutEngine;
import ai.ixritra.api.layout.PLayoutStore;
import ai.ixritra.api.ixritra.PPage;
import ai.ixritra.api.ixritra.PPageElement;
import ai.ixritra.api.ixritra.PIxritra;
import ai.ixritra.internal.media.MediaAnalyserEngine;
import ai.ixritra.internal.ixritra.Page;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.lb.NativeLayoutBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutEngine implements PLayoutEngine {
    private Context context;
    private PLayoutEngine.Callback callback;
    private PIxritra ixritra;
    private PLayoutStore layoutStore;
    private final Handler handler;
    private PEngineState currentState;
    /**
     * Created by the first task that runs and kept afterwards, so a later start works on the same
     * object.
     */
    private IxritraLayout ixritraLayout;

    public LayoutEngine() {
        // Defaults to the shared LayoutStore instance. setLayoutStore can replace it, and a null
        // store makes start skip registration.
        layoutStore = LayoutStore.getInstance();
        currentState = PEngineState.INIT;
        // The looper runs posted tasks one at a time, so tasks from repeated start calls run in
        // order and never overlap.
        HandlerThread handlerThread = new HandlerThread("LayoutEngine");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(PLayoutEngine.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setIxritra(PIxritra ixritra) {
        this.ixritra = ixritra;
    }

    @Override
    public void start() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (ixritraLayout == null) {
                    ixritraLayout = new IxritraLayout();
                }

                if(layoutStore != null) {
                    layoutStore.addIxritraLayout(context, ixritraLayout);
                }

                // Steps two pages at a time, pairing page i with page i+1. With 4 pages, i takes
                // -1, 1 and 3, giving the pairs (-1,0), (1,2) and (3,4). prepareImage skips a null
                // page, so a pair missing one side still lays out the other.
                for (int i = -1; i <= ixritra.getNumberOfPages(); i += 2) {
                    Page leftPage = (Page) ixritra.getPage(i);
                    Page rightPage = (Page) ixritra.getPage(i + 1);
                    List<NativeLayoutBuilder.Image> imageList = new ArrayList<>();
                    Map<NativeLayoutBuilder.Image, PPageElement> imagePageElementMap = new HashMap<>();

                    // Index 0 marks images from the left page and 1 marks images from the right
                    // page. The loop below uses this index to pick which page id each result
                    // belongs to.
                    prepareImage(imageList, leftPage, 0, imagePageElementMap);
                    prepareImage(imageList, rightPage, 1, imagePageElementMap);

                    NativeLayoutBuilder.BuildParams buildParams = new NativeLayoutBuilder.BuildParams();
                    buildParams.setBuilderMode(NativeLayoutBuilder.BuilderMode.GOLDEN_RATIO_LAYOUT_V2);
                    buildParams.setUseAlternativeSet(0);
                    buildParams.setImages(imageList.toArray(new NativeLayoutBuilder.Image[]{}));
                    buildParams.setAlternativeIndex(0);
                    buildParams.setAlternativeIndexList(new int[]{0, 0});
                    // build receives the Image objects themselves, and the loop below reads the
                    // source and target rectangles from those same objects afterwards, so build
                    // writes its results into them.
                    NativeLayoutBuilder.build(buildParams);
                    for (NativeLayoutBuilder.Image image : imageList) {
                        ixritraLayout.editor().addPageLayout(context, (image.getPageIndex() == 0 ? leftPage.getId() : rightPage.getId()),
                                imagePageElementMap.get(image).getId(),
                                image.getSourceRect().getLeft(),
                                image.getSourceRect().getTop(),
                                image.getSourceRect().getRight(),
                                image.getSourceRect().getBottom(),
                                image.getTargetRect().getLeft(),
                                image.getTargetRect().getTop(),
                                image.getTargetRect().getRight(),
                                image.getTargetRect().getBottom());
                    }
                }

                // Set only after every pair has been stored, so the state goes from INIT straight
                // to COMPLETED.
                currentState = PEngineState.COMPLETED;
                if(callback != null) {
                    callback.onComplete(ixritraLayout);
                }
            }
        };

        handler.post(runnable);
    }

    /**
     * Adds one Image for each page element that has media and records which element it came from,
     * so each result can be traced back to a page element id.
     */
    private void prepareImage(List<NativeLayoutBuilder.Image> imageList, PPage page, int pageIndex,
                              Map<NativeLayoutBuilder.Image, PPageElement> imagePageElementMap) {

        if (page == null) {
            return;
        }

        for (PPageElement pageElement : page.getPageElementList()) {
            if (pageElement.getMedia() == null) {
                continue;
            }

            // Only the width and height of the returned rectangle are used; they give the image
            // size and scale the focus box.
            RectF aoi = MediaUtils.decodeImageFileForSize(context, pageElement.getMedia());

            // The default focus box is 20 by 20 around the centre, so for an 800 by 600 image it
            // spans 390,290 to 410,310.
            NativeLayoutBuilder.Rect rect = new NativeLayoutBuilder.Rect().setLeft(aoi.width() / 2 - 10).setTop(aoi.height() / 2 - 10)
                    .setRight(aoi.width() / 2 + 10).setBottom(aoi.height() / 2 + 10);

            MediaAnalyserEngine mediaAnalyserEngine = new MediaAnalyserEngine();
            mediaAnalyserEngine.setContext(context);
            mediaAnalyserEngine.setFilePath(pageElement.getMedia());
            mediaAnalyserEngine.setAnalyserList(MediaAnalyserEngine.ANALYSER_FACE);
            mediaAnalyserEngine.start();
            List<PRectangle> faceList = mediaAnalyserEngine.getFaceRectangleList();

            if (faceList != null && !faceList.isEmpty()) {
                // Area of interest is the bounding box of all detected faces (relative coordinates)
                double left = 1;
                double right = 0;
                double top = 1;
                double bottom = 0;
                for (PRectangle face : faceList) {
                    if (left > face.getLeft()) {
                        left = face.getLeft();
                    }

                    if (top > face.getTop()) {
                        top = face.getTop();
                    }

                    if (right < face.getRight()) {
                        right = face.getRight();
                    }

                    if (bottom < face.getBottom()) {
                        bottom = face.getBottom();
                    }
                }

                // Scales the relative box to the image size. For example, faces at 0.1,0.2,0.3,0.4
                // and 0.5,0.1,0.7,0.3 give left 0.1, top 0.1, right 0.7 and bottom 0.4, which on a
                // 1000 by 500 image is 100,50 to 700,200.
                rect.setLeft((float) (aoi.width() * left)).setTop((float) (aoi.height() * top))
                        .setRight((float) (aoi.width() * right)).setBottom((float) (aoi.height() * bottom));
            }

            // The spread comes from the page's type, and the size is the same width and height
            // used to place the focus box.
            NativeLayoutBuilder.Image image = new NativeLayoutBuilder.Image().setAoi(rect)
                    .setPageIndex(pageIndex).setSpread(page.getPageType().getPageSpread())
                    .setSize(new NativeLayoutBuilder.Size(aoi.width(), aoi.height()));

            imageList.add(image);
            imagePageElementMap.put(image, pageElement);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void setLayoutStore(PLayoutStore layoutStore) {
        this.layoutStore = layoutStore;
    }

    @Override
    public PEngineState getCurrentState() {
        return currentState;
    }

    @Override
    public IxritraLayout getIxritraLayout() {
        return ixritraLayout;
    }
}
