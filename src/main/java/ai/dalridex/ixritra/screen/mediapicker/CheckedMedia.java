/*
 * Pairs a MediaDescriptorDatabase.Media record with a mutable checked flag for the media picker.
 * It forwards the file path, quality, memo-pic state and similarity scores to the wrapped record.
 * The two nested comparators order lists of these wrappers for display, one by capture time and
 * one by quality, and both sort in descending order.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.Comparator;
import java.util.Map;

public final class CheckedMedia {
    private MediaDescriptorDatabase.Media media;
    private boolean isChecked;

    public CheckedMedia(MediaDescriptorDatabase.Media media, boolean isChecked) {
        this.media = media;
        this.isChecked = isChecked;
    }

    public MediaDescriptorDatabase.Media getMedia() {
        return media;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public String getFilePath() {
        return media.getFilePath();
    }

    // Newest first.
    public static class DateTimeComparator implements Comparator<CheckedMedia> {
        @Override
        public int compare(CheckedMedia a, CheckedMedia b) {
            // Both times are unboxed with longValue, so a null date time on either record throws.
            // Example: times 100 and 200 give 1 here, which places the 200 record first.
            if (a.media.getDateTime().longValue() < b.media.getDateTime().longValue()) {
                return 1;
            } else if (a.media.getDateTime().longValue() == b.media.getDateTime().longValue()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    // Highest quality first.
    public static class QualityComparator implements Comparator<CheckedMedia> {
        @Override
        public int compare(CheckedMedia a, CheckedMedia b) {
            // Example: qualities 0.9 and 0.4 give -1 for compare(0.9, 0.4), which puts 0.9 ahead;
            // equal qualities give 0.
            if (a.getQuality() == b.getQuality()) {
                return 0;
            } else if (a.getQuality() > b.getQuality()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public double getQuality() {
        return media.getQuality();
    }

    public int getMemoPicState() {
        return media.getMemoPicState();
    }

    public Map<String, Double> getSimilarityScore() {
        return media.getSimilarityScore();
    }
}
