/*
 * Drives the app's certificate commands through the harness's answer calls and checks the files
 * they leave under the NPKI folder of the app's data directory. The test plays the remote service.
 * It fetches KEY_PUB with GET_KEY, wraps the certificate files for that key with wrapForApp, and
 * sends them with SAVE_CERT. Later steps list what was saved, read it, wrap it for a reader's key
 * and delete it. Other tests probe auto-login registration and the issue command.
 */
package com.sylanor.ssem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.fendetra.android.core.CertToolkitMgr;
import com.sylanor.cert.TestCerts;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Certificates saved, listed, read and deleted through the page's commands. */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTest extends AppHarness {

    /**
     * One year in milliseconds (365 days of 86,400,000 ms), used to put expiry dates a year ahead
     * or, by subtraction, in the past.
     */
    private static final long YEAR = 365L * 86_400_000L;
    /**
     * Root folder the app is expected to store certificates under.
     */
    private File npki;

    @Before
    public void startApp() {
        start();
        // start() must run first, because activity comes from the harness and only exists
        // afterwards.
        npki = new File(activity.getDataDir(), "NPKI");
    }

    /** The service's side of the key exchange: an AES key under KEY_PUB, the files under the AES key. */
    private static String wrapForApp(String keyPub, TestCerts cert, String... moreFiles) throws Exception {
        // Maps each file name to its Base64 content. Each extra name gets the content AAAA, so a
        // test can slip a path-like name in beside the real files.
        JSONObject files = new JSONObject()
                .put("signCert.der", Base64.encodeToString(cert.signCertDer, Base64.NO_WRAP))
                .put("signPri.key", Base64.encodeToString(cert.signPriKey, Base64.NO_WRAP));
        for (String name : moreFiles) {
            files.put(name, "AAAA");
        }
        // The full 29-character string is RSA-encrypted for the app, but only its first 16
        // characters, exchange-key-012, become the AES-128 key. The app is expected to truncate it
        // the same way, as the reader side does in certificatesAreListedReadAndDeleted.
        String aesKey = "exchange-key-0123456789abcdef";
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // KEY_PUB arrives as Base64 X.509 SubjectPublicKeyInfo, which is decoded and turned into
        // an RSA public key.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(keyPub, Base64.DEFAULT))));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC with a fixed IV of new byte[16]; the app must decrypt with the same IV for the JSON
        // to come out intact.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new byte[16]));
        // Layout: Base64(RSA(aesKey)) + @@SSEM@@ + Base64(AES(files JSON)), both encoded without
        // line wrapping.
        return Base64.encodeToString(rsa.doFinal(aesKey.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)
                + "@@SSEM@@" + Base64.encodeToString(aes.doFinal(files.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Runs the full exchange for one certificate, with a fresh KEY_PUB per call. An empty answer
     * object means the save succeeded.
     */
    private JSONObject save(TestCerts cert) throws Exception {
        String keyPub = answer("GET_KEY", null).getString("KEY_PUB");
        return answer("SAVE_CERT", new JSONObject().put("RES_CERT", wrapForApp(keyPub, cert)));
    }

    @Test
    public void savedCertificateIsWrittenUnderItsOrganisationAndName() throws Exception {
        // A payload that has the separator but unreadable parts is expected to fail with an ERROR
        // ending in [0]. One without the separator (below) ends in [1].
        assertTrue(answer("SAVE_CERT", new JSONObject().put("RES_CERT", "a@@SSEM@@b")).getString("ERROR").endsWith("[0]"));

        TestCerts cert = new TestCerts("HongGildong()0001234", "personal4IB", "yessign", new Date(System.currentTimeMillis() + YEAR), "pass1234!");
        assertEquals(0, save(cert).length());
        // Expected layout: organisation folder, then USER, then a folder named from the subject as
        // cn=…,ou=…,o=…,c=KR.
        File dir = new File(npki, "yessign/USER/cn=HongGildong()0001234,ou=personal4IB,o=yessign,c=KR");
        assertArrayEquals(cert.signCertDer, Files.readAllBytes(new File(dir, "signCert.der").toPath()));
        assertArrayEquals(cert.signPriKey, Files.readAllBytes(new File(dir, "signPri.key").toPath()));

        assertTrue(answer("SAVE_CERT", new JSONObject().put("RES_CERT", "no separator")).getString("ERROR").endsWith("[1]"));

        // a file name that leaves the certificate's folder is refused
        String keyPub = answer("GET_KEY", null).getString("KEY_PUB");
        // From the certificate folder, ../../ climbs past the subject and USER folders to the
        // organisation folder. The next line checks exactly where such a write would land.
        assertTrue(answer("SAVE_CERT", new JSONObject().put("RES_CERT", wrapForApp(keyPub, cert, "../../signCert.der"))).has("ERROR"));
        assertFalse(new File(npki, "yessign/signCert.der").exists());
    }

    @Test
    public void certificatesAreListedReadAndDeleted() throws Exception {
        // Two certificates: one expiring a year from now, one that expired an hour ago (3,600,000
        // ms).
        save(new TestCerts("HongGildong()0001234", "personal4IB", "yessign", new Date(System.currentTimeMillis() + YEAR), "pass1234!"));
        save(new TestCerts("KimOld()0009999", "personal4IB", "signKorea", new Date(System.currentTimeMillis() - 3_600_000L), "old"));

        JSONArray list = answer("CERT_LIST", null).getJSONArray("RES_CERT_LIST");
        assertEquals(2, list.length());
        // The unexpired certificate is expected first in the list and the expired one second.
        JSONObject newest = list.getJSONObject(0);
        // NAME is expected to be the CN with its trailing run of digits dropped.
        assertEquals("HongGildong()", newest.getString("NAME"));
        assertEquals("HongGildong()0001234", newest.getString("CN"));
        assertEquals("yessign", newest.getString("O"));
        assertEquals("personal4IB", newest.getString("OU"));
        assertEquals("N", newest.getString("EXPD_YN"));
        // KEY joins NAME, O and EXPD with " • " between them.
        assertEquals("HongGildong() • yessign • " + newest.getString("EXPD"), newest.getString("KEY"));
        assertEquals("Y", list.getJSONObject(1).getString("EXPD_YN"));
        String path = newest.getString("PATH");

        // read as it is, with the password the page gives
        JSONObject plain = answer("GET_CERT", new JSONObject().put("PATH", path).put("PASS", "pass1234!")).getJSONObject("RES_CERT");
        // Without RKY the answer is plain: the password is echoed and each file is Base64-encoded
        // under its file name.
        assertEquals("pass1234!", plain.getString("PASS"));
        assertArrayEquals(Files.readAllBytes(new File(path, "signCert.der").toPath()),
                Base64.decode(plain.getString("signCert.der"), Base64.DEFAULT));

        // or wrapped for the holder of RKY's private key
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair reader = gen.generateKeyPair();
        // RKY is sent in the same Base64 X.509 form the app hands out as KEY_PUB.
        String rky = Base64.encodeToString(reader.getPublic().getEncoded(), Base64.NO_WRAP);
        // With RKY the answer is one string of three @@SSEM@@-separated parts: the echoed RKY, the
        // RSA-wrapped AES key and the AES-encrypted file JSON. That is one part more than
        // wrapForApp sends.
        String[] wrapped = answer("GET_CERT", new JSONObject().put("PATH", path).put("PASS", "pass1234!").put("RKY", rky))
                .getString("RES_CERT").split("@@SSEM@@");
        assertEquals(rky, wrapped[0]);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, reader.getPrivate());
        // Only the first 16 bytes of the unwrapped key serve as the AES key, the same truncation
        // wrapForApp applies.
        byte[] aesKey = Arrays.copyOf(rsa.doFinal(Base64.decode(wrapped[1], Base64.DEFAULT)), 16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        JSONObject files = new JSONObject(new String(aes.doFinal(Base64.decode(wrapped[2], Base64.DEFAULT)), StandardCharsets.UTF_8));
        assertEquals(plain.getString("signPri.key"), files.getString("signPri.key"));

        // nothing outside NPKI is read or deleted
        File outside = new File(activity.getDataDir(), "other");
        assertTrue(new File(outside, "keep").mkdirs());
        // A PATH outside NPKI, a path that climbs out of it with .., and the NPKI root itself must
        // all be refused. The keep folder shows nothing outside was removed.
        assertTrue(answer("GET_CERT", new JSONObject().put("PATH", outside.getPath()).put("PASS", "x")).has("ERROR"));
        assertTrue(answer("DEL_CERT", new JSONObject().put("PATH", npki.getPath() + "/../other")).has("ERROR"));
        assertTrue(answer("DEL_CERT", new JSONObject().put("PATH", npki.getPath())).has("ERROR"));
        assertTrue(new File(outside, "keep").exists());

        // A successful delete answers with the refreshed list rather than an empty object.
        JSONArray left = answer("DEL_CERT", new JSONObject().put("PATH", path)).getJSONArray("RES_CERT_LIST");
        assertEquals(1, left.length());
        assertEquals("KimOld()", left.getJSONObject(0).getString("NAME"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void autoLoginKeepsTheRegisteredCertificate() throws Exception {
        // With nothing registered, asking with IS_ALGN Y answers hide_auto_lgn Y.
        assertEquals("Y", answer("GET_CERT", new JSONObject().put("IS_ALGN", "Y")).getString("hide_auto_lgn"));
        // SAVE_CERT with ALGN_YN and USER but no RES_CERT registers auto-login instead of saving
        // files.
        answer("SAVE_CERT", new JSONObject().put("ALGN_YN", "Y").put("USER", "hong"));
        JSONObject kept = answer("GET_CERT", new JSONObject().put("IS_ALGN", "Y"));
        assertEquals("hong", kept.getString("USER"));
        assertEquals("Y", kept.getString("ALGN_YN"));
        // IS_ALGN N is expected to drop the registration, as the last check shows.
        answer("GET_CERT", new JSONObject().put("IS_ALGN", "N"));
        assertEquals("Y", answer("GET_CERT", new JSONObject().put("IS_ALGN", "Y")).getString("hide_auto_lgn"));
    }

    @Test
    public void issueStopsAtTheToolkitsLicence() throws Exception {
        // SEED is not among the default JCA ciphers, so Bouncy Castle supplies it.
        Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
        // The 16-byte key begins with the same six characters later sent as BIRTH. The plaintext
        // holds two fields joined by |.
        seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("900101abcdefghij".getBytes(StandardCharsets.UTF_8), "SEED"),
                new IvParameterSpec("0123450123456789".getBytes(StandardCharsets.UTF_8)));
        String encData = Base64.encodeToString(seed.doFinal("REF0001|AUTH0002".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        // Well-formed ENC_DATA gets as far as the toolkit, whose licence text comes back as MSG
        // with ERROR_YN Y. ENC_DATA not made this way gets an ERROR instead.
        JSONObject issued = answer("DOWNLOAD_CERT", new JSONObject().put("ENC_DATA", encData)
                .put("BIRTH", "900101").put("PASSWD", "hong0101!"));
        assertEquals("Y", issued.getString("ERROR_YN"));
        assertEquals(CertToolkitMgr.getLicenseInfo(), issued.getString("MSG"));
        assertTrue(answer("DOWNLOAD_CERT", new JSONObject().put("ENC_DATA", "AAAAAAAAAAAAAAAAAAAAAA==")
                .put("BIRTH", "900101").put("PASSWD", "hong0101!")).has("ERROR"));

        // the stored password is read back with the user's PASSWD, and nothing was issued to store
        assertEquals("s", answer("storeCert", new JSONObject().put("K", "s").put("PASSWD", "hong0101!")).getString("K"));
        assertFalse(new File(npki, "NPKI").exists());
    }
}
