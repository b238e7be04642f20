<%@ page contentType="text/css; charset=UTF-8" %>
body { font-family: sans-serif; font-size: 13px; }
.top { border-bottom: 1px solid #ccc; padding-bottom: 4px; }
.error { color: #c00; }
table { border-collapse: collapse; }
th, td { text-align: left; padding: 2px 8px; vertical-align: top; }
.quicksearch-highlight { background: #ff0; }
.annotate td { padding: 0 8px; } .annotate pre { margin: 0; }
.annotAge0 { background: #fbb; } .annotAge1 { background: #fdb; } .annotAge2 { background: #ffc; } .annotAge3 { background: #dfd; } .annotAge4 { background: #def; } .annotAge5 { background: #eee; }
.annotAuth0 { background: #def; } .annotAuth1 { background: #dfd; } .annotAuth2 { background: #ffc; } .annotAuth3 { background: #fdb; } .annotAuth4 { background: #edf; }
