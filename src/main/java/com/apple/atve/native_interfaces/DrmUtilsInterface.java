/*
 * Declares signing and certificate-retrieval calls that fill caller-supplied byte buffers.
 */
package com.apple.atve.native_interfaces;

import androidx.annotation.Keep;

@Keep
public interface DrmUtilsInterface
{
    int SignData(byte[] data, int dataLen, byte[] output, int[] outputLen);

    int GetCertificates(byte[] buffer, int[] len);

}
