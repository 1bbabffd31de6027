/*
 * Gathers the app's cryptographic helpers: random strings from a fixed character pool, AES-CBC
 * under a text key cut or padded to 16 bytes, 2048-bit RSA key pairs carried as Base64 text,
 * SEED-CBC through KISASeedCBC, and hex SHA-256. The one chained path is
 * storeCertInKeystoreAndDelete, which picks the newest folder under NPKI/FendeTra/USER, parses
 * signCert.der with getPublicKey, decrypts signPri.key with getPrivateKey (which calls
 * decryptSEEDCBCByte), stores both in the Android keystore and then clears that folder. The static
 * block registers Bouncy Castle as "BC" when the class loads, before any method here can run; the
 * PKCS7 AES and RSA ciphers request that provider by name. All four AES methods share one IV
 * array.
 */
package com.sylanor.ssem.comm;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

public class SSEMCryptoUtil {

	static {
		// Registers Bouncy Castle only when no provider named "BC" exists yet, so a provider
		// already installed under that name is kept and not duplicated.
		if(Security.getProvider("BC") == null){
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private static final String upper   = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String lower   = upper.toLowerCase();
	private static final String digits  = "0123456789";
	private static final String special = "!@#$%^&*()";
	/**
	 * The pool generate draws from: 26 upper-case letters, 26 lower-case letters, 10 digits and 10
	 * symbols, 72 characters in all.
	 */
	private static final String alphanum = upper + lower + digits + special;

	/**
	 * Sixteen bytes, the AES block size, used as the CBC IV by every AES method here; encryption
	 * and decryption must see the same value for a round trip to succeed.
	 */
	private static byte[] ivBytes = new byte[]{
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
	};

	/**
	 * Each of the n positions is drawn independently and uniformly from the 72-character pool by
	 * SecureRandom, so characters may repeat; n below 1 throws IllegalArgumentException.
	 */
	public static String generate(int n) {
		if (n < 1) throw new IllegalArgumentException();

		char[] alphanumChars = alphanum.toCharArray();
		char[] chars = new char[n];

		Random rand = new SecureRandom();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = alphanumChars[rand.nextInt(alphanumChars.length)];
		}

		return new String(chars);
	}

	/**
	 * Turns a text key into a 16-byte AES-128 key: UTF-8 bytes past the sixteenth are dropped and
	 * shorter input is zero-filled on the right. For example "abc" gives its 3 bytes followed by
	 * 13 zero bytes, and two keys sharing their first 16 UTF-8 bytes produce the same AES key.
	 */
	private static Key getKeySpec(String key) throws Exception{
		byte[] keyBytes = new byte[16];
		byte[] keyData = key.getBytes("UTF-8");
		int dataLen = keyData.length;
		if(dataLen > 16) dataLen = 16;
		System.arraycopy(keyData, 0, keyBytes, 0, dataLen);

		return new SecretKeySpec(keyBytes, "AES");
	}

	/**
	 * AES-128 in CBC mode with PKCS5 padding under getKeySpec(key) and the shared IV; output is
	 * the input rounded up to the next multiple of 16, so 20 bytes become 32 and 16 bytes also
	 * become 32 because a full padding block is added.
	 */
	public static byte[] encrypt (String key, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		Key keySpec = getKeySpec(key);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

		return c.doFinal(plain);
	}

	/**
	 * Reverses encrypt only with the same key string (after its 16-byte cut) and the same IV; a
	 * wrong key usually shows up as BadPaddingException from doFinal.
	 */
	public static byte[] decrypt (String key, byte[] cipher) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		Key keySpec = getKeySpec(key);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		return c.doFinal(cipher);
	}

	/**
	 * Same steps as encrypt but asks the "BC" provider for PKCS7 padding; with 16-byte AES blocks
	 * PKCS7 and PKCS5 pad identically, so both methods give equal ciphertext for equal key and
	 * input.
	 */
	public static byte[] encryptAESPkcs7Padding (String key, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		Key keySpec = getKeySpec(key);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

		return c.doFinal(plain);
	}

	/**
	 * Counterpart of encryptAESPkcs7Padding; Cipher.getInstance throws NoSuchProviderException if
	 * no provider named "BC" is registered.
	 */
	public static byte[] decryptAESPkcs7Padding (String key, byte[] cipher) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		Key keySpec = getKeySpec(key);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		return c.doFinal(cipher);
	}

	/**
	 * Creates a 2048-bit RSA pair and returns it as JSON: KEY_PUB holds the Base64 X.509
	 * SubjectPublicKeyInfo encoding and KEY_PRI the Base64 PKCS#8 encoding, the forms encryptRSA
	 * and decryptRSA parse. Base64.DEFAULT inserts line breaks, which Base64.decode in those
	 * methods accepts.
	 */
	public static JSONObject genRSAKeyPair () throws Exception {
		SecureRandom secureRandom = new SecureRandom();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048, secureRandom);
		KeyPair kp = kpg.generateKeyPair();
		Key publicKey = kp.getPublic();
		Key privateKey = kp.getPrivate();

		JSONObject rs = new JSONObject();
		JSON.setString(rs, "KEY_PUB", Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT));
		JSON.setString(rs, "KEY_PRI", Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT));

		return rs;
	}
	
	/**
	 * Encrypts the text's bytes in the platform default charset with RSA PKCS#1 v1.5 padding and
	 * returns Base64 text; publicKey is the KEY_PUB form. One block holds at most the modulus size
	 * minus 11 bytes, so with a 2048-bit key (256 bytes) input over 245 bytes fails in doFinal.
	 */
	public static String encryptRSA(String text, String publicKey) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

		Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		rsa.init(Cipher.ENCRYPT_MODE, pubKey);

		return Base64.encodeToString(rsa.doFinal(text.getBytes()), Base64.DEFAULT);
	}

	/**
	 * Decodes the Base64 ciphertext, decrypts with the PKCS#8 private key from KEY_PRI and reads
	 * the bytes as UTF-8; text from encryptRSA round-trips unchanged where the default charset is
	 * UTF-8, as on Android.
	 */
	public static String decryptRSA (String text, String privateKey) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

		Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
		PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
		rsa.init(Cipher.DECRYPT_MODE, priKey);

		byte[] plain = rsa.doFinal(Base64.decode(text, Base64.DEFAULT));
		return new String (plain, "UTF-8");
	}

	/**
	 * Charset the SEED methods use to turn text into bytes and back.
	 */
	static String charset = "utf-8";

	/**
	 * Encrypts the UTF-8 bytes of plain with SEED-CBC under key and iv and returns the ciphertext
	 * Base64-encoded as bytes, so its output is meant for decryptSEEDCBC, not decryptSEEDCBCByte.
	 */
	public static byte[] encryptSEEDCBC(String plain, byte[] key, byte[] iv) {
		byte[] encrypted = null;
		try {

			encrypted = KISASeedCBC.SEED_CBC_Encrypt(key, iv, plain.getBytes(charset), 0, plain.getBytes(charset).length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] encoded = Base64.encode(encrypted, Base64.DEFAULT);
		try {
			System.out.println(new String(encoded, charset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}

	/**
	 * Works on raw ciphertext with no Base64 step; getPrivateKey passes the encrypted key octets
	 * with the key and IV it derived. The Base64 conversions here serve only the log lines.
	 */
	public static byte[] decryptSEEDCBCByte(byte[] data, byte[] key, byte[] iv) {

		SSEMLogger.print("storeCert decrypt SEED DATA :: " + Base64.encodeToString(data, Base64.DEFAULT));
		SSEMLogger.print("storeCert decrypt SEED BZIV :: " + Base64.encodeToString(iv, Base64.DEFAULT));

		return KISASeedCBC.SEED_CBC_Decrypt(key, iv, data, 0, data.length);
	}

	/**
	 * Inverse of encryptSEEDCBC: Base64-decodes data first, then decrypts and reads the result as
	 * UTF-8.
	 */
	public static String decryptSEEDCBC(byte[] data, byte[] key, byte[] iv) {
		byte[] decoded = Base64.decode(data, Base64.DEFAULT);
		byte[] decrypted = null;
		String str = "";
		try {

			decrypted = KISASeedCBC.SEED_CBC_Decrypt(key, iv, decoded, 0, decoded.length);
			str = new String(decrypted, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		System.out.println("decrypt Result = (" + str.length() + " chars)");
		return str;
	}

	/**
	 * Hashes the string's default-charset bytes and returns the 32-byte digest as 64 lowercase hex
	 * characters.
	 */
	public static String sha256(String base) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(base.getBytes());
		return new String(Hex.encode(digest.digest()));
	}

	/**
	 * Byte-array form: same SHA-256 digest rendered as 64 lowercase hex characters.
	 */
	public static String sha256(byte[] base) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(base);
		return new String(Hex.encode(digest.digest()));
	}

	/**
	 * Loads the certificate and encrypted key from the newest entry under npki/NPKI/FendeTra/USER,
	 * stores them in the Android keystore and clears the entry only when storing succeeds. Returns
	 * false when USER is missing or no entry is found; parse or decrypt errors propagate as
	 * exceptions before anything is stored or deleted.
	 */
	public static boolean storeCertInKeystoreAndDelete(File npki, String password) throws Exception {
		File fendeTra = new File(npki, "NPKI");
		fendeTra = new File(fendeTra, "FendeTra");
		fendeTra = new File(fendeTra, "USER");
		if(!fendeTra.exists()) return false;

		File[] uids = fendeTra.listFiles();
		File root = null;
		// Keeps the entry with the largest lastModified; the comparison is strict, so on a tie the
		// earlier entry in listFiles order stays, and an entry reporting 0 is never chosen.
		for (File uid : uids) {
			// the newest
			if((root == null ? 0 : root.lastModified()) < uid.lastModified()) root = uid;
		}
		if(root == null) return false;

		// Both names are fixed; if either file is absent, getPublicKey or getPrivateKey throws.
		File certFile = new File(root, "signCert.der");
		File priKeyFile = new File(root, "signPri.key");
		SSEMLogger.print("storeCert private key File :: [" + priKeyFile.exists() + "] [" + priKeyFile.getAbsolutePath() +"]");


		X509Certificate x509Cert = getPublicKey(certFile);
		PrivateKey privateKey = getPrivateKey(priKeyFile, password);
		boolean stored = storeCertInKeystore(privateKey, x509Cert, password);
		// Deletion follows a confirmed store, so a failed store leaves the source files for
		// another attempt.
		if (stored) deleteDirectory(root);

		return stored;
	}

	/**
	 * Recurses depth-first through subdirectories and deletes each regular file at every level; a
	 * path that is not a directory throws IOException.
	 */
	private static void deleteDirectory(File path) throws Exception {
		if(!path.isDirectory()) throw new IOException(path.getName() + " is not directory");
		if(!path.exists()) throw new FileNotFoundException(path.getName() + " is not found");

		File[] files = path.listFiles();
		for(File f : files){
			if(f.isDirectory()) deleteDirectory(f);
			if(f.isFile()) {
				f.delete();
			}
		}

	}


	/**
	 * Parses the key file as a sequence of an algorithm identifier and an octet string, derives a
	 * SEED key and IV from the password, decrypts, and reads the plaintext as a PKCS#8 RSA key.
	 * The PBES2 OID takes the PBKDF2 branch; every other OID takes the iterated SHA-1 branch.
	 */
	public static PrivateKey getPrivateKey(File keyFile, String password) throws Exception {


		byte[] keyFileBytes = Files.readAllBytes(keyFile.toPath());
		byte[] privateKeyBytes;
		try (ByteArrayInputStream bais = new ByteArrayInputStream(keyFileBytes);
			 ASN1InputStream asn1InputStream = new ASN1InputStream(bais)) {
			ASN1Sequence seq = (ASN1Sequence) asn1InputStream.readObject();
			AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
			ASN1OctetString encodedKey = ASN1OctetString.getInstance(seq.getObjectAt(1));
			EncryptedPrivateKeyInfo encryptInfo = new EncryptedPrivateKeyInfo(algorithm, encodedKey.getEncoded());
			String algName = encryptInfo.getEncryptionAlgorithm().getAlgorithm().getId();
			SSEMLogger.print("storeCert >> AlgName >> " + algName);
			// The casts below assume PBES2 parameters holding a PBKDF2 entry (salt, iteration
			// count) followed by an encryption-scheme entry whose parameter is an octet-string IV;
			// any other layout fails on a cast.
			if(PKCSObjectIdentifiers.id_PBES2.getId().equals(algName)) {
				ASN1Sequence paramsSeq = (ASN1Sequence) algorithm.getParameters(); // PBES2 parameters
				ASN1Sequence kdfSeq = (ASN1Sequence) paramsSeq.getObjectAt(0); // key derivation function
				ASN1Sequence pkbdf2Seq = (ASN1Sequence) kdfSeq.getObjectAt(1); // PBKDF2 parameters

				DEROctetString salt = (DEROctetString) pkbdf2Seq.getObjectAt(0);
				ASN1Integer iterationCount = (ASN1Integer) pkbdf2Seq.getObjectAt(1);

				ASN1Sequence encSchemeSeq = (ASN1Sequence) paramsSeq.getObjectAt(1); // encryption scheme
				DEROctetString encParams = (DEROctetString) encSchemeSeq.getObjectAt(1); // SEED iv

				PBEParametersGenerator derivationGenerator = new PKCS5S2ParametersGenerator();
				// The password is turned into one byte per character by PKCS5PasswordToBytes and
				// combined with the file's salt and iteration count.
				derivationGenerator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password.toCharArray()), salt.getOctets(), iterationCount.getValue().intValue());

				byte[] cipherText = encodedKey.getOctets();
				byte[] encParamIV = encParams.getOctets();
				// 256 is a length in bits, so keyData holds 32 bytes of PBKDF2 output, passed
				// whole to the SEED decryptor.
				KeyParameter keyParam = (KeyParameter) derivationGenerator.generateDerivedParameters(256);
				byte[] keyData = keyParam.getKey();

				privateKeyBytes = decryptSEEDCBCByte(cipherText, keyData, encParamIV);
			} else {
				// Here the parameters are a plain sequence: salt first, iteration count second.
				ASN1Sequence paramsSeq = (ASN1Sequence) algorithm.getParameters();
				DEROctetString salt = (DEROctetString) paramsSeq.getObjectAt(0);
				ASN1Integer iterationCount = (ASN1Integer) paramsSeq.getObjectAt(1);

				// iterated SHA-1 over password and salt gives the key and the IV seed
				MessageDigest digest = MessageDigest.getInstance("SHA1");
				digest.update(password.getBytes());
				digest.update(salt.getOctets());
				byte[] digestList = digest.digest();
				// digest() resets the MessageDigest, so each pass hashes only the previous 20-byte
				// result; a count of 2048 means one hash over password and salt plus 2047
				// re-hashes, and a count of 1 or less keeps just the first hash.
				for (int i = 1; i < iterationCount.getValue().intValue(); i++) {
					digestList = digest.digest(digestList);
				}

				// SHA-1 output is 20 bytes: bytes 0 to 15 become the SEED key and bytes 16 to 19
				// the 4-byte IV seed.
				byte[] keyData = new byte[16];
				System.arraycopy(digestList, 0, keyData, 0, 16);

				byte[] byte_iv = new byte[4];
				System.arraycopy(digestList, 16, byte_iv, 0, 4);

				// the IV is the first 16 bytes of SHA-1 over the 4-byte IV seed
				MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
				sha1Digest.reset();
				sha1Digest.update(byte_iv);

				byte[] byte_iv_16 = new byte[16];
				System.arraycopy(sha1Digest.digest(), 0, byte_iv_16, 0, 16);

				byte[] encryptedData = encodedKey.getOctets();

				// Only this OID decrypts with the fixed 16-byte IV from the literal; every other
				// OID reaching this branch uses the derived byte_iv_16.
				if("1.2.410.200004.1.4".equals(algName)) privateKeyBytes = decryptSEEDCBCByte(encryptedData, keyData, "0123456789012345".getBytes());
				else privateKeyBytes = decryptSEEDCBCByte(encryptedData, keyData, byte_iv_16);
			}
		}
		// The decrypted bytes must form an unencrypted PKCS#8 RSA key, or generatePrivate throws
		// InvalidKeySpecException.
		PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(privateKeyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(keyspec);
	}

	/**
	 * Reads the whole file into memory and parses one X.509 certificate, DER or PEM as
	 * CertificateFactory accepts; both streams are closed in finally whether parsing succeeds or
	 * not, and I/O and certificate errors are rethrown as they are.
	 */
	public static X509Certificate getPublicKey(File certFile) throws Exception {
		InputStream certIs = null;
		ByteArrayOutputStream tempStream = null;
		try {
			certIs = new FileInputStream(certFile);
			tempStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int c = 0;
			while ((c = certIs.read(buffer)) != -1) {
				tempStream.write(buffer, 0, c);
			}

			byte[] certBytes = tempStream.toByteArray();
			InputStream tempIs = new ByteArrayInputStream(certBytes);
			CertificateFactory certFactory = CertificateFactory.getInstance("X509");
			return (X509Certificate) certFactory.generateCertificate(tempIs);
		} catch(IOException ex) {
			throw ex;
		} catch(CertificateException ex) {
			throw ex;
		} finally {
			if (certIs != null) {
				try {
					certIs.close();
				} catch(IOException ex) { }
			}
			if (tempStream != null) {
				try {
					tempStream.close();
				} catch(IOException ex) { }
			}
		}
	}

	/**
	 * Saves the key with a one-certificate chain under the fixed alias "Certificate", so a later
	 * call replaces the earlier entry; any failure is printed and reported as false instead of
	 * thrown.
	 */
	public static boolean storeCertInKeystore(PrivateKey key, X509Certificate x509Cert, String password) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// An AndroidKeyStore instance must be loaded before use, and it takes no stream, hence
			// null.
			keyStore.load(null);

			Certificate[] certChain = new Certificate[1];
			certChain[0] = x509Cert;

			// the platform keystore protects its entries itself and refuses a password
			keyStore.setKeyEntry("Certificate", key, null, certChain);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static PublicKey getPrivateKey(byte pubKeyStr[]) {
		return null;
	}

}
