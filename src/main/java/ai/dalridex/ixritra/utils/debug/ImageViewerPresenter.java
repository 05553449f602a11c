/*
 * Holds one activity and one media item and, on subscribe, asks the activity to show the item's
 * image and then its details; unsubscribe does nothing.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;
import ai.dalridex.ixritra.utils.mvp.BasePresenter;

public final class ImageViewerPresenter implements BasePresenter {

    private ImageViewerActivity view;
    private CheckedMedia media;

    public ImageViewerPresenter(ImageViewerActivity view, CheckedMedia media) {
        this.view = view;
        this.media = media;
    }

    @Override
    public void subscribe() {
        this.view
                .showBackgroundImage(this.media.getFilePath());
        this.view.showMediaDetails(this.media);
    }

    @Override public void unsubscribe() {
    }
}
