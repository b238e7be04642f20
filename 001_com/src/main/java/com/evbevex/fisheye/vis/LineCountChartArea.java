/*
 * Builds both subplots for stacked-area charts, drawing line counts as stacked areas and full-size
 * commit history as stacked bars. A dataset with fewer than two series switches to single-colour
 * topline styling. Two or more series take per-index colours from LineCountChartUtils. Both plots
 * go through createXYPlot and addDomainMarker from the base class.
 */
package com.evbevex.fisheye.vis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Implementation specific methods for stacked area rev/linecount charts
 */
public class LineCountChartArea extends LineCountChart {

    // topline rendering only for a single series
    private boolean useToplineRenderer(int seriesCount) {
         // True for zero or one series.
         return seriesCount<2;
    }


    @Override
    XYPlot createLineCountPlot(XYSeriesCollection lineHistory,
                               boolean isMiniChart, String yAxisType) {
        // The stacked area renderer draws from a TableXYDataset, so the series are copied into
        // one; DefaultTableXYDataset rejects a series that allows duplicate x values.
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        for (int i = 0; i < lineHistory.getSeriesCount(); i++) {
            dataset.addSeries(lineHistory.getSeries(i));
        }

        // Select a renderer
        StackedXYAreaRenderer2 renderer;
        if (useToplineRenderer(lineHistory.getSeriesCount())) {
            StackedXYAreaRenderer2 rendererTopline =
                    new StackedXYAreaRenderer2TopLine();

            // Fill and Outline colours set per series
            for (int i = 0; i < lineHistory.getSeriesCount(); i++) {
                // The single series gets a light fill and a 2-pixel dark, round-capped outline,
                // and stays in the legend.
                rendererTopline.setSeriesPaint(i, LineCountChartUtils.getToplineColourLight());
                rendererTopline.setSeriesOutlinePaint(i, LineCountChartUtils.getToplineColourDark());
                rendererTopline.setSeriesOutlineStroke(i, new BasicStroke(2f,
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
                rendererTopline.setSeriesVisibleInLegend(i, true);
            }
            renderer = rendererTopline;
        } else {
            // With several series each gets its index colour, and no series appears in the legend.
            renderer = new StackedXYAreaRenderer2();
            renderer.setBaseSeriesVisibleInLegend(false);
            // Fill colours set per series
            for (int i = 0; i < lineHistory.getSeriesCount(); i++) {
                renderer.setSeriesPaint(i, LineCountChartUtils.getXYColour(i));
            }
        }

        // The legend swatch is a 20 by 20 square centred on the item's origin.
        renderer.setLegendArea(new Rectangle(-10, -10, 20, 20));
        XYPlot lcPlot = createXYPlot(dataset, null, createValueAxis(), renderer, yAxisType, NUM_TICKS_LINECOUNT);
        addDomainMarker(lcPlot);
        // Resets tick units from the axis upper bound with 6 ticks after the plot is built. This
        // replaces what createXYPlot chose, including the power-of-ten source for a "tight" axis.
        lcPlot.getRangeAxis().setStandardTickUnits(getEngineeringTickUnits(lcPlot.getRangeAxis().getUpperBound(), NUM_TICKS_LINECOUNT));

        return lcPlot;
    }


    @Override
    XYPlot createCommitHistoryPlot(XYDataset commitHistory, boolean isMiniChart, boolean visibleInLegend) {
        XYPlot volPlot;
        // Mini charts draw plain bars, dark blue for series 0, with the axis moved to the left.
        if (isMiniChart) {
            XYBarRenderer volRenderer = new XYBarRenderer();
            volRenderer.setSeriesPaint(0, Color.blue.darker());
            volRenderer.setLegendBar(new Rectangle(20, 20));
            volPlot = createXYPlot(commitHistory, null, createValueAxis(), volRenderer, null, NUM_TICKS_REVCOUNT);
            volPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        } else {
            StackedXYBarRenderer volRenderer = new StackedXYBarRenderer();
            // Zero margin makes adjacent bars touch.
            volRenderer.setMargin(0);
            volRenderer.setLegendBar(new Rectangle(20, 20));

            // A single series becomes one dark histogram left out of the legend, whatever
            // visibleInLegend says.
            if (useToplineRenderer(commitHistory.getSeriesCount())) {
                volRenderer.setSeriesPaint(0, LineCountChartUtils.getToplineColourDark()); // Histogram.
                volRenderer.setBaseSeriesVisibleInLegend(false);
            } else {
                volRenderer.setBaseSeriesVisibleInLegend(visibleInLegend);
                for (int i = 0; i < commitHistory.getSeriesCount(); i++) {
                    volRenderer.setSeriesPaint(i, LineCountChartUtils.getXYColour(i));
                }
            }
            volPlot = createXYPlot(commitHistory, null, createValueAxis(), volRenderer, null, NUM_TICKS_REVCOUNT);
        }
        addDomainMarker(volPlot);
        return volPlot;
    }
}
