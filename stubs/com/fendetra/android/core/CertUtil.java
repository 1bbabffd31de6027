/*
 * Stand-in for the PKI toolkit's CertUtil (not served by any registry): file reads and writes,
 * and reading one attribute out of a distinguished name.
 */
package com.fendetra.android.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CertUtil {

    /** The value of the first "cn" attribute of dn, or def when there is none. */
    public static String parseDN(String dn, String def) {
        if (dn == null) {
            return def;
        }
        for (String part : dn.split(",")) {
            String[] nameValue = part.split("=", 2);
            if (nameValue.length == 2 && "cn".equalsIgnoreCase(nameValue[0].trim())) {
                return nameValue[1].trim();
            }
        }
        return def;
    }

    public static byte[] readFileToByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }
}
