/*
 * Plain mutable holder for a layout's row id, its owner id and its theme id; LayoutStore writes
 * the row id back after insertion.
 */
package ai.ixritra.internal.layout;

public class IxritraLayoutEntity {
    private long id;
    private long ixritraId;
    private String themeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIxritraId() {
        return ixritraId;
    }

    public void setIxritraId(long ixritraId) {
        this.ixritraId = ixritraId;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    /**
     * Only the two ids appear in this text; themeId is left out.
     */
    @Override
    public String toString() {
        return "IxritraLayoutEntity{" +
                "id=" + id +
                ", ixritraId=" + ixritraId +
                '}';
    }
}
