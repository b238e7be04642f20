<%@ page import="com.opensymphony.xwork.ActionContext, com.evbevex.fisheye.web.admin.actions.LoginAction, com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor" %><%
if (session.getAttribute(LoginInterceptor.SESSION_KEY) == null) {
    // no admin logged in yet (LoginAction's default view for a visitor): the password form
    request.getRequestDispatcher("/WEB-INF/jsp/admin/login.jsp").forward(request, response);
    return;
}
LoginAction a = (LoginAction) ActionContext.getContext().getValueStack().findValue("top");
String url = a.getSuccessURL();
response.sendRedirect(url != null && url.startsWith("/") && !url.startsWith("//") ? url : request.getContextPath() + "/admin/sysinfo.do");
%>
