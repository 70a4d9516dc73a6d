/*
 * Posts form parameters to a URL with Apache HttpClient and returns the response as text, bytes,
 * parsed JSON or an HTTP status code. getUrlToJsonObject and getUrlFromList fetch text through
 * getUrlToString and then parse it with the JSON helpers, so network and parse failures both reach
 * the caller as checked exceptions. Each call builds its own DefaultHttpClient with 5000 ms
 * connect and read timeouts, so calls share no client or state. doCommand differs by catching
 * failures inside its try block and reporting them as 0.
 */
package com.belvirio.android.system.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelvirioNetworkUtils {
	public static JSONArray getListFromJson(String json, String key) throws JSONException {
		JSONObject reader = new JSONObject(json);
		// get throws JSONException when the key is absent, and the cast throws ClassCastException
		// when the value under the key is not a JSONArray.
		return (JSONArray) reader.get(key);
	}
	
	public static JSONObject getObjectFromJson(String json) throws JSONException {
		return new JSONObject(json);
	}
	
	public static JSONObject getUrlToJsonObject(String strUrl, Map<String, Object> params) throws ClientProtocolException, IOException, JSONException {
		String response = getUrlToString(strUrl,params);
		return getObjectFromJson(response);
	}
	
	public static JSONArray getUrlFromList(String strUrl, Map<String, Object> params ) throws ClientProtocolException, IOException, JSONException{
		String response = getUrlToString(strUrl,params);
		// The response must be a JSON object holding the array under "list"; a bare top-level
		// array fails when JSONObject is constructed.
		return getListFromJson(response,"list");
	}
	
	public static String getUrlToString(String strUrl, Map<String, Object> params) throws ClientProtocolException, IOException{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpParams httpRequestParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpRequestParams, 5000);
		HttpConnectionParams.setSoTimeout(httpRequestParams, 5000);
		
		HttpPost httpPost = new HttpPost(strUrl);
		// With null params the POST is sent with no body at all, not with an empty form.
		if (params != null){
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			for (Object param : params.keySet().toArray())  {
				String key = param.toString();
				// Values must be Strings: any other type throws ClassCastException here, before
				// anything is sent.
				String value = (String) params.get(key);
				nameValuePairs.add(new BasicNameValuePair(key,value));
				
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		}
		HttpResponse response = httpClient.execute(httpPost);		
		HttpEntity entity = response.getEntity();
		// EntityUtils.toString decodes with the entity's declared charset and falls back to
		// ISO-8859-1 when none is given.
		return EntityUtils.toString(entity);
	}
	
	
	public static byte[] getUrlToByte(String strUrl, Map<String, String> params) throws ClientProtocolException, IOException{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		final HttpParams httpRequestParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpRequestParams, 5000);
		HttpConnectionParams.setSoTimeout(httpRequestParams, 5000);
		HttpPost httpPost = new HttpPost(strUrl);
		if (params != null){
			UrlEncodedFormEntity uefe;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			for (Object param : params.keySet().toArray())  {
				String key = param.toString();
				String value = params.get(key);
				nameValuePairs.add(new BasicNameValuePair(key,value));
			}
			// The charset argument makes the form body encode as UTF-8, as in getUrlToString.
			// setContentEncoding below only sets the Content-Encoding header.
			uefe = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			uefe.setContentEncoding(HTTP.UTF_8);
			httpPost.setEntity(uefe);
		}
		
		HttpResponse response = httpClient.execute(httpPost);		
		HttpEntity entity = response.getEntity();
		return EntityUtils.toByteArray(entity);
	}
	


	
	/**
	 * Unlike the other methods, params must not be null: the loop reads it before the try, so a
	 * null map throws NullPointerException instead of returning 0.
	 */
	public static int doCommand(String strUrl, Map<String, Object> params) throws ClientProtocolException, IOException, JSONException {
		HttpPost httpPost = new HttpPost(strUrl);
		HttpClient httpClient = new DefaultHttpClient();
		final HttpParams httpRequestParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpRequestParams, 5000);
		HttpConnectionParams.setSoTimeout(httpRequestParams, 5000);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		for (Object param : params.keySet().toArray()) {
			String key = param.toString();
			String value = (String) params.get(key);
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}
		try {
			UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			uefe.setContentEncoding(HTTP.UTF_8);
			httpPost.setEntity(uefe);
			HttpResponse response = httpClient.execute(httpPost);
			InputStream is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The body is read one byte at a time only to drain the stream; its bytes are kept in
			// the buffer but never returned.
			ByteArrayBuffer baf = new ByteArrayBuffer(20);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			return response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			return 0;
		}
	}

}
