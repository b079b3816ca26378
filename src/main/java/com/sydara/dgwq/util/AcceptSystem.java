/*
 * AcceptSystem is stateless: the sign depends only on the input string and comes from
 * PublicSystem.getMD5Str.
 */
package com.sydara.dgwq.util;

/**
 * 请求校验串：把 ToolSystem.GetSN 拼好的字符串变成 sign 参数。Local and fast, because adapters call it
 * from getView.
 */
public class AcceptSystem {

	//加密校验串：UTF-8 字节的 MD5（32位小写十六进制）
	public String getJMStr(String str) {
		return PublicSystem.getMD5Str(str);
	}
}
