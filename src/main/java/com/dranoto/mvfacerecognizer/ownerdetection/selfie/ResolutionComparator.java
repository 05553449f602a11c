/*
 * Orders Resolution values by diagonal length, smallest first, and uses that order to pick the
 * largest resolution stored in a map.
 */
package com.dranoto.mvfacerecognizer.ownerdetection.selfie;

import java.util.Comparator;
import java.util.Map;

public class ResolutionComparator implements Comparator<Resolution> {

    /**
     * Comparator going from lowest to highest
     */
    @Override
    public int compare(Resolution o1, Resolution o2) {
        return o1.getDiagonal() < o2.getDiagonal() ? -1 :
                o1.getDiagonal() == o2.getDiagonal() ? 0 : 1;
    }

    /**
     * @return resolution instance of the max size image
     */
    public Resolution getMax(Map<String,Resolution> images) {
        Resolution maxResolution = new Resolution(0,0);
        // The first value is taken whatever its size, and each later one replaces it unless
        // smaller, so on equal diagonals the later value wins; an empty map gives 0×0.
        boolean first=true;
        for (Resolution r : images.values()) {
            if(first){
                first=false;
            }
            else if( compare(r,maxResolution) < 0)
                continue;
            maxResolution = r;
        }
        return maxResolution;
    }
}
