/*
 * Places boxes in shelf rows. pack first grows each box by its share of the gap and sorts the
 * boxes tallest first. It then tries every prefix width of that order as the row limit, asking
 * rows only for the size of each packing. For the winning limit it runs rows once more with centre
 * arrays, then shifts each box so its centre lands at the found offset from the starting corner.
 * rows changes nothing but the centre arrays, so calling it many times is harmless.
 */
package com.ralrotro.layout.java.util;

import com.ralrotro.util.TSRect;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Packs rectangles into rows, tallest first, so that none overlap and the packing comes near
 * the asked aspect ratio (width over height). The rectangles keep their sizes and are moved in
 * place; the packing starts at the top left corner of the rectangles as given.
 */
public final class RectanglePacker {
    private RectanglePacker() {
    }

    /**
     * Moves the first count boxes so that any two lie at least spacing plus proportionalSpacing
     * times their mean width (beside each other) or height (above each other) apart.
     */
    public static void pack(double spacing, double proportionalSpacing, int count, TSRect[] boxes,
                            double aspectRatio) {
        if (count == 0) {
            return;
        }
        // each box grows by half its gap on every side; grown boxes are packed touching.
        double[] w = new double[count];
        double[] h = new double[count];
        double left = Double.MAX_VALUE;
        double top = -Double.MAX_VALUE;
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            // Growing a box by half the gap on both sides makes the centre distance of two
            // neighbours the sum of their halves. Widths 10 and 20, with spacing 2 and
            // proportionalSpacing 0.1, become 13 and 24. Their centres are then 18.5 apart, which
            // leaves 3.5 = 2 + 0.1 * 15 between the edges.
            w[i] = boxes[i].getWidth() * (1.0 + proportionalSpacing) + spacing;
            h[i] = boxes[i].getHeight() * (1.0 + proportionalSpacing) + spacing;
            left = Math.min(left, boxes[i].getLeft());
            // top is the largest top, and the centres later placed at top minus the offset lie
            // below it, so rows stack toward smaller y.
            top = Math.max(top, boxes[i].getTop());
            order[i] = i;
        }
        // Arrays.sort on objects is stable, so boxes of equal height keep their index order. Each
        // row takes a run of this order, so the first box of a row is its tallest.
        Arrays.sort(order, Comparator.comparingDouble(i -> -h[i]));

        // try each prefix of the order as the row width; keep the packing whose enclosing box of
        // the asked aspect ratio is smallest.
        double bestWidth = 0.0;
        double bestArea = Double.MAX_VALUE;
        double rowWidth = 0.0;
        for (int k = 0; k < count; k++) {
            rowWidth += w[order[k]];
            double[] size = rows(order, w, h, rowWidth, null);
            // The packing W by H is widened or heightened to the asked ratio before its area is
            // taken; 10 by 40 at ratio 1 gives 40 * 40 = 1600.
            double area = Math.max(size[0], size[1] * aspectRatio)
                    * Math.max(size[1], size[0] / aspectRatio);
            // The tolerance keeps the earlier, narrower width on near ties. bestArea starts at the
            // maximum, so the first prefix always wins once and bestWidth is set whenever count >
            // 0.
            if (area < bestArea - 1e-9) {
                bestArea = area;
                bestWidth = rowWidth;
            }
        }
        double[] x = new double[count];
        double[] y = new double[count];
        // x and y are filled by box index, not by position in the order.
        rows(order, w, h, bestWidth, new double[][] {x, y});
        for (int i = 0; i < count; i++) {
            // The centre moves to (left + x, top - y), so a larger down offset means a smaller y.
            double dx = left + x[i] - boxes[i].getCenterX();
            double dy = top - y[i] - boxes[i].getCenterY();
            boxes[i].setLeft(boxes[i].getLeft() + dx);
            boxes[i].setRight(boxes[i].getRight() + dx);
            boxes[i].setBottom(boxes[i].getBottom() + dy);
            boxes[i].setTop(boxes[i].getTop() + dy);
        }
    }

    /**
     * Fills rows no wider than maxWidth (a row holds at least one box) and returns the width and
     * height of the packing; if centres is given, it receives each box's centre as an offset
     * right of and down from the top left corner.
     */
    private static double[] rows(Integer[] order, double[] w, double[] h, double maxWidth,
                                 double[][] centres) {
        double width = 0.0;
        double rowTop = 0.0;
        double x = 0.0;
        double rowHeight = 0.0;
        int inRow = 0;
        for (int k = 0; k < order.length; k++) {
            int i = order[k];
            // A box wider than maxWidth still opens a row of its own. The tolerance stops rounding
            // in the summed widths from breaking a row whose exact prefix width was passed in as
            // maxWidth.
            if (inRow > 0 && x + w[i] > maxWidth + 1e-9) {
                rowTop += rowHeight;
                x = 0.0;
                inRow = 0;
            }
            if (inRow++ == 0) {
                // the tallest box opens the row
                rowHeight = h[i];
            }
            if (centres != null) {
                centres[0][i] = x + w[i] / 2.0;
                centres[1][i] = rowTop + rowHeight / 2.0;
            }
            x += w[i];
            width = Math.max(width, x);
        }
        return new double[] {width, rowTop + rowHeight};
    }
}
