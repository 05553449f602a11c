package ai.ixritra.internal.layout;

import java.util.List;

public interface LayoutDao {

    void addPageElementLayout(PageElementLayout pageElementLayout);

    /**
     * Returns the row id of the inserted ixritra layout.
     */
    long addIxritraLayout(IxritraLayoutEntity ixritraLayoutEntity);

    long addPageLayout(PageLayoutEntity pageLayoutEntity);

    List<IxritraLayout> getIxritraLayoutList();
}
