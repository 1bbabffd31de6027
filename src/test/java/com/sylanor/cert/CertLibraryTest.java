/*
 * Checks the certificate readers against a certificate that TestCerts makes once for the class.
 * CertData reads a folder holding signCert.der and signPri.key, CertsData reads the same bytes
 * from streams, and SSEMCryptoUtil is the app's own key reader. All of them must give the same
 * subject, dates and PKCS#8 key when given the right password. Key files under other encryption
 * layouts are built here by hand for the app to decrypt, and the PBKDF1 and padding helpers are
 * checked with worked values.
 */
package com.sylanor.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sylanor.cert.data.CertData;
import com.sylanor.cert.data.CertsData;
import com.sylanor.cert.util.CertUtil;
import com.sylanor.cert.util.HexUtil;
import com.sylanor.ssem.comm.SSEMCryptoUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The certificate library, and the certificate rules the certificate commands rest on. */
public class CertLibraryTest {

    /**
     * One temporary folder serves every test in the class, so files written by one test stay
     * visible to the others.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestCerts cert;
    private static File dir;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // The certificate is valid from a day before now until a day ahead, so date checks pass
        // while the test runs.
        cert = new TestCerts("HongGildong()0001234", "personal4IB", "yessign", new Date(System.currentTimeMillis() + 86_400_000L), "pass1234!");
        // The certificate sits in nested issuer, USER and cn= folders, which is the layout
        // CertUtil.load searches below when it starts from the root.
        dir = tmp.newFolder("yessign", "USER", "cn=HongGildong()0001234");
        Files.write(new File(dir, "signCert.der").toPath(), cert.signCertDer);
        Files.write(new File(dir, "signPri.key").toPath(), cert.signPriKey);
    }

    @Test
    public void certDataChecksThePassword() throws Exception {
        assertTrue(CertData.hasKey(dir));
        CertData data = new CertData(dir);
        assertTrue(data.checkValid("pass1234!"));
        assertFalse(data.checkValid("wrong"));
        // The parsed subject maps each attribute type to its list of values.
        assertEquals("HongGildong()0001234", data.getParsedSubject().get("CN").get(0));
        assertEquals("personal4IB", data.getParsedSubject().get("OU").get(0));

        CertUtil util = new CertUtil().load(tmp.getRoot());
        assertEquals(1, util.getCerts().size());
        // The parent folder holds only the cn= folder and not the key files, so hasKey is false
        // there.
        assertFalse(CertData.hasKey(dir.getParentFile()));
    }

    @Test
    public void certsDataReadsTheSameCertificateAndKey() throws Exception {
        CertData onDisk = new CertData(dir);
        CertsData inMemory = new CertsData();
        inMemory.setPublicKey(new ByteArrayInputStream(cert.signCertDer));
        assertEquals(onDisk.getSubject().toString(), inMemory.getSubject().toString());
        assertEquals(onDisk.getExpiredDate(), inMemory.getExpiredDate());
        assertEquals(onDisk.getStartedDate(), inMemory.getStartedDate());
        // With only the certificate read, checkValid is false; it turns true once the private key
        // decrypts.
        assertFalse(inMemory.checkValid());

        inMemory.setPrivateKey(new ByteArrayInputStream(cert.signPriKey), "pass1234!");
        assertTrue(inMemory.checkValid());
        assertEquals(128, inMemory.getHash().length());
        // AssertionError is an Error rather than an Exception, so the catch below lets it through
        // when nothing is thrown.
        try {
            new CertsData().setPrivateKey(new ByteArrayInputStream(cert.signPriKey), "wrong");
            throw new AssertionError("a wrong password must not give a key");
        } catch (Exception expected) {
        }
    }

    @Test
    public void namesWithACommaOrAnEqualsSignAreReadWhole() throws Exception {
        // In Java source a doubled backslash stands for one, so these names carry an escaped
        // equals sign and an escaped comma; splitting on every ',' or '=' would cut these values
        // in two.
        TestCerts odd = new TestCerts("Hong\\=Gildong", "personal4IB", "Sylanor\\, Inc.", new Date(System.currentTimeMillis() + 86_400_000L), "pw");
        File oddDir = tmp.newFolder("odd");
        Files.write(new File(oddDir, "signCert.der").toPath(), odd.signCertDer);
        Files.write(new File(oddDir, "signPri.key").toPath(), odd.signPriKey);
        CertsData inMemory = new CertsData();
        inMemory.setPublicKey(new ByteArrayInputStream(odd.signCertDer));
        // The folder reader and the stream reader must both unescape the names in the same way.
        for (Map<String, List<String>> subject : List.of(new CertData(oddDir).getParsedSubject(), inMemory.getParsedSubject())) {
            assertTrue(subject.get("O").get(0).contains("Sylanor, Inc."));
            assertTrue(subject.get("CN").get(0).contains("Hong=Gildong"));
            assertEquals("personal4IB", subject.get("OU").get(0));
        }
        // bytes that are no certificate are reported
        try {
            new CertsData().setPublicKey(new ByteArrayInputStream(new byte[]{1, 2, 3}));
            throw new AssertionError("no certificate must throw");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void appReadsTheSameKeyFile() throws Exception {
        // The app's reader must recover exactly the generated PKCS#8 encoding, and the
        // certificate's public key must encode the same as the generated one.
        assertArrayEquals(cert.keys.getPrivate().getEncoded(),
                SSEMCryptoUtil.getPrivateKey(new File(dir, "signPri.key"), "pass1234!").getEncoded());
        assertArrayEquals(cert.keys.getPublic().getEncoded(),
                SSEMCryptoUtil.getPublicKey(new File(dir, "signCert.der")).getPublicKey().getEncoded());
    }

    /** Key files under the other algorithms: seedCBC with its fixed IV, and PBES2 (PBKDF2, SEED-CBC). */
    @Test
    public void appReadsKeyFilesUnderSeedCbcAndPbes2() throws Exception {
        byte[] pkcs8 = cert.keys.getPrivate().getEncoded();
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        // This file carries only the salt and the count. The key is the first 16 bytes of the
        // 20-byte PBKDF1 output, and the IV is the fixed ASCII string, so the reader has to supply
        // that IV itself.
        byte[] seedCbc = keyFile(new ASN1ObjectIdentifier("1.2.410.200004.1.4"),
                new DERSequence(new ASN1Encodable[]{new DEROctetString(salt), new ASN1Integer(2048)}),
                seed(pkcs8, Arrays.copyOf(CertData.pbkdf1("pass1234!", salt, 2048), 16), "0123456789012345".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(pkcs8, readKey(seedCbc));

        // Bouncy Castle's PBKDF2 generator uses SHA-1 by default and runs here over the password
        // bytes, the salt and 2048 rounds; asking it for 128 bits gives the 16-byte SEED key.
        PKCS5S2ParametersGenerator kdf = new PKCS5S2ParametersGenerator();
        kdf.init(PBEParametersGenerator.PKCS5PasswordToBytes("pass1234!".toCharArray()), salt, 2048);
        byte[] iv = "sixteen byte iv!".getBytes(StandardCharsets.US_ASCII);
        // PBES2 parameters are a pair: the key derivation with its salt and count, and the
        // encryption scheme with its 16-byte IV. Here the IV travels inside the file.
        byte[] pbes2 = keyFile(new ASN1ObjectIdentifier("1.2.840.113549.1.5.13"), new DERSequence(new ASN1Encodable[]{
                        new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.840.113549.1.5.12"),
                                new DERSequence(new ASN1Encodable[]{new DEROctetString(salt), new ASN1Integer(2048)})}),
                        new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(iv)})}),
                seed(pkcs8, ((KeyParameter) kdf.generateDerivedParameters(128)).getKey(), iv));
        assertArrayEquals(pkcs8, readKey(pbes2));
    }

    /**
     * Lays out SEQUENCE { SEQUENCE { algorithm, params }, OCTET STRING }, the
     * EncryptedPrivateKeyInfo shape the reader parses.
     */
    private static byte[] keyFile(ASN1ObjectIdentifier algorithm, ASN1Encodable params, byte[] encrypted) throws Exception {
        return new DERSequence(new ASN1Encodable[]{new DERSequence(new ASN1Encodable[]{algorithm, params}),
                new DEROctetString(encrypted)}).getEncoded();
    }

    private static byte[] seed(byte[] plain, byte[] key, byte[] iv) throws Exception {
        // The JCE name PKCS5Padding pads to SEED's 16-byte block, which amounts to PKCS#7 padding.
        Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
        seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
        return seed.doFinal(plain);
    }

    /**
     * Each call writes a fresh temporary file and decrypts it with the password that every key in
     * this class uses.
     */
    private static byte[] readKey(byte[] keyFile) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), keyFile);
        return SSEMCryptoUtil.getPrivateKey(f, "pass1234!").getEncoded();
    }

    @Test
    public void pbkdf1RehashesCountMinusOneTimes() throws Exception {
        byte[] salt = {9, 8, 7, 6, 5, 4, 3, 2};
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.update("pw".getBytes());
        sha1.update(salt);
        byte[] once = sha1.digest();
        assertArrayEquals(once, CertData.pbkdf1("pw", salt, 1));
        assertArrayEquals(once, CertData.pbkdf1("pw", salt, 0));
        assertArrayEquals(MessageDigest.getInstance("SHA1").digest(once), CertData.pbkdf1("pw", salt, 2));
        assertArrayEquals(CertData.pbkdf1("pw", salt, 2048), CertsData.pbkdf1("pw", salt, 2048));
    }

    @Test
    public void hexPadding() {
        // byteLengthPadding appends zero bytes up to the target length or cuts down to it. When
        // the length already matches, it returns the same array.
        assertArrayEquals(new byte[]{1, 2, 3, 0, 0}, HexUtil.byteLengthPadding(new byte[]{1, 2, 3}, 5));
        assertArrayEquals(new byte[]{1, 2}, HexUtil.byteLengthPadding(new byte[]{1, 2, 3}, 2));
        byte[] same = {1, 2};
        assertSame(same, HexUtil.byteLengthPadding(same, 2));

        // Thirteen bytes in blocks of 8 need 3 more, so addPadding gives 16 bytes ending in the
        // pad count 3. A length that is already a multiple of 8 stays at 8 with nothing added.
        byte[] padded = HexUtil.addPadding(new byte[13], 8);
        assertEquals(16, padded.length);
        assertEquals(3, padded[15]);
        assertEquals(8, HexUtil.addPadding(new byte[8], 8).length);
        assertEquals(13, HexUtil.removePadding(padded, 8).length);
        // Nine bytes pad to 16 with a pad count of 7, and removePadding strips those 7 bytes
        // again.
        assertEquals(9, HexUtil.removePadding(HexUtil.addPadding(new byte[9], 8), 8).length);
        // unpadded data is kept whole, whatever its last byte
        byte[] unpadded = {9, 9, 9, 9, 9, 9, 5, 2};
        // A last byte of 2 would mean two pad bytes of 2, but the byte before it is 5, so nothing
        // is stripped and the same array comes back.
        assertSame(unpadded, HexUtil.removePadding(unpadded, 8));
        byte[] high = {9, 9, 9, 9, 9, 9, 9, (byte) 0x90};
        // 0x90 is 144, and negative as a signed byte, which is more than a block, so it cannot be
        // a pad count.
        assertSame(high, HexUtil.removePadding(high, 8));
    }
}
