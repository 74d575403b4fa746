/*
 * Builds a main graph of five nodes and an expanded node holding a nested graph of two. It joins
 * them with edges, including one edge into the nested graph, then runs the local layout over the
 * whole manager and prints the resulting geometry. main drives everything: node creates each
 * sized, labelled node, print walks one graph's nodes, labels, edges and bends, and point formats
 * coordinates. Geometry is read only after the layout call, so the printed values are the layout's
 * output rather than the starting positions.
 */
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.drawing.TSPNode;
import com.ralrotro.layout.java.TSLocalLayoutProxy;
import com.ralrotro.layout.java.property.hierarchical.TSSameLevelConstraint;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Lays out a small graph manager in the style given as the argument (hierarchical if none) and
 * prints each node's centre, each edge's bends and each label's centre. Run after the build:
 * java -cp target/classes example/LayoutExample.java STYLE
 */
@SuppressWarnings("unchecked")
public class LayoutExample {
    public static void main(String[] args) throws Exception {
        // Any first argument is taken as is as the style name; with none the style is
        // hierarchical, which is also a new graph's default.
        String style = args.length > 0 ? args[0] : "hierarchical";
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph graph = manager.getMainDisplayGraph();
        graph.setLayoutStyle(style);

        // the nodes start where a user put them; route.edges and the label styles keep them there
        TSDNode a = node(graph, "a", 0, 100);
        TSDNode b = node(graph, "b", -100, 0);
        TSDNode c = node(graph, "c", 100, 0);
        node(graph, "lonely", 300, 100);
        TSDNode group = node(graph, "group", 0, -150);

        // group is an expanded node holding a graph of two nodes
        TSDGraph inner = (TSDGraph) manager.addGraph();
        // The nested graph gets the same style, so the argument controls its layout too.
        inner.setLayoutStyle(style);
        TSDNode x = node(inner, "x", -30, -150);
        TSDNode y = node(inner, "y", 30, -150);
        inner.addEdge(x, y);
        // The child graph must be set before expanding: setExpanded refits the node only when a
        // child graph exists, and setChildGraph is what links inner back to group.
        group.setChildGraph(inner);
        group.setExpanded(true);

        TSDEdge ab = graph.addEdge(a, b);
        TSEdgeLabel label = ab.addLabel();
        label.setLocalWidth(20);
        label.setLocalHeight(10);
        graph.addEdge(a, c);
        graph.addEdge(b, group);
        graph.addEdge(a, group);
        // an intergraph edge, from c into the nested graph
        manager.addEdge(c, y);

        // b and c on the same level
        graph.setTailorProperty(new TSSameLevelConstraint("b with c", Arrays.asList(b, c), 1));

        // One call lays out the manager as a whole, so the nested graph, the intergraph edge and
        // the constraint are all taken into account together.
        new TSLocalLayoutProxy().layout(manager);

        print(manager, graph);
        // The c to y edge is printed with the main graph, because print lists intergraph edges
        // under the graph owning their source node.
        print(manager, inner);
    }

    /**
     * Creates a 40 by 20 node centred at (x, y), named by its user object and carrying one 30 by
     * 10 label. The centre is set while the node has no child graph, so nothing moves with it.
     */
    private static TSDNode node(TSDGraph graph, String name, double x, double y) {
        TSDNode node = graph.addNode();
        node.setLocalCenter(x, y);
        node.setUserObject(name);
        node.setLocalWidth(40);
        node.setLocalHeight(20);
        TSNodeLabel label = node.addLabel();
        label.setLocalWidth(30);
        label.setLocalHeight(10);
        return node;
    }

    private static void print(TSDGraphManager manager, TSDGraph graph) {
        for (Iterator i = graph.nodes().iterator(); i.hasNext(); ) {
            TSDNode node = (TSDNode) i.next();
            System.out.println("node " + node.getUserObject() + " at " + point(node.getCenterX(), node.getCenterY()));
            for (Iterator j = node.labels().iterator(); j.hasNext(); ) {
                TSNodeLabel label = (TSNodeLabel) j.next();
                System.out.println("  label at " + point(label.getCenterX(), label.getCenterY()));
            }
        }
        // A new list, so the intergraph edges are appended to it rather than to what edges()
        // returned.
        List edges = new java.util.ArrayList(graph.edges());
        for (Iterator i = manager.intergraphEdges().iterator(); i.hasNext(); ) {
            TSDEdge edge = (TSDEdge) i.next();
            if (((TSDNode) edge.getSourceNode()).getOwner() == graph) {
                edges.add(edge);
            }
        }
        for (Iterator i = edges.iterator(); i.hasNext(); ) {
            TSDEdge edge = (TSDEdge) i.next();
            StringBuilder bends = new StringBuilder();
            List segments = edge.pathEdges();
            // Every segment but the last ends at a bend, so there is one bend fewer than segments;
            // an edge without bends has one segment and prints nothing after "bends:".
            for (int j = 0; j < segments.size() - 1; j++) {
                TSPNode bend = (TSPNode) ((TSPEdge) segments.get(j)).getTargetNode();
                bends.append(' ').append(point(bend.getCenterX(), bend.getCenterY()));
            }
            System.out.println("edge " + edge.getSourceNode().getUserObject() + " -> "
                    + edge.getTargetNode().getUserObject() + " bends:" + bends);
            for (Iterator j = edge.labels().iterator(); j.hasNext(); ) {
                TSEdgeLabel label = (TSEdgeLabel) j.next();
                System.out.println("  label at " + point(label.getCenterX(), label.getCenterY()));
            }
        }
    }

    /**
     * Rounds to one decimal, e.g. (100.0, -150.0); String.format uses the default locale, so the
     * decimal mark may differ.
     */
    private static String point(double x, double y) {
        return String.format("(%.1f, %.1f)", x, y);
    }
}
