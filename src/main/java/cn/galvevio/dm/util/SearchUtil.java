package cn.galvevio.dm.util;

/**
 * Searching in id arrays sorted newest (largest) first.
 */
public class SearchUtil {

    /**
     * Binary search in an array sorted in descending order, with the contract of
     * Arrays.binarySearch: the index of key when present, otherwise (-(insertion point) - 1),
     * where the insertion point is the index of the first element smaller than key.
     */
    public static int indexedBinarySearchDesc(long[] desc, long key) {
        int low = 0;
        int high = desc.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midVal = desc[mid];
            if (midVal > key) {
                low = mid + 1;
            } else if (midVal < key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }
}
