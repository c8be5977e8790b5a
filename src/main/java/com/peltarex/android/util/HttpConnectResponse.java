/*
 * Sends one GET request to a URL and returns its HTTP status code, or -1 if anything throws;
 * connecting and reading each time out after 10 seconds.
 */
package com.peltarex.android.util;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检测服务器是否可以访问
 */
public class HttpConnectResponse {

	/** 连接及读取超时（毫秒） */
	private static final int TIMEOUT = 10000;

	/**
	 * 以GET方式请求该地址，返回HTTP状态码；连接失败时返回-1
	 */
	public static int HttpIsAlive(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			return conn.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (conn != null) {
				// Runs after either return.
				conn.disconnect();
			}
		}
	}
}
