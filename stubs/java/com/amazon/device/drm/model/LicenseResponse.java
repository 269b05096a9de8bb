/*
 * Stand-in for the Amazon Appstore SDK's licensing: see LicensingService.
 */
package com.amazon.device.drm.model;

public final class LicenseResponse {
    public enum RequestStatus {
        LICENSED, NOT_LICENSED, ERROR_VERIFICATION, ERROR_INVALID_LICENSING_KEYS, EXPIRED, UNKNOWN_ERROR
    }

    private final RequestStatus requestStatus;

    public LicenseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    @Override
    public String toString() {
        return "LicenseResponse(" + requestStatus + ")";
    }
}
