/*
 * Moves whole files between disk and memory as byte arrays or Base64 strings; both Base64
 * directions use DEFAULT flags, so readBase64 output can be passed back to write(File, String).
 * Open, read and write errors propagate, while close errors are swallowed.
 */
package com.sylanor.ssem.comm;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    public static String readBase64(File file) throws IOException {
        byte[] bytes = read(file);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] read(File file) throws IOException {

        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[1024];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            // Copies only the count each read returns, in 1024-byte chunks, until read returns -1;
            // an empty file yields an empty array.
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (Exception e) {

            }
            try {
                if (ios != null)
                    ios.close();
            } catch (Exception e) {

            }
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still available after
        // the finally block.
        return ous.toByteArray();
    }

    public static void write(File file, String base64BytesArray) throws IOException {
        byte[] in = Base64.decode(base64BytesArray, Base64.DEFAULT);
        write(file, in);
    }

    public static void write(File file, byte[] in) throws IOException {
        FileOutputStream fout = null;
        try {
            // Opened without append, so an existing file is truncated and replaced.
            fout = new FileOutputStream(file);
            fout.write(in);
        } finally {
            if (fout != null) {

                try {
                    fout.close();
                } catch (Exception e) {

                }
            }

        }
    }


}
