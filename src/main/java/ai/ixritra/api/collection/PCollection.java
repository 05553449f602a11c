package ai.ixritra.api.collection;

import ai.ixritra.api.common.PInterval;
import ai.ixritra.api.common.PResult;
import ai.ixritra.internal.collection.Collection;
import ai.ixritra.internal.common.Builder;

import android.content.Context;

import java.util.List;

/**
 * Public contract for a collection. Changes go through editor(), and the results come back as
 * PResult.
 */
public interface PCollection {

    /**
     * Each create() returns a new Collection instance.
     */
    Builder<PCollection> BUILDER = new Builder<PCollection>() {
        @Override
        public PCollection create() {
            return new Collection();
        }
    };

    /**
     * @return The id of the collection.
     */
    long getId();

    /**
     * @return The cover photo of the collection.
     */
    String getCoverPhoto();

    /**
     * @return The interval that this collection represents.
     */
    PInterval getDuration();

    /**
     * @return The places associated with the collection.
     */
    List<String> getPlaces();

    /**
     * @return The number of media.
     */
    int getMediaCount();

    /**
     * @return Media with this collection.
     */
    List<String> getMediaList();

    /**
     * @param index Index of the title variant.
     * @return Descriptive title for each collection.
     */
    String getTitle(int index);

    /**
     * @return The visibility of this collection.
     */
    PVisibility getVisibility();

    /**
     * @return The type of this collection.
     */
    PCollectionType getCollectionType();

    /**
     * @return The collection's editor.
     */
    PEditor editor();

    /**
     * Validates a collection.
     *
     * @return Outcome of validation.
     */
    PResult validate();

    // Auxiliary interfaces.
    /**
     * This {@link PEditor} lets the user update underlying pieces of information associated
     * with this collection resource.
     */
    interface PEditor {

        /**
         * Updates the cover photo for this collection.
         *
         * @param newCoverPhoto : New cover photo.
         */
        PResult updateCoverPhoto(Context context, String newCoverPhoto);

        /**
         * Updates the visibility of this collection.
         *
         * @param visibility New value of visibility.
         */
        PResult updateVisibility(Context context, PVisibility visibility);

        /**
         * Updates the time range that this collection represents.
         *
         * @param newStart : New starting time.
         * @param newEnd   : New ending time.
         */
        PResult updateInterval(Context context, long newStart, long newEnd);

        /**
         * Directly sets the interval.
         *
         * @param interval A new interval.
         */
        PResult updateInterval(Context context, PInterval interval);

        /**
         * Adds media to this collection.
         *
         * @param addedMediaList : Which images are to be added to this collection.
         */
        PResult addMedia(Context context, List<String> addedMediaList);

        /**
         * Removes the selected images from this collection.
         *
         * @param removedMediaList : The images to remove.
         */
        PResult removeMedia(Context context, List<String> removedMediaList);

        /**
         * Update the title of this collection.
         *
         * @param index    Index of title in {@link PCollection#getTitle(int)} method.
         * @param newTitle New title for this collection.
         */
        PResult updateTitle(Context context, int index, String newTitle);

        /**
         * Update the type of this collection.
         *
         * @param newCollectionType New type for this collection.
         */
        PResult updateCollectionType(Context context, PCollectionType newCollectionType);
    }

    /**
     * Possible values of the visibilities for
     * {@link PCollection PCollections}.
     */
    enum PVisibility {
        /**
         * Visibility states a collection can take; they are set through PEditor.updateVisibility.
         */
        DEFAULT,
        HIDE,
        DELETED,
        GROUPED
    }
}
