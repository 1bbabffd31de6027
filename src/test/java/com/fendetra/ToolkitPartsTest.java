/*
 * Exercises parts of the bundled PKI toolkit. The stream helpers are fed by a source that returns
 * at most 7 bytes per read, so each helper must keep reading until the stream ends. The key
 * agreement constructor and the CertListMgr class are expected to fail when they are created or
 * loaded.
 */
package com.fendetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fendetra.exception.InitializeException;
import com.fendetra.ust.crypto.ECDHKeyAgreement;
import com.fendetra.util.io.Streams;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** The PKI toolkit's parts in the tree. */
public class ToolkitPartsTest {

    /** A stream that hands out at most 7 bytes a read. */
    private static InputStream trickle(byte[] data) {
        // Only the ranged read is capped, so a 1500-byte array takes 215 reads: 214 full ones of 7
        // bytes and a last one of 2.
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 7));
            }
        };
    }

    @Test
    public void streamsCopyEveryByte() throws Exception {
        byte[] data = new byte[1500];
        // The byte values wrap every 256 positions, so a dropped or repeated chunk shows up as a
        // mismatch.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        assertArrayEquals(data, Streams.readAll(trickle(data)));
        // again, after readAll has run once
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Streams.pipeAll(trickle(data), out);
        assertArrayEquals(data, out.toByteArray());

        byte[] buffer = new byte[100];
        // readFully stops once the 100-byte buffer is full, after 15 capped reads, and returns the
        // number of bytes it filled.
        assertEquals(100, Streams.readFully(trickle(data), buffer));
        assertArrayEquals(java.util.Arrays.copyOf(data, 100), buffer);
        // a stream that ends early gives what it had
        assertEquals(30, Streams.readFully(trickle(java.util.Arrays.copyOf(data, 30)), buffer));
    }

    @Test
    public void keyAgreementNeedsTheLicensedEngine() {
        try {
            new ECDHKeyAgreement();
            fail("the engine exists only in a licensed toolkit");
        } catch (InitializeException expected) {
        }
    }

    @Test
    public void certListMgrCannotLoadWithItsEmptyStringTable() throws Exception {
        try {
            // Loading the class runs its static initializer, and that initializer must fail.
            Class.forName("com.fendetra.android.core.CertListMgr");
            fail("its string table is empty in this tree");
        } catch (ExceptionInInitializerError expected) {
        }
    }
}
