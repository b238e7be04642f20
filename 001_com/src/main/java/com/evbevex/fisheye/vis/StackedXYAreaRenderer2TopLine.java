/*
 * Draws each item's stacked area through the superclass, then overlays a segment from the previous
 * item's stack top to this item's. A stack top is the series' own value plus the positive values
 * of every lower-numbered series at the same item. Both ends are converted from data values to
 * screen coordinates through the plot's axes. For horizontal plots the coordinates are swapped.
 */
package com.evbevex.fisheye.vis;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A stacked area renderer that also draws the top of each series' stack as a line, in the
 * series outline paint and stroke.
 */
public class StackedXYAreaRenderer2TopLine extends StackedXYAreaRenderer2 {

    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
                         XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series,
                         int item, CrosshairState crosshairState, int pass) {
        // The area is painted first, so the top line is drawn over it.
        super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
        // Item 0 has no earlier point to join, and hidden items get no line.
        if (item == 0 || !getItemVisible(series, item)) {
            return;
        }
        double y0 = stackTop(dataset, series, item - 1);
        double y1 = stackTop(dataset, series, item);
        // A missing value at either end leaves a gap instead of a segment.
        if (Double.isNaN(y0) || Double.isNaN(y1)) {
            return;
        }
        RectangleEdge xEdge = plot.getDomainAxisEdge();
        RectangleEdge yEdge = plot.getRangeAxisEdge();
        double tx0 = domainAxis.valueToJava2D(dataset.getXValue(series, item - 1), dataArea, xEdge);
        double tx1 = domainAxis.valueToJava2D(dataset.getXValue(series, item), dataArea, xEdge);
        double ty0 = rangeAxis.valueToJava2D(y0, dataArea, yEdge);
        double ty1 = rangeAxis.valueToJava2D(y1, dataArea, yEdge);
        // In a horizontal plot the domain runs vertically, so the x and y screen values trade
        // places.
        Line2D line = plot.getOrientation() == PlotOrientation.VERTICAL
                ? new Line2D.Double(tx0, ty0, tx1, ty1) : new Line2D.Double(ty0, tx0, ty1, tx1);
        g2.setPaint(getItemOutlinePaint(series, item));
        g2.setStroke(getItemOutlineStroke(series, item));
        g2.draw(line);
    }

    /**
     * The top of the positive stack up to and including the series; NaN where the series has no
     * value.
     */
    private static double stackTop(XYDataset dataset, int series, int item) {
        // Example: at one item, series 0 has 3, series 1 has -2 and series 2 has 5. For series 2
        // the top is 5 + 3 = 8: the negative series 1 is skipped. A negative own value counts as
        // 0, and a NaN lower value fails v > 0 and adds nothing.
        double top = dataset.getYValue(series, item);
        if (Double.isNaN(top)) {
            return top;
        }
        top = Math.max(top, 0);
        for (int i = 0; i < series; i++) {
            double v = dataset.getYValue(i, item);
            if (v > 0) {
                top += v;
            }
        }
        return top;
    }
}
