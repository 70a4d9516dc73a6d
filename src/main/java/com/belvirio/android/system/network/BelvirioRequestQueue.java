package com.belvirio.android.system.network;

import static com.belvirio.android.system.network.BelvirioHttpRequestInstance.BelvirioRequestType.REQUEST_BYTES;
import static com.belvirio.android.system.network.BelvirioHttpRequestInstance.BelvirioRequestType.REQUEST_JSON;
import static com.belvirio.android.system.network.BelvirioHttpRequestInstance.BelvirioRequestType.REQUEST_STRING;

import com.fasterxml.jackson.core.type.TypeReference;
import com.belvirio.android.system.network.BelvirioHttpRequestInstance.ResponseBytesHandler;
import com.belvirio.android.system.network.BelvirioHttpRequestInstance.ResponseJsonHandler;
import com.belvirio.android.system.network.BelvirioHttpRequestInstance.ResponseStringHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/*
 * 요청의 toString() 값을 키로 응답을 저장해 두고,
 * 저장된 응답이 없는 요청은 큐에 넣어 별도 쓰레드에서 차례로 처리한다.
 */
public class BelvirioRequestQueue {
	// Guarded by this queue's lock, with requestQueue: true from the moment a worker is due until
	// it finds the queue empty.
	private boolean isDoing = false;
	private Queue<BelvirioHttpRequestInstance> requestQueue = new LinkedList<BelvirioHttpRequestInstance>();
	private Map<String, Object> successMap = Collections.synchronizedMap(new HashMap<String, Object>());
	
	/*
	 * 저장된 응답이 있으면 바로 핸들러에 넘기고,
	 * 없으면 큐에 넣은 뒤 처리 중인 쓰레드가 없을 때 새 쓰레드를 시작한다.
	 */
	public void callRequest(BelvirioHttpRequestInstance request) {
		// The cache key is the request's toString(), so two requests that print the same share one
		// stored response.
		Object ret = successMap.get(request.toString());
		// A failed fetch is stored as null, which reads the same as no entry here, so that request
		// goes to the network again.
		if (ret != null) {
			if (request.getResponseHandler() instanceof ResponseJsonHandler){
				((ResponseJsonHandler)request.getResponseHandler()).getResponseData(ret, request);
			} else if (request.getResponseHandler() instanceof ResponseBytesHandler){
				((ResponseBytesHandler)request.getResponseHandler()).getResponseData((byte[])ret, request);
			} else if (request.getResponseHandler() instanceof ResponseStringHandler){
				((ResponseStringHandler)request.getResponseHandler()).getResponseData((String)ret, request);
			}
			// A cached response is handed over on the caller's thread, right away, without
			// touching the queue.
			return;
		}
		// One worker per queue: it is started only when none is running or due.
		if (enqueue(request)) {
			new Thread( new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					BelvirioHttpRequestInstance request;
					while ((request = next()) != null) {
						
						BelvirioHttpRequest httpRequest = new BelvirioHttpRequest();
						Object ret = null;
						
						
						//만약 특정 Request중 Json 을 요구하면
						if (request.getRequestType() == REQUEST_JSON) {
							// A plain request asking for JSON is wrapped so the response is
							// read into a HashMap<String, Object>.
							BelvirioHttpJsonRequestInstance jsonRequest = null;
							if (request instanceof BelvirioHttpJsonRequestInstance) {
								jsonRequest = (BelvirioHttpJsonRequestInstance) request;
							} else {
								jsonRequest = new BelvirioHttpJsonRequestInstance(request, new TypeReference<HashMap<String, Object>>() {});
							}
							try {
								ret = httpRequest.getHttpJsonRequest(jsonRequest);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The entry goes under the request's own toString(), where callRequest
							// looks for it, and ret is null if the fetch threw.
							successMap.put(request.toString(), ret);
						} else if ((request.getRequestType() == REQUEST_STRING)) {
							try {
								ret = httpRequest.getHttpRequest(request.getUrl(), request.getParamMap());
							} catch (IOException e) {
								e.printStackTrace();
							}
							successMap.put(request.toString(), ret);
						} else if ((request.getRequestType() == REQUEST_BYTES)) {
							try {
								ret = httpRequest.getHttpRequestBytes(request.getUrl(), request.getParamMap());
							} catch (IOException e) {
								e.printStackTrace();
							}
							successMap.put(request.toString(), ret);
						} 
						
						// The handler is picked by its own type, not by the request type. It
						// runs on this worker thread and gets null after a failed fetch.
						if (request.getResponseHandler() instanceof ResponseJsonHandler){
							((ResponseJsonHandler)request.getResponseHandler()).getResponseData(ret, request);
						} else if (request.getResponseHandler() instanceof ResponseBytesHandler){
							((ResponseBytesHandler)request.getResponseHandler()).getResponseData((byte[])ret, request);
						} else if (request.getResponseHandler() instanceof ResponseStringHandler){
							((ResponseStringHandler)request.getResponseHandler()).getResponseData((String)ret, request);
						}
						
					}
					// next() cleared isDoing when it found the queue empty, so a request added
					// after that starts a new worker.
				}
			}).start();
		}
	}

	private synchronized boolean enqueue(BelvirioHttpRequestInstance request) {
		requestQueue.add(request);
		boolean start = !isDoing;
		isDoing = true;
		return start;
	}

	private synchronized BelvirioHttpRequestInstance next() {
		BelvirioHttpRequestInstance request = requestQueue.poll();
		isDoing = request != null;
		return request;
	}
	
	public void doChecking() {
		
	}
}
