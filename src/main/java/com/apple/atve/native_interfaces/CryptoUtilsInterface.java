package com.apple.atve.native_interfaces;

import androidx.annotation.Keep;

/**
 * Certificates and signing for the engine, which reaches them through
 * LunaDeviceProperties.getCryptoUtils and calls these by name. Keep stops code shrinking from
 * removing or renaming them.
 */
@Keep
public interface CryptoUtilsInterface
{
    CryptoUtilsResponse GetCertificates();
    CryptoUtilsResponse SignData(byte[] dataToBeSigned);

    /**
     * status is 0 on success, negative on failure; data holds the result.
     */
    @Keep
    class CryptoUtilsResponse {
        public int status;
        public byte[] data;

        public CryptoUtilsResponse(int status) {
            this.status = status;
            this.data = new byte[0];
        }
    }
}
