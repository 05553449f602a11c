/*
 * Builds every ordered selection of a given length from an int array (all nPr permutations) as a
 * list of new arrays. The count-based overload fills 0..listSize-1 and delegates to the array
 * overload, which recurses by fixing each element in front and permuting the rest.
 */
package com.dranoto.dsg.mmap.api.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NPRUtil {

    private static final String TAG = NPRUtil.class.getName();

    /**
     * Returns index tuples; a non-positive listSize or size gives null, and so does a size larger
     * than listSize.
     */
    public static List<int[]> compinations(int listSize, int size) {
        Log.i(TAG, String.format("::compinations: listSize = %d, size = %d", listSize, size));
        if (listSize <= 0 || size <= 0) return null;
        int[] arr = new int[listSize];
        for (int i = 0; i < listSize; i++) {
            arr[i] = i;
        }
        return compinations(arr, size);
    }

    public static List<int[]> compinations(int[] array, int size) {
        List list = new ArrayList();
        if (array == null)
            return null;
        if (size <= 0 || size > array.length)
            return null;

        if (size == 1) {
            for (int i = 0; i < array.length; i++) {
                list.add(new int[]{array[i]});
            }
            return list;
        }

        if (size > 1) {
            // For each position i, permute the array without element i at size-1 and put array[i]
            // in front: {0,1,2} with size 2 gives [0,1],[0,2],[1,0],[1,2],[2,0],[2,1]. Equal
            // values at different positions give repeated tuples.
            for (int i = 0; i < array.length; i++) {
                int[] tmpArray = new int[array.length - 1];
                int k = 0;
                for (int j = 0; j < array.length; j++) {
                    if (j != i) {
                        tmpArray[k] = array[j];
                        k++;
                    }
                }
                List<int[]> tmpList = compinations(tmpArray, size - 1);
                for (int[] tmpA : tmpList) {
                    int[] newArray = new int[size];
                    newArray[0] = array[i];
                    for (int l = 1; l < size; l++) {
                        newArray[l] = tmpA[l - 1];
                    }
                    list.add(newArray);
                }
            }


            return list;

        }
        return null;

    }
}
