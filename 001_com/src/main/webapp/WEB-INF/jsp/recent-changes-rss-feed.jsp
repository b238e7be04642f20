<%@ page contentType="application/rss+xml; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.rep.*, com.evbevex.fisheye.web.parameterbeans.ChangelogServletParams, com.evbevex.fisheye.AppConfig, java.util.*, java.text.SimpleDateFormat" %><%
ChangelogServletParams p = (ChangelogServletParams) request.getAttribute("p");
SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
%><?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
<channel>
<title><%= ExpressionUtil.escapeString("Changes in /" + p.getFpath().getPath()) %></title>
<link><%= ExpressionUtil.escapeString(base + "/changelog/" + ExpressionUtil.urlEncode(p.getFpath().getPath())) %></link>
<description><%= ExpressionUtil.escapeString("Recent changes in /" + p.getFpath().getPath()) %></description>
<% for (ChangeSet cs : p.getChanges()) { %>
<item>
<title><%= ExpressionUtil.escapeString(cs.getAuthor() + ": " + (cs.getComment() == null ? "" : cs.getComment().split("\n")[0])) %></title>
<link><%= ExpressionUtil.escapeString(base + "/changelog/" + ExpressionUtil.urlEncode(p.getFpath().getComponent(0)) + "/?cs=" + ExpressionUtil.urlEncode(cs.getId())) %></link>
<guid isPermaLink="false"><%= ExpressionUtil.escapeString(p.getFpath().getComponent(0) + ":" + cs.getId()) %></guid>
<author><%= ExpressionUtil.escapeString(cs.getAuthor()) %></author>
<pubDate><%= rfc822.format(cs.getDateValue()) %></pubDate>
<description><%= ExpressionUtil.escapeString(cs.getComment()) %></description>
</item>
<% } %>
</channel>
</rss>
