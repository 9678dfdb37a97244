<%@page contentType="text/html" pageEncoding="UTF-8" import="ObsaLin.Core.*"%>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>ObsaLin</title>
<script>
var popuplayer = {
    showHtml: function (html) { document.getElementById('answer').innerHTML = html; },
    showError: function (html) { document.getElementById('answer').innerHTML = '<b style="color:red">' + html + '</b>'; }
};
</script>
</head>
<body>
<form method="post">
    <label>姓名 <input name="name"></label>
    <button>提交</button>
</form>
<div id="answer"></div>
<%
HttpRequestHelper req = new HttpRequestHelper(pageContext).request();
if (req.has("name")) {
    try {
        new Validated(req).isNotEmpty("name");
        PoPupHelper.adapter(out).showHtml("你好，" + req.get("name").replace("&", "&amp;").replace("<", "&lt;"));
    } catch (Exception ex) {
        PoPupHelper.adapter(out).showError("错误码：" + ex.getMessage());
    }
}
%>
</body>
</html>
