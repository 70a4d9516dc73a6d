/*
 * Sends HTTP POST requests in two styles: asynchronous ones through AsyncHttpClient, whose handler
 * gets the reply later, and blocking ones through Apache HttpClient that return the body as a
 * string or as bytes, or parse it with Jackson into a map. Form fields come from a String map, a
 * list of maps flattened into one JSON field, or byte arrays sent as multipart file parts. Each
 * sending method builds its own client, so timeouts and connections never carry from one call to
 * the next. The blocking methods print the failures they catch and return null instead of
 * throwing.
 */
package com.belvirio.android.system.network;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvirio.android.system.network.handler.BelvirioAsyncJsonRequestHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 網路連線類別
 */
public class BelvirioHttpRequest {
    private AsyncHttpClient client = new AsyncHttpClient(); // 非同步的Client
    private Context context;

    /**
     * 非同步POST請求，結果交給HustayAsyncJsonRequestHandler處理。
     * paramMap為<變數名稱, 變數值>，透過UrlEncodedFormEntity送出，不需要參數時傳入null。
     */
    public void getAyncHttpRequest(String strURL, HashMap<String, String> paramMap, BelvirioAsyncJsonRequestHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // With no parameters the POST goes out with no body at all; otherwise each map entry
        // becomes one field of a url-encoded form.
        if (paramMap == null) {
            client.post(strURL, handler);
        } else {
            // 將對映好的變數判別成String和存入pair裡面
            List<NameValuePair> pair = null;
            if (paramMap != null) {
                pair = new ArrayList<NameValuePair>();
                // Fields follow the HashMap's iteration order, not the order they were put in; for
                // example {"name":"a b"} is sent as name=a+b.
                Object[] keyArray = paramMap.keySet().toArray();
                for (Object o : keyArray) {
                    String key = o.toString();
                    String value = paramMap.get(key);
                    pair.add(new BasicNameValuePair(key, value));
                }
            }
            // 將變數轉換成UrlEncodedFormEntity給予url去接收值
            UrlEncodedFormEntity entity = null;
            try {
                entity = new UrlEncodedFormEntity(pair, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // No content type of its own: the entity's form type (UTF-8) goes out with the body.
            client.post(null, strURL, entity, null, handler);
        }
    }

    /**
     * 非同步POST請求，結果以byte交給BinaryHttpResponseHandler處理。
     * paramMap為<變數名稱, 變數值>，不需要參數時傳入null。
     */
    public void getAyncHttpRequest(String requestUrl, HashMap<String, String> paramMap, BinaryHttpResponseHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // 判斷傳入的變數是否為空值狀態
        if (paramMap == null) {
            client.post(requestUrl, handler);
        } else {
            // RequestParams takes each map entry as a plain string field, and the raw reply bytes
            // go to the binary handler.
            RequestParams params = new RequestParams(paramMap);
            client.post(requestUrl, params, handler);
        }

    }

    /**
     * getAyncJsonRequest
     * 
     * @param requestUrl
     *            String
     * @param listmap
     *            List<Map<String, Object>>
     * @param handler
     *            BelvirioAsyncJsonRequestHandler
     */
    public void getListAyncJsonRequest(String requestUrl, List<Map<String, Object>> listmap, BelvirioAsyncJsonRequestHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // The whole list travels as one form field named list holding JSON array text; for example
        // a single map {id=1} is posted as list=[{"id":1}] before url encoding.
        paramMap.put("list", listMapToJsonString(listmap));
        RequestParams param = new RequestParams(paramMap);
        client.post(requestUrl, param, handler);

    }

    /**
     * getAyncJsonRequest
     * 
     * @param requestUrl
     *            String
     * @param paramMap
     *            HashMap<String, String>
     * @param handler
     *            BelvirioAsyncJsonRequestHandler
     */
    public void getDataAyncJsonRequest(String requestUrl, HashMap<String, String> paramMap, BelvirioAsyncJsonRequestHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        // A null map leaves the empty RequestParams in place, so the request still goes out, just
        // with no fields.
        if (paramMap != null) {
            param = new RequestParams(paramMap);
        }
        client.post(requestUrl, param, handler);

    }

    /**
     * 上傳一個檔案，以multipart/form-data送出，欄位名稱為"upload"。
     * paramMap 額外參數；addbyte 上傳內容；connectTime 連線逾時設定。
     */
    public void sendBytesRequestResultByJson(String requestUrl, HashMap<String, String> paramMap, byte[] addbyte, BelvirioAsyncJsonRequestHandler handler,
            int connectTime) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds and applies only to this call's client, since every call
        // builds a new one.
        client.setTimeout(connectTime);
        RequestParams params = new RequestParams(paramMap);
        // The bytes become a stream part named upload with file name upload.file; the paramMap
        // entries go alongside as plain fields.
        params.put("upload", new ByteArrayInputStream(addbyte), "upload.file");
        // multipart/form-data with the boundary the entity writes
        params.setForceMultipartEntityContentType(true);
        client.post(requestUrl, params, handler);
    }

    /**
     * 上傳多個檔案，欄位名稱依序為"upload1"、"upload2"…
     */
    public void sendBytesListRequestResultByJson(String requestUrl, HashMap<String, String> paramMap, List<byte[]> addbyteList, BelvirioAsyncJsonRequestHandler handler,
            int connectTime) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(connectTime);
        RequestParams params = new RequestParams(paramMap);
        // Numbering starts at 1, so three arrays are sent as upload1, upload2 and upload3 in list
        // order, each with file name upload.file.
        int imgCount = 1;
        for (byte[] addbyte : addbyteList) {
            params.put("upload" + imgCount, new ByteArrayInputStream(addbyte), "upload.file");
            imgCount++;
        }
        params.setForceMultipartEntityContentType(true);
        client.post(requestUrl, params, handler);
    }

    /**
     * 一般網路連線，連線失敗時回傳null
     * 
     * @param strURL
     *            String
     * @param paramMap
     *            HashMap<String, String>
     * @return String
     * @throws IOException
     *             IOException
     */
    public String getHttpRequest(String strURL, HashMap<String, String> paramMap) throws IOException {
        // Stays null unless the whole exchange succeeds: any exception in the try, from a bad URL,
        // a failed connection or reading the body, is printed and null is returned.
        String result = null;
        try {
            // 網路回應轉換成字串
            HttpClient httpClient = new DefaultHttpClient();
            // Blocks the calling thread until the body is read, so on Android this must run off
            // the main thread.
            HttpPost post = new HttpPost(strURL);

            // 將對映好的變數判別成String和存入pair裡面
            // A null paramMap posts an empty form.
            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            if (paramMap != null) {
                Object[] keyArray = paramMap.keySet().toArray();
                for (Object o : keyArray) {
                    String key = o.toString();
                    String value = paramMap.get(key);
                    pair.add(new BasicNameValuePair(key, value));
                }
            }
            // 將變數轉換成UrlEncodedFormEntity給予url去接收值
            post.setEntity(new UrlEncodedFormEntity(pair, HTTP.UTF_8));
            // 取值完成就丟到object裡面
            HttpResponse res = httpClient.execute(post);
            // The body is decoded with the charset named in the reply's Content-Type header,
            // falling back to ISO-8859-1 when none is named.
            HttpEntity entity = res.getEntity();
            // 使用String拆開
            result = EntityUtils.toString(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 用來回傳byte[]的方法，連線失敗時回傳null
     * 
     * @param strURL
     * @param paramMap
     * @return byte
     * @throws IOException
     */
    public byte[] getHttpRequestBytes(String strURL, HashMap<String, String> paramMap) throws IOException {
        // Same form POST as getHttpRequest, but the body is returned as raw bytes with no charset
        // decoding.
        try {
            // 網路回應轉換成byte[]
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(strURL);
            // 將對映好的變數判別成String和存入pair裡面
            // A null paramMap posts an empty form.
            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            if (paramMap != null) {
                Object[] keyArray = paramMap.keySet().toArray();
                for (Object o : keyArray) {
                    String key = o.toString();
                    String value = paramMap.get(key);
                    pair.add(new BasicNameValuePair(key, value));
                }
            }
            // 將變數轉換成UrlEncodedFormEntity給予url去接收值
            post.setEntity(new UrlEncodedFormEntity(pair, HTTP.UTF_8));
            // 取值完成就丟到object裡面
            HttpResponse res = httpClient.execute(post);
            HttpEntity entity = res.getEntity();
            // 使用byte[]拆開
            return EntityUtils.toByteArray(entity);
        } catch (Exception e) {
            e.printStackTrace();
            // Connection and read errors both end up here, so a null result means no reply was
            // read.
            return null;
        }
    }

    /**
     * getHttpJsonRequest
     * 
     * @param instance
     *            BelvirioHttpJsonRequestInstance
     * @return HashMap<String, Object>
     * @throws IOException
     *             IOException
     */
    public HashMap<String, Object> getHttpJsonRequest(BelvirioHttpJsonRequestInstance instance) throws IOException {
        // Only the instance's URL, param map and type reference are used; its request type and
        // response handler play no part.
        return getHttpJsonRequest(instance.getUrl(), instance.getParamMap(), instance.getTypeReference());
    }

    /**
     * getHttpJsonRequest
     * 
     * @param strURL
     *            String
     * @param paramMap
     *            HashMap<String, String>
     * @param typeReference
     *            TypeReference
     * @return HashMap<String, Object>
     * @throws IOException
     *             IOException
     */
    public HashMap<String, Object> getHttpJsonRequest(String strURL, HashMap<String, String> paramMap, TypeReference typeReference) throws IOException {
        // The blocking string fetch runs first, so a network failure reaches this method only as a
        // null response.
        String response = getHttpRequest(strURL, paramMap);
        try {
            // Jackson builds what typeReference describes and the result is cast to HashMap, so
            // the reference must resolve to a HashMap or a subclass; for example new
            // TypeReference<HashMap<String, Object>>(){} turns {"a":1} into a map holding a=1. A
            // reply that does not parse is printed and null is returned.
            return (HashMap) new ObjectMapper().readValue(response, typeReference);
        } catch (IOException e) {

            e.printStackTrace();
        } catch (NullPointerException e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * getHttpJsonRequestNoThrows
     * 
     * @param strURL
     *            String
     * @param paramMap
     *            HashMap<String, String>
     * @param typeReference
     *            TypeReference
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getHttpJsonRequestNoThrows(String strURL, HashMap<String, String> paramMap, TypeReference typeReference) {
        String response = null;
        try {
            // Unlike getHttpJsonRequest, no checked exception leaves this method: an IOException
            // from the fetch is printed and response stays null.
            response = getHttpRequest(strURL, paramMap);

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Parsed as in getHttpJsonRequest; parse errors and NullPointerException are printed
            // and end in a null return.
            return (HashMap) new ObjectMapper().readValue(response, typeReference);
        } catch (IOException e) {

            e.printStackTrace();
        } catch (NullPointerException e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * List集合轉JSON格式
     */
    public String listMapToJsonString(List<Map<String, Object>> list) {
        // Each map becomes one JSON object and the objects keep the list's order; for example
        // [{id=1}, {id=2}] gives [{"id":1},{"id":2}].
        JSONArray jsonArray = new JSONArray();
        // 从集合中判断键和值
        for (Map<String, Object> map : list) {
            // 新建一个json对象
            JSONObject jo = new JSONObject();
            Set<Entry<String, Object>> entries = map.entrySet();
            for (Entry<String, Object> entry : entries) {
                // 获取键名称
                String key = entry.getKey();
                // 获取值
                Object value = entry.getValue();
                // 添加进json
                try {
                    // A value the JSON object refuses, such as a NaN or infinite Double, throws
                    // here; it is printed and only that key is skipped. A null value leaves the
                    // key out.
                    jo.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 加入json陣列
            jsonArray.put(jo);
        }
        // An empty list gives the text [].
        return jsonArray.toString();
    }
}
