/*
 * Builds a collage video from a media event's images and blocks the calling thread until the
 * export reports completion. process walks the event's clusters, their director items and each
 * item's media in order, keeping image files only and stopping at twelve. An image whose face list
 * holds exactly one non-null face carries that face's rectangle as its area of interest. The list
 * goes to SimpleBoomImageEngine.exportVideo, whose callback sets the shared completed flag under
 * this object's monitor and wakes the thread waiting in process.
 */
package com.dranoto.engine;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.dsg.mmap.api.boom.image.ImageDetail;
import com.dranoto.dsg.mmap.api.boom.image.SimpleBoomImageEngine;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class CollageVideoMakerEngine {


    /**
     * Source of the clusters read by process; set once in the constructor.
     */
    private MediaEvent mediaEvent;
    private String outputFile;
    /**
     * Guarded by this object's monitor; written by process and by the export callback, which may
     * run on another thread.
     */
    private boolean completed;

    public CollageVideoMakerEngine(MediaEvent mediaEvent, String outputFile) {
        this.mediaEvent = mediaEvent;
        this.outputFile = outputFile;
    }

    public void process() {

        // Reset under the lock so a second process call on the same instance does not see the flag
        // left true by an earlier export and skip the wait.
        synchronized (this) {
            completed = false;
        }



        SimpleBoomImageEngine engine = new SimpleBoomImageEngine();
        ArrayList<ImageDetail> imageDetailList = new ArrayList<>();
        // Collect at most 12 images; a single detected face becomes the area of interest
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            boolean isMaxImage = false;
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {
                    if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                        ImageDetail imageDetail = new ImageDetail();
                        imageDetail.path = media.getFilePath();
                        List<MediaDescriptorDatabase.Media.Face> faceList = media.getFaceList();
                        if (faceList != null && faceList.size() == 1 ) {

                            MediaDescriptorDatabase.Media.Face face = faceList.get(0);
                            if( face != null){
                                imageDetail.interestArea = face.getRectF();
                            }
                        }
                        imageDetailList.add(imageDetail);

                        // Checked after each added image, so the list never exceeds twelve; the
                        // same flag then breaks the director-item and cluster loops.
                        isMaxImage = imageDetailList.size() >= 12;
                        if (isMaxImage) {
                            break;
                        }

                    }
                }

                if (isMaxImage) {
                    break;
                }

            }

            if (isMaxImage) {
                break;
            }

        }
        engine.exportVideo(imageDetailList, new SimpleBoomImageEngine.CallBack() {
            @Override
            public void onComplete() {
                synchronized (CollageVideoMakerEngine.this) {
                    completed = true;
                    CollageVideoMakerEngine.this.notifyAll();
                }
            }
        }, outputFile);


        // Block until the export callback reports completion
        synchronized (this) {
            // If the callback already ran during exportVideo, completed is true and the wait is
            // skipped, so a notify sent before this block is not lost.
            if (!completed) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt status before rethrowing it unchecked, so callers up
                    // the stack can still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
