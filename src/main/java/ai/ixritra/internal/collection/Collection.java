/*
 * Holds one collection in memory as a row entity plus lists of its media and titles, and serves
 * the PCollection interface by reading those values back. Every change goes through the nested
 * Editor. The Editor first changes this object and then, only if a CollectionStore has been set,
 * sends the same change to the store under the collection's current id. Callers who want changes
 * stored must call setStore before editing, because edits made with no store stay in memory and
 * are not replayed later.
 */
package ai.ixritra.internal.collection;

import ai.ixritra.api.collection.PCollection;
import ai.ixritra.api.collection.PCollectionType;
import ai.ixritra.api.common.PInterval;
import ai.ixritra.api.common.PResult;
import ai.ixritra.internal.common.Interval;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Collection implements PCollection {

    /**
     * Backing row for id, type, cover photo and interval. setCollectionEntity can replace it as a
     * whole, for example when a collection is loaded from the database, so the getters below that
     * delegate to it read whichever entity is current.
     */
    private CollectionEntity collectionEntity;
    /**
     * getMediaList returns null when this is null, but the Editor's addMedia and removeMedia need
     * it to be non-null.
     */
    private List<CollectionMedia> collectionMediaList;
    private List<CollectionTitle> titleList;
    /**
     * Built once per instance and tied to it. It keeps pointing at this object even after the
     * setters swap the entity or the lists.
     */
    private Editor editor;

    /**
     * Starts with an empty entity and empty mutable lists, so the Editor can add to them without
     * first setting anything.
     */
    public Collection() {
        this.editor = new Editor(this);
        this.collectionEntity = new CollectionEntity();
        this.collectionMediaList = new ArrayList<>();
        this.titleList = new ArrayList<>();
    }

    public CollectionEntity getCollectionEntity() {
        return collectionEntity;
    }

    public void setCollectionEntity(CollectionEntity collectionEntity) {
        this.collectionEntity = collectionEntity;
    }

    public List<CollectionMedia> getCollectionMediaList() {
        return collectionMediaList;
    }

    public void setCollectionMediaList(List<CollectionMedia> collectionMediaList) {
        this.collectionMediaList = collectionMediaList;
    }

    @Override
    public List<String> getMediaList() {
        // Builds a new list of file paths in the same order as the media entries, so changing the
        // returned list does not touch the collection; entries for a.jpg and b.jpg give [a.jpg,
        // b.jpg].
        if (collectionMediaList != null) {
            List<String> mediaList = new ArrayList<>();
            for (CollectionMedia collectionMedia : collectionMediaList) {
                mediaList.add(collectionMedia.getFilePath());
            }
            return mediaList;
        }
        return null;
    }

    public List<CollectionTitle> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<CollectionTitle> titleList) {
        this.titleList = titleList;
    }

    @Override
    public long getId() {
        return collectionEntity.getId();
    }

    public void setId(long id) {
        this.collectionEntity.setId(id);
    }

    @Override
    public PCollectionType getCollectionType() {
        // Enum.valueOf needs the stored string to match a constant name exactly. A null or unknown
        // type string makes it throw rather than return null.
        return PCollectionType.valueOf(collectionEntity.getCollectionType());
    }

    public void setCollectionType(String collectionType) {
        this.collectionEntity.setCollectionType(collectionType);
    }

    @Override
    public String getCoverPhoto() {
        return collectionEntity.getCoverPhoto();
    }

    public void setCoverPhoto(String coverPhoto) {
        this.collectionEntity.setCoverPhoto(coverPhoto);
    }

    public Interval getInterval() {
        return collectionEntity.getInterval();
    }

    public void setInterval(Interval interval) {
        this.collectionEntity.setInterval(interval);
    }

    @Override
    public PInterval getDuration() {
        return null;
    }

    @Override
    public int getMediaCount() {
        return 0;
    }

    @Override
    public List<String> getPlaces() {
        return null;
    }

    @Override
    public String getTitle(int index) {
        return null;
    }

    @Override
    public PVisibility getVisibility() {
        return null;
    }

    @Override
    public PResult validate() {
        return null;
    }

    @Override
    public Editor editor() {
        return editor;
    }

    @Override
    public String toString() {
        return "Collection{" +
                "collectionEntity=" + collectionEntity +
                ", collectionMediaList=" + collectionMediaList +
                ", titleList=" + titleList +
                '}';
    }

    /**
     * Applies each change in two steps: first the in-memory Collection, then the store if one was
     * set. Each store call is keyed by the collection's id as it is at the time of the call.
     */
    public static class Editor implements PEditor {

        private CollectionStore store;
        private Collection collection;

        public Editor(Collection collection) {
            this.collection = collection;
        }

        /**
         * Edits made before this call are not sent to the store.
         */
        public void setStore(CollectionStore store) {
            this.store = store;
        }

        @Override
        public PResult addMedia(Context context, List<String> mediaList) {
            for (String lmedia : mediaList) {
                // Each new entry takes the collection's id at this moment, so media added before
                // the collection gets its real id keep the earlier value in memory.
                CollectionMedia collectionMedia = new CollectionMedia(collection.getId(), lmedia);
                collection.getCollectionMediaList().add(collectionMedia);
            }
            if (store != null) {
                // The store receives the raw path list, not the CollectionMedia objects built
                // above.
                store.addMedia(context, collection.getId(), mediaList);
            }
            return null;
        }

        @Override
        public PResult removeMedia(Context context, List<String> mediaList) {
            // drop every in-memory media entry whose file path is in the given list
            Iterator<CollectionMedia> iterator = collection.getCollectionMediaList().iterator();
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the list inside a for-each loop would raise.
            while (iterator.hasNext()) {
                if (mediaList.contains(iterator.next().getFilePath())) {
                    iterator.remove();
                }
            }

            if (store != null) {
                store.removeMedia(context, collection.getId(), mediaList);
            }

            return null;
        }

        @Override
        public PResult updateTitle(Context context, int titleIndex, String title) {
            // A new CollectionTitle is appended on every call, even when titleList already holds
            // one for the same index; calling twice with index 0 leaves two index-0 entries.
            collection.getTitleList().add(new CollectionTitle(titleIndex, title));
            if (store != null) {
                store.updateTitle(context, collection.getId(), titleIndex, title);
            }
            return null;
        }

        @Override
        public PResult updateCoverPhoto(Context context, String coverPhoto) {
            // Goes through the entity, so getCoverPhoto returns the new value at once.
            collection.setCoverPhoto(coverPhoto);
            if (store != null) {
                store.updateCoverPhoto(context, collection.getId(), coverPhoto);
            }
            return null;
        }

        @Override
        public PResult updateInterval(Context context, long startTime, long endTime) {
            // Wraps the two times in an Interval so both overloads share one path and the cast in
            // the other overload succeeds.
            return updateInterval(context, new Interval(startTime, endTime));
        }

        @Override
        public PResult updateInterval(Context context, PInterval interval) {
            // The argument must be an Interval instance. Any other PInterval implementation throws
            // ClassCastException here, before anything reaches the store.
            collection.getCollectionEntity().setInterval((Interval) interval);
            if (store != null) {
                store.updateInterval(context, collection.getId(), interval.getStartTime(), interval.getEndTime());
            }
            return null;
        }

        @Override
        public PResult updateCollectionType(Context context, PCollectionType collectionType) {
            return null;
        }

        @Override
        public PResult updateVisibility(Context context, PVisibility visibility) {
            return null;
        }

    }

}
