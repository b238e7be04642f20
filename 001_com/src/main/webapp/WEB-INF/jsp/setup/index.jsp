<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %><%!
    private static String attr(HttpServletRequest req, String name) {
        Object v = req.getAttribute(name);
        return v == null ? "" : StringEscapeUtils.escapeHtml(v.toString());
    }
%><!DOCTYPE html>
<html>
<head><title>Setup</title></head>
<body>
<h1>Setup</h1>
<form method="post" action="<%= request.getContextPath() %>/setup">
    <input type="hidden" name="passedfirst" value="<%= request.getAttribute("passedfirst") != null ? "true" : "false" %>"/>
<% if (request.getAttribute("showpasswords") != null) { %>
    <h2>Administrator password</h2>
    <p class="error"><%= attr(request, "pwerr") %></p>
    <p><label>Password <input type="password" name="password"/></label></p>
    <p><label>Confirm password <input type="password" name="password2"/></label></p>
<% } else { %>
    <h2>Administrator password</h2>
    <p class="error"><%= attr(request, "autherr") %></p>
    <p><label>Password <input type="password" name="adminPassword"/></label></p>
<% } %>
<% if (request.getAttribute("feMissing") != null) { %><p>No valid FishEye license was found.</p><% } %>
<% if (request.getAttribute("feTerminated") != null) { %><p>The FishEye license has expired.</p><% } %>
<% if (request.getAttribute("showfelic") != null) { %>
    <h2>FishEye license</h2>
    <p class="error"><%= attr(request, "feerr") %></p>
    <p><textarea name="felicense" rows="8" cols="70"><%= attr(request, "felicense") %></textarea></p>
<% } %>
<% if (request.getAttribute("cruMissing") != null) { %><p>No valid Crucible license was found.</p><% } %>
<% if (request.getAttribute("cruTerminated") != null) { %><p>The Crucible license has expired.</p><% } %>
<% if (request.getAttribute("showcrulic") != null) { %>
    <h2>Crucible license</h2>
    <p class="error"><%= attr(request, "cruerr") %></p>
    <p><textarea name="crulicense" rows="8" cols="70"><%= attr(request, "crulicense") %></textarea></p>
<% } %>
    <p><input type="submit" value="Next"/></p>
</form>
</body>
</html>
