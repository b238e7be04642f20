/*
 * Builds both subplots for line-style charts, drawing line counts as plain lines and commit
 * history as bars. Mini charts use 4 line-count ticks, left-hand axes and a single dark blue bar
 * series. Full charts colour each series by index from LineCountChartUtils and stack the commit
 * bars. Both plots get the shared date marker through addDomainMarker.
 */
package com.evbevex.fisheye.vis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Implementation specific methods for linecount/rev-history line renderers
 */
public class LineCountChartLine extends LineCountChart {

    @Override
    XYPlot createLineCountPlot(XYSeriesCollection lineHistory, boolean isMiniChart, String yAxisType) {
        // Lines are drawn without shapes, and no series appears in the legend.
        XYLineAndShapeRenderer lcRenderer = new XYLineAndShapeRenderer(true, false);
        lcRenderer.setLegendLine(new Rectangle(20, 20));
        lcRenderer.setBaseSeriesVisibleInLegend(false);

        XYPlot lcPlot =
                createXYPlot(lineHistory, null, createValueAxis(), lcRenderer, yAxisType, isMiniChart ? NUM_TICKS_LINECOUNT_MINI : NUM_TICKS_LINECOUNT);


        if (isMiniChart) {
            lcRenderer.setBaseOutlineStroke(new BasicStroke(5));
            lcPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
            lcPlot.setDomainAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        } else {
            // Full charts draw 3-pixel round-capped lines, with line and outline both in the
            // series' index colour.
            lcRenderer.setBaseStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            for (int i = 0; i < lineHistory.getSeriesCount(); i++) {
                lcRenderer.setSeriesPaint(i, LineCountChartUtils.getXYColour(i));
                lcRenderer.setSeriesOutlinePaint(i, LineCountChartUtils.getXYColour(i));
            }
        }

        addDomainMarker(lcPlot);
        return lcPlot;
    }


    @Override
    XYPlot createCommitHistoryPlot(XYDataset commitHistory, boolean isMiniChart, boolean visibleInLegend) {
        XYPlot volPlot;
        if (isMiniChart) {
            XYBarRenderer volRenderer = new XYBarRenderer();
            volRenderer.setSeriesPaint(0, Color.blue.darker());
            volRenderer.setLegendBar(new Rectangle(20, 20));
            volPlot = createXYPlot(commitHistory, null, createValueAxis(), volRenderer, null, NUM_TICKS_REVCOUNT);
            volPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        } else {
            // Stacked bars with zero margin, so adjacent buckets touch; every series follows the
            // caller's legend visibility.
            StackedXYBarRenderer volRenderer = new StackedXYBarRenderer();
            volRenderer.setMargin(0);
            volRenderer.setBaseSeriesVisibleInLegend(visibleInLegend);
            volRenderer.setLegendBar(new Rectangle(20, 20));

            for (int i = 0; i < commitHistory.getSeriesCount(); i++) {
                volRenderer.setSeriesPaint(i, LineCountChartUtils.getXYColour(i));
            }

            volPlot = createXYPlot(commitHistory, null, createValueAxis(), volRenderer, null, NUM_TICKS_REVCOUNT);
        }

        addDomainMarker(volPlot);
        return volPlot;
    }
}
