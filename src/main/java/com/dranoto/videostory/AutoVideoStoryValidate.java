/*
 * Runs on the IntentService worker thread: it stores the intent's auto-maximum extra if present,
 * then calls VideoStoryUtils.onValidAutoCreated.
 */
package com.dranoto.videostory;

import android.app.IntentService;
import android.content.Intent;

import com.dranoto.videostory.utils.VideoStoryUtils;

public class AutoVideoStoryValidate extends IntentService {


    public AutoVideoStoryValidate() {
        super("AutoVideoStoryValidate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        VideoStorySettings.setVideoStoryAutoMax(getApplicationContext(), intent);
        VideoStoryUtils.onValidAutoCreated(getApplicationContext());
    }
}
