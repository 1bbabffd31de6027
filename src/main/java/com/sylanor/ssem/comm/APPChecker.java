/*
 * Builds one pipe-separated integrity string: app version, package name, signing-certificate
 * hashes, installer package, then Y or N flags for emulator, debuggable build and a reachable su
 * binary. getCheckString runs the checks in that fixed order against SMainActivity.getActivity(),
 * so that activity must exist. checkAppSignature, checkEmulator and checkSuExists catch their own
 * failures and return null or N.
 */
package com.sylanor.ssem.comm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.sylanor.ssem.SMainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class APPChecker {
    public static String getCheckString(){
        // A null signature result is appended as the text null; with all flags N the result looks
        // like 3.7|com.sylanor.ssem|HASH|INSTALLER|N|N|N.
        StringBuffer sb = new StringBuffer();
        sb.append(SSEMConst.getVersion()).append("|");
        sb.append(SMainActivity.getActivity().getPackageName()).append("|");
        sb.append(checkAppSignature(SMainActivity.getActivity())).append("|");
        sb.append(verifyInstaller(SMainActivity.getActivity())).append("|");
        sb.append(checkEmulator()).append("|");
        sb.append(checkDebuggable(SMainActivity.getActivity())).append("|");
        sb.append(checkSuExists());
        return sb.toString();
    }

    public static String checkAppSignature(Context context) {
        try {
            StringBuffer sb = new StringBuffer();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature sign : packageInfo.signatures) {
                byte[] signatureBytes = sign.toByteArray();
                // SHA selects SHA-1; each signing certificate gives one Base64 digest, the digests
                // are joined by commas, and trim drops the newline that Base64.DEFAULT appends.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatureBytes);
                if (sb.length() > 0) sb.append(",");
                sb.append(Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    public static String verifyInstaller(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installer == null) installer = "";
        return installer;
    }

    private static String getSystemProperty(String name) throws Exception {
        Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
        // SystemProperties is a hidden class reached by reflection; get is static, so the receiver
        // passed to invoke is ignored, and reflection failures propagate to the caller.
        return (String) systemPropertyClazz.getMethod("get", String.class).invoke(systemPropertyClazz, name);
    }

    public static String checkEmulator() {
        String result = "N";
        try {
            // All three reads happen before the test, so an exception from any read leaves N; a
            // non-empty ro.kernel.qemu alone is enough for Y.
            boolean goldfish = getSystemProperty("ro.hardware").contains("goldfish");
            boolean emu = getSystemProperty("ro.kernel.qemu").length() > 0;
            boolean sdk = getSystemProperty("ro.product.model").equals("sdk");
            if (emu || goldfish || sdk) {
                result = "Y";
            }
        } catch (Exception e) {

        }
        return result;
    }

    public static String checkDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "Y" : "N";
    }

    public static String checkSuExists() {
        String result = "N";
        Process p = null;
        try {
            // If which cannot be run, exec throws and the result stays N; any first output line,
            // the path which prints for su, gives Y.
            p = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String suexists = in.readLine();

            p.destroy();
            if (suexists != null) {
                result = "Y";
            }
        } catch (Exception e) {
            if (p != null) p.destroy();

        }
        return result;
    }
}
