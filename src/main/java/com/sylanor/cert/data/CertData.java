/*
 * Loads one certificate directory. It finds the certificate and encrypted private key files by
 * fixed names, reads the validity dates, issuer and subject from the X.509 certificate, and splits
 * both names into attribute maps. The constructor runs load once, so the getters return whatever
 * load managed to set, with nulls left when a file is missing or the certificate fails to parse.
 * checkValid then decrypts the private key with a password through getPrivateKey and pbkdf1, and
 * proves it matches the certificate's public key by signing and then verifying.
 */
package com.sylanor.cert.data;

import com.sylanor.cert.util.ByteUtils;
import com.sylanor.cert.util.SHA1Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 컴포넌트로부터 얻어온 인증서와 개인키 정보를 분석하여 필요한 정보를 추출한다.
 *
 */
public class CertData {
	private static final String _PERSONAL= "personal";
	/**
	 * File names searched for, compared ignoring case; the SIZE constants below are just their
	 * lengths for the filter loops.
	 */
	private static final String[] _DERS = {"signCert.der"};
	private static final String[] _KEYS = {"signPri.key"};
	private static final int _DERSIZE = _DERS.length;
	private static final int _KEYSIZE = _KEYS.length;
	private File derFile = null;
	private File keyFile = null;
	private Date before = null;
	private Date after = null;
	private Principal issuer = null;
	private Principal subject = null;
	private boolean isPersonal = true;
	private Map<String, List<String>> parsedIssuer = null, parsedSubject = null;
	private File path;

	static {
		// Registers Bouncy Castle once per JVM when no provider named BC exists, because
		// getPrivateKey asks for the SEED cipher from that provider by name.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
	    }
	}

	public CertData(File file) {
		this.path = file;
		// load prints a missing file or an unparsable certificate rather than throwing, so
		// construction still succeeds in those cases.
		load(path);
	}

	@Override
	public String toString() {
		// Dereferences every parsed field, so it needs a load that found both files and parsed the
		// certificate; otherwise it throws NullPointerException.
		StringBuffer sb = new StringBuffer();
		sb.append("path\t\t\t:: ").append(path.getAbsolutePath()).append("\n");
		sb.append("befrore\t\t:: ").append(before.toString()).append("\n");
		sb.append("after\t\t:: ").append(after.toString()).append("\n");
		sb.append("issuer\t\t:: ").append(issuer.toString()).append("\n");
		sb.append("subject\t\t:: ").append(subject.toString()).append("\n");
		sb.append("isPersonal\t:: ").append(isPersonal).append("\n");
		sb.append("parsedIssuer\t:: ").append(parsedIssuer.toString()).append("\n");
		sb.append("parsedSubject:: ").append(parsedSubject.toString()).append("\n");
		return sb.toString();
	}

	public String getFilePath() {
		return path.getAbsolutePath();
	}

	public Date getStartedDate() {
		return before;
	}

	public Date getExpiredDate() {
		return after;
	}

	public Principal getIssuer() {
		return issuer;
	}

	public Principal getSubject() {
		return subject;
	}

	public boolean isPersonal() {
		return isPersonal;
	}

	public Map<String, List<String>> getParsedIssuer() {
		return parsedIssuer;
	}

	public Map<String, List<String>> getParsedSubject() {
		return parsedSubject;
	}
	
	public String getPubFile() {
		// Takes the first match from the directory listing; a directory without the file gives an
		// empty array and an ArrayIndexOutOfBoundsException here.
		File[] files = CertData.getPubKeyFile(path);
		return files[0].getAbsolutePath();
	}
	public String getPriFile() {
		File[] files = CertData.getPrivateKeyFile(path);
		return files[0].getAbsolutePath();
	}
	
	
	// 공개키와 개인키를 다가지고 있는 상태인가
	public static boolean hasKey(File path) {
		boolean f = false;
		// The directory test comes first because File.listFiles returns null for a non-directory,
		// and the length checks below would dereference that null.
		if (path.isDirectory()) {
		File[] files = CertData.getPubKeyFile(path);
			if (files.length == 0) return f;
			files = CertData.getPrivateKeyFile(path);
			if (files.length == 0) return f;
			return true;
		}
		return f;
	}

	public static File[] getPubKeyFile(File path) {
		// Keeps only entries whose name equals one of _DERS ignoring case, so SIGNCERT.DER
		// matches; subdirectories are not searched.
		File[] files = path.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				boolean result = false;
				for (int i = 0; i < _DERSIZE; i++) {
					if (name.toLowerCase().equals(_DERS[i].toLowerCase())) {
						result = true;
						break;
					}
				}
				return result;
			}
		});
		return files;
	}
	
	public static File[] getPrivateKeyFile(File path) {
		File[] files = path.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				boolean result = false;
				for (int i = 0; i < _KEYSIZE; i++) {
					if (name.toLowerCase().equals(_KEYS[i].toLowerCase())) {
						result = true;
						break;
					}
				}
				return result;
			}
		});
		return files;
	}

	private void load(File path) {
		FileInputStream fis = null;
		File[] pubFiles = null;
		File[] priFiles = null;
		try {
			// der 파일 정보를 로드한다.
			pubFiles = CertData.getPubKeyFile(path);
			// Missing files end the load quietly, leaving derFile, keyFile and all certificate
			// fields null.
			if (pubFiles == null || pubFiles.length == 0) return;
			// 개인키 파일 정보를 로드한다.
			priFiles = CertData.getPrivateKeyFile(path);
			if (priFiles == null || priFiles.length == 0) return;

			// 로컬 경로 얻기
			derFile = pubFiles[0];
			keyFile = priFiles[0];

			// 검증패스의 cert 정보로부터 issur와 subject정보를 구해낸다.
			fis = new FileInputStream(derFile);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
			issuer = cert.getIssuerDN();
			subject = cert.getSubjectDN();
			before = cert.getNotBefore();
			after = cert.getNotAfter();
			// Marks the certificate personal when the subject text contains "personal" in any
			// case, e.g. OU=Personal4IB gives true.
			isPersonal = (subject.toString().toLowerCase().indexOf(_PERSONAL) > -1) ? true : false;
			// 상세정보를 파싱정보로 분석한다.
			parsedIssuer = parseDN(issuer);
			parsedSubject = parseDN(subject);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					fis = null;
				}
			}
		}
	}

	// 이슈나 서브젝트 정보를 항목 이름별 값 목록(Map) 형태로 구성한다.
	private Map<String, List<String>> parseDN(Principal p) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// DN parsing splits on the commas that are neither escaped nor quoted, then on the first
		// "=". "OU=a, OU=b" gives {OU=[a, b]} with values in order; a value keeps its quotes or
		// escapes.
		String[] infos = p.toString().split("(?<!\\\\),(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i=0 ; i < infos.length ; i++) {
			// A component without "=" leaves info with a single element, so info[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] info = infos[i].split("=", 2);
			String name = info[0].trim();
			String value = info[1].trim();
			List<String> check = result.get(name);
			if (check == null) {
				check = new ArrayList<String>();
				result.put(name, check);
			}
			check.add(value);
		}
		return result;
	}
	
	public boolean checkValid(String pw) throws Exception {
		boolean result = false;
		try {
			byte[] plainText = ("Hello.Sylanor" + new Date().toString()).getBytes();
			// Uses keyFile from load; when load found nothing it is null, opening it fails, and
			// the catch below turns that into false.
			PrivateKey priKey = getPrivateKey(keyFile, pw);

	      	Signature signature = Signature.getInstance("SHA1withRSA");
	        signature.initSign(priKey);
	        signature.update(plainText);
	        byte[] cipherText = signature.sign();

	        PublicKey pubKey = getPublicKey(derFile);
	        Signature verifySignature = Signature.getInstance("SHA1withRSA");
	        verifySignature.initVerify(pubKey);
	        verifySignature.update(plainText);
		
	      	// True only when the decrypted private key and the certificate's public key form one
	      	// RSA pair; the timestamped text only makes each signature different.
	      	result = verifySignature.verify(cipherText);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	public static PublicKey getPublicKey(File derFile) throws Exception {
		PublicKey result = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(derFile);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
			result = cert.getPublicKey();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					fis = null;
				}
			}
		}
		return result;
	}
	
	private PrivateKey getPrivateKey(File keyFile, String pw) throws Exception {
		byte[] keyData = null;
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			fis = new FileInputStream(keyFile);
			baos = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[1024];
			int readLen = -1;
			while ((readLen = fis.read(readBuffer)) != -1) {
				baos.write(readBuffer, 0, readLen);
			}
			keyData = baos.toByteArray();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					baos = null;
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					fis = null;
				}
			}
		}
		
		EncryptedPrivateKeyInfo pki = new EncryptedPrivateKeyInfo(keyData);
		
		byte[] salt = new byte[8];
		byte[] count = new byte[4];
		
		// Salt and iteration count are taken from fixed byte offsets of the raw DER, so the file
		// must have that exact header layout: salt at bytes 20 to 27, and count at bytes 30 and
		// 31, copied into the low half of a four-byte array whose upper two bytes stay zero.
		System.arraycopy(keyData, 20, salt, 0, 8);
		System.arraycopy(keyData, 30, count, 2, 2);
		byte[] derivedKey = pbkdf1(pw, salt, ByteUtils.toInt(count));
		byte[] encryptKey = new byte[16];
		
		// The 20-byte SHA-1 output is split: bytes 0 to 15 become the SEED key, and bytes 16 to 19
		// are hashed again, with the first 16 bytes of that hash serving as the CBC IV.
		System.arraycopy(derivedKey, 0, encryptKey, 0, 16);
		byte[] ivSource = new byte[4];
		System.arraycopy(derivedKey, 16, ivSource, 0, 4);
		byte[] ivHash = SHA1Utils.getHash(ivSource);
		byte[] iv = new byte[16];
		System.arraycopy(ivHash, 0, iv, 0, 16);
		
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey, "SEED"), new IvParameterSpec(iv));
		// A wrong password usually surfaces here as a padding error, or on the next lines when the
		// decrypted bytes fail to parse as a PKCS#8 RSA key.
		byte[] pkcs8KeyData = cipher.doFinal(pki.getEncryptedData()); 
		PKCS8EncodedKeySpec pkcs8PrivateKey = new PKCS8EncodedKeySpec(pkcs8KeyData);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(pkcs8PrivateKey);
	}
	
	/**
	 * Hashes the password bytes (platform default charset) followed by the salt once, then
	 * rehashes the digest count minus one more times, so count 2048 means 2048 SHA-1 passes and a
	 * count of 0 or 1 means one; the result is 20 bytes. digest() resets the MessageDigest, so
	 * each pass starts fresh.
	 */
	public static byte[] pbkdf1(String pw, byte[] pbkdf1Salt, int pbkdf1Count) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		digest.update(pw.getBytes());
		digest.update(pbkdf1Salt);
		byte[] digestData = digest.digest();
		for (int i=1 ; i < pbkdf1Count; i++) {
			digestData = digest.digest(digestData);
		}
		return digestData;
	}
}
