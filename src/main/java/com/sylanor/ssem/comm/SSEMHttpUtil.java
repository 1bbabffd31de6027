/*
 * Performs a blocking HTTP request with HttpURLConnection and packs the status code, response
 * headers and body text into a JSONObject. The public send opens the connection, applies setSSL to
 * https URLs, delegates to the private send and disconnects in a finally block. The private send
 * chooses the verb from body and method, copies the caller's headers and writes the body. It then
 * reads the success or error stream, unwraps gzip or deflate encoding and copies the redirect
 * Location, since redirects are not followed.
 */
package com.sylanor.ssem.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SSEMHttpUtil {
	/**
	 * Returns an object with BODY, STATUS_CODE and HEADER. headers must be non-null because its keys
	 * are iterated. The connection is always disconnected once the response has been read.
	 */
	public static JSONObject send(String url, String method, JSONObject headers, String body) throws Exception {
		HttpURLConnection connection = null;
		try {
			// setFollowRedirects is static, so it turns off automatic redirects for every
			// HttpURLConnection in the process and 3xx responses come back as they are.
			HttpsURLConnection.setFollowRedirects(false);
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (url.startsWith("https:")) {
				SSEMHttpUtil.setSSL((HttpsURLConnection) connection);
			}
			return SSEMHttpUtil.send(connection, method, headers, body);
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception E) {
					
				}
			}
		}
	}
	
	/**
	 * Installs the Apache browser-compatible hostname verifier and the platform's default SSL
	 * socket factory on the connection.
	 */
	private static void setSSL(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
		connection.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		connection.setSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
	}
	
	
	private static JSONObject send(HttpURLConnection connection, String method, JSONObject headers, String body) throws Exception {
		
		InputStream in = null;
		DataOutputStream out = null;
		
		try {
			ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
			boolean isPost = false;
			JSONObject result = new JSONObject();
			
			// A non-null body makes POST the default and is the only thing that causes a body to be
			// written. An explicit method overrides the verb but not that.
			isPost = body != null;
			
			String requestMethod = "GET";
			if (isPost) {
				requestMethod = "POST";
			}
			
			if (method != null) {
				requestMethod = method;
			}
			
			try {
				connection.setRequestMethod(requestMethod);
				connection.setDoInput(true);
				// Only the exact string "GET" turns output off; any other verb enables output,
				// even when there is no body.
				if ("GET".equals(requestMethod)) {
					connection.setDoOutput(false);
				} else {
					connection.setDoOutput(true);
				}
				connection.setUseCaches(true);
				
				Iterator<String> headerNames = headers.keys();
				
				String name;
				
				SSEMLogger.print("==================================================");
				while (headerNames.hasNext()) {
					name = headerNames.next();
					// A Content-Length header of "0" is skipped; every other entry is copied.
					if ("Content-Length".equals(name) && "0".equals(JSON.getString(headers, name))) {
						continue;
					}
					SSEMLogger.print("set Header :: " + name + " :: " + JSON.getString(headers, name));
					connection.setRequestProperty(name, JSON.getString(headers, name));
				}
				// Set after the loop, so it replaces any Connection header passed in headers.
				connection.setRequestProperty("Connection", "close");
				
				SSEMLogger.print("==================================================");
				
				connection.connect();
				
				
				
				// A failure while writing the body is only printed, and the code still goes on to
				// read the response code.
				if (isPost) {
					try {
						
						SSEMLogger.print("param :: " + body );
						out = new DataOutputStream(connection.getOutputStream());
						out.write(body.getBytes());
					} catch (Exception E) {
						E.printStackTrace();
					} finally {
						try {
							out.flush();
						} catch (Exception E) {
							E.printStackTrace();
						}

						try {
							out.close();
						} catch (Exception E) {
							E.printStackTrace();
						}
					}
				}
				int statusCode = connection.getResponseCode();

				// Headers
				System.out.println(connection.getURL().toString() + " :: Status :: " + statusCode);
				JSONObject responseHeaders = new JSONObject();
				for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
					List<String> values = entry.getValue();
					// A header with one value is stored as a string, and one with several values
					// is stored as an array; for example, two Set-Cookie lines become a
					// two-element array.
					if (values.size() == 1) {
						JSON.setString(responseHeaders, entry.getKey(), values.get(0));
					} else {
						JSONArray array = new JSONArray();
						for (String value : values) {
							array.put(value);
						}
						JSON.setArray(responseHeaders, entry.getKey(), array);
					}
				}
				// Headers
				
				if (statusCode / 100 == 2) in = connection.getInputStream();
				else in = connection.getErrorStream();
				

				// Under 400 and not 2xx there is no error stream, and so no body to decode.
				if (in != null && connection.getHeaderField("Content-Encoding") != null && connection.getHeaderField("Content-Encoding").indexOf("gzip") > -1) {
					in = new GZIPInputStream(in) ;
				} else if (in != null && connection.getHeaderField("Content-Encoding") != null && connection.getHeaderField("Content-Encoding").indexOf("deflate") > -1) {
					// HTTP's deflate is zlib-wrapped, which Inflater's default expects.
					in = new InflaterInputStream(in, new Inflater());
				}
				
				
				// Copies the stream in 1 KB chunks until read returns -1 at end of stream.
				byte[] buf = new byte[1024];
				int len = 0;
				if (in != null)
					while ((len = in.read(buf)) > 0) {
						responseBody.write(buf, 0, len);
					}
				// Only 301, 302 and 303 are handled here; other 3xx codes such as 307 get no extra
				// Location entry. The value found replaces the one already copied from the header
				// map with a single string.
				if (statusCode == 302 || statusCode == 301 || statusCode == 303) {
					String location = connection.getHeaderField("Location");
					if (location != null) {
						JSON.setString(responseHeaders, "Location", location);
					}
					if (location == null) {
						location = connection.getHeaderField("location");
						if (location != null) {
							JSON.setString(responseHeaders, "location", location);
						}
					}
				}
			
				
				
				// The body bytes are decoded with the platform default charset.
				result.put("BODY", new String(responseBody.toByteArray()));
				result.put("STATUS_CODE", statusCode);
				result.put("HEADER", responseHeaders);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception E) {
					}
				}

				if (out != null) {
					try {
						out.close();
					} catch (Exception E) {
					}
				}
			}
			return result;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception E) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception E) {
				}
			}
		}
	}
}
