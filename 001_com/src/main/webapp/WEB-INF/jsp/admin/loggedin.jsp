<%@ page import="com.opensymphony.xwork.ActionContext, com.evbevex.fisheye.web.admin.actions.LoginAction" %><%
LoginAction a = (LoginAction) ActionContext.getContext().getValueStack().findValue("top");
String url = a.getSuccessURL();
response.sendRedirect(url != null && url.startsWith("/") && !url.startsWith("//") ? url : request.getContextPath() + "/admin/sysinfo.do");
%>
