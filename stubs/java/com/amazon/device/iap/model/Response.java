/*
 * Stand-in for the Amazon Appstore SDK (billing), written from what this app calls; the served
 * 3.0.3 jar lacks the modify-subscription API. See PurchasingService.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every answer of the store carries: its request id, its status and the store's user.
 */
abstract class Response<S extends Enum<S>> {
    private final RequestId requestId;
    private final S requestStatus;
    private final UserData userData;

    Response(RequestId requestId, S requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public S getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("requestId", requestId).put("requestStatus", requestStatus)
                .put("userData", userData == null ? null : userData.toJSON());
    }
}
