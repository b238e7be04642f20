package com.atlassian.plugin.servlet;

import com.atlassian.plugin.descriptors.servlet.ServletModuleManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Stand-in for the plugin framework's servlet that serves the enabled plugin servlet modules
 * (com.atlassian.plugin.servlet.ServletModuleContainerServlet): mapped to /plugins/servlet/*, it
 * hands each request to the module whose url-pattern matches the rest of the path, found through
 * the servletModuleManager bean of the web application's Spring context.
 */
public class ServletModuleContainerServlet extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ServletModuleManager manager = getServletModuleManager();
        HttpServlet servlet = manager == null || req.getPathInfo() == null ? null : manager.getServlet(req.getPathInfo(), getServletConfig());
        if (servlet == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        servlet.service(req, resp);
    }

    protected ServletModuleManager getServletModuleManager() {
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        return context == null ? null : context.getBean(ServletModuleManager.class);
    }
}
