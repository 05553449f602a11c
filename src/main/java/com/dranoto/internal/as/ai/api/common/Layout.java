/*
 * Describes where one asset is placed: an asset plus a target rectangle and an optional source
 * rectangle. fromPageList builds these from database page rows, and the setters return this so
 * fields can be changed in a chain.
 */
package com.dranoto.internal.as.ai.api.common;

import com.dranoto.as.ai.api.common.MvAsset;
import com.dranoto.as.ai.api.common.MvLayout;
import com.dranoto.as.ai.api.common.MvRect;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class Layout implements MvLayout {
    private MvAsset asset;
    private MvRect targetRect;
    private MvRect sourceRect;

    public Layout(MvAsset asset, MvRect targetRect, MvRect sourceRect) {
        this.asset = asset;
        this.targetRect = targetRect;
        this.sourceRect = sourceRect;
    }

    /**
     * Builds one layout per row, in list order, using the row's layout rect as the target and
     * leaving the source rect null, so callers must handle a null getSourceRect.
     */
    public static List<MvLayout> fromPageList(List<CollectionMediaDescriptorDatabase.Page> pageList) {
        List<MvLayout> returnList = new ArrayList<>();

        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            returnList.add(new Layout(new Asset(page.getFilePath()), new Rect(page.getLayoutRect()), null));
        }

        return returnList;
    }

    @Override
    public MvAsset getAsset() {
        return asset;
    }

    public Layout setAsset(MvAsset asset) {
        this.asset = asset;
        return this;
    }

    @Override
    public MvRect getTargetRect() {
        return targetRect;
    }

    public Layout setTargetRect(MvRect targetRect) {
        this.targetRect = targetRect;
        return this;
    }

    @Override
    public MvRect getSourceRect() {
        return sourceRect;
    }

    public Layout setSourceRect(MvRect sourceRect) {
        this.sourceRect = sourceRect;
        return this;
    }
}
