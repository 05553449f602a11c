/*
 * Chooses which photo goes into which layout box by comparing photo aspect ratios with layout
 * aspect ratios. possibleArrangement either applies a fixed placement for three photos split
 * two-to-one around ratio 1, or scores each combination from NPRUtil and picks among the
 * best-scoring ones. Each combination is scored by counting boxes whose orientation matches the
 * photo. The result is an Arrangement that maps box index to photo index and carries an average
 * score. The static last flag is shared by every call and alternates the pair order in the fixed
 * case.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.util.Log;

import com.dranoto.dsg.mmap.api.util.NPRUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrangementUtil {
    /**
     * Thresholds read by Arrangement.accept.
     */
    public final static float AVERAGE_LIMIT = 0.7f;
    private static final boolean ENABLE_TCL_2L1P_1L2P = true;
    public final static float FULL_FACTOR = 0.8f;
    public final static float MIN_LIMIT = 0.6f;
    private static final String TAG = "com.dranoto.dsg.mmap.api.boom.image.ArrangementUtil.Arrangement";
    /**
     * Flips on each fixed three-photo placement for template_03_02, so successive calls swap which
     * photo of the pair goes into box 1 and which into box 2.
     */
    private static boolean last;

    public static Arrangement possibleArrangement(float[] photoAspectRatio, int canvasWidth, int canvasHeight, List<Layout> layouts,
                                                  List<Layout> registeredNamedLayouts, String templateName) {
        Arrangement arrangement = new Arrangement();
        Log.i(TAG, String.format("::possibleArrangement: %s", Arrays.toString(photoAspectRatio)));
        List<int[]> combinations = null;
        // The fixed placement needs exactly three photos and three registered layouts. A ratio of
        // 1 or above goes into group1p, and below 1 into group2L.
        if (ENABLE_TCL_2L1P_1L2P && photoAspectRatio.length == 3 && registeredNamedLayouts.size() == 3) {
            List<Integer> group2L = new ArrayList<>();
            List<Integer> group1p = new ArrayList<>();
            for (int i = 0; i < photoAspectRatio.length; i++) {
                if (photoAspectRatio[i] >= 1) {
                    group1p.add(i);
                } else {
                    group2L.add(i);
                }
            }
            // With one group1p photo and two group2L photos, template_03_02 puts the single photo
            // in box 0 and the pair in boxes 1 and 2. For any other template name the switch
            // matches nothing, and an empty arrangement with average 0 is returned.
            if (group1p.size() == 1 && group2L.size() == 2) {
                switch (templateName) {
                    case "template_03_02":
                        arrangement.possibleArrangement.put(0, group1p.get(0));
                        if(last){
                            arrangement.possibleArrangement.put(1, group2L.get(0));
                            arrangement.possibleArrangement.put(2, group2L.get(1));
                        }else{
                            arrangement.possibleArrangement.put(1, group2L.get(1));
                            arrangement.possibleArrangement.put(2, group2L.get(0));
                        }
                        last=!last;
                        break;
                }
                return arrangement;
            } else if (group1p.size() == 2 && group2L.size() == 1) {
                switch (templateName) {
                    case "template_03_02":
                        arrangement.possibleArrangement.put(0, group2L.get(0));
                        if(last){
                            arrangement.possibleArrangement.put(1, group1p.get(0));
                            arrangement.possibleArrangement.put(2, group1p.get(1));
                        }else{
                            arrangement.possibleArrangement.put(1, group1p.get(1));
                            arrangement.possibleArrangement.put(2, group1p.get(0));
                        }
                        last=!last;
                        break;
                }
                return arrangement;
            }
            // Three photos that fall on the same side of ratio 1 reach combination scoring here.
            combinations = NPRUtil.compinations(photoAspectRatio.length, layouts.size());
        } else {
            combinations = NPRUtil.compinations(photoAspectRatio.length, layouts.size());
        }
        if (combinations == null) return arrangement;
        List<Compination> arrangements = new ArrayList<>();
        // Each combination puts photo compination[i] into layouts.get(i), and factor counts the
        // positions where both ratios fall on the same side of 1. Example: layout ratios 1.5 and
        // 0.7 with photo ratios 0.5 and 2.0 score 2 for [1, 0] and 0 for [0, 1].
        for (int[] compination : combinations) {
            float factor = 0f;
            for (int i = 0; i < compination.length; i++) {
                float ar = photoAspectRatio[compination[i]];
                float lar = layouts.get(i).getAspectRatio(canvasWidth, canvasHeight);
                if (lar >= 1) {
                    if (ar >= 1)
                        factor += 1.0f;
                } else {// lar < 1
                    if (ar < 1)
                        factor += 1.0f;
                }
            }
            arrangements.add(new Compination(compination, factor));
        }
        // Sorts by descending factor; Collections.sort is stable, so equal factors keep the order
        // NPRUtil produced.
        Collections.sort(arrangements, new Comparator<Compination>() {
            @Override
            public int compare(Compination arg0, Compination arg1) {
                if (arg0.factor == arg1.factor)
                    return 0;
                else if (arg0.factor > arg1.factor)
                    return -1;
                else
                    return 1;
            }
        });
        // ties counts the leading entries that share the top factor, so factors 3, 3, 2 give ties
        // = 2; the chosen index comes from nextInt(ties).
        int ties = 1;
        for (; ties < arrangements.size(); ties++) {
            if (arrangements.get(0).factor > arrangements.get(ties).factor) {
                break;
            }
        }
        Compination compination = arrangements.get(RandomEx.getInstance().nextInt(ties));
        for (int i = 0; i < compination.compination.length; i++) {
            // Keys are positions in registeredNamedLayouts, not in layouts; a layout missing from
            // that list gets key -1 from List.indexOf.
            arrangement.possibleArrangement.put(registeredNamedLayouts.indexOf(layouts.get(i)), compination.compination[i]);
        }
        // Score per box: 2 matches over 2 boxes gives 1.0.
        arrangement.average = arrangements.get(0).factor / arrangement.possibleArrangement.size();
        return arrangement;
    }

    private static class Compination {
        int compination[];
        float factor;

        public Compination(int compination[], float factor) {
            this.compination = compination;
            this.factor = factor;
        }
    }

    public static class Arrangement implements Comparable<Arrangement> {
        // key:box, value:Image
        Map<Integer, Integer> possibleArrangement = new HashMap<>();

        List<Float> factors = new ArrayList<>();
        public float average;
        public float min = 1f;

        @Override
        public int compareTo(Arrangement arg0) {
            if (average == arg0.average)
                return 0;
            else if (average < arg0.average)
                return 1;
            else
                return -1;
        }

        @Override
        public String toString() {
            return "Arrangement [possibleArrangement=" + possibleArrangement + ", factors=" + factors + ", average=" + average + ", min=" + min + "]";
        }

        /**
         * Accepts when average is at least 0.7, min is at least 0.6 and at most one factor is
         * below 0.8. Example: factors 0.9 and 0.5 give count 1, which meets size - 1 = 1. An empty
         * factors list always passes the count test.
         */
        public boolean accept() {
            int count = 0;
            for (Float f : factors) {
                if (f >= FULL_FACTOR) {
                    count++;
                }
            }
            if (average >= AVERAGE_LIMIT && min >= MIN_LIMIT && count >= factors.size() - 1)
                return true;
            return false;
        }
    }

    /**
     * Score for putting one photo in one box; compareTo orders higher factors first.
     */
    public static class Factor implements Comparable<Factor> {
        int photoIndex;
        int boxIndex;
        float factor;

        public Factor(int photoIndex, int boxIndex, float factor) {
            this.photoIndex = photoIndex;
            this.boxIndex = boxIndex;
            this.factor = factor;
        }

        @Override
        public int compareTo(Factor arg0) {
            if (factor == arg0.factor)
                return 0;
            else if (factor < arg0.factor)
                return 1;
            else
                return -1;
        }

        @Override
        public String toString() {
            return "Factor [photoIndex=" + photoIndex + ", boxIndex=" + boxIndex + ", factor=" + factor + "]";
        }
    }
}
