/*
 * Stand-in for the PKI toolkit's CertToolkitMgr (not served by any registry). setAppInfo is the
 * toolkit's licence check; here it stands for a licence server that always refuses. The native
 * engine (justoolkit.oJustoolkit) is created only by a licensed toolkit, so it stays null, and
 * every call that needs it answers with the refusal. No CA host is ever contacted.
 */
package com.fendetra.android.core;

import android.content.Context;

import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

import java.io.File;

public class CertToolkitMgr {

    private static final String REFUSED = "License refused: this build has no licence for the certificate toolkit";

    private static CertToolkitMgr instance;
    private static String licenseInfo = REFUSED;

    private final Context context;

    private CertToolkitMgr(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The licence check: the licence server stand-in refuses every key. */
    public static synchronized boolean setAppInfo(Context context, String licenseKey) {
        instance = new CertToolkitMgr(context);
        licenseInfo = REFUSED;
        return false;
    }

    public static String getLicenseInfo() {
        return licenseInfo;
    }

    public static synchronized CertToolkitMgr getInstance() {
        return instance;
    }

    public synchronized void finish() {
        if (instance == this) {
            instance = null;
        }
    }

    public File appDataDir() {
        return context.getFilesDir();
    }

    /** Issues nothing without a licensed engine; the refusal is returned as the message. */
    public String logicIssueCert(String caHost, int caPort, String dataDir, String refNum, String authCode, String password) {
        return licenseInfo;
    }

    public boolean certSetCACert(byte[] cert) throws USToolkitException {
        return requireEngine();
    }

    public boolean certSetTrustRootCACert(byte[] cert) throws USToolkitException {
        return requireEngine();
    }

    private boolean requireEngine() throws USToolkitException {
        if (justoolkit.oJustoolkit == null) {
            throw new USToolkitException(licenseInfo);
        }
        return false;
    }
}
