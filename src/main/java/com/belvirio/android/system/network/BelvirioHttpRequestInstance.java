/*
 * Bundles the target URL, form fields, expected reply kind and a callback for one HTTP request.
 * The enum names the reply kind, and ResponseHandler is an empty marker whose three subinterfaces
 * each receive the reply as an object, a string or bytes, together with the request instance that
 * produced it.
 */
package com.belvirio.android.system.network;

import java.util.HashMap;

/**
 * Hustay用來包裝Http請求的url、paramMap、請求型態與ResponseHandler
 */
public class BelvirioHttpRequestInstance {

    private BelvirioRequestType requestType;

    private String url;

    private HashMap<String, String> paramMap;

    private ResponseHandler responseHandler;

    /**
     * Leaves responseHandler null, so getResponseHandler returns null for requests built this way.
     */
    public BelvirioHttpRequestInstance(String url, HashMap<String, String> paramMap, BelvirioRequestType requestType) {
        this.url = url;
        this.paramMap = paramMap;
        this.requestType = requestType;
    }

    /**
     * Copies references only: the copy and the source share the same paramMap, so a field added
     * through one shows in the other.
     */
    public BelvirioHttpRequestInstance(BelvirioHttpRequestInstance copyInstance) {
        this.url = copyInstance.url;
        this.paramMap = copyInstance.paramMap;
        this.requestType = copyInstance.requestType;
        this.responseHandler = copyInstance.responseHandler;
    }

    public BelvirioHttpRequestInstance(String url, HashMap<String, String> paramMap, BelvirioRequestType requestType, ResponseHandler responseHandler) {
        this.url = url;
        this.paramMap = paramMap;
        this.requestType = requestType;
        this.responseHandler = responseHandler;
    }

    public String getUrl() {
        return url;
    }

    public HashMap<String, String> getParamMap() {
        return paramMap;
    }

    public BelvirioRequestType getRequestType() {
        return requestType;
    }

    public ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    /**
     * ResponseHandler
     */
    public interface ResponseHandler {}

    /**
     * ResponseJsonHandler 物件
     */
    public interface ResponseJsonHandler extends ResponseHandler {
        void getResponseData(Object responseData, BelvirioHttpRequestInstance httpRequestInstance);
    }

    /**
     * ResponseStringHandler 字串
     */
    public interface ResponseStringHandler extends ResponseHandler {
        void getResponseData(String responseData, BelvirioHttpRequestInstance httpRequestInstance);
    }

    /**
     * 回傳 Byte 陣列
     */
    public interface ResponseBytesHandler extends ResponseHandler {
        void getResponseData(byte[] responseData, BelvirioHttpRequestInstance httpRequestInstance);
    }

    /**
     * Request 型態列舉
     */
    public enum BelvirioRequestType {
        /**
         * Names which of the three handler forms the reply is meant for; the JSON subclass's main
         * constructor sets REQUEST_JSON.
         */
        REQUEST_BYTES, REQUEST_JSON, REQUEST_STRING
    }
}
