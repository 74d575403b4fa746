/*
 * Routes a single connection between two RouteBox regions as a path of horizontal and vertical
 * segments, and writes that path back onto a drawing edge. init orders the pair so that sourceBox
 * is normally the box whose center is higher, and records in reversed whether this swapped the
 * caller's order. The edge constructor also installs the route as the edge's utility object until
 * restoreEdge puts the old one back. buildPath fills pathPoints from the edge's bends, running
 * from sourceBox to targetBox and clipped to both boxes; straightenPath, createRoutePoints,
 * applyToEdge and getPathPoints all read that array, and the last two use reversed to return to
 * the edge's own order. buildSteps separately links RouteStep records along the two boxes' parent
 * chains.
 */
package com.ralrotro.layout.java.routing.orthogonal;

import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.ObjectList;
import com.ralrotro.layout.java.routing.RoutingUtils;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSPoint;
import com.ralrotro.util.TSSystem;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class OrthogonalRoute extends RouteBase {

    /**
     * The box the path starts from. After init it is the box with the larger top-plus-bottom sum,
     * or the one further left on a tie, unless the collapse rule in init overrides that.
     */
    public RouteBox sourceBox;

    /**
     * The other end box; once buildPath has run, pathPoints ends inside its bounds.
     */
    public RouteBox targetBox;

    /**
     * Route corners ordered from sourceBox to targetBox, null until buildPath runs. buildPath
     * clips the first point to sourceBox bounds and the last to targetBox bounds; straightenPath
     * may replace the array with a new four-point one.
     */
    public TSPoint[] pathPoints;

    public int index;

    public int flag;

    /**
     * 1 when init swapped its arguments, so that sourceBox is the second box passed and pathPoints
     * runs against the edge's direction; 0 otherwise.
     */
    public int reversed;

    public double unit;

    /**
     * Created afresh by each init, with its spacingFactor taken from computeSpacing.
     */
    public RouteContext context;

    /**
     * Head of the singly linked list built by buildSteps; init and restoreEdge set it to null.
     */
    public RouteStep firstStep;

    /**
     * The edge being routed. It is null for routes built from two boxes, in which case buildPath
     * does nothing and applyToEdge returns -1.
     */
    public TSDEdge edge;

    /**
     * The edge's utility object from before the edge constructor replaced it with this route;
     * restoreEdge writes it back.
     */
    public Object savedUtility;

    /**
     * Routes between two boxes with no edge attached, so pathPoints stays null unless it is
     * assigned from outside, because buildPath needs an edge.
     */
    public OrthogonalRoute(RouteBox src, RouteBox tgt) {
        TSSystem.tsAssert((src != null) && (tgt != null));
        init(src, tgt);
    }

    /**
     * Both end objects of the edge must carry a RouteBox as their utility object, since init
     * receives them by cast. edge and savedUtility are assigned after init because init sets both
     * to null.
     */
    public OrthogonalRoute(TSDEdge e) {
        init((RouteBox) ((TSGraphObject) RoutingUtils.getSourceObject(e)).getUtilityObject(), (RouteBox) ((TSGraphObject) RoutingUtils.getTargetObject(e)).getUtilityObject());
        this.edge = e;
        this.savedUtility = ((TSGraphObject) edge).getUtilityObject();
        ((TSGraphObject) edge).setUtilityObject(this);
    }

    /**
     * Clears every field, then orders the boxes and sets up the context; the method always returns
     * 0. Example: if src spans y 10..20 and tgt spans y 0..4, the y difference is 26, atan2 is
     * positive, so src stays sourceBox and reversed is 0.
     */
    public int init(RouteBox src, RouteBox tgt) {
        targetBox = null;
        reversed = 0;
        edge = null;
        firstStep = null;
        flag = 0;
        savedUtility = null;
        index = 0;
        context = null;
        sourceBox = null;
        pathPoints = null;
        state = 1;
        unit = 0.0;

        TSSystem.tsAssert((src != null) && (tgt != null));

        // Order the two boxes by the angle between their centers.
        boolean newReverse =
                Math.atan2(
                        src.top + src.bottom - (tgt.top + tgt.bottom),
                        src.right + src.left - (tgt.right + tgt.left)) > 0;

        // A collapsed box paired with one that is not collapsed always goes to the sourceBox side,
        // whatever the geometry. When both or neither are collapsed, the angle decides.
        if (src.isCollapsed(0.0) && !tgt.isCollapsed(0.0)) {
            newReverse = true;
        }

        if (!src.isCollapsed(0.0) && tgt.isCollapsed(0.0)) {
            newReverse = false;
        }

        if (newReverse) {
            reversed = 0;
            targetBox = tgt;
            sourceBox = src;
        } else {
            reversed = 1;
            targetBox = src;
            sourceBox = tgt;
        }

        context = new RouteContext();
        // computeSpacing reads sourceBox and targetBox, so it must run after they are assigned.
        context.spacingFactor = computeSpacing();

        index = 0;
        pathPoints = null;

        return 0;
    }

    /**
     * Reads the edge's bends into pathPoints. It drops points that sit inside an end box together
     * with their neighbour, then moves the two remaining end points onto the box bounds.
     */
    public void buildPath() {
        if (edge == null) {
            return;
        }

        if (pathPoints != null) {
            pathPoints = null;
        }

        TSSystem.tsAssert(targetBox != null);
        TSSystem.tsAssert(sourceBox != null);

        Iterator it = edge.pathIterator();
        // An edge with n bends has n+1 path edges and so n+2 points: the first path edge gives two
        // points and each later one adds its target.
        int num = edge.numberOfPathNodes() + 2;
        int index = 0;
        TSPoint[] vertices = new TSPoint[num];

        TSPEdge pedge = (TSPEdge) it.next();
        vertices[index] = new TSPoint(pedge.getSourcePoint());
        index++;
        vertices[index] = new TSPoint(pedge.getTargetPoint());
        index++;

        while (it.hasNext()) {
            pedge = (TSPEdge) it.next();
            vertices[index] = new TSPoint(pedge.getTargetPoint());
            index++;
        }

        // A reversed route stores its points target-first, so that index 0 lies at sourceBox's
        // end.
        if (reversed == 1) {
            for (int i = 0; i < vertices.length / 2; i++) {
                TSPoint temp = vertices[i];
                vertices[i] = vertices[index - i - 1];
                vertices[index - i - 1] = temp;
            }
        }

        // Skip the leading and trailing segments that lie inside the end boxes.
        int startIndex = 0;

        // Advances while a whole segment lies within sourceBox, stopping when only two points are
        // left. Example: with five points of which only the first two are inside, startIndex
        // becomes 1.
        while ((startIndex < vertices.length - 2) && sourceBox.getBounds().contains(vertices[startIndex]) && sourceBox.getBounds().contains(vertices[startIndex + 1])) {
            startIndex++;
        }

        int endIndex = vertices.length - 1;

        // Does the same from the far end without passing startIndex, so at least two points always
        // remain.
        while (((endIndex - 1) > startIndex) && targetBox.getBounds().contains(vertices[endIndex]) && targetBox.getBounds().contains(vertices[endIndex - 1])) {
            endIndex--;
        }

        if ((endIndex - startIndex) < 1) {
            TSSystem.tsAssert(((endIndex - startIndex) + 1) >= 2);
        }

        pathPoints = new TSPoint[(endIndex - startIndex) + 1];

        if (pathPoints.length < 2) {
            TSSystem.tsAssert(pathPoints.length >= 2);
        }

        for (int ind = startIndex; ind <= endIndex; ind++) {
            pathPoints[ind - startIndex] = vertices[ind];
        }

        DirectionTester tester = new DirectionTester(1.0E-5);

        // The start point is clipped to sourceBox using the direction from the second point toward
        // it; the end point is clipped to targetBox using the direction from the next-to-last
        // point toward it.
        TSPoint coord =
                DirectionTester.clipToBounds(
                sourceBox.getBounds(),
                pathPoints[0],
                tester.getDirection(
                pathPoints[1],
                pathPoints[0]));

        if (coord == null) {
            TSSystem.tsAssert(false);
        }

        pathPoints[0] = coord;
        coord =
                DirectionTester.clipToBounds(
                targetBox.getBounds(),
                pathPoints[pathPoints.length - 1],
                tester.getDirection(
                pathPoints[pathPoints.length - 2],
                pathPoints[pathPoints.length - 1]));

        if (coord == null) {
            TSSystem.tsAssert(false);
        }

        pathPoints[pathPoints.length - 1] = coord;
        TSSystem.tsAssert(sourceBox.getBounds().contains(pathPoints[0]));
        TSSystem.tsAssert(targetBox.getBounds().contains(pathPoints[pathPoints.length - 1]));
    }

    /**
     * Snaps the path to alternating vertical and horizontal segments, starting with the
     * orientation of the first segment and keeping both end points. It returns false, changing
     * nothing, when checkPath rejects the path.
     */
    public boolean straightenPath(DirectionTester tester) {
        if (!checkPath(tester)) {
            return false;
        }

        TSSystem.tsAssert(sourceBox.getBounds().contains(pathPoints[0]));
        TSSystem.tsAssert(targetBox.getBounds().contains(pathPoints[pathPoints.length - 1]));

        // Even direction codes (up, down) mean the first segment is vertical.
        boolean vFlag =
                (tester.getDirection(pathPoints[0], pathPoints[1]) % 2) == 0;

        // Each interior point copies x (after a vertical segment) or y (after a horizontal one)
        // from the point before it. Example with three points and a vertical start: point 1 takes
        // point 0's x here, then takes the last point's y below, giving an L shape.
        if (pathPoints.length != 2) {
            for (int index = 1; index < pathPoints.length - 1; index++) {
                if (vFlag) {
                    pathPoints[index].setX(pathPoints[index - 1].getX());
                } else {
                    pathPoints[index].setY(pathPoints[index - 1].getY());
                }

                vFlag = !vFlag;
            }

            TSSystem.tsAssert(sourceBox.getBounds().contains(pathPoints[0]));
            TSSystem.tsAssert(targetBox.getBounds().contains(pathPoints[pathPoints.length - 1]));

            // The last interior point is also aligned with the fixed end point, which closes the
            // final segment.
            int index = pathPoints.length - 1;

            if (vFlag) {
                pathPoints[index - 1].setX(pathPoints[index].getX());
            } else {
                pathPoints[index - 1].setY(pathPoints[index].getY());
            }
        } else {
            // A single segment has no corner to move, so it is either straightened inside the
            // overlap of the two boxes or split into a Z.
            TSPoint first = pathPoints[0];
            TSPoint last = pathPoints[1];
            double minValue;
            double maxValue;

            if (vFlag) {
                if (first.getX() != last.getX()) {
                    maxValue = Math.max(sourceBox.left, targetBox.left);
                    minValue = Math.min(sourceBox.right, targetBox.right);

                    // The boxes share an x range: first.x is clamped into that range and last
                    // copies it, giving one vertical segment.
                    if (maxValue <= minValue) {
                        first.setX(Math.min(first.getX(), minValue));
                        first.setX(Math.max(first.getX(), maxValue));
                        last.setX(first.getX());
                    } else {
                        // With no shared range the path becomes a Z through the mid height.
                        // Example: (0,10) to (6,0) becomes (0,10), (0,5), (6,5), (6,0).
                        double avg = (first.getY() + last.getY()) / 2;

                        pathPoints = new TSPoint[4];

                        pathPoints[0] = first;
                        pathPoints[1] = new TSPoint(first);
                        pathPoints[1].setY(avg);
                        pathPoints[2] = new TSPoint(last);
                        pathPoints[2].setY(avg);
                        pathPoints[3] = last;
                    }
                }

                TSSystem.tsAssert(sourceBox.getBounds().contains(pathPoints[0]));
                TSSystem.tsAssert(targetBox.getBounds().contains(pathPoints[pathPoints.length - 1]));
            } else {
                if (first.getY() != last.getY()) {
                    // Here bottom and top play the part that left and right play above, and y is
                    // clamped into the shared range.
                    maxValue = Math.max(sourceBox.bottom, targetBox.bottom);
                    minValue = Math.min(sourceBox.top, targetBox.top);

                    if (maxValue <= minValue) {
                        first.setY(Math.min(first.getY(), minValue));
                        first.setY(Math.max(first.getY(), maxValue));
                        last.setY(first.getY());
                    } else {
                        // With no shared range the path becomes a horizontal, vertical, horizontal
                        // Z through the mid x.
                        double avg = (first.getX() + last.getX()) / 2;

                        pathPoints = new TSPoint[4];

                        pathPoints[0] = first;
                        pathPoints[1] = new TSPoint(first);
                        pathPoints[1].setX(avg);
                        pathPoints[2] = new TSPoint(last);
                        pathPoints[2].setX(avg);
                        pathPoints[3] = last;
                    }
                }

                TSSystem.tsAssert(sourceBox.getBounds().contains(pathPoints[0]));
                TSSystem.tsAssert(targetBox.getBounds().contains(pathPoints[pathPoints.length - 1]));
            }
        }

        TSSystem.tsAssert(sourceBox.getBounds().contains(pathPoints[0]));
        TSSystem.tsAssert(targetBox.getBounds().contains(pathPoints[pathPoints.length - 1]));

        return true;
    }

    /**
     * Rejects a missing path, a path of fewer than two points, and a box routed to itself with
     * fewer than four points. It also rejects an invalid first direction or any later direction
     * that turns straight back on the one before it. An unknown direction is replaced by the
     * previous one rotated by one.
     */
    public boolean checkPath(DirectionTester tester) {
        if ((pathPoints == null) || (pathPoints.length < 2)) {
            return false;
        }

        if ((sourceBox == targetBox) && (pathPoints.length < 4)) {
            return false;
        }

        RouteDirection previous = null;
        RouteDirection d = null;

        int firstDirection =
                tester.getDirection(pathPoints[0], pathPoints[1]);

        d = new RouteDirection(firstDirection);

        if (!d.isValid()) {
            return false;
        }

        // Only neighbouring segments are compared. After an unknown direction, the rotated
        // direction takes its place in the next comparison.
        for (int index = 2; index < pathPoints.length; index++) {
            previous = d;
            d = new RouteDirection(
                    tester.getDirection(
                    pathPoints[index - 1],
                    pathPoints[index]));

            if (!d.isKnown()) {
                d = new RouteDirection(previous);
                d.rotate(1);
            } else if (d.isReverse(previous)) {
                return false;
            }
        }

        return true;
    }

    // Direction codes: 0 up, 1 right, 2 down, 3 left.
    private int deltaX(int direction) {
        // Gives the unit x step for a direction code; codes outside 0..3, such as -1, give 0.
        switch (direction) {
            case 0:
                return 0;

            case 2:
                return 0;

            case 1:
                return 1;

            case 3:
                return -1;

            default:
                return 0;
        }
    }

    /**
     * Gives the unit y step, with up as +1; codes outside 0..3 give 0.
     */
    private int deltaY(int direction) {
        switch (direction) {
            case 0:
                return 1;

            case 2:
                return -1;

            case 1:
                return 0;

            case 3:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Turns pathPoints into RoutePoint records linked to channels, and returns the new
     * RouteChannel made for each horizontal segment, in path order. It returns null if pathPoints
     * or any end-box channel is missing, or if a direction code is -1 or -2 where that is not
     * accepted. freeChannelIndex is a local copy: ids are taken from it in order and the caller's
     * value is not advanced, so the size of the returned list tells how many ids were used.
     */
    public List createRoutePoints(int freeChannelIndex) {
        if (pathPoints == null) {
            return null;
        }

        if ((sourceBox == null) ||
                (targetBox == null) ||
                (sourceBox.bottomChannel == null) ||
                (sourceBox.topChannel == null) ||
                (targetBox.bottomChannel == null) ||
                (targetBox.topChannel == null)) {
            return null;
        }

        List points = new ObjectList();
        List channels = new ObjectList();
        RouteChannel channel = null;
        RoutePoint current = null;
        RoutePoint last = null;
        RouteDirection d = null;

        // Uses zero tolerance, unlike the 1.0E-5 used by buildPath.
        DirectionTester tester = new DirectionTester(0.0);
        int firstDirection = tester.getDirection(pathPoints[0], pathPoints[1]);

        int dirBeforeCurrent = 0;
        int dirAfterCurrent = -1;

        if ((firstDirection == -1) || (firstDirection == -2)) {
            return null;
        }

        int index = 0;

        while (index < pathPoints.length) {
            int dirNext;

            // dirBeforeCurrent is the direction of the segment arriving at this point, and is -1
            // for the first point; dirNext is the segment leaving it, and is -1 for the last
            // point.
            dirBeforeCurrent = dirAfterCurrent;

            if (index == (pathPoints.length - 1)) {
                // With no leaving segment, the last point's leaving component (dx after a vertical
                // arrival, dy after a horizontal one) comes out 0.
                dirNext = -1;
            } else {
                dirNext =
                        tester.getDirection(pathPoints[index], pathPoints[index + 1]);

                if (dirNext == -2) {
                    return null;
                }

                if (dirNext == -1) {
                    // An undetermined direction is taken as perpendicular to the previous one: a
                    // previous 0 or 2 gives 1, and a previous 1 or 3 gives 0.
                    dirNext = (dirBeforeCurrent + 1) % 2;
                }
            }

            current = new RoutePoint();
            current.x = pathPoints[index].getX();
            current.y = pathPoints[index].getY();

            // The first point hangs from sourceBox. A vertical start joins the top or bottom
            // channel's point set; a horizontal start borrows the index of the bottom channel's
            // left or right end.
            if (dirBeforeCurrent == -1) {
                current.partner = null;
                current.dy = deltaY(dirNext);
                current.dx = deltaX(dirNext);
                current.index = freeChannelIndex;

                if (dirNext == 2) {
                    channel = sourceBox.bottomChannel;
                    current.channel = channel;
                    current.channelId = channel.id;

                    // add returns false if a point equal under the set's ordering is already
                    // present.
                    boolean added = channel.points.add(current);
                    TSSystem.tsAssert(added);
                } else if (dirNext == 0) {
                    channel = sourceBox.topChannel;
                    current.channel = channel;
                    current.channelId = channel.id;

                    boolean added = channel.points.add(current);
                    TSSystem.tsAssert(added);
                } else {
                    channel = sourceBox.bottomChannel;

                    if (dirNext == 3) {
                        current.partner = channel.leftEnd;
                    } else if (dirNext == 1) {
                        current.partner = channel.rightEnd;
                    }

                    current.channelId = channel.id;
                    current.index = current.partner.index;
                }
            } else {
                // Arriving vertically, the previous and current points become partners, so each
                // vertical segment is a partner pair sharing one index. dy points back along the
                // arriving segment and dx along the leaving one.
                if ((dirBeforeCurrent % 2) == 0) {
                    TSSystem.tsAssert(pathPoints[index].getX() == pathPoints[index - 1].getX());
                    current.x = pathPoints[index].getX();
                    current.partner = last;

                    last.partner = current;
                    current.dy = -deltaY(dirBeforeCurrent);
                    current.dx = deltaX(dirNext);
                    current.index = last.index;
                } else {
                    // Arriving horizontally, the segment becomes a new channel at its y, spanning
                    // its two x values, with leftEnd and rightEnd chosen by the direction of
                    // travel.
                    TSSystem.tsAssert(pathPoints[index].getY() == pathPoints[index - 1].getY());
                    current.y = pathPoints[index].getY();
                    current.partner = null;
                    current.dy = deltaY(dirNext);
                    current.dx = -deltaX(dirBeforeCurrent);
                    channel = new RouteChannel();
                    channel.id = freeChannelIndex;
                    freeChannelIndex++;
                    channel.y = pathPoints[index].getY();
                    channel.minX =
                            Math.min(pathPoints[index].getX(), pathPoints[index - 1].getX());
                    channel.maxX =
                            Math.max(pathPoints[index].getX(), pathPoints[index - 1].getX());

                    if (dirBeforeCurrent == 1) {
                        channel.leftEnd = last;
                        channel.rightEnd = current;
                    } else if (dirBeforeCurrent == 3) {
                        channel.leftEnd = current;
                        channel.rightEnd = last;
                    } else {
                        TSSystem.tsAssert(false);
                    }

                    current.channel = channel;
                    last.channel = channel;
                    last.channelId = channel.id;
                    current.channelId = channel.id;
                    // current.index takes the counter after the increment, one more than this
                    // channel's id: for freeChannelIndex 7, the channel gets id 7 and the point
                    // gets index 8.
                    current.index = freeChannelIndex;
                    channel.points = new TreeSet<RoutePoint>();
                    channel.route = this;
                    channel.weight = 0.0;
                    channels.add(channel);
                }
            }

            current.route = this;
            current.attachment = null;
            points.add(current);
            last = current;

            dirAfterCurrent = dirNext;
            index++;
        }

        // Attach the last point to the target box according to the final segment direction.
        int lastDirection = dirBeforeCurrent;

        // After the loop, dirBeforeCurrent holds the final segment's direction. Arriving downward
        // joins targetBox's top channel and arriving upward joins its bottom channel; arriving
        // leftward or rightward partners the bottom channel's right or left end respectively.
        if (lastDirection == 2) {
            channel = targetBox.topChannel;
            current.channel = channel;
            current.channelId = channel.id;

            boolean added = channel.points.add(current);
            TSSystem.tsAssert(added);
        } else if (lastDirection == 0) {
            channel = targetBox.bottomChannel;
            current.channel = channel;
            current.channelId = channel.id;

            boolean added = channel.points.add(current);
            TSSystem.tsAssert(added);
        } else if (lastDirection == 3) {
            channel = targetBox.bottomChannel;
            current.partner = channel.rightEnd;
            current.index = current.partner.index;
        } else if (lastDirection == 1) {
            channel = targetBox.bottomChannel;
            current.partner = channel.leftEnd;
            current.index = current.partner.index;
        }

        // The end-box channels are updated in place but are not included in this list.
        return channels;
    }

    /**
     * Returns the reciprocal of a size scale: the largest of the Manhattan distance between the
     * box centers and the shorter side of each box. Example: a 10 by 4 box and a 6 by 6 box with
     * centers 20 apart horizontally give max(20, 4, 6) = 20 and a factor of 0.05.
     */
    public double computeSpacing() {
        double minDim =
                Math.max(
                Math.max(
                (Math.abs(
                sourceBox.right +
                sourceBox.left -
                targetBox.right -
                targetBox.left) /
                2) +
                (Math.abs(
                sourceBox.top +
                sourceBox.bottom -
                targetBox.top -
                targetBox.bottom) /
                2),
                Math.min(
                sourceBox.right -
                sourceBox.left,
                sourceBox.top -
                sourceBox.bottom)),
                Math.min(
                targetBox.right -
                targetBox.left,
                targetBox.top -
                targetBox.bottom));

        // A box of zero width and height falls back on its parent's shorter side, so such a box
        // needs a non-null parent here.
        if ((sourceBox.left == sourceBox.right) &&
                (sourceBox.bottom == sourceBox.top)) {
            minDim =
                    Math.max(
                    minDim,
                    Math.min(
                    sourceBox.parent.right -
                    sourceBox.parent.left,
                    sourceBox.parent.top -
                    sourceBox.parent.bottom));
        }

        if ((targetBox.left == targetBox.right) &&
                (targetBox.bottom == targetBox.top)) {
            minDim =
                    Math.max(
                    minDim,
                    Math.min(
                    targetBox.parent.right -
                    targetBox.parent.left,
                    targetBox.parent.top -
                    targetBox.parent.bottom));
        }

        // When every candidate size is zero, returning 1 avoids dividing by zero.
        if (minDim == 0) {
            return 1;
        }

        return (1 / minDim);
    }

    /**
     * Rebuilds the step list from the current boxes; the method always returns 0.
     */
    public int reset() {
        buildSteps();

        return 0;
    }

    /**
     * Builds the linked list of steps from sourceBox's parent up to the level where the two parent
     * chains part, then down to targetBox. sourceBox itself never gets a step. Upward steps have
     * direction -1, the turning step 0 and later steps 1. A downward step takes its data from the
     * box one level above it, a step at the root from the root. Example: chains R,C,A,S and R,C,T
     * give count 2 and the list A(-1) then T(0, data from C).
     */
    int buildSteps() {
        // Depths count the box itself, so a box whose parent is the root has depth 2.
        int sourceDepth = 0;
        int targetDepth = 0;
        int count = 1;
        RouteBox box = sourceBox;

        while (box != null) {
            sourceDepth++;
            box = box.parent;
        }

        box = targetBox;

        while (box != null) {
            targetDepth++;
            box = box.parent;
        }

        // Collect the parent chains of both boxes, root first.
        RouteBox[] sourceChain = new RouteBox[sourceDepth];
        RouteBox[] targetChain = new RouteBox[targetDepth];
        // The chains are filled from the box upward, so index 0 ends up as the root and index
        // depth-1 as the box itself.
        int j = sourceDepth - 1;

        box = sourceBox;

        while (box != null) {
            sourceChain[j] = box;
            box = box.parent;
            j--;
        }

        TSSystem.tsAssert(j == -1, "Unexpected error");
        j = targetDepth - 1;
        box = targetBox;

        while (box != null) {
            targetChain[j] = box;
            box = box.parent;
            j--;
        }

        TSSystem.tsAssert(j == -1, "Unexpected error");

        // count moves down from level 1 while both chains hold the same box there. It stops early
        // if either chain's box one level deeper is collapsed, or if the shared box is an end box.
        // Levels count and deeper get steps.
        while ((count < (Math.min(sourceDepth, targetDepth) - 1)) &&
                !sourceChain[count + 1].isCollapsed(0.0) &&
                !targetChain[count + 1].isCollapsed(0.0) &&
                (sourceChain[count] == targetChain[count]) &&
                (sourceChain[count] != sourceBox) &&
                (sourceChain[count] != targetBox)) {
            count++;
        }

        // Two kind-1 siblings under a kind-0 parent turn at the parent's level instead. Example:
        // chains R,P,S and R,P,T leave the loop with count 2, which drops to 1 here, and yield
        // P(-1), P(0, data from R), T(1, data from P).
        if ((sourceBox.kind == 1) &&
                (targetBox.kind == 1) &&
                (sourceBox.parent ==
                targetBox.parent) &&
                (sourceChain[count - 1] ==
                sourceBox.parent) &&
                (sourceBox.parent.kind == 0)) {
            count--;
        }

        RouteStep currentStep = null;

        // Starting from null lets a rebuild replace the old list.
        firstStep = null;

        // The loop is empty when count is larger than sourceDepth-2, for example when sourceBox's
        // parent lies above the turning level.
        for (int i = sourceDepth - 2; i >= count; i--) {
            RouteStep step = new RouteStep();
            step.box = sourceChain[i];
            step.data = sourceChain[i].stepData();
            step.direction = -1;
            step.next = null;

            if (currentStep == null) {
                firstStep = step;
            } else {
                currentStep.next = step;
            }

            currentStep = step;
        }

        for (int i = count; i < targetDepth; i++) {
            RouteStep step = new RouteStep();
            step.box = targetChain[i];
            // At i = 0, which happens only after count drops to 0, Math.max keeps the index in
            // range and the root supplies its own data.
            step.data = targetChain[Math.max(i - 1, 0)].stepData();
            step.direction = 1;

            if (i == count) {
                step.direction = 0;
            }

            step.next = null;

            if (currentStep == null) {
                firstStep = step;
            } else {
                currentStep.next = step;
            }

            currentStep = step;
        }

        return 0;
    }

    /**
     * Writes pathPoints back as the edge's bends in edge order, and pins each end that sits on its
     * box's node to the side the path uses. It returns -1 when there is no edge, no path or fewer
     * than two points, and 0 otherwise.
     */
    public int applyToEdge() {
        if ((edge == null) || (pathPoints == null)) {
            return -1;
        }

        if (!sourceBox.getBounds().contains(pathPoints[0])) {
            TSSystem.tsAssert(false);
        }

        if (!targetBox.getBounds().contains(pathPoints[pathPoints.length - 1])) {
            TSSystem.tsAssert(false);
        }

        TSPoint[] realPathPoints = getPathPoints();

        if (realPathPoints == null) {
            return -1;
        }

        int size = realPathPoints.length;

        if (size < 2) {
            return -1;
        }

        // All old bends are dropped. Each new bend is inserted after the previous bend's outgoing
        // path edge, so the bends keep path order.
        TSPEdge e = edge.getSourceEdge();
        edge.discardAllPathNodes();

        for (int i = 1; i < (size - 1); i++) {
            e = edge.addPathNode(
                    e,
                    new TSPoint(
                    realPathPoints[i].getX(),
                    realPathPoints[i].getY())).getOutEdge();
        }

        int sourceReplaced = 0;
        int targetReplaced = 0;
        TSDNode moveNode = null;
        TSConnector sConn = null;
        TSConnector tConn = null;
        TSConnector oldSource = null;
        TSConnector oldTgt = null;
        DirectionTester tester = new DirectionTester(0.0);

        moveNode = (TSDNode) ((TSEdge) edge).getSourceNode();

        // The box holding the edge's source: sourceBox unless init swapped the boxes.
        RouteBox endBox =
                (reversed ==
                0) ? sourceBox : targetBox;

        // A temporary connector is used to place the clipping point on the proper side.
        if (endBox.node ==
                moveNode) {
            // dir is measured from the first bend toward the end point. Each case passes a half
            // width or half height for one axis, and for the other axis the path end's coordinate
            // relative to the node center.
            int dir =
                    tester.getDirection(
                    realPathPoints[1],
                    realPathPoints[0]);

            // The original connector is kept so it can be put back once the clipping point is
            // known.
            oldSource = edge.getSourceConnector();
            sConn = ((TSDNode) ((TSEdge) edge).getSourceNode()).addConnector();
            sConn.setMovable(true);
            sConn.setSpecified(false);
            edge.setSourceConnector(sConn);

            switch (dir) {
                case 0:
                    RoutingUtils.setConnectorOffset(
                            realPathPoints[0].getX() -
                            moveNode.getCenterX(),
                            moveNode.getHeight() /
                            2.0,
                            true,
                            edge);

                    break;

                case 1:
                    RoutingUtils.setConnectorOffset(
                            moveNode.getWidth() /
                            2.0,
                            realPathPoints[0].getY() -
                            moveNode.getCenterY(),
                            true,
                            edge);

                    break;

                case 2:
                    RoutingUtils.setConnectorOffset(
                            realPathPoints[0].getX() -
                            moveNode.getCenterX(),
                            -moveNode.getHeight() /
                            2.0,
                            true,
                            edge);

                    break;

                case 3:
                    RoutingUtils.setConnectorOffset(
                            -moveNode.getWidth() /
                            2.0,
                            realPathPoints[0].getY() -
                            moveNode.getCenterY(),
                            true,
                            edge);

                    break;

                default:
                    TSSystem.tsAssert(false, "Rectanguar edge " +
                            "router error:Edge " +
                            "routed badly.");

                    break;
            }

            // The end is marked as replaced even when dir matched no case, so the restore step
            // below still runs.
            sourceReplaced = 1;
        }

        // The target end is handled the same way, with the direction taken from the last bend
        // toward the end point.
        moveNode = (TSDNode) ((TSEdge) edge).getTargetNode();

        endBox = (reversed == 1) ? sourceBox : targetBox;

        if (endBox.node ==
                moveNode) {
            int dir =
                    tester.getDirection(
                    realPathPoints[size - 2],
                    realPathPoints[size - 1]);

            oldTgt = edge.getTargetConnector();
            tConn = ((TSDNode) ((TSEdge) edge).getTargetNode()).addConnector();
            tConn.setMovable(true);
            tConn.setSpecified(false);
            edge.setTargetConnector(tConn);

            switch (dir) {
                case 0:
                    RoutingUtils.setConnectorOffset(
                            realPathPoints[size - 1].getX() -
                            moveNode.getCenterX(),
                            moveNode.getHeight() /
                            2.0,
                            false,
                            edge);

                    break;

                case 1:
                    RoutingUtils.setConnectorOffset(
                            moveNode.getWidth() /
                            2.0,
                            realPathPoints[size - 1].getY() -
                            moveNode.getCenterY(),
                            false,
                            edge);

                    break;

                case 2:
                    RoutingUtils.setConnectorOffset(
                            realPathPoints[size - 1].getX() -
                            moveNode.getCenterX(),
                            -moveNode.getHeight() /
                            2.0,
                            false,
                            edge);

                    break;

                case 3:
                    RoutingUtils.setConnectorOffset(
                            -moveNode.getWidth() /
                            2.0,
                            realPathPoints[size - 1].getY() -
                            moveNode.getCenterY(),
                            false,
                            edge);

                    break;

                default:
                    TSSystem.tsAssert(false, "Rectanguar edge " +
                            "router error:Edge " +
                            "routed badly.");

                    break;
            }

            targetReplaced = 1;
        }

        // Runs only after both ends are set up, so each clipping point is read with both temporary
        // connectors in place. The point is read before the swap back; the original connector then
        // receives it as an offset from the node center, and the temporary connector is disposed.
        if (sourceReplaced != 0) {
            moveNode = (TSDNode) ((TSEdge) edge).getSourceNode();

            TSConstPoint abspt = edge.getSourceClippingPoint();
            edge.setSourceConnector(oldSource);

            sConn.dispose();
            RoutingUtils.setConnectorOffset(
                    abspt.getX() - moveNode.getCenterX(),
                    abspt.getY() - moveNode.getCenterY(),
                    true,
                    edge);
        }

        if (targetReplaced != 0) {
            moveNode = (TSDNode) ((TSEdge) edge).getTargetNode();

            TSConstPoint abspt = edge.getTargetClippingPoint();
            edge.setTargetConnector(oldTgt);

            tConn.dispose();
            RoutingUtils.setConnectorOffset(
                    abspt.getX() - moveNode.getCenterX(),
                    abspt.getY() - moveNode.getCenterY(),
                    false,
                    edge);
        }

        return 0;
    }

    /**
     * Returns pathPoints in edge order. For a reversed route this is a new array of copied points,
     * last first; otherwise it is the stored array itself, so changes to it change the route.
     * Example: stored A,B,C with reversed 1 returns copies of C,B,A.
     */
    public TSPoint[] getPathPoints() {
        TSPoint[] path = null;

        if (pathPoints != null) {
            if (reversed != 0) {
                path = new TSPoint[pathPoints.length];

                for (int i = pathPoints.length - 1; i >= 0; i--) {
                    path[i] =
                            new TSPoint(pathPoints[pathPoints.length - i - 1]);
                }
            } else {
                path = pathPoints;
            }
        }

        return path;
    }

    /**
     * Undoes the edge constructor's hook and drops the step list; pathPoints and the edge's
     * geometry are left as they are.
     */
    public void restoreEdge() {
        if (this == null) {
            return;
        }

        if (edge != null) {
            ((TSGraphObject) edge).setUtilityObject(savedUtility);
        }

        firstStep = null;
    }
}
