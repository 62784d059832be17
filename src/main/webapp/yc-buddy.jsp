<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
         import="ai.brivetix.context.BriveTixContextServlet, ai.brivetix.security.CsrfUtil" %>
<%!
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
%>
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <meta name="csrf-token" content="<%= escape(CsrfUtil.ensureToken(request)) %>">
    <title>AI assistant</title>
</head>
<body>
<h1>AI assistant</h1>
<p>Context: <span id="ctx-type"><%= escape(request.getParameter("ctxType")) %></span>
    (<span id="ctx-id"><%= escape(request.getParameter("ctxId")) %></span>)</p>
<pre id="stacktrace"><%= escape(BriveTixContextServlet.getApplogStacktrace(request)) %></pre>
</body>
</html>
