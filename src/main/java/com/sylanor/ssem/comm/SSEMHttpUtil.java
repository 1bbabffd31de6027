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
	 * Returns an object with BODY, STATUS_CODE and HEADER. H must be non-null because its keys are
	 * iterated. The connection is always disconnected once the response has been read.
	 */
	public static JSONObject send(String UL, String method, JSONObject H, String p) throws Exception {
		HttpURLConnection UC = null;
		try {
			URL URL = new URL(UL);
			// This is a static, process-wide setting, so 3xx responses come back to the caller
			// instead of being followed.
			HttpsURLConnection.setFollowRedirects(false);
			UC = (HttpURLConnection) URL.openConnection();
			// The cast to HttpsURLConnection holds only for https URLs, hence the check.
			if (UL.startsWith("https:")) {
				SSEMHttpUtil.setSSL((HttpsURLConnection) UC);
			}
			return SSEMHttpUtil.send(UC, method, H, p);
		} finally {
			if (UC != null) {
				try {
					UC.disconnect();
				} catch (Exception E) {
					
				}
			}
		}
	}
	
	private static void setSSL(HttpsURLConnection HU) throws NoSuchAlgorithmException, KeyManagementException {
		HU.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		HU.setSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
	}
	
	
	private static JSONObject send(HttpURLConnection UC, String method, JSONObject H, String p) throws Exception {
		
		InputStream IS = null;
		DataOutputStream DO = null;
		
		try {
			ByteArrayOutputStream reader = new ByteArrayOutputStream();
			boolean _isPost = false;
			JSONObject RCL = new JSONObject();
			
			// A non-null p makes POST the default and is the only thing that causes a body to be
			// written. An explicit method overrides the verb but not that.
			_isPost = p != null;
			
			String tmpMethod = "GET";
			if (_isPost) {
				tmpMethod = "POST";
			}
			
			if (method != null) {
				tmpMethod = method;
			}
			
			try {
				UC.setRequestMethod(tmpMethod);
				UC.setDoInput(true);
				if ("GET".equals(tmpMethod)) {
					UC.setDoOutput(false);
				} else {
					UC.setDoOutput(true);
				}
				UC.setUseCaches(true);
				
				Iterator<String> basicCookiesIter = H.keys();
				
				String name;
				
				SSEMLogger.print("==================================================");
				while (basicCookiesIter.hasNext()) {
					name = (String) basicCookiesIter.next();
					// A "Content-Length" of "0" is skipped rather than sent.
					if ("Content-Length".equals(name) && "0".equals(JSON.getString(H, name))) {
						continue;
					}
					SSEMLogger.print("set Header :: " + name + " :: " + JSON.getString(H, name));
					UC.setRequestProperty(name, JSON.getString(H, name));
				}
				// Set after the caller's headers so that it replaces any Connection value they
				// passed.
				UC.setRequestProperty("Connection", "close");
				
				SSEMLogger.print("==================================================");
				
				UC.connect();
				
				
				
				if (_isPost) {
					try {
						
						SSEMLogger.print("param :: " + p );
						DO = new DataOutputStream(UC.getOutputStream());
						DO.write(p.getBytes());
					} catch (Exception E) {
						E.printStackTrace();
					} finally {
						try {
							DO.flush();
						} catch (Exception E) {
							E.printStackTrace();
						}

						try {
							DO.close();
						} catch (Exception E) {
							E.printStackTrace();
						}
					}
				}
				int rslt_code = UC.getResponseCode();

				// Headers
				System.out.println(UC.getURL().toString() + " :: Status :: " + rslt_code);
				JSONObject rsltHeaders = new JSONObject();
				for (Map.Entry<String, List<String>> entry : UC.getHeaderFields().entrySet()) {
					List<String> val = entry.getValue();
					// Single-valued headers become strings; repeated ones become JSON arrays.
					if (val.size() == 1) {
						JSON.setString(rsltHeaders, entry.getKey(), val.get(0));
					} else {
						JSONArray INODE = new JSONArray();
						for (String tmpStr : val) {
							INODE.put(tmpStr);
						}
						JSON.setArray(rsltHeaders, entry.getKey(), INODE);
					}
				}
				// Headers
				
				if (rslt_code / 100 == 2) IS = UC.getInputStream();
				else IS = UC.getErrorStream();
				

				// Under 400 and not 2xx there is no error stream, and so no body to decode.
				if (IS != null && UC.getHeaderField("Content-Encoding") != null && UC.getHeaderField("Content-Encoding").indexOf("gzip") > -1) {
					IS = new GZIPInputStream(IS) ;
				} else if (IS != null && UC.getHeaderField("Content-Encoding") != null && UC.getHeaderField("Content-Encoding").indexOf("deflate") > -1) {
					// HTTP's deflate is zlib-wrapped, which Inflater's default expects.
					IS = new InflaterInputStream(IS, new Inflater());
				}
				
				
				byte[] buf = new byte[1024];
				int len = 0;
				if (IS != null)
					while ((len = IS.read(buf)) > 0) {
						reader.write(buf, 0, len);
					}
				// For 301, 302 and 303, Location is copied into HEADER under whichever spelling
				// was found, for the caller to follow.
				if (rslt_code == 302 || rslt_code == 301 || rslt_code == 303) {
					String header_location = UC.getHeaderField("Location");
					if (header_location != null) {
						JSON.setString(rsltHeaders, "Location", header_location);
					}
					if (header_location == null) {
						header_location = UC.getHeaderField("location");
						if (header_location != null) {
							JSON.setString(rsltHeaders, "location", header_location);
						}
					}
				}
			
				
				
				// The bytes are decoded with the platform default charset.
				RCL.put("BODY", new String(reader.toByteArray()));
				RCL.put("STATUS_CODE", rslt_code);
				RCL.put("HEADER", rsltHeaders);
			} finally {
				if (IS != null) {
					try {
						IS.close();
					} catch (Exception E) {
					}
				}

				if (DO != null) {
					try {
						DO.close();
					} catch (Exception E) {
					}
				}
			}
			return RCL;
		} finally {
			if (IS != null) {
				try {
					IS.close();
				} catch (Exception E) {
				}
			}
			if (DO != null) {
				try {
					DO.close();
				} catch (Exception E) {
				}
			}
		}
	}
}
