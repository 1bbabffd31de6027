/*
 * Wraps a native toolkit's elliptic-curve key agreement: setAsymmetricKey imports a key pair and
 * keeps the returned handle, keyAgreement passes that handle and an algorithm id to the toolkit,
 * and destroyKey releases the handle. The handle is the only per-instance state, so
 * setAsymmetricKey must run before keyAgreement. Error text and codes are read from the shared
 * toolkit object.
 */
package com.fendetra.ust.crypto;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

public class ECDHKeyAgreement {
	/**
	 * Zero means no key is held: keyAgreement then throws, and destroyKey skips the native call.
	 */
	private long keyHandle;
	private static final String errorMessage;

	public ECDHKeyAgreement() throws InitializeException {
		keyHandle = 0L;

		// Construction fails if the shared toolkit instance does not exist, so later calls can use
		// it directly.
		if (justoolkit.oJustoolkit == null) {
			throw new InitializeException();
		}
	}

	private static Exception unwrapException(Exception e) {
		return e;
	}

	public void destroyKey() throws Exception {
		try {
			if (keyHandle != 0L) {
				justoolkit.oJustoolkit.CRYPT_DestroyKey(keyHandle);
				// Resetting the handle makes a repeated destroyKey call do nothing.
				keyHandle = 0L;
			}
		} catch (Exception e) {
			throw unwrapException(e);
		}
	}

	public String getDebugErrorMSG() throws Exception {
		return justoolkit.oJustoolkit.API_GetLastDebugError();
	}

	public int getErrorCode() {
		return justoolkit.oJustoolkit.API_GetLastErrorCode();
	}

	public String getErrorMSG() throws Exception {
		return justoolkit.oJustoolkit.API_GetLastError();
	}

	public byte[] keyAgreement(int ulAlg) throws Exception, NullPointerException {
		try {
			byte[] res = null;

			if (keyHandle == 0L) {
				throw new USToolkitException(errorMessage);
			}

			// Only ids 543, 544 and 546 reach the toolkit; any other id fails before the native
			// call.
			if ((ulAlg == 543) || (ulAlg == 544) || (ulAlg == 546)) {
				res = justoolkit.oJustoolkit.CRYPT_ECDHKeyAgreement(keyHandle, ulAlg);
			} else {
				throw new NoSuchAlgorithmException(String.valueOf(ulAlg));
			}
			return res;
		} catch (Exception e) {
			throw unwrapException(e);
		}
	}

	public void setAsymmetricKey(int ulAlg, byte[] pOPK, byte[] pPRV) throws Exception, NullPointerException {
		if ((ulAlg == 543) || (ulAlg == 544) || (ulAlg == 546))
			keyHandle = justoolkit.oJustoolkit.CRYPT_SetAsymmetricKey(ulAlg, pOPK, pPRV);
		else {
			throw new NoSuchAlgorithmException(String.valueOf(ulAlg));
		}
	}

	// Decodes the obfuscated message string with a 7-byte repeating XOR key
	static {
		char[] cArr = "\ud088P\ubd90\ubc64\uc289\uc5cfR\uc080\uc6d9\ud574t\ube11\ub31f\uce1f\ud088\uac704\uc820\uc7f9\ud547\uc9b2\f\uc53a\uc2a1\ub29c\ub2b11"
				.toCharArray();
		int length = cArr.length;
		int i = 0;
		if (length <= 1 || length > i) {
			do {
				char c = cArr[i];
				int i2;
				if (i % 7 != 0)
					switch (i % 7) {
					case 1:
						i2 = 66;
						break;
					case 2:
						i2 = 38;
						break;
					case 3:
						i2 = 102;
						break;
					case 4:
						i2 = 103;
						break;
					case 5:
						i2 = 45;
						break;
					default:
						i2 = 64;
						break;
					}
				else
					i2 = 30;

				// The mask applied is the position's value XORed again with 50.
				cArr[i] = (char) (c ^ (i2 ^ 50));
				i++;
			} while (length > i);
		}

		// This text becomes the message keyAgreement throws when no key handle is set.
		errorMessage = new String(cArr).intern();
	}
}
