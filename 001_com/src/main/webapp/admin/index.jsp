<%-- the admin pages start at the system info page (behind the admin login) --%><% response.sendRedirect(request.getContextPath() + "/admin/sysinfo.do"); %>
