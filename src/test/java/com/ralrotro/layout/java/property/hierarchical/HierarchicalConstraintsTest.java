/*
 * Builds a graph of three nodes a, b and c, with edge e from a to b and edge f from b to c, and
 * tests the ten kinds of hierarchical layout constraint on it. The first test attaches one valid
 * constraint of each kind as a tailor property. It checks that the graph's tailor map returns all
 * ten, that each is judged valid, and that a broken variant of each kind is judged invalid. The
 * second test writes the same ten through a shared object table and reads them back by class name.
 * It then compares name, priority, lists and the rewritten text.
 */
package com.ralrotro.layout.java.property.hierarchical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasOneEdgeListConstraint;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.layout.property.TSHasTwoNodeListsConstraint;
import com.ralrotro.util.TSParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class HierarchicalConstraintsTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test starts from its own fresh
     * graph, nodes and edges.
     */
    private final TSDGraph graph = (TSDGraph) new TSDGraphManager().addGraph();
    private final TSNode a = graph.addNode();
    private final TSNode b = graph.addNode();
    private final TSNode c = graph.addNode();
    private final TSEdge e = graph.addEdge(a, b);
    private final TSEdge f = graph.addEdge(b, c);

    /**
     * Copies the arguments into a Vector, which can grow, unlike the fixed-size list from
     * Arrays.asList. The raw type lets nodes and edges share this one helper.
     */
    private static List list(Object... objects) {
        return new Vector(Arrays.asList(objects));
    }

    /** One valid constraint of each of the ten kinds. */
    private List<TSLayoutConstraintProperty> validConstraints() {
        // Names and trailing numbers differ between all ten, from 3 up to 12, so no two records
        // written later are alike.
        return Arrays.asList(
            new TSLevelConstraint("level", TSLevelConstraint.CONSTRAINT_EXACT_LEVEL, list(a, c), 3, 2),
            new TSHigherNumberLevelConstraint("higher", list(a), list(b, c), 4, 2),
            new TSLevelRangeConstraint("range", list(a, b), 5, 1),
            new TSSameLevelConstraint("same", list(b, c), 6),
            new TSOrderConstraint("order", TSOrderConstraint.CONSTRAINT_BOTTOMMOST, c, 7),
            new TSLeftToRightOrderConstraint("leftToRight", list(c, a), 8),
            new TSBottomToTopOrderConstraint("bottomToTop", list(a, b, c), 9),
            new TSGroupsLeftToRightOrderConstraint("groupsLeftToRight", list(c), list(a, b), 10),
            new TSGroupsBottomToTopOrderConstraint("groupsBottomToTop", list(a, b), list(c), 11),
            new TSStraightEdgesOrderConstraint("straight", list(f, e), 12));
    }

    @Test
    public void attachedConstraintsAreFoundAgainAndCheckTheirLists() {
        List<TSLayoutConstraintProperty> valid = validConstraints();
        for (TSLayoutConstraintProperty constraint : valid) {
            graph.setTailorProperty(constraint);
        }
        // Ten entries means no constraint replaced another when attached, and containsAll shows
        // each original object came back.
        List found = graph.getTailorMap().toList();
        assertEquals(10, found.size());
        assertTrue(found.containsAll(valid));
        for (TSLayoutConstraintProperty constraint : valid) {
            // Validity is computed on demand before isValid is read, and the name in the message
            // shows which kind failed.
            constraint.computeIfValidConstraint();
            assertTrue(constraint.getName(), constraint.isValid());
        }

        // each breaks its kind's rule: a repeated node or edge (also across the two lists), an
        // empty list, or one node where two are needed
        List<TSLayoutConstraintProperty> invalid = Arrays.asList(
            new TSLevelConstraint("level", TSLevelConstraint.CONSTRAINT_MIN_LEVEL, list(a, a), 0, 0),
            new TSHigherNumberLevelConstraint("higher", list(a), list(c, a), 0, 1),
            new TSLevelRangeConstraint("range", list(a), 0, 1),
            new TSSameLevelConstraint("same", list(b), 0),
            new TSOrderConstraint(TSOrderConstraint.CONSTRAINT_CONSECUTIVE, list(), 0),
            new TSLeftToRightOrderConstraint(list(a), 0),
            new TSBottomToTopOrderConstraint(list(b, b), 0),
            new TSGroupsLeftToRightOrderConstraint(list(a), list(), 0),
            new TSGroupsBottomToTopOrderConstraint(list(b), list(b), 0),
            new TSStraightEdgesOrderConstraint("straight", list(e, e), 0));
        // These are never attached to the graph. The class name is the message because several
        // were built without a name.
        for (TSLayoutConstraintProperty constraint : invalid) {
            constraint.computeIfValidConstraint();
            assertFalse(constraint.getClass().getName(), constraint.isValid());
        }
    }

    @Test
    public void writtenConstraintsAreReadBackEqual() throws Exception {
        List<TSLayoutConstraintProperty> originals = validConstraints();
        // One table goes to every write and every read, so the reader sees whatever the writers
        // put into it.
        TSGraphObjectTable table = new TSGraphObjectTable();
        StringWriter file = new StringWriter();
        for (TSLayoutConstraintProperty constraint : originals) {
            graph.setTailorProperty(constraint);
            // All ten records go one after another into the same text.
            constraint.write(table, file);
        }

        // a file reader: the record head names the class, whose no-argument constructor makes it
        TSParser parser = new TSParser(new StringReader(file.toString()));
        // Records come back in writing order, so each record read pairs with the original at the
        // same position.
        for (TSLayoutConstraintProperty original : originals) {
            // A record starts with a class name string. newInstance needs an accessible
            // no-argument constructor on every constraint class, or the test fails with an
            // exception.
            TSLayoutConstraintProperty copy = (TSLayoutConstraintProperty)
                Class.forName(parser.getString()).getDeclaredConstructor().newInstance();
            // read is handed the parser just inside the record's brackets. The closing bracket is
            // consumed here so the next getString lands on the next class name.
            parser.parseOpenBracket();
            copy.read(table, parser);
            parser.parseCloseBracket();

            assertEquals(original.getName(), copy.getName());
            // The cast assumes every kind carries a priority; one that does not would fail with
            // ClassCastException.
            assertEquals(((TSHasPriorityConstraint) original).getPriority(),
                         ((TSHasPriorityConstraint) copy).getPriority());
            assertEquals(lists(original), lists(copy));
            // the numbers (type, level, distance, range) written again come out the same
            graph.setTailorProperty(copy);
            StringWriter again = new StringWriter();
            copy.write(table, again);
            StringWriter first = new StringWriter();
            original.write(table, first);
            // The two texts must match exactly, which also covers the numbers not compared through
            // the getters above.
            assertEquals(first.toString(), again.toString());
        }
    }

    /**
     * Gathers a constraint's lists by interface: one node list, two node lists, or else one edge
     * list. The node-list interfaces are tried first, so a class with none of the three fails the
     * last cast.
     */
    private static List<List> lists(TSLayoutConstraintProperty constraint) {
        List<List> lists = new ArrayList<>();
        if (constraint instanceof TSHasOneNodeListConstraint) {
            lists.add(((TSHasOneNodeListConstraint) constraint).getList());
        } else if (constraint instanceof TSHasTwoNodeListsConstraint) {
            lists.add(((TSHasTwoNodeListsConstraint) constraint).getFirstList());
            lists.add(((TSHasTwoNodeListsConstraint) constraint).getSecondList());
        } else {
            lists.add(((TSHasOneEdgeListConstraint) constraint).getList());
        }
        return lists;
    }
}
