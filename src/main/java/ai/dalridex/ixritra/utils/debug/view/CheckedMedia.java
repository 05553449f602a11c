/*
 * Wraps a media-database record with the selection flag and ranking values a debug grid needs, and
 * forwards file path, quality, memo-pic state and similarity scores to the wrapped record; two
 * nested comparators sort lists of these wrappers newest-first or best-quality-first.
 */
package ai.dalridex.ixritra.utils.debug.view;

import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.Comparator;
import java.util.Map;

public final class CheckedMedia
{

    private MediaDescriptorDatabase.Media media;
    private boolean isChecked;

    private long rank = 0;
    /**
     * Starts at -1 until a caller assigns an index; the getter unboxes this boxed value into a
     * primitive long.
     */
    private Long similarityIndex = -1L;

    public CheckedMedia(MediaDescriptorDatabase.Media media, boolean isChecked)
    {
        this.media = media;
        this.isChecked = isChecked;
    }


    public MediaDescriptorDatabase.Media getMedia()
    {
        return media;
    }

    public void setChecked(boolean checked)
    {
        isChecked = checked;
    }

    public boolean isChecked()
    {
        return isChecked;
    }

    public String    getFilePath()
    {
        return media.getFilePath();
    }

    public double getQuality()
    {
        return media.getQuality();
    }

    public int getMemoPicState()
    {
        return media.getMemoPicState();
    }

    public Map<String, Double> getSimilarityScore()
    {
        return media.getSimilarityScore();
    }

    public long getRank(){
        return rank;
    }

    /**
     * Returns this instance, so rank and similarity index can be set in one chained expression.
     */
    public CheckedMedia setRank(long rank) {
        this.rank = rank;
        return this;
    }

    public long getSimilarityIndex() {
        return similarityIndex;
    }

    public CheckedMedia setSimilarityIndex(Long similarityIndex) {
        this.similarityIndex = similarityIndex;
        return this;
    }

    /**
     * Sorts by the wrapped record's date-time in descending order: with times 5 and 9, compare(5,
     * 9) returns 1, so the item at 9 comes first.
     */
    public static class DateTimeComparator implements Comparator<CheckedMedia>{
        @Override
        public int compare(CheckedMedia o1, CheckedMedia o2) {
            if (o1.media.getDateTime().longValue() < o2.media.getDateTime().longValue()) {
                return 1;
            } else if (o1.media.getDateTime().longValue() == o2.media.getDateTime().longValue()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Sorts by quality in descending order, so the highest-quality item comes first and equal
     * qualities compare as zero.
     */
    public static class QualityComparator implements Comparator<CheckedMedia>{
        @Override
        public int compare(CheckedMedia o1, CheckedMedia o2) {
            if (o1.getQuality() == o2.getQuality())
                return 0;
            else if (o1.getQuality() > o2.getQuality())
                return -1;
            else
                return 1;
        }
    }
}
