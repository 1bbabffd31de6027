/*
 * Computes message digests of byte arrays, streams or files with the algorithm named in
 * getInstance, and writes them as lowercase hex strings. getInstance keeps one HashUtil per
 * algorithm name in a shared map, and each hashing call builds its own MessageDigest, so an
 * instance holds only the name. The hex variants call the matching getHash and turn each digest
 * byte into two hex digits.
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
import java.util.HashMap;
import java.util.Map;

public class HashUtil {
	private String ALGORITHM;
	private HashUtil(String algorithm) {
		ALGORITHM = algorithm;
	}
	/**
	 * Keyed by the exact algorithm string, so "SHA1" and "SHA-1" get separate entries.
	 */
	private static Map<String, HashUtil> instances = new HashMap<String, HashUtil>();
	/**
	 * Synchronized so that, for concurrent callers, the check and the put happen as one step.
	 */
	public static synchronized HashUtil getInstance(String algorithm) {
		if(instances.get(algorithm) == null) {
			instances.put(algorithm, new HashUtil(algorithm));
		}
		return instances.get(algorithm);
	}
	public byte[] getHash(byte[] buff) {
		byte[] result = null;
		try {
			// A fresh digest per call keeps calls independent; an unknown algorithm name is caught
			// below, and the method then returns null.
			MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
			result = messageDigest.digest(buff);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	//입력파라미터가 Stream 일 경우.
	public byte[] getHash(InputStream inputStream) throws IOException {
		byte[] result = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
			int readBytes = 0;
			byte[] buff = new byte[1024];
			// Only readBytes bytes are fed, so a short last read hashes no stale buffer bytes; the
			// stream is left open for the caller.
			while((readBytes = inputStream.read(buff)) != -1) {
				messageDigest.update(buff, 0, readBytes);
			}
			result = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	//입력파라미터가 파일 일 경우.
	public byte[] getHash(File file) throws IOException {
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
	/*
	 * Byte포맷의 RawData를 MessageDigest 객체로 해시한다.
	 * 
	 */
	 public  String getHashHexString(byte[] buffer){
		byte[] digest = getHash(buffer);
		StringBuffer hexString = new StringBuffer();
		for(int i = 0; i < digest.length; i++) {
			/*
			 *  byte[] to Hex 형태로 변환.		
			 */
			hexString.append(Integer.toString((digest[i] & 0xf0) >> 4, 16));
			hexString.append(Integer.toString(digest[i] & 0x0f, 16));
		}
		return hexString.toString();
	}
	 // 문자열을 기본 인코딩의 byte로 변환해 해시한다.
	 public  String getHashHexString(String base){
		// Uses the platform default charset, so non-ASCII text may hash differently on machines
		// with different defaults.
		return getHashHexString(base.getBytes());
	 }
	 // 문자열을 지정한 인코딩의 byte로 변환해 해시한다.
	 public  String getHashHexString(String base, String encoding) throws UnsupportedEncodingException{
		return getHashHexString(base.getBytes(encoding));
	 }
	 //Stream으로 파라미터를 전달하는 메소드이다.
	 public  String getHashHexString(InputStream inputStream) throws IOException{
		byte[] digest = getHash(inputStream);
		StringBuffer hexString = new StringBuffer(digest.length * 2);
		for(int i = 0; i < digest.length; i++) {
			/*
			 *  byte[] to Hex 형태로 변환.		
			 */
			hexString.append(Integer.toString((digest[i] & 0xf0) >> 4, 16));
			hexString.append(Integer.toString(digest[i] & 0x0f, 16));
		}
		return hexString.toString();
	}
	//파일 인스턴스로 파라미터를 전달하는 메소드이다.
	public  String getHashHexString(File file) throws IOException{
		byte[] digest = getHash(file);
		StringBuffer hexString = new StringBuffer(digest.length * 2);
		for(int i = 0; i < digest.length; i++) {
			/*
			 *  byte[] to Hex 형태로 변환.		
			 */
			hexString.append(Integer.toString((digest[i] & 0xf0) >> 4, 16));
			hexString.append(Integer.toString(digest[i] & 0x0f, 16));
		}
		return hexString.toString();
	}
}
