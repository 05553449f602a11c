/*
 * Process-wide singleton that persists collections through the CollectionDao of
 * IxritraSdkDatabase. addCollection first inserts the collection row. It then uses the returned id
 * as the foreign key for media and title rows, and finally attaches itself to the collection's
 * editor. getCollectionList attaches itself the same way to every loaded collection. Each method
 * fetches the DAO from the given context.
 */
package ai.ixritra.internal.collection;

import ai.ixritra.api.collection.PCollection;
import ai.ixritra.api.collection.PCollectionStore;
import ai.ixritra.api.common.PResult;
import ai.ixritra.internal.common.db.IxritraSdkDatabase;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class CollectionStore implements PCollectionStore {

    private static final String TAG = CollectionStore.class.getName();

    /**
     * Created eagerly; the private constructor makes getInstance the only way to obtain it.
     */
    private static final CollectionStore INSTANCE = new CollectionStore();

    private CollectionStore() {

    }

    public static CollectionStore getInstance() {
        return INSTANCE;
    }

    /**
     * Only Collection instances are written; any other PCollection writes nothing and returns 0.
     */
    @Override
    public long addCollection(Context context, PCollection collection) {
        if (collection instanceof Collection) {
            Collection col = (Collection) collection;
            CollectionDao collectionDao = getCollectionDao(context);

            // The parent row goes in first, because media and title rows reference its id through
            // a cascading foreign key.
            col.getCollectionEntity().setId(collectionDao.insert(col.getCollectionEntity()));
            addMedia(context, col.getCollectionEntity().getId(), col.getMediaList());

            if (col.getTitleList() != null) {
                for (CollectionTitle collectionTitle : col.getTitleList()) {
                    // Titles created before saving carry collectionId 0 and are re-pointed at the
                    // new row here.
                    collectionTitle.setCollectionId(col.getCollectionEntity().getId());
                    collectionDao.insert(collectionTitle);
                }
            }

            // Makes the collection's editor hold this store, as getCollectionList also does for
            // loaded collections.
            col.editor().setStore(this);

            return col.getCollectionEntity().getId();
        }
        return 0;
    }

    @Override
    public PResult addMedia(Context context, long collectionId, List<String> fileList) {
        // Inserts one media row per path; a null list writes nothing, and the method always
        // returns null.
        Log.d(TAG, "addMedia: " + collectionId + " " + fileList);
        if (fileList != null){
            for (String filePath : fileList) {
                CollectionDao collectionDao = getCollectionDao(context);
                collectionDao.insert(new CollectionMedia(collectionId, filePath));
            }
        }
        return null;
    }


    @Override
    public List<? extends PCollection> getCollectionList(Context context) {
        CollectionDao collectionDao = getCollectionDao(context);
        List<Collection> collectionList =  collectionDao.getCollectionList();
        // Loaded collections get this store on their editor, just like newly added ones.
        for (Collection collection : collectionList) {
            collection.editor().setStore(this);
        }
        return collectionList;
    }

    @Override
    public PCollection getCollectionById(Context context, long collectionId) {
        return null;
    }

    @Override
    public long groupCollections(Context context, List<PCollection> list) {
        return 0;
    }

    @Override
    public List<Long> unGroupCollection(Context context, PCollection collection) {
        return null;
    }

    @Override
    public void updateCoverPhoto(Context context, long collectionId, String filePath) {
        CollectionDao collectionDao = getCollectionDao(context);
        collectionDao.updateCoverPhoto(collectionId, filePath);
    }

    @Override
    public void updateTitle(Context context, long collectionId, int index, String title) {
        CollectionDao collectionDao = getCollectionDao(context);
        // Writes a title row keyed by (collectionId, index).
        collectionDao.insert(new CollectionTitle(collectionId, index, title));
    }

    @Override
    public void updateVisibility(Context context, long collectionId, int index, String title) {

    }

    @Override
    public void removeMedia(Context context, long collectionId, List<String> filePath) {
        CollectionDao collectionDao = getCollectionDao(context);
        // Deletes the listed paths from that one collection only.
        collectionDao.deleteMedia(collectionId, filePath);
    }

    private CollectionDao getCollectionDao(Context context) {
        return IxritraSdkDatabase.getDatabase(context).getCollectionDao();
    }

    public void updateInterval(Context context, long collectionId, long startTime, long endTime) {
        CollectionDao collectionDao = getCollectionDao(context);
        collectionDao.updateInterval(collectionId, startTime, endTime);
    }
}
