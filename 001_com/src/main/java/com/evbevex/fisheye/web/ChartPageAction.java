/*
 * Serves both the chart page and its image. The wayback spec comes from the request parameters
 * when the form sent "wbjump", otherwise from the path, and falls back to a default spec. It is
 * stored in mWB. A request with an "image" parameter gets only the PNG written by drawChart. Any
 * other request gets the parameter bean filled with the path, repository explorer and dropdown
 * choices, then forwarded to chart.jsp. Both branches return null.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.bucket.CalculatedBucketGraphPie;
import com.evbevex.fisheye.bucket.CalculatedBucketGraphXY;
import com.evbevex.fisheye.bucket.ParameterSetRetrieve;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.vis.LineCountChart;
import com.evbevex.fisheye.vis.LineCountChartArea;
import com.evbevex.fisheye.vis.LineCountChartLine;
import com.evbevex.fisheye.vis.LineCountChartPie;
import com.evbevex.fisheye.vis.LineCountChartUtils;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ChartPageActionParams;
import com.evbevex.fisheye.web.util.ParamUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartUtilities;

/**
 * The chart page of a directory: the chart settings from the path's command ("~charttype=...")
 * or the form, with the dropdowns to change them, and the chart image they ask for.
 */
public class ChartPageAction extends BaseAction {

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        ChartPageActionParams params = new ChartPageActionParams(baseParams);
        req.setAttribute("p", params);
        // "wbjump" marks a form submission whose settings arrive as request parameters rather than
        // in the path's command.
        WaybackSpecChart wb = req.getParameter("wbjump") != null ? WaybackSpecChart.fromRequest(req)
                : WaybackSpecChart.fromPathInfo(getPathInfo());
        // Neither source gave a spec, so default settings are used and later calls never see null.
        if (wb == null) wb = new WaybackSpecChart();
        // Set before either branch, so the image request and the page both work from this spec.
        mWB = wb;
        // The response body is the image itself, so nothing is forwarded afterwards.
        if (req.getParameter("image") != null) {
            drawChart(wb);
            return null;
        }
        params.setWbSpec(wb);
        params.setPath(getPathInfo().getLocalPath());
        params.setFpath(getPathInfo().getFullPath());
        params.setRepository(new FisheyeRepositoryExplorer(getPathInfo().getEngine(), getPathInfo().getLocalPath(), wb, getUserPreferences()));
        // The chart dropdowns are set up first. The wayback dropdowns are then given the bean's
        // branch and author lists to fill.
        params.setupChartDropdowns(getPathInfo().getLocalPath(), getPathInfo().getEngine());
        setupWaybackDropdowns(params.getAvailableBranches(), params.getAvailableAuthors());
        req.getRequestDispatcher("/WEB-INF/jsp/chart.jsp").forward(req, getResponse());
        return null;
    }

    /**
     * Writes the chart the settings ask for as a PNG: a pie at the end date (or now), else an area
     * or line chart between the dates.
     */
    private void drawChart(WaybackSpecChart wb) throws IOException, DbException {
        Path lpath = getPathInfo().getLocalPath();
        BucketGraph graph = getPathInfo().getEngine().getBucketGraph();
        // The query covers the local path, its branch constraint, and the spec's extensions,
        // authors and breakdown option.
        ParameterSetRetrieve params = new ParameterSetRetrieve(lpath, getBranchConstraint(lpath), wb.getExtns(), wb.getAuthors(), wb.getBreakdownOption());
        // The image size comes from the request, defaulting to 600 by 400 pixels.
        Dimension d = ParamUtils.getDimension(getRequest(), 600, 400);
        Date date1 = wb.getParamValue(WaybackSpecChart.Params.DATE1);
        Date date2 = wb.getParamValue(WaybackSpecChart.Params.DATE2);
        BufferedImage image;
        if (wb.isPie()) {
            // A pie is a snapshot at one moment: the end date, or the current time when no end
            // date is set. The start date is not used.
            CalculatedBucketGraphPie pie = graph.getPieData(params, date2 == null ? new Date() : date2, wb.getRenameRules(), wb.getMaxItems());
            image = new LineCountChartPie().renderPathHistoryImage(pie, d.width, d.height, false);
        } else {
            // The image width is passed to the series query along with both dates and the change
            // flag.
            CalculatedBucketGraphXY graphs = graph.getXYSeries(params, d.width, date1, date2, false, wb.getRenameRules(), wb.getMaxItems(), wb.isChange());
            LineCountChart chart = wb.isArea() ? new LineCountChartArea() : new LineCountChartLine();
            image = chart.renderPathHistoryImage(graphs, d.width, d.height, null, AppConfig.getUserTimeZone(getRequest()), false, wb.getYAxisType());
        }
        // The content type is set before the PNG bytes go to the output stream.
        getResponse().setContentType(LineCountChartUtils.getImageContentType());
        ChartUtilities.writeBufferedImageAsPNG(getResponse().getOutputStream(), image);
    }
}
