/*
 * Writes a sentence for a media event from a randomly chosen format. It takes one of the entries
 * loaded for the event's short type name and reads a value for each key from the first cluster's
 * TextMap. It fills the format in key order and stores the result on that same TextMap as its
 * multi-line sentence. Nothing changes when no entry exists for the type or the event has no
 * clusters.
 */
package com.dranoto.director.component;

import android.content.Context;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ee.TextMap;

import java.util.List;
import java.util.Random;

public class ThemeBasedTextProcessor {

    private static final Random RANDOM = new Random();

    private Context context;
    private MediaEvent mediaEvent;

    public ThemeBasedTextProcessor(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        final List<StringValueLoader.StringFormatAndKeys> stringFormatAndKeysList = StringValueLoader.getStringFormatAndKeysList(context, mediaEvent.getShortType().getShortName());
        if (stringFormatAndKeysList != null) {
            // The list is never empty, because the loader creates a list only when it adds a row,
            // so nextInt(size) is always given a positive bound.
            final StringValueLoader.StringFormatAndKeys stringFormatAndKeys = stringFormatAndKeysList.get(RANDOM.nextInt(stringFormatAndKeysList.size()));
            final String[] keyList = stringFormatAndKeys.getKeyList();
            final String[] valueList = new String[keyList.length];
            final List<MediaCluster> mediaClusterList = mediaEvent.getMediaClusterList();
            //noinspection ConstantConditions
            if (!mediaClusterList.isEmpty()) {
                final TextMap textMap = mediaClusterList.get(0).getTextMap();
                for (int i = 0; i < valueList.length; i++) {
                    // Values are positional: the i-th key supplies the i-th argument of the
                    // format.
                    valueList[i] = textMap.get(keyList[i]);
                }
                textMap.setMultiLineSentence(String.format(stringFormatAndKeys.getFormat(), valueList));
            }
        }
    }
}
