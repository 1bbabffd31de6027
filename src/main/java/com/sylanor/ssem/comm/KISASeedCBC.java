package com.sylanor.ssem.comm;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED (a 128-bit block cipher) in CBC mode with PKCS#7 padding, on Bouncy Castle's SEED engine.
 * The key is the first 16 bytes of the key array (PBES2 hands in a longer derived key); the IV is
 * 16 bytes.
 */
public class KISASeedCBC {

	public static byte[] SEED_CBC_Encrypt(byte[] key, byte[] iv, byte[] data, int offset, int length) {
		return process(true, key, iv, data, offset, length);
	}

	/**
	 * Throws IllegalStateException when the data is not a whole number of blocks or its padding
	 * is wrong, as it is after a wrong key.
	 */
	public static byte[] SEED_CBC_Decrypt(byte[] key, byte[] iv, byte[] data, int offset, int length) {
		return process(false, key, iv, data, offset, length);
	}

	private static byte[] process(boolean encrypt, byte[] key, byte[] iv, byte[] data, int offset, int length) {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key, 0, 16), iv));

		byte[] out = new byte[cipher.getOutputSize(length)];
		int len = cipher.processBytes(data, offset, length, out, 0);
		try {
			len += cipher.doFinal(out, len);
		} catch (InvalidCipherTextException e) {
			throw new IllegalStateException("SEED-CBC: " + e.getMessage(), e);
		}

		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}
}
