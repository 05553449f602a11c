/*
 * Scans the images of a media event for faces. Each file path in each of the event's clusters is
 * looked up in the media descriptor database. Each image gets a face recognizer scanner, which is
 * either posted to a named background thread or run inline, depending on the constructor flag.
 */
package com.dranoto.ee.service.component;

import com.dranoto.common.component.Component;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.service.task.FaceRecognizerScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.os.ThreadFactory;

import java.util.List;

public class FaceRecognizerComponent extends AbstractMediaEventComponent {
    private boolean runOnBackground;

    public FaceRecognizerComponent(boolean runOnBackground) {
        this.runOnBackground = runOnBackground;
    }

    @Override
    public boolean canProcess() {
        return getInput() != null;
    }

    @Override
    public void process(Component.ProcessHandler processHandler, Component.OnProcessUpdateListener onProcessUpdateListener) {
        // Output is set to the input before the null checks, so the event reaches the next
        // component even when it has nothing to scan.
        setOutput(null);
        MediaEvent mediaEvent = getInput();
        setOutput(mediaEvent);
        if (mediaEvent == null) {
            return;
        }
        com.dranoto.mediaevents.MediaEvent msdMediaEvent =  mediaEvent.getMediaEvent();
        if (msdMediaEvent == null) {
            return;
        }
        List<MediaCluster> allMediaCluster = msdMediaEvent.getMediaClusterList();

        for (MediaCluster mediaCluster : allMediaCluster) {
            List<String> mediaFilePaths = mediaCluster.getMediaFilePathsList();
            for (String mediaFilePath : mediaFilePaths) {
                MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(getContext(), mediaFilePath);
                if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                    // When this flag is true, process returns before the scans finish; otherwise
                    // each scan runs on the calling thread, one image at a time.
                    if (runOnBackground) {
                        ThreadFactory.post("thread.name.face.recognizer.scanner", new FaceRecognizerScanner(getContext(), media));
                    } else {
                        new FaceRecognizerScanner(getContext(), media).run();
                    }
                }
            }
        }
    }
}
