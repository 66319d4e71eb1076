<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>出错了</title>
</head>
<body style="margin:0;padding:48px 24px;text-align:center;color:#333;font-family:sans-serif">
<p>#{error}</p>
</body>
</html>
