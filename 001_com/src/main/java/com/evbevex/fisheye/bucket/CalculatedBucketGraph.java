package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.util.MultiMap;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartRenderingInfo;

/**
 * Base class for calculated bucket graphs. Holds multi-maps of tooltips for the revcount and linecount
 * graphs, keyed by series, e.g. the number of revs in a period, or the date associated with a calculated point.
 */
public abstract class CalculatedBucketGraph {

    /**
     * SimpleDateFormat is not thread-safe; each graph instance has its own.
     */
    protected SimpleDateFormat tooltipDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private MultiMap<Comparable,String> rcTooltips = new MultiMap<Comparable, String>();
    private MultiMap<Comparable,String> lcTooltips = new MultiMap<Comparable, String>();

    private ChartRenderingInfo chartRenderingInfo;

    /* Add tips for revcount graph */
    public void addRevcountTooltip(Period period, int value, String key) {
        // Produces "value   period   key", for example "12   <period text>   alice" for value 12
        // and key "alice".
        rcTooltips.add(key, value + "   " + period.getStringTT(tooltipDateFormat) + "   " + key);
    }

    /* Linecount */
    public void addLinecountTooltip(Period period, int value, String description, String key) {
        // Linecount tips show the period's end date as yyyy-MM-dd, followed by the key and then
        // the description.
        lcTooltips.add(key, value + "   " + tooltipDateFormat.format(period.getEndDate()) + "   " + key + "   " + description);
    }


    public ChartRenderingInfo getChartRenderingInfo() {
        return chartRenderingInfo;
    }

    public void setChartRenderingInfo(ChartRenderingInfo chartRenderingInfo) {
        this.chartRenderingInfo = chartRenderingInfo;
    }

    public List getRevcountTooltips(Comparable key) {
        return rcTooltips.get(key);
    }

    public List getLinecountTooltips(Comparable key) {
        return lcTooltips.get(key);
    }

    public abstract boolean noGraphData();

    //Need this mapping to translate from __NO_AUTHOR__ to No author
    private static final Map<String, String> labelMap = new HashMap<String, String>();

    static {
        labelMap.put("__NO_EXTENSION__", "None");
        labelMap.put("__NO_AUTHOR__", "No author");
    }

    /**
     * Format a label to the human readable counterpart, i.e. __NO_AUTHOR__ becomes "No author"
     * @param label label to format
     * @return formatted label.
     */
    protected String formatLabel(String label) {
        // Labels with no mapping are returned unchanged.
        return labelMap.containsKey(label) ? labelMap.get(label) : label;
    }

}
