/*
 * Contract for an engine that turns a collection and its asset list into pages, configured through
 * mode strings and page-count settings. Its Callback finishes with pages in a SparseArray keyed by
 * int. That is the same type MvLayoutEngine.setPageSpread accepts, so the result can be handed
 * straight on, while getPageList offers the pages as a List. The current state is reported through
 * the collection engine's State type.
 */
package com.dranoto.as.ai.api.curation;

import android.content.Context;
import android.util.SparseArray;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvAsset;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.as.ai.api.common.MvPage;
import com.dranoto.as.api.common.Builder;

import java.util.List;

public interface MvCurationEngine {
    interface State {
        int getId();

        String getName();

        float getProgress();
    }

    interface Callback {
        void onStart();

        void onProgressUpdate(float progress);

        void onPause();

        void onResume();

        void onStop();

        void onError();

        void onComplete(SparseArray<MvPage> spreadList);
    }

    /**
     * Modes are plain strings, and CURATION_MODE_REVENUE equals LAYOUT_MODE_REVENUE, so only the
     * setter that receives the value tells the two apart.
     */
    String CURATION_MODE_SELECT_ALL = "Select All";
    String CURATION_MODE_FIXED = "Fixed";
    String CURATION_MODE_HIGHLIGHT = "Highlight";
    String CURATION_MODE_REVENUE = "Revenue";

    String LAYOUT_MODE_VALUE = "Value";
    String LAYOUT_MODE_OPTIMAL = "Optimal";
    String LAYOUT_MODE_REVENUE = "Revenue";
    String LAYOUT_MODE_SIMPLE = "Simple";

    String STORY_MODE_MOOD = "Mood";
    String STORY_MODE_STORY = "Story";

    Builder<MvCurationEngine> BUILDER = new Builder<MvCurationEngine>() {

        @Override
        public MvCurationEngine create() {
            return null;
        }
    };

    void setContext(Context context);

    void setCollection(MvCollection collection);

    void setCallback(Callback callback);

    void setAssetList(List<MvAsset> assetList);

    void start();

    void pause();

    void resume();

    void stop();

    /**
     * Returns the State type declared on MvCollectionEngine, not a curation-specific one.
     */
    MvCollectionEngine.State getCurrentState();

    List<MvPage> getPageList();

    void setCurationMode(String curationMode);

    void setLayoutMode(String layoutMode);

    void setStoryMode(String storyMode);

    /**
     * Six int settings describe page counts, from a minimum through sweet-spot bounds to a
     * maximum, plus an average number of photos per page.
     */
    void setMinimumPages(int minimumPages);

    void setSweetSpotPages(int sweetSpotPages);

    void setMaximumSweetSpotPages(int maximumSweetSpotPages);

    void setMinimumSweetSpotPages(int minimumSweetSpotPages);

    void setMaximumPages(int maximumPages);

    void setAveragePhotosPerPage(int averagePhotosPerPage);
}
