/*
 * Stand-in for the PKI toolkit's native crypto engine (not served by any registry, and no native
 * library ships here). Only a licensed toolkit creates the engine instance; the licence stand-in
 * always refuses, so oJustoolkit stays null and these entry points are never bound.
 */
package com.fendetra;

public class justoolkit {

    public static justoolkit oJustoolkit = null;

    private justoolkit() {
    }

    public native void CRYPT_DestroyKey(long keyHandle);

    public native long CRYPT_SetAsymmetricKey(int alg, byte[] publicKey, byte[] privateKey);

    public native byte[] CRYPT_ECDHKeyAgreement(long keyHandle, int alg);

    public native String API_GetLastError();

    public native String API_GetLastDebugError();

    public native int API_GetLastErrorCode();
}
