/*
 * Offers the same contract as SSEMHttpUtil.send using OkHttp: it returns a JSONObject holding
 * STATUS_CODE, BODY and HEADER. Each call builds a new client with redirects turned off, copies
 * the caller's headers, picks GET or POST from body and method, runs the call synchronously and
 * converts the response headers to strings or arrays.
 */
package com.sylanor.ssem.comm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSEMHttpUtilWithOKHTTP {
	public static JSONObject send(String url, String method, JSONObject headers, String body) throws Exception {
		JSONObject result = new JSONObject();
        // With redirects off, a 3xx response is returned as it is, and its Location appears among
        // the headers.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request.Builder builder = new Request.Builder();
        JSONObject responseHeaders = new JSONObject();
        
        builder.url(url);
        Iterator<String> iter = headers.keys();
        String headerName;
                
        while (iter.hasNext()) {
        	// addHeader appends rather than replaces, so each key from headers adds one line to
        	// the request.
        	headerName = iter.next();
        	// Content-Type must come from headers, since the bodies below are created without a
        	// media type.
        	builder.addHeader(headerName, headers.getString(headerName));
        }
        
        // A non-empty body always makes a POST, whatever method says. Without body, only "POST" in
        // any case sends an empty body; every other method falls back to GET.
        if (body != null && body.length() > 0) {
        	builder.post(RequestBody.create(body.getBytes()));
        } else {
        	if ("POST".equalsIgnoreCase(method)) {
        		builder.post(RequestBody.create("".getBytes()));
        	}
        }
        
        // execute blocks the calling thread; it throws IOException on network failure, while a
        // non-2xx status still returns normally.
        Response response = client.newCall(builder.build()).execute();
        // OkHttp's toMultimap lowercases header names, so keys here are lowercase, unlike in
        // SSEMHttpUtil.
        Map<String, List<String>> map = response.headers().toMultimap();
        
        for (String name : map.keySet()) {
            List<String> values = map.get(name);
            if (values.size() == 1) {
                JSON.setString(responseHeaders, name, values.get(0));
            } else {
                JSONArray array = new JSONArray();
                for (String s : values) {
                	array.put(s);
                }
                JSON.setArray(responseHeaders, name, array);
            }
        }
        if (response != null && response.handshake() != null)
        	SSEMLogger.print("TLS_VERSION :: " + response.handshake().tlsVersion());
        result.put("STATUS_CODE", response.code());
		// string() reads the whole body into memory and closes it.
		result.put("BODY", response.body().string());
		result.put("HEADER", responseHeaders);
        return result;
	}
}
