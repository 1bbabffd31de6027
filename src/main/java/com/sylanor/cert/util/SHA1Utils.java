/*
 * Static SHA-1 helpers with the same structure as HashUtil, but with the algorithm fixed to
 * "SHA1". getHash produces raw digests for bytes, streams or files, and getHashHexString writes
 * them as lowercase hex, two digits per byte. The file path opens and closes its own stream, while
 * the stream path reads to the end and leaves closing to the caller.
 */
package com.sylanor.cert.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Utils {
	private final static String ALGORITHM = "SHA1";
	public static byte[] getHash(byte[] buff) {
		byte[] result = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
			// Returns null instead of throwing if no provider supplies "SHA1".
			result = messageDigest.digest(buff);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static byte[] getHash(InputStream inputStream) throws IOException {
		byte[] result = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
			int readBytes = 0;
			byte[] buff = new byte[1024];
			// Reads 1024-byte chunks until read returns -1, feeding only the bytes actually read.
			while((readBytes = inputStream.read(buff)) != -1) {
				messageDigest.update(buff, 0, readBytes);
			}
			result = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static byte[] getHash(File file) throws IOException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			return getHash(bis);
		} finally {
			if(bis != null) {
				try {
					bis.close();
				} catch(IOException e) {}
			}
		}
		
	}
	public static String getHashHexString(byte[] buffer) {
		byte[] digest = getHash(buffer);
		// SHA-1 digests are 20 bytes, so the result is 40 hex characters.
		StringBuffer hexString = new StringBuffer();
		for(int i = 0; i < digest.length; i++) {
			// The high nibble comes first: byte 0xA5 gives 10 then 5, written "a5".
			hexString.append(Integer.toString((digest[i] & 0xf0) >> 4, 16));
			hexString.append(Integer.toString(digest[i] & 0x0f, 16));
		}
		return hexString.toString();		
	}
	public static String getHashHexString(String base) {
		// Uses the platform default charset; the two-argument form takes the encoding by name
		// instead.
		return getHashHexString(base.getBytes());
	}
	public static String getHashHexString(String base, String encoding) throws UnsupportedEncodingException {
		return getHashHexString(base.getBytes(encoding));
	}	
	public static String getHashHexString(InputStream inputStream) throws IOException{
		byte[] digest = getHash(inputStream);
		StringBuffer hexString = new StringBuffer(digest.length * 2);
		for(int i = 0; i < digest.length; i++) {
			hexString.append(Integer.toString((digest[i] & 0xf0) >> 4, 16));
			hexString.append(Integer.toString(digest[i] & 0x0f, 16));
		}
		return hexString.toString();
	}
	public static String getHashHexString(File file) throws IOException{
		byte[] digest = getHash(file);
		StringBuffer hexString = new StringBuffer(digest.length * 2);
		for(int i = 0; i < digest.length; i++) {
			hexString.append(Integer.toString((digest[i] & 0xf0) >> 4, 16));
			hexString.append(Integer.toString(digest[i] & 0x0f, 16));
		}
		return hexString.toString();
	}
}
