/*
 * Stand-in for the PKI toolkit's Cert class, which is not served by any registry. It holds what
 * CertListMgr reads of one certificate: its encoded certificate and key bytes, where it lives
 * (a folder, or memory), and the names and identifiers parsed from the certificate.
 */
package com.fendetra.android.core;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicLong;

public class Cert {

    /** Where a certificate is kept: read from a folder, or held in memory only. */
    public enum Mode { File, Memory }

    /** How the private key is stored; each kind has its own file extension. */
    public enum EncType {
        Default("key"), FingerPrint("fkey"), FingerPrintRecovery("rkey");

        private final String[] extensionName;

        EncType(String... extensionName) {
            this.extensionName = extensionName;
        }

        public String[] getExtensionName() {
            return extensionName;
        }
    }

    /** Root CA (1), CA (2) and user (3) certificates, with their folder, file and extension names. */
    public enum CertType {
        RootCA(1, new String[]{"ROOT"}, new String[]{"root"}, new String[]{"der", "cer", "crt"}),
        CA(2, new String[]{"CA"}, new String[]{"ca"}, new String[]{"der", "cer", "crt"}),
        User(3, new String[]{"USER"}, new String[]{"signCert", "signPri", "kmCert", "kmPri"}, new String[]{"der"});

        private final int code;
        private final String[] dirNames;
        private final String[] fileNames;
        private final String[] extensionNames;

        CertType(int code, String[] dirNames, String[] fileNames, String[] extensionNames) {
            this.code = code;
            this.dirNames = dirNames;
            this.fileNames = fileNames;
            this.extensionNames = extensionNames;
        }

        public int getCode() {
            return code;
        }

        public String[] getDirNames() {
            return dirNames;
        }

        public String[] getFileNames() {
            return fileNames;
        }

        public String[] getExtensionNames() {
            return extensionNames;
        }
    }

    private static final AtomicLong handles = new AtomicLong();

    private final long hCertObj = handles.incrementAndGet();
    private final Mode mode;
    private final int certType;
    private final EncType encType;
    private String filePath;
    private byte[] signCert, kmCert, signPriKey, kmPriKey, signPriKeyForRecovery, kmPriKeyForRecovery;
    private long dateOfSignCert, dateOfSignPrikey;
    private String subjectDN, subjectKeyIdentifier, authorityKeyIdentifier;
    private Cert caCert, rootCACert;

    public Cert(int certType) {
        this(null, certType, EncType.Default, Mode.Memory);
    }

    public Cert(String filePath, int certType) {
        this(filePath, certType, EncType.Default);
    }

    public Cert(String filePath, int certType, EncType encType) {
        this(filePath, certType, encType, Mode.File);
    }

    private Cert(String filePath, int certType, EncType encType, Mode mode) {
        this.filePath = filePath;
        this.certType = certType;
        this.encType = encType;
        this.mode = mode;
    }

    /** Parses the signing certificate set before: subject, key identifiers and its date. */
    public void initCert() throws CertificateException {
        if (signCert == null) {
            throw new CertificateException("no certificate");
        }
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(signCert));
        subjectDN = x509.getSubjectX500Principal().getName();
        subjectKeyIdentifier = keyIdentifier(x509.getExtensionValue("2.5.29.14"));
        authorityKeyIdentifier = keyIdentifier(x509.getExtensionValue("2.5.29.35"));
        dateOfSignCert = x509.getNotBefore().getTime();
    }

    /** The key identifier's bytes, in hex, from an extension's DER (the last 20 bytes hold it). */
    private static String keyIdentifier(byte[] extension) {
        if (extension == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, extension.length - 20); i < extension.length; i++) {
            sb.append(String.format("%02x", extension[i]));
        }
        return sb.toString();
    }

    public long getHCertObj() {
        return hCertObj;
    }

    public Mode getMode() {
        return mode;
    }

    public int getCertType() {
        return certType;
    }

    public EncType getEncType() {
        return encType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public String getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }

    public String getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    public void setSignCertBytes(byte[] signCert) {
        this.signCert = signCert;
    }

    public void setKMCertBytes(byte[] kmCert) {
        this.kmCert = kmCert;
    }

    public byte[] getBSignCert() {
        return signCert;
    }

    public byte[] getBKMCert() {
        return kmCert;
    }

    public byte[] getBSignPriKey() {
        return signPriKey;
    }

    public byte[] getBKMPriKey() {
        return kmPriKey;
    }

    public byte[] getBSignPriKeyForRecovery() {
        return signPriKeyForRecovery;
    }

    public byte[] getBKMPriKeyForRecovery() {
        return kmPriKeyForRecovery;
    }

    public long getDateOfSignCert() {
        return dateOfSignCert;
    }

    public long getDateOfSignPrikey() {
        return dateOfSignPrikey;
    }

    public String getSignCertFilename() {
        return CertType.User.getFileNames()[0] + "." + CertType.User.getExtensionNames()[0];
    }

    public String getKMCertFilename() {
        return CertType.User.getFileNames()[2] + "." + CertType.User.getExtensionNames()[0];
    }

    public String getSignPrikeyFilename() {
        return CertType.User.getFileNames()[1] + "." + encType.getExtensionName()[0];
    }

    public String getKMPrikeyFilename() {
        return CertType.User.getFileNames()[3] + "." + encType.getExtensionName()[0];
    }

    public String getSignPrikeyRecoveryFilename() {
        return CertType.User.getFileNames()[1] + "." + EncType.FingerPrintRecovery.getExtensionName()[0];
    }

    public String getKMPrikeyRecoveryFilename() {
        return CertType.User.getFileNames()[3] + "." + EncType.FingerPrintRecovery.getExtensionName()[0];
    }

    public Cert getCACert() {
        return caCert;
    }

    public void setCACert(Cert caCert) {
        this.caCert = caCert;
    }

    public Cert getRootCACert() {
        return rootCACert;
    }

    public void setRootCACert(Cert rootCACert) {
        this.rootCACert = rootCACert;
    }
}
