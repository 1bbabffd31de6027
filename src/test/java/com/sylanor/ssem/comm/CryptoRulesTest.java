/*
 * Checks the cipher helpers used by the certificate commands. KISASeedCBC is compared with SEED
 * test vectors and round-tripped. SSEMCryptoUtil's SEED-CBC string wrapper, its two AES variants,
 * and RSA with a freshly generated key pair are each round-tripped.
 */
package com.sylanor.ssem.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The ciphers under the certificate commands: SEED-CBC, AES and RSA. */
public class CryptoRulesTest {

    /** RFC 4269 appendix B: key, plaintext, ciphertext. With a zero IV, CBC's first block is the block cipher's. */
    private static final String[][] SEED_VECTORS = {
            {"00000000000000000000000000000000", "000102030405060708090A0B0C0D0E0F", "5EBAC6E0054E166819AFF1CC6D346CDB"},
            {"000102030405060708090A0B0C0D0E0F", "00000000000000000000000000000000", "C11F22F20140505084483597E4370F43"},
            {"4706480851E61BE85D74BFB3FD956185", "83A2F8A288641FB9A4E9A5CC2F131C7D", "EE54D13EBCAE706D226BC3142CD40D4A"},
            {"28DBC3BC49FFD87DCFA509B11D422BE7", "B41E6BE2EBA84A148E2EED84593C5EC7", "9B9B7BFCD1813CB95D0B3618F40F5122"},
    };

    @Test
    public void seedCbcMatchesThePublishedVectors() {
        // A zero IV means XOR with zeros, so the first ciphertext block equals the plain block
        // cipher's output and can be compared with the vectors.
        byte[] iv = new byte[16];
        for (String[] v : SEED_VECTORS) {
            byte[] key = Hex.decode(v[0]);
            byte[] plain = Hex.decode(v[1]);
            byte[] enc = KISASeedCBC.SEED_CBC_Encrypt(key, iv, plain, 0, 16);
            // A 16-byte plaintext comes back as 32 bytes, so a whole-block input still gets a full
            // block of padding. Only the first 16 bytes are compared.
            assertEquals(32, enc.length);
            assertArrayEquals(Hex.decode(v[2]), Arrays.copyOf(enc, 16));
            // Decryption strips that padding and returns exactly the 16 input bytes.
            assertArrayEquals(plain, KISASeedCBC.SEED_CBC_Decrypt(key, iv, enc, 0, enc.length));
        }
        byte[] key = "900101abcdefghij".getBytes(StandardCharsets.UTF_8);
        byte[] cbcIv = "0123450123456789".getBytes(StandardCharsets.UTF_8);
        // encryptSEEDCBC returns Base64 text, which is why the raw decrypt below decodes it first.
        String encoded = new String(SSEMCryptoUtil.encryptSEEDCBC("REF0001|AUTH0002", key, cbcIv), StandardCharsets.UTF_8);
        assertEquals("REF0001|AUTH0002", SSEMCryptoUtil.decryptSEEDCBC(encoded.getBytes(StandardCharsets.UTF_8), key, cbcIv));
        try {
            // Only the first block is decrypted. Under the wrong key, its last bytes do not make
            // up the padding this test expects, and the helper reports that as
            // IllegalStateException.
            KISASeedCBC.SEED_CBC_Decrypt("wrong-key-123456".getBytes(StandardCharsets.UTF_8), cbcIv,
                    android.util.Base64.decode(encoded, 0), 0, 16);
            fail("a wrong key leaves bad padding");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aesAndRsaRoundTrips() throws Exception {
        byte[] text = "{\"signCert.der\":\"AAAA\"}".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, SSEMCryptoUtil.decrypt("a-key-longer-than-16", SSEMCryptoUtil.encrypt("a-key-longer-than-16", text)));
        // The PKCS7 variant accepts a six-character key.
        byte[] pkcs7 = SSEMCryptoUtil.encryptAESPkcs7Padding("123456", text);
        assertArrayEquals(text, SSEMCryptoUtil.decryptAESPkcs7Padding("123456", pkcs7));
        // only the first 16 bytes of the key count
        assertArrayEquals(text, SSEMCryptoUtil.decrypt("a-key-longer-than-XX", SSEMCryptoUtil.encrypt("a-key-longer-than-16", text)));

        // The pair comes back as JSON strings under KEY_PUB and KEY_PRI, and those strings are
        // passed to encryptRSA and decryptRSA as they are.
        JSONObject pair = SSEMCryptoUtil.genRSAKeyPair();
        String secret = SSEMCryptoUtil.generate(200);
        // generate(200) returns exactly 200 characters, and that whole string must survive one RSA
        // encryption and decryption.
        assertEquals(200, secret.length());
        assertEquals(secret, SSEMCryptoUtil.decryptRSA(SSEMCryptoUtil.encryptRSA(secret, pair.getString("KEY_PUB")), pair.getString("KEY_PRI")));
    }
}
