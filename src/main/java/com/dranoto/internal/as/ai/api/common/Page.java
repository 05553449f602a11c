/*
 * Groups database page rows into pages and converts them back. fromPageList folds rows that share
 * a page index into one Page keyed by that index, and fromPageSpread expands each Page into one
 * row per asset. Each Page owns a mutable asset list that the grouping code adds to directly.
 */
package com.dranoto.internal.as.ai.api.common;

import android.util.SparseArray;

import com.dranoto.as.ai.api.common.MvAsset;
import com.dranoto.as.ai.api.common.MvPage;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class Page implements MvPage {
    private int pageIndex;
    private int spread;
    private List<MvAsset> assetList;
    private String ixriTraId;

    public Page(int pageIndex, int spread, String ixriTraId) {
        // Starts empty so fromPageList can append to it through getAssetList.
        assetList = new ArrayList<>();
        this.pageIndex = pageIndex;
        this.spread = spread;
        this.ixriTraId = ixriTraId;
    }

    /**
     * Example: rows (index 0, a.jpg), (index 0, b.jpg) and (index 1, c.jpg) give page 0 with
     * assets a and b and page 1 with c. Spread and ixriTraId come from the first row seen for each
     * index; later rows only add assets.
     */
    public static SparseArray<MvPage> fromPageList(List<CollectionMediaDescriptorDatabase.Page> pageList) {
        SparseArray<MvPage> pageSparseArray = new SparseArray<>();

        for (CollectionMediaDescriptorDatabase.Page row : pageList) {
            // The long index is narrowed to int for the SparseArray key, which keeps only its low
            // 32 bits.
            int pageIndex = (int) row.getPageIndex().longValue();
            MvPage page = pageSparseArray.get(pageIndex);
            if (page == null) {
                page = new Page(pageIndex, (int) row.getSpread().longValue(), row.getIxriTraId());
                pageSparseArray.put(pageIndex, page);
            }

            // Works because getAssetList returns the live list, not a copy.
            page.getAssetList().add(new Asset(row.getFilePath()));
        }

        return pageSparseArray;
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    public Page setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        return this;
    }

    @Override
    public int getSpread() {
        return spread;
    }

    public Page setSpread(int spread) {
        this.spread = spread;
        return this;
    }

    @Override
    public List<MvAsset> getAssetList() {
        return assetList;
    }

    public Page setAssetList(List<MvAsset> assetList) {
        this.assetList = assetList;
        return this;
    }

    /**
     * SparseArray iterates in ascending key order, so rows come out sorted by page index.
     * ixriTraId is not written back, and a page with no assets produces no rows.
     */
    public static List<CollectionMediaDescriptorDatabase.Page> fromPageSpread(SparseArray<MvPage> pageSpread) {
        List<CollectionMediaDescriptorDatabase.Page> returnList = new ArrayList<>();

        for (int i = 0; i < pageSpread.size(); i++) {
            MvPage page = pageSpread.valueAt(i);
            if (page != null) {
                // one database row per asset on the page
                for (MvAsset asset : page.getAssetList()) {
                    CollectionMediaDescriptorDatabase.Page p = new CollectionMediaDescriptorDatabase.Page();
                    p.setFilePath(asset.getFilePath());
                    p.setPageIndex((long) page.getPageIndex());
                    p.setSpread((long) page.getSpread());
                    returnList.add(p);
                }
            }
        }

        return returnList;
    }

    public String getIxriTraId() {
        return this.ixriTraId;
    }
}
