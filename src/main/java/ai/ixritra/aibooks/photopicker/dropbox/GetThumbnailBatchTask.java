/*
 * Fetches thumbnails for a batch of files in one Dropbox API call off the main thread. It then
 * hands the resulting entries, or the error, to a Callback on the main thread. Build it with a
 * client, the ThumbnailArg list and a callback, then execute it once.
 */
package ai.ixritra.aibooks.photopicker.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetThumbnailBatchResultEntry;
import com.dropbox.core.v2.files.ThumbnailArg;

import java.util.List;

public class GetThumbnailBatchTask extends AsyncTask<Void, Void, List<GetThumbnailBatchResultEntry>> {
    @SuppressWarnings("unused")
    private static final String TAG = "GetThumbnailTask";

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
     * runs afterwards on the main thread.
     */
    private Exception mException;

    private List<ThumbnailArg> mThumbnailArgs;

    public interface Callback {
        void onDataLoaded(List<GetThumbnailBatchResultEntry> result);
        void onError(Exception e);
    }

    public GetThumbnailBatchTask(DbxClientV2 dbxClient, List<ThumbnailArg> thumbnailArgs, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
        this.mThumbnailArgs = thumbnailArgs;
    }

    @Override
    protected void onPostExecute(List<GetThumbnailBatchResultEntry> result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected List<GetThumbnailBatchResultEntry> doInBackground(Void... params) {
            try {
                // On DbxException the result is null and the error is kept, so onPostExecute
                // routes it to onError instead of onDataLoaded.
                return mDbxClient.files().getThumbnailBatch(mThumbnailArgs).getEntries();
            } catch (DbxException e) {
                mException = e;
                return null;
            }
    }
}
