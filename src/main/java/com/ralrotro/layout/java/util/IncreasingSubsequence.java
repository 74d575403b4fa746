/*
 * Finds a longest strictly increasing subsequence in O(n log n) and writes its indices, in order,
 * into result, which needs room for all of them. The length is returned, or 0 for empty input.
 */
package com.ralrotro.layout.java.util;

public class IncreasingSubsequence {
    public int longestIncreasingSubsequence(int n, int[] nums, int[] result) {
        if (n == 0) {
            return 0;
        }
        // p[k] is the index ending the smallest-tailed increasing run of length k so far; m[i] is
        // the index before i in its run.
        int[] p = new int[n + 1];
        int[] m = new int[n];

        int i;
        int j = 1;

        p[1] = 0;
        m[0] = -1;

        for (i = 1; i < n; ++i) {
            if (nums[i] < nums[p[1]]) {
                p[1] = i;
                m[i] = -1;
            } else if (nums[i] > nums[p[j]]) {
                p[j + 1] = i;
                m[i] = p[j];
                ++j;
            } else {
                // Equal values never extend or replace a run, which keeps the subsequence strict.
                if (nums[i] >= nums[p[j]]) {
                    continue;
                }
                int lo = 1;
                int hi = j;
                while (hi - lo > 1) {
                    int mid = (lo + hi) / 2;
                    if (nums[i] < nums[p[mid]]) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }

                if (nums[i] > nums[p[lo]]) {
                    p[hi] = i;
                    m[i] = p[lo];
                }
            }
        }

        // Example: 3, 1, 2 gives p[1] = 1 and p[2] = 2, so result holds 1, 2 and the length is 2.
        int k = j - 1;

        for (i = p[j]; i != -1; i = m[i]) {
            result[k] = i;
            --k;
        }

        return j;
    }
}
