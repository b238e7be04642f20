/*
 * Builds JFreeChart images that stack a line-count plot above a commit-history plot on one shared
 * date axis. renderPathHistoryImage returns a blank image when there is no data. Otherwise
 * createLineCommitHistoryChart asks the subclass for the two plots, and createComboChart joins
 * them and adds the legend, tooltip and URL generators. The finished chart goes to
 * LineCountChartUtils.renderChart. The only shared state is the date-range marker:
 * addDateRangeMarker must be called before the plots are built for addDomainMarker to add it, and
 * it stays set for later renders on the same object.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.bucket.CalculatedBucketGraphXY;
import com.evbevex.fisheye.util.LargeNumberFormatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

/**
 *  Jfree chart code for Image View (linecount + revision) line graphs
 */
public abstract class LineCountChart {
    /**
     * Interval marker set by addDateRangeMarker; while it is null the plots get no marker,
     * otherwise the same instance is added to every plot built afterwards.
     */
    private Marker mMarker = null;

    /**
     * Fixed ladder of 1, 2 and 5 times each power of ten, built once per chart object;
     * getEngineeringTickUnits picks ceiling units from it.
     */
    private final TickUnitSource TICK_UNITS = createEngineeringTickUnits();
    /**
     * Tick counts passed to getEngineeringTickUnits: 6 for the line-count range, 4 for the
     * commit-history range, and 4 for the line-renderer mini chart.
     */
    final static int NUM_TICKS_LINECOUNT = 6;
    final static int NUM_TICKS_REVCOUNT = 4;
    final static int NUM_TICKS_LINECOUNT_MINI = 4;

    /**
     * Create Plot for linecount
     * Different plots for mini-chart and mainline-chart
     */
    abstract XYPlot createLineCountPlot(XYSeriesCollection lineHistory, boolean isMiniChart, String yAxisType);

    /**
     * Create Plot for display of commit history - revision or volume graph depending on the plot.
     */
    abstract XYPlot createCommitHistoryPlot(XYDataset commitHistory, boolean isMiniChart, boolean visibleInLegend);

    /**
     * Adds the stored marker in front of the plot's data; subclasses call this while building each
     * plot, so a marker set after the plots exist does not appear on them.
     */
    void addDomainMarker(XYPlot plot) {
        if (mMarker != null) {
            plot.addDomainMarker(mMarker, Layer.FOREGROUND);
        }
    }

    /**
     * Main caller for generating the X-Y linecommit graph
     *
     * @param isMiniChart  - true for the mini-linecount-chart.
     * @param yAxisType    - "tight" For linecount graphs the Y range is "tight" ie not including zero.
     */
    public BufferedImage renderPathHistoryImage(CalculatedBucketGraphXY graphs, int w, int h,
                                                XYURLGenerator urlGenerator, TimeZone timezone, boolean isMiniChart,
                                                String yAxisType) {
        // With nothing to draw, an empty ARGB image of the requested size is returned, which stays
        // fully transparent, instead of building a chart.
        if (graphs.noGraphData()) {
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        JFreeChart chart = createLineCommitHistoryChart(graphs, urlGenerator, timezone, isMiniChart, yAxisType);
        return LineCountChartUtils.renderChart(chart, graphs, w, h);
    }

    /**
     * JFree Chart plot with the linecount plot at the top and the commit history at the bottom
     * sharing the same x-axis
     */
    JFreeChart createLineCommitHistoryChart(CalculatedBucketGraphXY graphs, XYURLGenerator urlGenerator,
                                            TimeZone timezone, boolean isMiniChart, String yAxisType) {
        XYPlot lcPlot = createLineCountPlot(graphs.getLinecountCollection(), isMiniChart, yAxisType);
        XYPlot volPlot;

        // Mini and full charts take different commit datasets from graphs; legend visibility is
        // passed as true in both cases and each subclass decides how to use it.
        if (isMiniChart) {
            volPlot = createCommitHistoryPlot(graphs.getRevisioncountCollection(), isMiniChart, true);
        } else {
            volPlot = createCommitHistoryPlot(graphs.getRevcountForStack(), isMiniChart, true);
        }

        return createComboChart(urlGenerator, graphs, lcPlot, volPlot, isMiniChart, timezone);
    }

    /**
     * Pins the shared date axis to the bucket period, so both subplots span the same dates
     * whatever data they hold.
     */
    void setRange(DateAxis domainAxis, CalculatedBucketGraphXY graphs) {
        domainAxis.setMinimumDate(graphs.getStartDate());

        domainAxis.setMaximumDate(graphs.getEndDate());
    }

    /**
     * Creates the XY Chart plotting the linecommits and revisions
     */
    JFreeChart createComboChart(XYURLGenerator urlGenerator, CalculatedBucketGraphXY graphs,
                                XYPlot lcPlot, XYPlot volPlot, boolean isMiniChart, TimeZone timezone) {
        DateAxis domainAxis = createDateAxis(timezone, graphs, isMiniChart);

        CombinedDomainXYPlot comboPlot = new CombinedDomainXYPlot(domainAxis);
        if (isMiniChart) {
            // Vertical gap between the two subplots, slightly smaller for the mini chart.
            comboPlot.setGap(8);
        } else {
            comboPlot.setGap(10);
        }

        // show the zero baseline
        lcPlot.setRangeZeroBaselineVisible(true);
        volPlot.setRangeZeroBaselineVisible(true);

        // Weights 3 and 1 give the line-count plot three quarters of the height and the commit
        // plot one quarter.
        comboPlot.add(lcPlot, 3);
        comboPlot.add(volPlot, 1);

        comboPlot.setOrientation(PlotOrientation.VERTICAL);

        JFreeChart chart = new JFreeChart(comboPlot);
        // Insets are top, left, bottom, right, leaving 15 extra on the right edge.
        chart.setPadding(new RectangleInsets(1, 1, 1, 15));
        chart.setBackgroundPaint(Color.white);

        // A new JFreeChart creates a legend by default, so it has to be removed explicitly when
        // graphs asks for none.
        if (!graphs.isShowLegend()) {
            chart.removeLegend();
        } else {
            chart.getLegend().setPosition(RectangleEdge.BOTTOM);
            chart.getLegend().setVerticalAlignment(VerticalAlignment.CENTER);
            chart.getLegend().setFrame(BlockBorder.NONE);
            chart.getLegend().setMargin(15, 0, 0, 0);
        }

        // Generators are set after the chart is built; renderers read them when drawing, so they
        // still take effect.
        volPlot.getRenderer().setBaseToolTipGenerator(ImageMapUtils.getXYToolTipGeneratorRevcount(graphs));
        volPlot.getRenderer().setURLGenerator(urlGenerator);
        lcPlot.getRenderer().setBaseToolTipGenerator(ImageMapUtils.getXYToolTipGeneratorLinecount(graphs));
        lcPlot.getRenderer().setURLGenerator(urlGenerator);
        return chart;
    }

    /**
     * True only for a full-size chart whose graphs has the legend switched on.
     */
    boolean isVisibleInLegend(CalculatedBucketGraphXY graphs, boolean isMiniChart) {
        return !isMiniChart && graphs.isShowLegend();
    }

    /**
     * Builds a white, borderless plot with dotted horizontal gridlines and the range axis on the
     * right, then sets axis scaling by yAxisType. "tight", in any case, lets the range start away
     * from zero and uses power-of-ten ticks. Any other value, including null, keeps zero in range
     * and uses numTicks units sized from the axis upper bound as read at this point. Both keep the
     * range at least 2 wide, so a flat series still gets a visible span.
     */
    XYPlot createXYPlot(XYDataset data, ValueAxis domainAxis, NumberAxis rangeAxis,
                        XYItemRenderer renderer, String yAxisType, int numTicks) {
        XYPlot plot = new XYPlot(data, domainAxis, rangeAxis, renderer);

        plot.setForegroundAlpha(1.0f);
        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
        plot.setRangeGridlinePaint(LineCountChartUtils.GRIDLINES);
        plot.setDomainGridlinesVisible(false);
        // Half-width stroke dashed 0.5 on and 0.5 off, which draws as dotted gridlines.
        plot.setRangeGridlineStroke(new BasicStroke(.5f,
                BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{.5f, .5f}, .5f));
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);

        // A null axis is handed to XYPlot as is, with no scaling set.
        if (rangeAxis != null) {
            if (yAxisType != null && yAxisType.equalsIgnoreCase("tight")) {
                rangeAxis.setAutoRange(true);
                rangeAxis.setAutoRangeIncludesZero(false);
                rangeAxis.setAutoRangeMinimumSize(2, true);
                rangeAxis.setStandardTickUnits(new FreeEngineeringTickUnitSource());
            } else {
                rangeAxis.setAutoRange(true);
                rangeAxis.setAutoRangeIncludesZero(true);
                rangeAxis.setAutoRangeMinimumSize(2, true);

                rangeAxis.setStandardTickUnits(getEngineeringTickUnits(rangeAxis.getUpperBound(), numTicks));
            }

        }

        return plot;
    }

    /**
     * Auto-ranged value axis showing only coloured tick labels, with no tick marks or axis line;
     * createXYPlot later decides zero inclusion and tick units.
     */
    NumberAxis createValueAxis() {
        NumberAxis rangeAxis = new NumberAxis();
        rangeAxis.setAutoRange(true);
        rangeAxis.setAutoRangeMinimumSize(2, true);
        rangeAxis.setTickMarksVisible(false);
        rangeAxis.setTickLabelPaint(LineCountChartUtils.AXIS_LABELS);
        rangeAxis.setAxisLineVisible(false);

        return rangeAxis;
    }

    /**
     * Create very large, engineering range of tick marks for use by all axes.
     */
    private TickUnitSource createEngineeringTickUnits() {
        TickUnits units = new TickUnits();

        // start at 1 so that first power actually prints as 1*10^0 let the double
        // math run until we can't represent any more magnitude.
        for (double i = 1; i < Double.MAX_VALUE; i *= 10) {
            // Each pass adds 1, 2 and 5 times the current power of ten, for example 10, 20 and 50;
            // once i grows past Double.MAX_VALUE it becomes infinity and the loop stops.
            units.add(new EngineeringNumberTickUnit(i));
            units.add(new EngineeringNumberTickUnit(i * 2));
            units.add(new EngineeringNumberTickUnit(i * 5));
        }

        for (double i = -1; i > Double.MIN_VALUE; i *= 10) {
            units.add(new EngineeringNumberTickUnit(i));
            units.add(new EngineeringNumberTickUnit(i * 2));
            units.add(new EngineeringNumberTickUnit(i * 5));
        }

        return units;
    }

    /**
     * Gets numTicks tick units for an engineering axes as determined by upperBound.
     *
     * @param maxValue - max value of the axes, determines how many tick units to take
     * @return a set of numTicks engineering units.
     */
    TickUnitSource getEngineeringTickUnits(double maxValue, int numTicks) {
        TickUnits units = new TickUnits();
        // Takes the smallest ladder unit at or above each multiple of maxValue / numTicks. For
        // maxValue 1000 and numTicks 6 the step is about 166.7, and the multiples 166.7, 333.3,
        // 500, 666.7, 833.3 and 1000 give units 200, 500, 500, 1000, 1000 and 1000.
        double baseValue = maxValue / numTicks;

        createEngineeringTickUnits().getCeilingTickUnit(baseValue);

        for (int i = 0; i < numTicks; i++) {
            units.add(TICK_UNITS.getCeilingTickUnit(baseValue * (i + 1)));
        }

        return units;
    }

    /**
     * Date axis shared by both subplots: a 10% blank margin at each end, labels in the given time
     * zone, and the range pinned by setRange. Ticks start from a 4-day unit, and the final false
     * in setTickUnit keeps automatic selection on.
     */
    DateAxis createDateAxis(TimeZone timezone, CalculatedBucketGraphXY graph, boolean isMiniChart) {
        DateAxis domainAxis = new DateAxis();
        domainAxis.setLowerMargin(0.100d);
        domainAxis.setUpperMargin(0.100d);
        domainAxis.setAutoTickUnitSelection(true);
        domainAxis.setTickUnit(new DateTickUnit(DateTickUnit.DAY, 4), true, false);
        domainAxis.setTickLabelPaint(LineCountChartUtils.AXIS_LABELS);

        domainAxis.setTimeZone(timezone);
        setRange(domainAxis, graph);
        // Full charts hide the axis line and tick marks, keeping only the labels.
        if (!isMiniChart) {
            domainAxis.setAxisLineVisible(false);
            domainAxis.setTickMarksVisible(false);
        }
        return domainAxis;
    }

    /**
     * Responsible only for prettifying the tick strings
     */
    public static class EngineeringNumberTickUnit extends NumberTickUnit {
        /**
         * Format used by valueToString; the one-argument constructor keeps this default of up to
         * three decimals.
         */
        DecimalFormat df = new DecimalFormat("0.###");

        public EngineeringNumberTickUnit(double v) {
            super(v);
        }

        public EngineeringNumberTickUnit(double v, DecimalFormat numberFormat) {
            super(v);
            this.df = numberFormat;
        }

        /**
         * Every tick label on an axis using these units goes through LargeNumberFormatter with
         * this unit's format.
         */
        public String valueToString(double value) {
            return LargeNumberFormatter.formatValue(df, value);
        }
    }

    /** Displays a marker on the plot */
    public void addDateRangeMarker(long d1, long d2, Color colour) {
        // Replaces any earlier marker; d1 and d2 are the interval's start and end on the date axis
        // in milliseconds, and the same colour is used for fill and outline.
        mMarker = new IntervalMarker(d1, d2,
                colour, new BasicStroke(1.0f), colour,
                new BasicStroke(1.0f), 1.0f);
    }

    /**
     * Tick source offering only whole powers of ten, used for "tight" axes. Results pass through
     * Math.ceil, so the smallest unit it can return is 1.
     */
    public static class FreeEngineeringTickUnitSource implements TickUnitSource {
        private static final double LOG_10_VALUE = Math.log(10.0);

        /**
         * Next power of ten strictly above the size: 350 gives 1000, and 100 gives an exponent of
         * 2 whose power equals 100, so the exponent is raised to give 1000.
         */
        public TickUnit getLargerTickUnit(TickUnit unit) {
            double x = unit.getSize();
            double log = Math.log(x) / LOG_10_VALUE;
            double higher = Math.ceil(log);
            if (Math.pow(10.0, higher) <= x) {
                higher++;
            }
            return new EngineeringNumberTickUnit(Math.ceil(Math.pow(10.0, higher)));
        }

        public TickUnit getCeilingTickUnit(TickUnit unit) {
            return getCeilingTickUnit(unit.getSize());
        }

        /**
         * Smallest power of ten at or above the size: 350 gives 1000, while anything up to 1, such
         * as 0.05, gives 0.1 or 1 before the ceiling and therefore 1.
         */
        public TickUnit getCeilingTickUnit(double size) {
            double log = Math.log(size) / LOG_10_VALUE;
            double higher = Math.ceil(log);
            return new EngineeringNumberTickUnit(Math.ceil(Math.pow(10.0, higher)));
        }
    }


}
