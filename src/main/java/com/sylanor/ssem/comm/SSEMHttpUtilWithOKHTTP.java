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
	public static JSONObject send(String UL, String method, JSONObject H, String p) throws Exception {
		JSONObject T = new JSONObject();
        // Redirects are off, so 3xx responses and their Location reach the caller, as in
        // SSEMHttpUtil.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request.Builder builder = new Request.Builder();
        JSONObject headers = new JSONObject();
        
        builder.url(UL);
        Iterator<String> iter = H.keys();
        String tmp;
                
        while (iter.hasNext()) {
        	tmp = iter.next();
        	// Content-Type must come from H, since the bodies below are created without a media
        	// type.
        	builder.addHeader(tmp, H.getString(tmp));
        }
        
        // A non-empty p always makes a POST, whatever method says. Without p, only "POST" in any
        // case sends an empty body; every other method falls back to GET.
        if (p != null && p.length() > 0) {
        	builder.post(RequestBody.create(p.getBytes()));
        } else {
        	if ("POST".equalsIgnoreCase(method)) {
        		builder.post(RequestBody.create("".getBytes()));
        	}
        }
        
        Response response = client.newCall(builder.build()).execute();
        // toMultimap lower-cases header names, so HEADER keys here are lower case.
        Map<String, List<String>> map = response.headers().toMultimap();
        
        for (String name : map.keySet()) {
            List<String> values = map.get(name);
            if (values.size() == 1) {
                JSON.setString(headers, name, values.get(0));
            } else {
                JSONArray INODE = new JSONArray();
                for (String s : values) {
                	INODE.put(s);
                }
                JSON.setArray(headers, name, INODE);
            }
        }
        if (response != null && response.handshake() != null)
        	SSEMLogger.print("TLS_VERSION :: " + response.handshake().tlsVersion());
        T.put("STATUS_CODE", response.code());
		// string() reads the whole body into memory and closes it.
		T.put("BODY", response.body().string());
		T.put("HEADER", headers);
        return T;
	}
}
