/*
 * Deletes database entries whose files no longer exist, checking every row from queryAll and
 * deleting by file path. The first failure ends the whole pass and is only printed.
 */
package com.dranoto.ma.service.task;

import android.content.Context;

import com.dranoto.mddb.MediaDescriptorDatabase;

public class CleanMediaDescriptorDatabase implements Runnable {
    private Context context;

    public CleanMediaDescriptorDatabase(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            for(MediaDescriptorDatabase.Media m : MediaDescriptorDatabase.Medias.queryAll(this.context)) {
                if(!m.exists()) {
                    MediaDescriptorDatabase.Medias.delete(this.context, m.getFilePath());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
