<%@ page contentType="text/css; charset=UTF-8" %>
body { font-family: sans-serif; font-size: 13px; }
.top { border-bottom: 1px solid #ccc; padding-bottom: 4px; }
.error { color: #c00; }
table { border-collapse: collapse; }
th, td { text-align: left; padding: 2px 8px; vertical-align: top; }
.quicksearch-highlight { background: #ff0; }
