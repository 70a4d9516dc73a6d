/*
 * Adds a Jackson type reference to a request description, so a blocking JSON call knows what shape
 * to parse the reply into; the main constructor marks the request as JSON.
 */
package com.belvirio.android.system.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

public class BelvirioHttpJsonRequestInstance extends BelvirioHttpRequestInstance {

    private TypeReference typeReference;

    public BelvirioHttpJsonRequestInstance(String url, HashMap<String, String> paramMap, TypeReference typeReference, ResponseHandler responseHandler) {
        super(url, paramMap, BelvirioRequestType.REQUEST_JSON, responseHandler);
        this.typeReference = typeReference;
    }

    public BelvirioHttpJsonRequestInstance(BelvirioHttpRequestInstance requestInstance, TypeReference typeReference) {
        // The copy keeps the source's request type as it is.
        super(requestInstance);
        this.typeReference = typeReference;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

}
