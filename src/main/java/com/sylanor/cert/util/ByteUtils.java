package com.sylanor.cert.util;

public class ByteUtils {
	/**
	 * Four bytes, most significant first, to an int; e.g. {0, 0, 8, 0} gives 2048.
	 */
	public static int toInt(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}
}
