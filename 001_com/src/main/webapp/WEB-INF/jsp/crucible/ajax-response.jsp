<%@ page contentType="application/json; charset=UTF-8" %><%@ taglib prefix="ww" uri="/webwork" %>{"worked": <ww:property value="worked"/>, "errorMsg": "<ww:property value="errorMsg"/>"}
