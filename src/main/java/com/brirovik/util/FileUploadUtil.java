/*
 * Sends one file to a URL as a multipart/form-data POST with a single part named file, streaming
 * the file in 8 KB chunks, and then reads the reply.
 */
package com.brirovik.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件上传
 */
public class FileUploadUtil {

	/**
	 * 描述：以multipart表单上传文件，返回服务器应答的第一行
	 */
	public static String uploadForumPicFile(String url, String filePath, String fileName) throws Exception {
		// The boundary is made unique per call from the current time, so it is unlikely to appear
		// inside the file data.
		String boundary = "----upload" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(filePath);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The closing boundary, with its trailing two dashes, ends the body; it must follow the
		// file bytes and come before the response is read.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		// Only the first line of the reply is returned, or null if the body is empty.
		// getInputStream throws an IOException for error statuses.
		String line = reader.readLine();
		reader.close();
		conn.disconnect();
		return line;
	}
}
