/*
 * Builds a throwaway user certificate: a fresh 2048-bit RSA key pair and a certificate for it. The
 * certificate names Test CA as issuer and is signed SHA256withRSA with the pair's own private key.
 * The private key is encrypted into a key file. The constructor fills all three fields once, and
 * tests read them directly.
 */
package com.sylanor.cert;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A user's certificate made at run time: an RSA key, an X.509 certificate for it, and the private
 * key written as signPri.key is on such devices (PKCS#8 under SEED-CBC, with the key and IV from
 * PBKDF1-SHA1 over the password and an 8-byte salt).
 */
public final class TestCerts {

    public final KeyPair keys;
    public final byte[] signCertDer;
    public final byte[] signPriKey;

    public TestCerts(String cn, String ou, String o, Date notAfter, String password) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        // The cn, ou and o values go into the name string unescaped, so callers escape any comma
        // or equals sign themselves.
        X500Name subject = new X500Name("CN=" + cn + ",OU=" + ou + ",O=" + o + ",C=KR");
        // The serial number is taken from System.nanoTime, and validity runs from a day before now
        // to notAfter.
        signCertDer = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,O=" + o + ",C=KR"),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86_400_000L), notAfter,
                subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(new BouncyCastleProvider())
                        .build(keys.getPrivate()))
                .getEncoded();
        signPriKey = encryptPrivateKey(keys.getPrivate().getEncoded(), password);
    }

    private static byte[] encryptPrivateKey(byte[] pkcs8, String password) throws Exception {
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        int count = 2048;
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        // getBytes uses the platform's default charset.
        sha1.update(password.getBytes());
        sha1.update(salt);
        byte[] dk = sha1.digest();
        // The digest above is round 1, and this loop adds count - 1 = 2047 more, each one hashing
        // the previous 20-byte digest.
        for (int i = 1; i < count; i++) dk = sha1.digest(dk);
        // The IV is SHA-1 of digest bytes 16 to 19, cut to 16 bytes. The key below is digest bytes
        // 0 to 15, so those last four bytes only feed the IV.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA1").digest(Arrays.copyOfRange(dk, 16, 20)), 16);

        Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
        seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(dk, 16), "SEED"), new IvParameterSpec(iv));
        byte[] encrypted = seed.doFinal(pkcs8);

        // EncryptedPrivateKeyInfo { seedCBCWithSHA1 { salt, count }, encrypted }
        ASN1EncodableVector params = new ASN1EncodableVector();
        // The salt and count are stored so a reader can repeat the derivation.
        params.add(new DEROctetString(salt));
        params.add(new ASN1Integer(count));
        ASN1EncodableVector alg = new ASN1EncodableVector();
        alg.add(new ASN1ObjectIdentifier("1.2.410.200004.1.15"));
        alg.add(new DERSequence(params));
        ASN1EncodableVector info = new ASN1EncodableVector();
        info.add(new DERSequence(alg));
        info.add(new DEROctetString(encrypted));
        return new DERSequence(info).getEncoded();
    }
}
