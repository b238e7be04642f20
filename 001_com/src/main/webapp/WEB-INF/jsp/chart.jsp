<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.ChartPageActionParams, com.evbevex.fisheye.web.ChartOption" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<% ChartPageActionParams p = (ChartPageActionParams) request.getAttribute("p");
   String[][] selects = {{"wbtype", "Chart"}, {"wbstack", "Stack"}, {"wbyaxis", "Y axis"}, {"wbauthors", "Authors"}, {"wbextn", "Extensions"}};
   List<List<ChartOption>> opts = Arrays.asList(p.getChartTypeOptions(), p.getStackTypeOptions(), p.getYAxisOptions(), p.getAuthorOptions(), p.getExtnOptions()); %>
<h1>Chart of <%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<p><%= ExpressionUtil.escapeString(p.getWbSpec().getDisplayString()) %></p>
<form method="get" action="<%= request.getContextPath() %>/chart/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>"><input type="hidden" name="wbjump" value="1">
<% for (int i = 0; i < selects.length; i++) { %><%= selects[i][1] %> <select name="<%= selects[i][0] %>"<%= i >= 3 ? " multiple" : "" %>><% for (ChartOption o : opts.get(i)) { %><option value="<%= ExpressionUtil.escapeString(o.getValue()) %>"<%= o.isSelected() ? " selected" : "" %><%= o.isDisabled() ? " disabled" : "" %>><%= ExpressionUtil.escapeString(o.getText()) %></option><% } %></select>
<% } %>From <input name="wbdate1" value="<%= p.getWbSpec().getDate1Str() == null ? "" : p.getWbSpec().getDate1Str() %>" size="10"> To <input name="wbdate2" value="<%= p.getWbSpec().getDate2Str() == null ? "" : p.getWbSpec().getDate2Str() %>" size="10">
<input type="submit" value="Show"></form>
<p><img src="<%= request.getContextPath() %>/chart<%= p.getWbSpec().getUrlCommand() %>/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>?image=1" alt="<%= ExpressionUtil.escapeString(p.getWbSpec().getChartType()) %> chart"></p>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
