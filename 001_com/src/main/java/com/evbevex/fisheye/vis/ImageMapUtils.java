/*
 * Builds HTML image maps and tooltip generators for JFreeChart time charts. beginImageMap and
 * endImageMap wrap the area tags in a map element whose id and name are both set.
 * getImageMapForSubplots cuts the first subplot's data area into 2-pixel vertical strips, and each
 * strip links to the date at its x position. The _old variant walks the rendered chart entities
 * backwards, subplot by subplot, and widens each entity's area to the midpoints between
 * neighbouring points. The tooltip factories add one tooltip series per dataset series in index
 * order, so each list lines up with its series index.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.bucket.CalculatedBucketGraphXY;

import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;
import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;
import org.jfree.chart.labels.CustomXYToolTipGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.util.StringUtils;

public class ImageMapUtils {

    /**
     * Dates are formatted as yyyy-MM-dd with the US locale and numbers with the default
     * NumberFormat; format is the label pattern the generator fills in.
     */
    public static XYToolTipGenerator getXYToolTipGenerator(String format) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return new StandardXYToolTipGenerator(format, dateFormat, NumberFormat.getInstance());
    }

    /**
     * Tooltip lists are added in series index order, because CustomXYToolTipGenerator finds a
     * series' tooltips by its position in the order they were added.
     */
    public static XYToolTipGenerator getXYToolTipGeneratorRevcount(CalculatedBucketGraphXY graph) {
        CustomXYToolTipGenerator result = new CustomXYToolTipGenerator();
        CategoryTableXYDataset data = graph.getRevcountForStack();

        for (int i = 0; i < data.getSeriesCount(); i++) {
            Comparable key = data.getSeriesKey(i);
            result.addToolTipSeries(graph.getRevcountTooltips(key));
        }

        return result;
    }

    /**
     * Works like the revision-count variant, but the tooltip lists are keyed by the series of the
     * line-count collection.
     */
    public static XYToolTipGenerator getXYToolTipGeneratorLinecount(CalculatedBucketGraphXY graph) {
        CustomXYToolTipGenerator result = new CustomXYToolTipGenerator();
        XYSeriesCollection data = graph.getLinecountCollection();

        for (int i = 0; i < data.getSeriesCount(); i++) {
            Comparable key = data.getSeries(i).getKey();
            result.addToolTipSeries(graph.getLinecountTooltips(key));
        }

        return result;
    }
    
    /**
     * Uses JFreeChart's standard tooltip and URL fragment generators to build the date-strip map.
     */
    public static String getImageMapForSubplots(String name, CalculatedBucketGraphXY graphs) {
        return getImageMapForSubplots(name, graphs, new StandardToolTipTagFragmentGenerator(),
                new StandardURLTagFragmentGenerator());
    }

    public static String getImageMapForSubplots_old(String name, ChartRenderingInfo info) {
        return getImageMapForSubplots_old(name, info, new StandardToolTipTagFragmentGenerator(),
                new StandardURLTagFragmentGenerator());
    }

    public static String getImageMapForSubplots_old(String name, ChartRenderingInfo info,
                                                    ToolTipTagFragmentGenerator toolTipTagFragmentGenerator,
                                                    URLTagFragmentGenerator urlTagFragmentGenerator) {
        StringBuffer sb = beginImageMap(name);

        // fetch data about chart
        EntityCollection entities = info.getEntityCollection();
        // generate image map content
        if (entities != null) {
            // Entities are processed from last to first, starting with the last subplot;
            // subPlotIndex counts down each time a subplot's first item is reached, and the loop
            // stops when it goes below zero.
            int count = entities.getEntityCount();
            int subPlotCount = info.getPlotInfo().getSubplotCount();
            int subPlotIndex = subPlotCount - 1;
            XYItemEntity nextEntity = null;
            for (int i = count - 1; i >= 0 && subPlotIndex >= 0; i--) {
                // Every entity is cast to XYItemEntity, so any other kind of entity in the
                // collection causes a ClassCastException.
                XYItemEntity entity = (XYItemEntity) entities.getEntity(i);

                // Start writing map from last entity
                if (entity.getToolTipText() != null || entity.getURLText() != null) {

                    // The entity before this one is used as its left neighbour only when the item
                    // index is above 0; item 0 is the first point of its series and has nothing to
                    // its left.
                    ChartEntity prevEntity = entity.getItem() > 0 ? entities.getEntity(i - 1) : null;

                    // get the area tag
                    String area = getAreaTagSnappedToClosestX(subPlotIndex, prevEntity, entity, nextEntity,
                            info, toolTipTagFragmentGenerator, urlTagFragmentGenerator);
                    if (area.length() > 0) {
                        sb.append(area);
                        sb.append(StringUtils.getLineSeparator());
                    }
                    // Remembered as the right neighbour of the next entity processed, which is the
                    // one to its left.
                    nextEntity = entity;

                    // first element of the current subPlot reached, continue with the previous subPlot
                    if (prevEntity == null) {
                        // Item 0 ends this subplot's run, so the loop moves to the previous
                        // subplot and clears the right neighbour, letting that subplot's last
                        // point extend to the right edge of the data area.
                        subPlotIndex--;
                        nextEntity = null;
                    }
                }
            }
        }

        // finish off map
        return endImageMap(sb);
    }

    public static String getImageMapForSubplots(String name, CalculatedBucketGraphXY graphs,
                                                ToolTipTagFragmentGenerator toolTipTagFragmentGenerator,
                                                URLTagFragmentGenerator urlTagFragmentGenerator) {
        // The strips are 2 pixels wide. The x range is the first subplot's data area rounded
        // outward to whole pixels, and y covers the whole plot area, so each strip spans every
        // subplot.
        int rectWidth = 2;
        ChartRenderingInfo info = graphs.getChartRenderingInfo();
        int minX = (int) Math.floor(info.getPlotInfo().getSubplotInfo(0).getDataArea().getMinX());
        int maxX = (int) Math.ceil(info.getPlotInfo().getSubplotInfo(0).getDataArea().getMaxX());
        long minDate = graphs.getStartDate().getTime();
        long maxDate = graphs.getEndDate().getTime();
        StringBuffer sb = beginImageMap(name);
        int y1 = (int) info.getPlotInfo().getPlotArea().getMinY();
        int y2 = (int) info.getPlotInfo().getPlotArea().getMaxY();
        for (int x = minX; x < maxX; x += rectWidth) {
            // Maps x linearly onto the graph's date range. For example, with minX 100, maxX 300
            // and x 150 the ratio is 0.25, so the date lies a quarter of the way from the start
            // date to the end date, in rounded milliseconds. If maxX is not above minX, the loop
            // does not run.
            double ratio = (double) (x - minX) / (double) (maxX - minX);
            long date = Math.round(minDate + ((maxDate - minDate) * ratio));
            sb.append(getImageMapElement(x, y1, y2, date, rectWidth));
            sb.append(StringUtils.getLineSeparator());
        }

        // finish off map
        return endImageMap(sb);
    }

    private static String endImageMap(StringBuffer sb) {
        sb.append("</map>");
        return sb.toString();
    }

    private static StringBuffer beginImageMap(String name) {
        // start a new StringBuffer containing the image map
        StringBuffer sb = new StringBuffer();
        sb.append("<map id=\"").append(name).append("\" ")
                .append("name=\"").append(name).append("\">");
        sb.append(StringUtils.getLineSeparator());
        return sb;
    }

    /**
     * Returns an HTML area element for a chart entity. We want to be as
     * generous as possible about snapping to the closest x values. In the
     * below ASCII art we wish for the area #a to extend from 1 to 2-3=B
     * <p/>
     * 1      2      3        //[Lines] or |[tics] = data points
     * |      |      |        //S=start
     * <-#a-><-#b-><-#c->     //#=area
     * B=boundary             //F=end
     * <p/>
     * This way a click anywhere over the graph will correspond to a data
     * location.
     */
    private static String getAreaTagSnappedToClosestX(int subPlotIndex, ChartEntity prevEntity, XYItemEntity entity,
                                                      XYItemEntity nextEntity, ChartRenderingInfo info,
                                                      ToolTipTagFragmentGenerator toolTipTagFragmentGenerator,
                                                      URLTagFragmentGenerator urlTagFragmentGenerator) {
        StringBuffer tag = new StringBuffer();

        // Empty strings count as absent, so an area is built only for an entity with real tooltip
        // or URL text.
        boolean hasURL = entity.getURLText() != null && !entity.getURLText().equals("");
        boolean hasToolTip = entity.getToolTipText() != null && !entity.getToolTipText().equals("");

        // An entity whose area is not a rectangle, or that has neither tooltip nor URL, yields an
        // empty string, which the caller does not append.
        if ((entity.getArea() instanceof Rectangle2D) && (hasURL || hasToolTip)) {
            Rectangle2D shape = (Rectangle2D) entity.getArea();
            // A negative subplot index falls back to the rendering info of the whole plot.
            PlotRenderingInfo plotinfo = subPlotIndex >= 0 ? info.getPlotInfo().getSubplotInfo(subPlotIndex) : info.getPlotInfo();
            int x1, x2;
            // Each edge is moved halfway towards the neighbouring point, so adjacent areas meet at
            // the midpoint. For example, points at x 100 and 140 share an edge at 120 (140 - 20 on
            // one side, 100 + 20 on the other).
            if (prevEntity != null && nextEntity != null) {
                Rectangle2D prevShape = (Rectangle2D) prevEntity.getArea();
                Rectangle2D nextShape = (Rectangle2D) nextEntity.getArea();
                x1 = (int) shape.getX() - calculateHalfDistanceTo(prevShape,
                        shape);
                x2 = (int) shape.getX() + calculateHalfDistanceTo(shape, nextShape);
            }
            else if (prevEntity != null) {
                // The last point of a subplot has no right neighbour, so its area extends to the
                // right edge of the data area.
                Rectangle2D prevShape = (Rectangle2D) prevEntity.getArea();
                x2 = (int) plotinfo.getDataArea().getX()
                        + (int) plotinfo.getDataArea().getWidth();
                x1 = (int) shape.getX() - calculateHalfDistanceTo(prevShape, shape);
            }
            else if (nextEntity != null) {
                // The first point of a subplot has no left neighbour, so its area starts at the
                // left edge of the data area.
                Rectangle2D nextShape = (Rectangle2D) nextEntity.getArea();
                x2 = (int) shape.getX() + calculateHalfDistanceTo(shape, nextShape);
                x1 = (int) plotinfo.getDataArea().getX();
            }
            else {
                // An isolated point spans the whole width of the data area.
                x1 = (int) plotinfo.getDataArea().getX();
                x2 = (int) plotinfo.getDataArea().getX()
                        + (int) plotinfo.getDataArea().getWidth();
            }
            // Vertically, the area covers the full plot area of the chosen subplot, not just the
            // height of the entity.
            int y1 = (int) plotinfo.getPlotArea().getY();
            int y2 = y1 + (int) plotinfo.getPlotArea().getHeight();
            String coords = x1 + "," + y1 + "," + x2 + "," + y2;
            tag.append("<area shape=\"").append(entity.getShapeType())
                        .append("\" coords=\"").append(coords).append("\"");
            if (hasToolTip) {
                tag.append(toolTipTagFragmentGenerator.generateToolTipFragment(
                        entity.getToolTipText()));
            }
            if (hasURL) {
                tag.append(urlTagFragmentGenerator.generateURLFragment(
                        entity.getURLText()));
            }
            // When there is no tooltip, an empty alt attribute is added to the area tag.
            if (!hasToolTip) {
                tag.append(" alt=\"\"");
            }
            tag.append("/>");
        }
        return tag.toString();
    }

    /**
     * Rounds the two positions away from each other before halving with integer division; for
     * example, from 100.4 to 140.6 gives (141 - 100) / 2 = 20.
     */
    private static int calculateHalfDistanceTo(Rectangle2D fromShape,
                                               Rectangle2D toShape) {
        return ((int) Math.ceil(toShape.getX()) - (int) Math
                .floor(fromShape.getX())) / 2;
    }

    /**
     * Builds a rectangular area, width pixels wide and spanning y1 to y2, whose href sets todate
     * to the given date in milliseconds.
     */
    private static String getImageMapElement(int x, int y1, int y2, long date, int width) {

        StringBuffer tag = new StringBuffer();

        int x1 = x;
        int x2 = x + width;

        String coords = x1 + "," + y1 + "," + x2 + "," + y2;
        tag.append("<area shape=\"").append("rect").append("\" coords=\"").append(coords).append("\"");
        tag.append(" href=\"?todate=" + date + "\"");
        tag.append("/>");
        return tag.toString();
    }
}
