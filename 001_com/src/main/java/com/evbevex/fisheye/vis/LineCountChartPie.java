/*
 * Renders a pie chart of graphs.getPieData() to an image through LineCountChartUtils.renderChart.
 * The plot draws no labels or shadow on the slices, leaves white gaps between them, and colours
 * each slice by its position in the dataset. The full chart shows a frameless legend on the right;
 * the mini chart has none.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.bucket.CalculatedBucketGraphPie;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * Jfree pie-chart code
 */
public class LineCountChartPie {

    /**
     * Main caller for generating the Pie chart
     */
    public BufferedImage renderPathHistoryImage(CalculatedBucketGraphPie graphs, int w, int h, boolean isMiniChart) {
        JFreeChart chart = createLineCommitHistoryChartPie(graphs, isMiniChart);
        return LineCountChartUtils.renderChart(chart, graphs, w, h);
    }

    /**
     * Creates the chart
     */
    private JFreeChart createLineCommitHistoryChartPie(CalculatedBucketGraphPie graphs, boolean isMiniChart) {
        PiePlot plot = createPiePlot(graphs.getPieData());
        plot.setOutlineVisible(false);
        JFreeChart chart = new JFreeChart(plot);
        chart.setPadding(new RectangleInsets(1, 1, 1, 15));
        chart.setBackgroundPaint(Color.white);
        chart.setBorderVisible(false);
        chart.setBorderPaint(Color.white);
        if (isMiniChart) {
            chart.removeLegend();
        } else {
            chart.getLegend().setPosition(RectangleEdge.RIGHT);
            chart.getLegend().setFrame(BlockBorder.NONE);
        }

        return chart;
    }

    /** Creates the pie plot with its section attributes */
    private PiePlot createPiePlot(PieDataset pieData) {
        PiePlot plot = new PiePlot(pieData);

        // A thick white outline with round joins draws as gaps between the slices.
        plot.setBaseSectionOutlinePaint(Color.WHITE);
        plot.setBaseSectionOutlineStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < pieData.getItemCount(); i++) {
            // Colours are keyed by section key, so each slice takes the colour of its index in
            // this dataset.
            plot.setSectionPaint(pieData.getKey(i), LineCountChartUtils.getPieColour(i));
        }

        plot.setShadowPaint(null);
        // No labels are drawn on or beside the slices; names appear only in the legend.
        plot.setLabelGenerator(null);
        plot.setLegendItemShape(new Rectangle(22, 22));
        // Legend entries read key (value - percentage), which is what {0}, {1} and {2} mean for
        // this generator.
        plot.setLegendLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({1} - {2})"));

        return plot;
    }
}
