<%@ page contentType="text/html; charset=UTF-8" import="com.evbevex.fisheye.web.tags.ExpressionUtil, com.evbevex.fisheye.Path, com.evbevex.fisheye.rep.*, java.util.*" %><%@ page import="com.evbevex.fisheye.web.parameterbeans.QuickSearchActionParams, com.evbevex.fisheye.search.quicksearch2.*" %><%@ include file="/WEB-INF/jsp/include/header.jsp" %>
<%! static String fragments(QuickSearchMatch m) {
    StringBuilder sb = new StringBuilder();
    String[][] kinds = {m.getContentsFormatted(), m.getAddedTextFormatted(), m.getRemovedTextFormatted()};
    String[] names = {"content", "added", "removed"};
    for (int k = 0; k < kinds.length; k++) {
        for (int i = 0; kinds[k] != null && i < kinds[k].length; i++) sb.append("<pre class=\"").append(names[k]).append("\">").append(kinds[k][i]).append("</pre>");
    }
    return sb.toString();
} %>
<% QuickSearchActionParams p = (QuickSearchActionParams) request.getAttribute("p"); QuickSearchResults r = p.getResults(); %>
<h1>Search results in <%= ExpressionUtil.escapeString("/" + p.getFpath().getPath()) %></h1>
<form action="<%= request.getContextPath() %>/qsearch/<%= ExpressionUtil.urlEncode(p.getFpath().getPath()) %>"><input type="text" name="q" value="<%= ExpressionUtil.escapeString(request.getParameter("q")) %>"><input type="submit" value="Search"></form>
<% if (r.isNoResults()) { %><p>No matches.</p><% } else { %><p><%= r.getHitCountText() %></p>
<ol><% for (QuickSearchMatch m : r.getMatches()) { %>
<li class="<%= m.getDocType() %>">
<% if (m.isChangeSet()) { %>Changeset <%= m.getCsidFormatted() %> by <%= m.getAuthorFormatted() %> on <%= m.getDateFormatted() %><pre><%= m.getCommentFormatted() %></pre><% }
   else if (m.isPath() || m.isFileRevision()) { %><%= m.getPathFormatted() %><%= fragments(m) %><% }
   else if (m.isBranch()) { %>Branch <%= m.getBranchFormatted() %><% }
   else if (m.isTag()) { %>Tag <%= m.getTagFormatted() %><% } %>
<% if (m.getHasChildren()) { %><ul><% for (QuickSearchMatch c : m.getChildren()) { %><li><%= c.getPathFormatted() %><%= fragments(c) %></li><% } %></ul><% } %>
</li><% } %></ol><% } %>
<%@ include file="/WEB-INF/jsp/include/footer.jsp" %>
