<%@ page contentType="application/json; charset=UTF-8" import="org.json.JSONObject" %><%
JSONObject o = new JSONObject();
o.put("worked", false);
o.put("loginRequired", true);
o.put("errorMsg", request.getAttribute("errormsg") == null ? "login required" : request.getAttribute("errormsg"));
out.print(o.toString());
%>
