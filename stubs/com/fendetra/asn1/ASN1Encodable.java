/*
 * Stand-in for the PKI toolkit's ASN1Encodable (not served by any registry). Streams registers
 * an array of encodables with b(ASN1Encodable[]) and reads the registration back with b().
 */
package com.fendetra.asn1;

public class ASN1Encodable {

    private static ASN1Encodable[] registered = new ASN1Encodable[0];

    public static void b(ASN1Encodable[] encodables) {
        registered = encodables;
    }

    public static ASN1Encodable[] b() {
        return registered;
    }
}
