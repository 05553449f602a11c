package ai.ixritra.internal.media;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Runs analysers that work over a whole list of media rather than one file.
 */
public class MediaGroupAnalyserEngine {

    private static final String TAG = MediaGroupAnalyserEngine.class.getName();

    // list of analysers
    private int analyserList = 0;

    // list of result from analysers
    private List<String> mediaList;
    private List<List<String>> duplidateGroupedMediaList;

    private Context context;

    // From below, it's analyser list

    public static int ANALYSER_DUPLICATE = 0x0001;


    /**
     * Set the context
     *
     * @param ctx
     */
    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public void setMediaList(List<String> mediaList){
        this.mediaList = mediaList;
    }

    /**
     * Set list of handlers
     *
     * @param list
     */
    public void setAnalyserList(int list) {
        this.analyserList = list;
    }

    /**
     * start the individual analysers
     */
    public void start() {
        Log.d(TAG,"start: +");

        // Only bit 0x0001 is checked, and other bits are ignored.
        if ((analyserList & ANALYSER_DUPLICATE) == ANALYSER_DUPLICATE) {
            scanAdjacentSimilarity();
        }

        // add other analysers here

        Log.d(TAG,"start: -");
    }


    public List<List<String>> getDuplidateGroupedMediaList(){
        return duplidateGroupedMediaList;
    }

    private void scanAdjacentSimilarity() {
        Log.d(TAG, "scanAdjacentSimilarity: +");

        AdjacentSimilarityScanner similarityScanner = new AdjacentSimilarityScanner(context, mediaList);

        similarityScanner.setxSegments(3);
        similarityScanner.setySegments(3);
        // Threshold 60 is looser than the scanner's default of 70. minPoints 1 keeps every image,
        // so a lone image becomes its own group.
        similarityScanner.setThreshold(60f);
        similarityScanner.setMinPoints(1);
        similarityScanner.scan();

        // This is null when mediaList is null or empty, or when the scan failed early.
        duplidateGroupedMediaList = similarityScanner.getSimilarityGroupedMediaList();

        Log.d(TAG, "scanAdjacentSimilarity: - " + duplidateGroupedMediaList);
    }

    // add other analyser here

}
