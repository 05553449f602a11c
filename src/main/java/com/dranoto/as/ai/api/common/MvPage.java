/*
 * A page's assets together with its spread number and page index.
 */
package com.dranoto.as.ai.api.common;

import java.util.List;

public interface MvPage {
    List<MvAsset> getAssetList();

    int getSpread();

    int getPageIndex();
}
