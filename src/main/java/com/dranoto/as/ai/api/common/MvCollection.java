/*
 * Read-only view of a collection's title, subtitle, cover photo and id. BUILDER creates a fresh
 * internal Collection each time it is called.
 */
package com.dranoto.as.ai.api.common;

import com.dranoto.as.api.common.Builder;
import com.dranoto.internal.as.ai.api.common.Collection;

public interface MvCollection {
    Builder<MvCollection> BUILDER = new Builder<MvCollection>() {

        @Override
        public MvCollection create() {
            return new Collection();
        }
    };

    String getTitle();

    String getSubtitle();

    String getCoverPhoto();

    String getCollectionId();
}
