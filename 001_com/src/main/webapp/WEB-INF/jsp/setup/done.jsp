<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html>
<head><title>Setup complete</title></head>
<body>
<h1>Setup complete</h1>
<p>The server is set up.</p>
<% if (Boolean.TRUE.equals(request.getAttribute("crucibleOnly"))) { %>
<p><a href="<%= request.getContextPath() %>/admin/">Administration</a></p>
<% } else { %>
<p><a href="<%= request.getContextPath() %>/">Repositories</a> | <a href="<%= request.getContextPath() %>/admin/">Administration</a></p>
<% } %>
</body>
</html>
