/*
 * Runs RankAssigner.assignRanks over three nodes and five constraints taken in array order, then
 * reads back which ones it kept satisfied.
 */
package com.ralrotro.layout.java.hierarchical;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RankAssignerTest {

    private static boolean[] satisfied(LayoutConstraint[] items) {
        boolean[] flags = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            flags[i] = items[i].isSatisfied();
        }
        return flags;
    }

    @Test
    public void keepsConstraintsWhileTheyHoldTogether() {
        ChainConstraint chain = new ChainConstraint(1);
        chain.addNode(0);
        chain.addNode(1);
        NodeLevelRange top = new NodeLevelRange(2);
        top.setNode(2);
        top.setMinLevel(0);
        top.setMaxLevel(0);
        DistanceConstraint below = new DistanceConstraint(3);
        below.addFirstNode(2);
        below.addSecondNode(1);
        LevelGroupConstraint same = new LevelGroupConstraint(4);
        same.addNode(0);
        same.addNode(1);
        LevelGroupConstraint sameTop = new LevelGroupConstraint(5);
        sameTop.addNode(0);
        sameTop.addNode(2);
        LayoutConstraint[] items = {chain, top, below, same, sameTop};
        new RankAssigner().assignRanks(3, items.length, items);
        // Chain and top hold together. below would put 2 under 1 although top keeps 2 on level 0,
        // and same would put the chained 0 and 1 on one level, so both fail. sameTop can still
        // join 0 with 2.
        assertArrayEquals(new boolean[] {true, true, false, false, true}, satisfied(items));
    }
}
