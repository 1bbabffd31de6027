/*
 * Plain JUnit tests, without a Robolectric runner, of the helpers under the bridge commands:
 * SSEMInteger's fallback, SSEMDateUtil's day spans, SSEMHttpUtil against a MockWebServer, the
 * null-tolerant JSON readers and writers, and FileUtil's Base64 files. TemporaryFolder gives each
 * test its own directory, which JUnit deletes afterwards.
 */
package com.sylanor.ssem.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The rules that the bridge commands rest on: counts, day spans, HTTP bodies, null-tolerant JSON, files. */
public class CommRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countFallsBackToItsDefaultOnBadInput() {
        // Both null and a non-numeric string fall back to the default of 30, and neither throws.
        assertEquals(30, new SSEMInteger(null, 30).get());
        assertEquals(30, new SSEMInteger("ten", 30).get());
        SSEMInteger count = new SSEMInteger("2", 30);
        // dec lowers the parsed value by one, here from 2 to 1.
        count.dec();
        assertEquals(1, count.get());
    }

    @Test
    public void daysBetweenDatesAndNonDates() throws Exception {
        assertEquals(3, SSEMDateUtil.getBetweenDay("20261214", "20261217"));
        // The order of the arguments matters: swapping them gives -3, not 3.
        assertEquals(-3, SSEMDateUtil.getBetweenDay("20261217", "20261214"));
        // The span crosses a year boundary and still counts as 1 day.
        assertEquals(1, SSEMDateUtil.getBetweenDay("20261231", "20270101"));
        try {
            SSEMDateUtil.getBetweenDay("notes", "20261217");
            fail("a folder name that is no date must throw, so LOG leaves it");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void httpBodiesAreDecodedAndRedirectsAnswered() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            ByteArrayOutputStream zlib = new ByteArrayOutputStream();
            // The body is compressed by hand and labelled deflate, so send has to inflate it
            // before returning BODY.
            try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
                out.write("window.injected = 1;".getBytes(StandardCharsets.UTF_8));
            }
            server.enqueue(new MockResponse().setHeader("Content-Encoding", "deflate").setBody(new Buffer().write(zlib.toByteArray())));
            // The second response is a 302 with an empty body under a gzip header. send must not
            // follow the redirect and must not fail on the empty body.
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/moved_code.js").setHeader("Content-Encoding", "gzip"));
            server.start();
            assertEquals("window.injected = 1;", SSEMHttpUtil.send(server.url("/inject_code.js").toString(), "GET", new JSONObject(), null).getString("BODY"));
            JSONObject moved = SSEMHttpUtil.send(server.url("/inject_code.js").toString(), "GET", new JSONObject(), null);
            // The result reports STATUS_CODE and a HEADER object, so the caller sees the redirect
            // and decides what to do with it.
            assertEquals(302, moved.getInt("STATUS_CODE"));
            assertEquals("/moved_code.js", moved.getJSONObject("HEADER").getString("Location"));
        }
    }

    @Test
    public void jsonReadsAreNullTolerant() throws Exception {
        JSONObject o = new JSONObject().put("n", 7).put("inner", new JSONObject().put("a", "b"));
        // A number is read back as its string form, "7".
        assertEquals("7", JSON.getString(o, "n"));
        assertNull(JSON.getString(o, "missing"));
        assertNull(JSON.getString(null, "n"));
        assertEquals("b", JSON.getString(JSON.getObject(o, "inner"), "a"));
        // A missing object yields an empty JSONObject rather than null, so reads can chain. The
        // asserts below show the key is not added to o.
        JSONObject none = JSON.getObject(o, "missing");
        assertEquals(0, none.length());
        assertFalse(o.has("missing"));

        // Setting a key to null removes the key rather than storing a JSON null.
        JSON.setString(o, "n", null);
        assertFalse(o.has("n"));

        JSONArray in = new JSONArray().put(new JSONObject().put("E", "2026.01.01")).put(new JSONObject().put("E", "2027.01.01"));
        // The comparator puts the later E value first. sort returns a new array, and the input
        // keeps its order.
        JSONArray sorted = JSON.sort(in, (a, b) -> JSON.getString((JSONObject) b, "E").compareTo(JSON.getString((JSONObject) a, "E")));
        assertEquals("2027.01.01", sorted.getJSONObject(0).getString("E"));
        assertEquals("2026.01.01", in.getJSONObject(0).getString("E"));
    }

    @Test
    public void filesRoundTripThroughBase64() throws Exception {
        File f = new File(tmp.getRoot(), "signCert.der");
        byte[] bytes = new byte[3000];
        // (byte)(i * 31) wraps around, so the 3000 bytes cover negative values as well as positive
        // ones.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        // Flag 0 is Base64.DEFAULT, which breaks lines every 76 characters. read therefore has to
        // decode multi-line Base64 back to the raw bytes.
        FileUtil.write(f, android.util.Base64.encodeToString(bytes, 0));
        assertArrayEquals(bytes, FileUtil.read(f));
        // Writing what readBase64 returns and reading it again must give the same bytes.
        FileUtil.write(f, FileUtil.readBase64(f));
        assertArrayEquals(bytes, FileUtil.read(f));
    }
}
