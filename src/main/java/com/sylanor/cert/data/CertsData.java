/*
 * Holds one certificate and its encrypted private key loaded from streams rather than files.
 * setPublicKey parses the X.509 bytes into validity dates, issuer, subject, their attribute maps
 * and the public key. setPrivateKey decrypts the key bytes with a password, using the same salt,
 * count and SEED scheme as CertData. checkValid compares the two keys by signing and verifying, so
 * both setters must run first, and each setter also stores a SHA-256 hex hash of the raw bytes it
 * read, which getHash joins.
 */
package com.sylanor.cert.data;

import com.sylanor.cert.util.ByteUtils;
import com.sylanor.cert.util.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
public class CertsData {
	private static final String _PERSONAL= "personal";
	private Date before = null;
	private Date after = null;
	private Principal issuer = null;
	private Principal subject = null;
	private boolean isPersonal = true;
	private Map<String, List<String>> parsedIssuer = null, parsedSubject = null;
	private String pw = null;
	private byte[] encPri = null, encPub = null;
	private PrivateKey privateKey = null;
	private PublicKey publicKey = null;
	/**
	 * Hex hashes over the still-encoded bytes, set only at the end of the matching setter.
	 */
	private String pubHash = null, priHash = null;
	/**
	 * Free-form string pairs for callers; nothing in this class reads them.
	 */
	private Map<String, String> attribute = new HashMap<String, String>();

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
	    }
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Needs a successful setPublicKey; before that the date and name fields are null and this
		// throws NullPointerException.
		sb.append("befrore\t\t:: ").append(before.toString()).append("\n");
		sb.append("after\t\t:: ").append(after.toString()).append("\n");
		sb.append("issuer\t\t:: ").append(issuer.toString()).append("\n");
		sb.append("subject\t\t:: ").append(subject.toString()).append("\n");
		sb.append("isPersonal\t:: ").append(isPersonal).append("\n");
		sb.append("parsedIssuer\t:: ").append(parsedIssuer.toString()).append("\n");
		sb.append("parsedSubject:: ").append(parsedSubject.toString()).append("\n");
		return sb.toString();
	}
	public CertsData() {}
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
	
	public byte[] getEncPublicKey() {
		return encPub;
	}
	public byte[] getEncPrivateKey() {
		return encPri;
	}
	public String getHash() {
		// Public hash first, then private; a missing one is skipped, so with neither set the
		// result is an empty string.
		StringBuffer hash = new StringBuffer();
		if (pubHash != null) {
			hash.append(pubHash);
		}
		if (priHash != null) {
			hash.append(priHash);
		}
		return hash.toString();
	}
	
	public String getAttribute(String key) {
		return attribute.get(key);
	}
	public void setAttribute(String key, String value) {
		attribute.put(key, value);
	}
	
	/**
	 * Reads the whole stream but does not close it. A read or parse failure is thrown to the caller;
	 * encPub then holds the bytes read, and the other fields are not updated.
	 */
	public void setPublicKey(InputStream is) throws IOException, CertificateException {
		ByteArrayOutputStream baos = null;
		encPub = null;
		byte[] readBuffer;
		int readLen;
		try {
			baos = new ByteArrayOutputStream();
			readBuffer = new byte[1024];
			readLen = -1;
			while ((readLen = is.read(readBuffer)) != -1) {
				baos.write(readBuffer, 0, readLen);
			}
			encPub = baos.toByteArray();

			// 검증패스의 cert 정보로부터 issur와 subject정보를 구해낸다.
			ByteArrayInputStream bais = new ByteArrayInputStream(encPub);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
			issuer = cert.getIssuerDN();
			subject = cert.getSubjectDN();
			before = cert.getNotBefore();
			after = cert.getNotAfter();
			// Same subject test as in CertData: "personal" in any case within the subject text
			// sets it true.
			isPersonal = (subject.toString().toLowerCase().indexOf(_PERSONAL) > -1) ? true : false;
			// 상세정보를 파싱정보로 분석한다.
			parsedIssuer = parseDN(issuer);
			parsedSubject = parseDN(subject);
			publicKey = cert.getPublicKey();
			
			HashUtil hashUtil = HashUtil.getInstance("SHA-256");
			// Hashes the bytes exactly as read, so two encodings of one certificate give different
			// hashes.
			pubHash = hashUtil.getHashHexString(encPub);
		} catch (IOException e) {
			throw e;
		} catch (CertificateException e) {
			throw e;
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					baos = null;
				}
			}
		}
	}

	// 이슈나 서브젝트 정보를 항목 이름별 값 목록(Map) 형태로 구성한다.
	private Map<String, List<String>> parseDN(Principal p) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// split on the commas that are neither escaped nor quoted, then on the first "="
		String[] infos = p.toString().split("(?<!\\\\),(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i=0 ; i < infos.length ; i++) {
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
	
	public boolean checkValid() throws Exception {
		boolean result = false;
		try {
			byte[] plainText = ("Hello.Sylanor" + new Date().toString()).getBytes();

	      	Signature signature = Signature.getInstance("SHA1withRSA");
	        // privateKey and publicKey stay null until the setters succeed; initSign then throws,
	        // and the catch below turns that into false.
	        signature.initSign(privateKey);
	        signature.update(plainText);
	        byte[] cipherText = signature.sign();

	        Signature verifySignature = Signature.getInstance("SHA1withRSA");
	        verifySignature.initVerify(publicKey);
	        verifySignature.update(plainText);
		
	      	// True only when the two keys form one RSA pair; the timestamped message only makes
	      	// each signature different.
	      	result = verifySignature.verify(cipherText);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * As with setPublicKey, errors propagate to the caller. encPri is assigned before decryption,
	 * so a wrong password leaves encPri replaced while privateKey and priHash keep earlier values.
	 */
	public void setPrivateKey(InputStream is, String pw) throws Exception {
		ByteArrayOutputStream baos = null;
		this.pw = pw;
		byte[] readBuffer;
		int readLen;
		try {
			baos = new ByteArrayOutputStream();
			readBuffer = new byte[1024];
			readLen = -1;
			while ((readLen = is.read(readBuffer)) != -1) {
				baos.write(readBuffer, 0, readLen);
			}
			encPri = baos.toByteArray();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					baos = null;
				}
			}
		}
		
		EncryptedPrivateKeyInfo pki = new EncryptedPrivateKeyInfo(encPri);
		
		byte[] salt = new byte[8];
		byte[] count = new byte[4];
		
		// Salt and count come from fixed offsets of the raw DER: salt at bytes 20 to 27, count at
		// bytes 30 and 31 in the low half of a four-byte array whose upper bytes stay zero. A
		// shorter array throws here.
		System.arraycopy(encPri, 20, salt, 0, 8);
		System.arraycopy(encPri, 30, count, 2, 2);
		byte[] derivedKey = pbkdf1(pw, salt, ByteUtils.toInt(count));
		byte[] encryptKey = new byte[16];
		
		// Of the 20-byte SHA-1 result, bytes 0 to 15 key the SEED cipher, and bytes 16 to 19 are
		// rehashed with SHA1, with the first 16 bytes of that hash becoming the CBC IV.
		System.arraycopy(derivedKey, 0, encryptKey, 0, 16);
		byte[] ivSource = new byte[4];
		System.arraycopy(derivedKey, 16, ivSource, 0, 4);
		
		HashUtil hashUtil = HashUtil.getInstance("SHA1");
		byte[] ivHash = hashUtil.getHash(ivSource);
		byte[] iv = new byte[16];
		System.arraycopy(ivHash, 0, iv, 0, 16);
		
		// Needs the Bouncy Castle provider registered in the static block, since SEED is requested
		// from BC by name.
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey, "SEED"), new IvParameterSpec(iv));
		byte[] pkcs8KeyData = cipher.doFinal(pki.getEncryptedData()); 
		PKCS8EncodedKeySpec pkcs8PrivateKey = new PKCS8EncodedKeySpec(pkcs8KeyData);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		this.privateKey = keyFactory.generatePrivate(pkcs8PrivateKey);
		
		hashUtil = HashUtil.getInstance("SHA-256");
		// Set only after the key decoded, so priHash describes bytes that decrypted with this
		// password.
		priHash = hashUtil.getHashHexString(encPri);
	}
	
	/**
	 * Takes one SHA-1 over the password bytes and then the salt, then rehashes the digest count
	 * minus one more times; count 1000 gives 1000 passes, 0 or 1 gives one, and the result is 20
	 * bytes.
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
