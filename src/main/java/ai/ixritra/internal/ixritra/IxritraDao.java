package ai.ixritra.internal.ixritra;

import java.util.List;

/**
 * Persistence for photobooks. Pages are addressed by ixritraId plus pageIndex, and page elements
 * by their own id. Each insert returns a long.
 */
public interface IxritraDao {

    long insert(IxritraEntity ixritraEntity);

    long insert(PageEntity pageEntity);

    long insert(PageElement pageElement);

    long insert(IxritraTitle ixritraTitle);

    void delete(IxritraEntity... ixritraEntities);

    void delete(PageEntity... pageEntities);

    List<Ixritra> getIxritraList();

    Page getPage(long ixritraId, int pageIndex);

    void delete(PageElement... pageElements);

    void updatePageElementFilePath(long pageElementId, String filePath);

    void updatePageElementFlip(long pageElementId, int flipIndex);

    void updatePageElementRotation(long pageElementId, int rotationIndex);

    void updatePageTypeIndex(long ixritraId, int pageIndex, int pageTypeIndex);

    /**
     * Changes the page found at pageIndex within this ixritra to newPageIndex.
     */
    void updatePageIndex(long ixritraId, int pageIndex, int newPageIndex);

    void updatePageLayoutOption(long ixritraId, int pageIndex, int layoutOption);

    void updateIxritraTitle(long ixritraId, int index, String title);

    void removePages(long ixritraId, List<Integer> pageIndexList);
}
