package beldetia.common.util;

import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Represents a range of non-negative integer values, not necessarily
 * continuous.
 *
 * Note: Instances of this class are mutable, and DO NOT SUPPORT multi-threaded
 * access. (reason: the next() method maintains its internal state, so it
 * cannot be used in a read-only environment.)
 *
 *
 */
public class IntRange implements Cloneable {

    /**
     * Sub-ranges are separated by comma.
     */
    public static final String SUBRANGE_SEPARATOR = ",";
    /**
     * Intervals are separated by dash.
     */
    public static final String INTERVAL_SEPARATOR = "-";
    /**
     * Array of {start, end} intervals. After merging it is a sorted sequence
     * containing no overlapping intervals, and even adjacent intervals are
     * merged into one (e.g. 0-3,4-4 is represented as [[0,4]]).
     */
    private int[][] intervals = null;
    private int intervalIndex = 0;
    private int element = -1;
    private int nextElement = -1;
    private int count = 0;
    // maximum number of enumerated elements
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Orders intervals by start only. The subtraction cannot overflow while starts are
     * non-negative, which testConsistency requires.
     */
    private static final Comparator<int[]> intervalComparator = new Comparator<int[]>() {

        public int compare(int[] o1, int[] o2) {
            //int[] vector, 0th element
            return o1[0] - o2[0];
        }
    };

    /**
     * Every interval must be a {start, end} pair with 0 <= start <= end. For example, {3, 1} and
     * {-1, 2} are rejected.
     */
    private static void testConsistency(List<int[]> intervalList) {
        for (int[] is : intervalList) {
            if (is.length != 2) {
                throw new IllegalArgumentException("Not an interval: " + StringUtil.arrayToString(is, INTERVAL_SEPARATOR));
            }
            if (is[0] < 0) {
                throw new IllegalArgumentException("Negative value: " + is[0] + " found in IntRange.");
            }
            if (is[0] > is[1]) {
                throw new IllegalArgumentException("Illegal range format (start > end): " + is[0] + " - " + is[1]);
            }
        }
    }

    /**
     * The merge sorts, clears and refills the list, and its arrays become this range's intervals,
     * so later changes to them change this range.
     */
    public IntRange(List<int[]> intervalList) {
        testConsistency(intervalList);
        this.intervals = unionOfIntervalList(intervalList);
    }

    public IntRange(int[][] intervals) {
        // Copied first because merging widens interval arrays in place. Without the copy the
        // caller's array would be modified.
        int[][] c = deepCopyIntInt(intervals);
        ArrayList<int[]> tmp = new ArrayList(intervals.length);
        tmp.addAll(Arrays.asList(c));
        testConsistency(tmp);
        this.intervals = unionOfIntervalList(tmp);
    }

    /**
     * Creates an integer interval from the argument values.
     *
     * @param min
     * @param max values should be non-negative
     */
    public IntRange(int min, int max) {
        this(new int[][]{{min, max}});
    }

    /**
     * Create an integer range from its String representation.
     *
     * @param range range string
     * @throws IllegalArgumentException if the range string contains an
     * invalid number, a negative value or an interval whose start is greater
     * than its end, or if it contains no sub-range
     */
    public IntRange(String range) throws IllegalArgumentException {
        // The string form always merges, so "5,1-3,4" becomes [[1,5]].
        int[][] parsed = parseRange(range, true);
        if (parsed == null) {
            throw new IllegalArgumentException("Illegal range format (no sub-range): " + range);
        }
        this.intervals = parsed;
    }

    /**
     * @param range String representation of an integer range
     * @return true if the argument can be converted to an integer range,
     * otherwise false
     */
    public static boolean isValidRangeString(String range) {
        try {
            // Merging is skipped since only validity matters. A string with no sub-range, such as
            // "" or ",", gives null and therefore false.
            return parseRange(range, false) != null;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Limits the number of enumerated elements
     *
     * @param maxCount the maximum number of elements
     */
    public void setMaxCount(int maxCount) {
        // Affects size, toArray and enumeration, but not contains or the stored intervals.
        this.maxCount = maxCount;
    }

    /**
     * Resets internal counters and states, enabling re-enumeration of elements.
     */
    public void reset() {
        intervalIndex = 0;
        element = -1;
        nextElement = -1;
        count = 0;
    }

    /**
     * @param range String representation of an integer range of
     * comma-separated numbers and/or number intervals
     * @param fuseOverlaps whether overlapping and adjacent intervals should be
     * merged
     * @return its array form, each interval represented by a {start, end}
     * pair, or null if the string contains no sub-range
     */
    private static int[][] parseRange(String range, boolean fuseOverlaps) throws IllegalArgumentException {
        ArrayList<int[]> intervalList = new ArrayList();
        // StringTokenizer skips empty tokens, so "1,,3" is read as "1,3".
        StringTokenizer st = new StringTokenizer(range, SUBRANGE_SEPARATOR);
        while (st.hasMoreTokens()) {
            String subrange = st.nextToken().trim();
            int start = -1, end = -1;
            // Only the first dash splits, so a leading minus is read as an open start, not a
            // negative number: "-5" means 1-5, and "3-" means 3 up to Integer.MAX_VALUE.
            int k = subrange.indexOf(INTERVAL_SEPARATOR);
            try {
                if (k == -1) {
                    // Integer.decode also accepts hexadecimal and octal forms, so "0x10" is read
                    // as 16.
                    start = Integer.decode(subrange);
                    end = start;
                } else {
                    String s1 = subrange.substring(0, k).trim();
                    start = s1.length() == 0 ? 1 : Integer.decode(s1);
                    String s2 = subrange.substring(k + 1).trim();
                    end = s2.length() == 0 ? Integer.MAX_VALUE : Integer.decode(s2);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Illegal range format (number format error): " + range, e);
            }
            intervalList.add(new int[]{start, end});
        }
        testConsistency(intervalList);
        // A single interval needs no merging. Without fusing, the intervals are returned unsorted,
        // in input order.
        if (fuseOverlaps
                && intervalList.size() >= 2) {
            return IntRange.unionOfIntervalList(intervalList);
        } else {
            return intervalList.size() > 0 ? intervalList.toArray(new int[intervalList.size()][2]) : null;
        }
    }

    /**
     *
     * @param intervalList list of intervals; it is modified as a side effect
     * of the method and afterwards contains the merged intervals
     * @return the sorted, merged intervals
     */
    private static int[][] unionOfIntervalList(List<int[]> intervalList) {
        // sort intervals
        Collections.sort(intervalList, intervalComparator);
        // merge overlapping intervals into one
        int[][] intervals = new int[intervalList.size()][2];
        intervalList.toArray(intervals);
        intervalList.clear();
        int j = intervals.length;
        // Each outer pass starts a new output interval at i and absorbs every following one that
        // overlaps or touches it. j then points to the first interval that did not fit, which
        // becomes the next i.
        for (int i = 0; i < intervals.length; i = j) {
            intervalList.add(intervals[i]);
            for (j = i + 1; j < intervals.length; j++) {
                int minOfNext = intervals[j][0];
                // End plus one so that adjacent intervals merge, e.g. [0,3] and [4,4] give [0,4].
                // Integer.MAX_VALUE is kept as is to avoid overflow.
                int maxOfCurrent = intervals[i][1] == Integer.MAX_VALUE ? Integer.MAX_VALUE : intervals[i][1] + 1;
                if (minOfNext > maxOfCurrent) {
                    break;
                }
                // Max because a later interval may lie wholly inside the current one, e.g. [0,9]
                // followed by [2,3].
                intervals[i][1] = Math.max(intervals[i][1], intervals[j][1]);
            }
        }

        // A new array is allocated only when some intervals were merged.
        if (intervalList.size() < intervals.length) {
            intervals = new int[intervalList.size()][2];
            intervalList.toArray(intervals);
        }

        // Sanity check: the merged intervals must not contain negative values.
        for (int[] is : intervals) {
            for (int i : is) {
                if (i < 0) {
                    throw new UnsupportedOperationException("[BUG] unionOfIntervalList resulted in negative integer");
                }
            }
        }

        return intervals;
    }

    /**
     * Calculates the size of the integer range, limited by the maximum count.
     *
     * @return the total count of integer values in the range
     */
    public int size() {
        int s = 0;
        for (int[] interval : intervals) {
            // Each interval counts end - start + 1 values, saturating at Integer.MAX_VALUE for an
            // interval from 0 to Integer.MAX_VALUE. [[0,4],[7,7]] gives 5 + 1 = 6.
            s += add(interval[1] - interval[0], 1);
        }
        return Math.min(s, maxCount);
    }

    /**
     * Converts the range to an array of integers.
     *
     * @return array of non-negative integer values
     */
    public int[] toArray() {
        // Restarts enumeration so the array always begins at the smallest element. Any enumeration
        // in progress is discarded.
        reset();
        int[] a = new int[size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = next();
        }
        return a;
    }

    /**
     * Returns TRUE if the next value can be retrieved. Successive invocations
     * of <code>next()</code> must return successive elements of the
     * range; once all elements have been exhausted, further invocations of the
     * method should return FALSE
     *
     * @return TRUE if there is a next element
     */
    public boolean hasNext() {
        // A value fetched ahead by hasNext is kept until next consumes it, so repeated hasNext
        // calls do not skip elements. -1 can mean "none" because every element is non-negative.
        if (nextElement != -1) {
            return true;
        }
        next0();
        nextElement = element;
        return nextElement != -1;
    }

    public int next() throws NoSuchElementException {
        if (nextElement == -1) {
            next0();
        }
        nextElement = -1;
        if (element == -1) {
            throw new NoSuchElementException();
        }
        count++;
        return element;
    }

    /**
     * Moves element to the next value, switching to the following interval when the current one is
     * used up. Sets -1 once all intervals are exhausted or maxCount elements have been returned.
     */
    private void next0() {
        if (intervalIndex < intervals.length && count < maxCount) {
            int[] interval = intervals[intervalIndex];
            if (element == -1) {
                element = interval[0];
            } else {
                element++;
                if (element > interval[1]) {
                    intervalIndex++;
                    element = -1;
                    next0();
                }
            }
        } else {
            element = -1;
        }
    }

    /**
     * Checks whether number is included in this range object.
     *
     * @param num number
     * @return true if it included
     */
    public boolean contains(int num) {
        for (int[] interval : intervals) {
            if (interval[0] <= num && interval[1] >= num) {
                return true;
            }
        }
        return false;
    }

    /**
     * The array should be a sorted sequence of interval endpoints, containing
     * no overlapping intervals, and even adjacent intervals should be merged
     * into one (e.g. 0-3,4-4 should be represented as [[0,4]].
     *
     */
    public int[][] getIntervals() {
        return intervals;
    }

    /**
     * Puts together two intervals.
     *
     * @param range reference of <code>IntRange</code> object
     */
    public void unionWith(IntRange range) {
        ArrayList<int[]> intervalList = new ArrayList<int[]>();
        for (int[] interv : intervals) {
            intervalList.add(interv);
        }
        for (int[] interv : range.intervals) {
            // Only the other range's arrays are cloned, since merging mutates them in place. This
            // range's own arrays are replaced anyway.
            intervalList.add(interv.clone());
        }
        this.intervals = unionOfIntervalList(intervalList);
    }

    /**
     * Adds two integer values, except for when one of the integers is
     * Integer.MAX_VALUE, in which case Integer.MAX_VALUE is returned because of
     * overflow safety
     *
     * @param a
     * @param b
     * @return a+b
     */
    public static int add(int a, int b) {
        if (a == Integer.MAX_VALUE || b == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return a + b;
    }

    /**
     * Calculates the Minkowski sum of the current range with another one.
     *
     * @param range
     */
    public void sumWith(IntRange range) {
        int[][] a = this.intervals;
        int[][] b = range.intervals;
        ArrayList<int[]> intervalList = new ArrayList<int[]>();
        // Each pair of intervals contributes [a0+b0, a1+b1], e.g. 1-2 summed with 10-20 gives
        // 11-22. add keeps an end of Integer.MAX_VALUE open. If either range is empty, the result
        // is empty.
        for (int i = 0; i < b.length; i++) {
            for (int j = 0; j < a.length; j++) {
                int[] result = new int[2];
                result[0] = add(a[j][0], b[i][0]);
                result[1] = add(a[j][1], b[i][1]);
                intervalList.add(result);
            }
        }
        this.intervals = unionOfIntervalList(intervalList);
    }

    /**
     * Simplifies an <code>IntRange</code> object to a single interval from its
     * minimum to its maximum. E.g., the <code>IntRange</code> [1-5, 7-10] will
     * be simplified as [1-10].
     */
    public void simplifyThisToASingleRange() {
        int min = min();
        int max = max();
        this.intervals = new int[][]{{min, max}};
    }

    /**
     *
     * @return String representation
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < intervals.length; i++) {
            buffer.append(intervals[i][0]);
            if (intervals[i][0] != intervals[i][1]) {
                buffer.append(INTERVAL_SEPARATOR);
                // An end of Integer.MAX_VALUE is printed as an open interval such as "3-", which
                // parseRange reads back the same way.
                if (intervals[i][1] != Integer.MAX_VALUE) {
                    buffer.append(intervals[i][1]);
                }
            }
            if (i < intervals.length - 1) {
                buffer.append(SUBRANGE_SEPARATOR);
            }
        }
        return buffer.toString();
    }

    /**
     * Intersects this range with another one.
     *
     * @param range
     */
    public void intersectionWith(IntRange range) {
        // Both interval arrays are sorted and disjoint, so one two-pointer pass suffices and the
        // result needs no further merging. For example, [[0,5],[8,10]] with [[3,9]] gives
        // [[3,5],[8,9]].
        int[] subRangeIndex = {0, 0};
        ArrayList<int[]> mergedIntervals = new ArrayList<int[]>();
        while (subRangeIndex[0] < intervals.length && subRangeIndex[1] < range.intervals.length) {
            intersectSubranges(range, subRangeIndex, mergedIntervals);
        }
        this.intervals = mergedIntervals.toArray(new int[mergedIntervals.size()][2]);
    }

    private void intersectSubranges(IntRange range, int[] subRangeIndex, List<int[]> mergedIntervals) {
        int[] interval0 = intervals[subRangeIndex[0]];
        int[] interval1 = range.intervals[subRangeIndex[1]];
        if (interval0[0] > interval1[1]) {
            subRangeIndex[1]++;
            return;
        }
        if (interval1[0] > interval0[1]) {
            subRangeIndex[0]++;
            return;
        }
        // interval0 and interval1 should intersect
        int[] intervalResult = new int[2];
        intervalResult[0] = Math.max(interval0[0], interval1[0]);
        intervalResult[1] = Math.min(interval0[1], interval1[1]);
        mergedIntervals.add(intervalResult);

        // Advances the interval that ends first, since it cannot meet any later interval of the
        // other range. The other one may still overlap the next interval.
        if (interval0[1] < interval1[1]) {
            subRangeIndex[0]++;
        } else if (interval1[1] < interval0[1]) {
            subRangeIndex[1]++;
        } else {
            subRangeIndex[0]++;
            subRangeIndex[1]++;
        }
    }

    private static int[][] deepCopyIntInt(int[][] a) {
        int[][] ret = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null) {
                ret[i] = new int[a[i].length];
                System.arraycopy(a[i], 0, ret[i], 0, a[i].length);
            }
        }
        return ret;
    }

    /**
     * Creates a deep copy of the intervals of this object.
     *
     * @return a new <code>IntRange</code> object with the same intervals
     * as the current object
     */
    @Override
    public IntRange clone() {
        // Only the intervals are copied. maxCount and the enumeration state start at their
        // defaults in the clone.
        return new IntRange(deepCopyIntInt(intervals));
    }

    /**
     *
     * @return the largest number included in the range; if the range does not
     * have element, it returns -1
     */
    public int max() {
        // Relies on the intervals being sorted and disjoint.
        return intervals.length == 0 ? -1 : intervals[intervals.length - 1][1];
    }

    /**
     *
     * @return the smallest number included in the range; if the range does not
     * have element, it returns -1
     */
    public int min() {
        return intervals.length == 0 ? -1 : intervals[0][0];
    }
}
