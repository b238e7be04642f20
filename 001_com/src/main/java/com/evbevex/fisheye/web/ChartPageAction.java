package com.evbevex.fisheye.web;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ChartPageActionParams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The chart page of a directory: the chart settings from the path's command ("~charttype=...")
 * or the form, with the dropdowns to change them.
 */
public class ChartPageAction extends BaseAction {

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        ChartPageActionParams params = new ChartPageActionParams(baseParams);
        req.setAttribute("p", params);
        WaybackSpecChart wb = req.getParameter("wbjump") != null ? WaybackSpecChart.fromRequest(req)
                : WaybackSpecChart.fromPathInfo(getPathInfo());
        if (wb == null) wb = new WaybackSpecChart();
        mWB = wb;
        params.setWbSpec(wb);
        params.setPath(getPathInfo().getLocalPath());
        params.setFpath(getPathInfo().getFullPath());
        params.setRepository(new FisheyeRepositoryExplorer(getPathInfo().getEngine(), getPathInfo().getLocalPath(), wb, getUserPreferences()));
        params.setupChartDropdowns(getPathInfo().getLocalPath(), getPathInfo().getEngine());
        setupWaybackDropdowns(params.getAvailableBranches(), params.getAvailableAuthors());
        req.getRequestDispatcher("/WEB-INF/jsp/chart.jsp").forward(req, getResponse());
        return null;
    }
}
