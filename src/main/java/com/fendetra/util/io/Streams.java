/*
 * Copies streams and reads them into byte arrays. pipeAll moves data in fixed-size chunks until
 * the source reports end of stream, readAll gathers a whole stream into memory through pipeAll,
 * and readFully fills a range of a caller's array. All three consult the static marker held
 * through b() and b(String), which the static initializer sets to null and readAll may set later,
 * so the path they take depends on that shared state.
 */
package com.fendetra.util.io;

import com.fendetra.asn1.ASN1Encodable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {

    private static int bufferSize = 512;
    
    private static String marker = null;

    /**
     * Returns the exception it is given unchanged, so the catch blocks that use it rethrow the
     * original IOException.
     */
    private static IOException unwrapException(IOException e) {
    	return e;
    }

    public static String b() {
    	return marker;
    }
    
    public static void b(String marker) {
    	Streams.marker = marker;
    }

    static {
        Streams.b(null);
    }
    
    /**
     * Write the full contents of inStr to the destination stream outStr.
     */
    public static void pipeAll(InputStream inStr, OutputStream outStr) throws IOException {
    	String marker = Streams.b();
        // The buffer size comes from bufferSize (512), so each read moves at most that many bytes.
        byte[] bs = new byte[bufferSize];
        int numRead;
        // A read returning 0 keeps the loop going; only a negative result, the end-of-stream
        // signal, stops copying.
        while ((numRead = inStr.read(bs, 0, bs.length)) >= 0) {
            outStr.write(bs, 0, numRead);
        }
        if (marker != null) {
            ASN1Encodable.b(new ASN1Encodable[4]);
        }
    }

    public static byte[] readAll(InputStream input) throws IOException {
    	Streams.b();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
	        pipeAll(input, output);
	    	byte[] x = output.toByteArray();
	    	if (ASN1Encodable.b() == null) {
	    		Streams.b("awMGZb");
	    	}
	        return x;
        } catch (IOException e) {
            throw unwrapException(e);
        }
    }

    public static int readFully(InputStream input, byte[] buffer) throws IOException
    {
        return readFully(input, buffer, 0, buffer.length);
    }

    // Reads until len bytes have been read or the stream ends; returns the number of bytes read.
    public static int readFully(InputStream input, byte[] by, int off, int len) throws IOException {
    	String marker = Streams.b();
        int total = 0;
        int n;
        // With no marker and a len of zero or less, returns 0 without touching the stream.
        if (marker == null && total >= len) {
            return total;
        }
        for (;;) {
            try {
                n = input.read(by, off + total, len - total);
            } catch (IOException e) {
                throw unwrapException(e);
            }
            for (;;) {
                // With marker null, a negative read returns the count so far, and a read that
                // brings total up to len returns it; e.g. len 10 with reads of 4 and then 6
                // returns 10.
                if (n >= 0 || marker != null) {
                    total += n;
                    if (total < len) {
                        break;
                    }
                }
                if (marker == null) {
                    return total;
                }
                n = total;
            }
        }
    }
}
