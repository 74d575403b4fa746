/*
 * Checks that the longest strictly increasing subsequence routine returns the length and writes
 * the indices of one such run into the output array.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class IncreasingSubsequenceTest {

    /** The repeated 2 cannot extend a strictly increasing run; 4 replaces 9 as the last tail. */
    @Test
    public void returnsLengthAndIndicesOfALongestStrictRun() {
        int[] nums = {5, 1, 6, 2, 2, 3, 9, 4};
        int[] result = new int[nums.length];
        int length = new IncreasingSubsequence().longestIncreasingSubsequence(nums.length, nums, result);
        assertEquals(4, length);
        // Indices 1, 3, 5, 7 pick the values 1, 2, 3, 4.
        assertArrayEquals(new int[] {1, 3, 5, 7}, Arrays.copyOf(result, length));
    }
}
