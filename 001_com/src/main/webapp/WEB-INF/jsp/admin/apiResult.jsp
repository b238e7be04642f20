<%@ page import="com.opensymphony.xwork.ActionContext, com.evbevex.fisheye.web.admin.api.BaseRepositoryAction" %><%
BaseRepositoryAction a = (BaseRepositoryAction) ActionContext.getContext().getValueStack().findValue("top");
response.setContentType(a.getContentType() + "; charset=UTF-8");
out.clear();
out.print(a.getResultBody());
%>
