/*
 * Fetches every entry of one Dropbox folder on a background thread and reports on the main thread
 * through Callback. doInBackground reads the first page with listFolder, then calls
 * listFolderContinue while getHasMore is true. A DbxException is kept in mException instead of
 * being thrown, and onPostExecute reads that field to call either onError or onDataLoaded.
 */
package ai.ixritra.aibooks.photopicker.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one Dropbox folder, following every continuation cursor, off the main thread, then
 * reports to the callback on the main thread.
 */
public class ListDropboxFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);
        void onError(Exception e);
    }

    public ListDropboxFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            ListFolderResult page = mDbxClient.files().listFolder(params[0]);
            // Later pages are folded into one result.
            List<Metadata> entries = new ArrayList<>(page.getEntries());
            while (page.getHasMore()) {
                page = mDbxClient.files().listFolderContinue(page.getCursor());
                entries.addAll(page.getEntries());
            }
            // Pages of 3 and 2 entries become one result of 5 entries. hasMore is false because
            // the loop drained every page, and the cursor is the last page's.
            return new ListFolderResult(entries, page.getCursor(), false);
        } catch (DbxException e) {
            mException = e;
            // This null never reaches onDataLoaded, because onPostExecute checks mException first.
            return null;
        }
    }
}
