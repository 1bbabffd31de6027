/*
 * Connects JavaScript in the app's web view to native Android features through one JSON entry
 * point. The page calls execute with an envelope that names a command, and execute looks up the
 * method of this class with that exact name by reflection, invokes it with the parsed input, and
 * posts the returned JSON, or an error object, to the named JavaScript callback through
 * SSEMWebView. Handlers that return null send nothing at that point; those that start activities
 * or permission requests first hand their argument to SMainActivity. Handlers share state through
 * SMainActivity.data and through folders under the app data directory: NPKI for certificate files
 * and LOG for dated screenshot folders. The order of calls matters: GET_KEY must run before
 * SAVE_CERT, and DOWNLOAD_CERT before storeCert.
 */
package com.sylanor.ssem.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fendetra.android.core.CertToolkitMgr;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylanor.cert.data.CertData;
import com.sylanor.cert.data.CertsData;
import com.sylanor.cert.util.CertUtil;
import com.sylanor.ssem.SMainActivity;
import com.sylanor.ssem.comm.FileUtil;
import com.sylanor.ssem.comm.JSON;
import com.sylanor.ssem.comm.SSEMConst;
import com.sylanor.ssem.comm.SSEMCryptoUtil;
import com.sylanor.ssem.comm.SSEMDateUtil;
import com.sylanor.ssem.comm.SSEMHttpUtilWithOKHTTP;
import com.sylanor.ssem.comm.SSEMInteger;
import com.sylanor.ssem.comm.SSEMLogger;
import com.sylanor.ssem.comm.SSEMNotiUtil;
import com.sylanor.ssem.wvmgr.COneWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own; every handler reads or writes state through SMainActivity,
 * SSEMWebView, COneWebView or the file system, so any instance behaves the same.
 */
public class SSEMWebViewJS {

    /**
     * Forwards a script string unchanged to COneWebView, which runs it in the web view identified
     * by id; no reply is sent to the page.
     */
    @JavascriptInterface
    public void runOnCastleView(String id, String js) {
        COneWebView.getInstance(SMainActivity.getActivity()).executeJS(id, js);
    }

    /**
     * Expects an envelope such as {"cmd":"VERSION","callback":"cb","input":"{}"}, where input is
     * itself a JSON string and not a nested object; for that example VERSION runs and its result
     * is passed to the JavaScript function cb.
     */
    @JavascriptInterface
    public void execute(String strJSON) {
        String callback = null;

        try {
            SSEMLogger.print("SSEMWEBView strJSON :: " + strJSON);

            JSONObject jo = new JSONObject(strJSON);

            String cmd = JSON.getString(jo, "cmd");
            callback = JSON.getString(jo, "callback");

            String strParam = JSON.getString(jo, "input");
            JSONObject joParam = null;
            // A missing or empty input becomes an empty object, so every handler receives a
            // non-null argument it can read from and write to.
            if (strParam != null && strParam.length() > 0) {
                joParam = new JSONObject(strParam);
            } else {
                joParam = new JSONObject();
            }

            // The _COMM_ block is added to every handler argument with ORG_CMD and CALLBACK set,
            // which lets a handler such as GET_PERMISSION answer the same callback later; logEvent
            // skips this key when it builds its event parameters.
            JSONObject joComm = JSON.getObject(joParam, "_COMM_");

            // the command name is the name of the handler method in this class
            Method method = getClass().getDeclaredMethod(cmd, JSONObject.class);

            if (joComm == null) {
                joComm = new JSONObject();
            }

            JSON.setString(joComm, "ORG_CMD", cmd);
            JSON.setString(joComm, "CALLBACK", callback);

            joParam.put("_COMM_", joComm);


            // Only methods taking exactly one JSONObject match, so an unknown command throws
            // NoSuchMethodException and ends in the catch below as an error reply; a null result
            // means the handler replies later or not at all.
            JSONObject resJSON = (JSONObject) method.invoke(this, joParam);

            if (resJSON != null) {
                SSEMWebView.getInstance().executeJS(callback, resJSON.toString());
            }

        } catch (Throwable e) {

            // Exceptions thrown inside a handler arrive wrapped in InvocationTargetException, so
            // the wrapper is removed first to put the handler's own message in ERROR; if parsing
            // failed before callback was read, callback is still null here.
            try {
                SSEMLogger.print(e);
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException) e).getTargetException();
                }

                SSEMLogger.print("batwebview Error :: " +  e.getMessage());

                JSONObject errJO = new JSONObject();
                errJO.put("ERROR", e.getMessage());
                // The full stack trace is added to the error reply only in debug builds.
                if (SSEMConst.isDebug()) {
                    errJO.put("TRACE", getString(e));
                }

                SSEMWebView.getInstance().executeJS(callback, errJO.toString());

            } catch (Exception err) {
                SSEMLogger.print(err);
            }
        }
    }

    /**
     * Returns the printed stack trace for any Throwable and String.valueOf of the object
     * otherwise, so a null argument gives the text "null".
     */
    public static String getString(Object object) {

        String trace = null;
        if (object instanceof Throwable || object instanceof NullPointerException) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ((Throwable) object).printStackTrace(pw);
            pw.flush();
            trace = sw.toString();
        } else {
            trace = String.valueOf(object);
        }

        return trace;
    }

    /**
     * Stores the argument with SMainActivity, then either asks for contact permission or opens a
     * phone-number picker, using request code 2 in both cases; it returns null, so execute sends
     * no reply now.
     */
    public JSONObject CONTACT(JSONObject argJO) {
        SMainActivity.setCameraArg(argJO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                SMainActivity.getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            SMainActivity.getActivity().requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 2);
        } else {

            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            SMainActivity.getActivity().startActivityForResult(contactPickerIntent, 2);
        }

        return null;
    }

    /**
     * Opens the image picker with request code 0 after storing the argument; returns null, so
     * nothing is sent back immediately.
     */
    public JSONObject GALLERY(JSONObject argJO) {
        SMainActivity.setCameraArg(argJO);

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        SMainActivity.getActivity().startActivityForResult(intent, 0);

        return null;
    }

    /**
     * Before Android M, permissions are granted at install time, so that branch always reports
     * both flags as Y; on later versions a missing permission triggers a request with code 3 and
     * no reply yet.
     */
    public JSONObject CHK_CAMERA(JSONObject argJO) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                SMainActivity.getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            SSEMLogger.print("CHK_CAMERA :: req camera permission");
            SMainActivity.setCameraArg(argJO);

            SMainActivity.getActivity().requestPermissions(new String[] { Manifest.permission.CAMERA }, 3);

            return null;
        } else {
            SSEMLogger.print("CHK_CAMERA :: has camera permission");
            JSON.setString(argJO, "HAS_CAMERA_PERMISSON", "Y");
            JSON.setString(argJO, "CAN_CAMERA_PERMISSON", "Y");

            return argJO;
        }

    }

    /**
     * On Android N and later a file URI cannot be passed to another app, so the photo target is
     * created under the public Pictures/ssem folder with a millisecond timestamp name and shared
     * as a content URI through the "<package>.provider" FileProvider authority, with its path kept
     * in SAVE; below N no output extra is set. Request code 1.
     */
    public JSONObject CAMERA(JSONObject argJO) {
        SMainActivity.setCameraArg(argJO);
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            File ssemPath = new File(mediaStorageDir, "ssem");
            if (ssemPath.exists() == false) {
                ssemPath.mkdirs();
            }
            File photoFile = new File(ssemPath, System.currentTimeMillis()+".jpg");

            Uri photoURI = FileProvider.getUriForFile(SMainActivity.getActivity(), SMainActivity.getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            JSON.setFile(argJO, "SAVE", photoFile);
        }

        SMainActivity.getActivity().startActivityForResult(intent, 1);

        return null;
    }

    /**
     * Forwards URL, METHOD, HEADER and BODY to SSEMHttpUtilWithOKHTTP.send and returns its result
     * as is; a result without STATUS_CODE makes getString throw, and execute turns that into an
     * error reply.
     */
    public JSONObject REQUEST(JSONObject argJO) throws Exception {
        JSONObject resJO = null;

        String URL = JSON.getString(argJO, "URL");
        String BODY = JSON.getString(argJO, "BODY");
        String METHOD = JSON.getString(argJO, "METHOD");
        JSONObject HEADER = JSON.getObject(argJO, "HEADER");

        SSEMLogger.print("==================================================");
        SSEMLogger.print("REQUEST :: " + argJO.toString());
        SSEMLogger.print("==================================================");

        resJO = SSEMHttpUtilWithOKHTTP.send(URL, METHOD, HEADER, BODY);

        SSEMLogger.print("==================================================");
        SSEMLogger.print("RESPONSE :: " + resJO.getString("STATUS_CODE") + " :: " + resJO.toString());
        SSEMLogger.print("==================================================");

        return resJO;
    }

    public JSONObject NOTI(JSONObject argJO) {
        JSON.setString(argJO, "NOTI_YN", (SSEMNotiUtil.isEnable(SMainActivity.getActivity().getApplicationContext()) ? "Y" : "N"));
        return argJO;
    }

    /**
     * Uses NAME as the event name and copies every other key except _COMM_ into the bundle as a
     * string; each analytics logger is tried on its own so a failure in one does not skip the
     * other, and any other failure is swallowed while the argument is still returned.
     */
    public JSONObject logEvent(JSONObject argJO) {
        try {
            Bundle bundle = new Bundle();

            String key = JSON.getString(argJO, "NAME");

            Iterator<String> iterator = argJO.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();

                if (("NAME".equals(name) == false) && ("_COMM_".equals(name) == false)) {
                    String v = JSON.getString(argJO, name);
                    bundle.putString(name, v);
                }
            }
            FirebaseAnalytics googleLogger = SMainActivity.getActivity().getGoogleLogger();
            AppEventsLogger facebookLogger = SMainActivity.getActivity().getFaceBookLogger();
            if (googleLogger != null) {
                try {
                    googleLogger.logEvent(key, bundle);
                } catch (Exception err) {
                    SSEMLogger.print(err);
                }
            }
            if (facebookLogger != null) {
                try {
                    facebookLogger.logEvent(key, bundle);
                } catch (Exception err) {
                    SSEMLogger.print(err);
                }
            }

        } catch (Exception err) {
        }

        return argJO;
    }

    public JSONObject OPEN_CONFIG(JSONObject argJO) {

        SSEMNotiUtil.openConfig(SMainActivity.getActivity());

        return argJO;
    }

    /**
     * Opens the system settings page for this app's details, where the user can change its
     * permissions.
     */
    public JSONObject OPEN_PERMISSION_CONFIG(JSONObject argJO) {

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + SMainActivity.getActivity().getPackageName()));
        SMainActivity.getActivity().startActivity(intent);

        return argJO;
    }

    /**
     * For a debug build with version 1.2.3 this sets VERSION to "D-1.2.3" and SYSDV to "D";
     * release builds use "R".
     */
    public JSONObject VERSION(JSONObject argJO) {

        JSON.setString(argJO, "VERSION", (SSEMConst.isDebug() ? "D-" : "R-") + SSEMConst.getVersion());
        JSON.setString(argJO, "SYSDV", (SSEMConst.isDebug() ? "D" : "R"));


        return argJO;
    }

    /**
     * Scans the installed application list for one fixed package name; once find is true it stays
     * true for the rest of the loop, and a failure while reading the list leaves the answer as N.
     */
    public JSONObject CHECK_INSTALL(JSONObject argJO) {

        boolean find = false;

        try {
            List<ApplicationInfo> packages = SMainActivity.getActivity().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {

                if (find || packageInfo.packageName.equals("com.kakaobank.channel")) {
                    find = true;
                }
            }
        } catch (Exception err) {

        }

        JSON.setString(argJO, "IS_INSTALL", find == true ? "Y" : "N");

        return argJO;
    }

    /**
     * Runs only on Android N and later, since getDataDir needs API 24; below that the argument is
     * returned untouched and no screenshot is taken.
     */
    public JSONObject LOG(JSONObject argJO) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String SCR_NAME = JSON.getString(argJO, "SCR_NAME");
            String COMMENT = JSON.getString(argJO, "COMMENT");
            String QUALITY = JSON.getString(argJO, "QUALITY");

            String now = SSEMDateUtil.getYyyyMmDd();

            File dirFile = new File(SMainActivity.getActivity().getDataDir(), "LOG");
            File ssemPath = new File(dirFile, now);

            // The JPEG quality falls back to 10 when QUALITY is missing or not a number.
            int quality = 10;
            try { quality = Integer.parseInt(QUALITY); } catch (Exception err) {  }

            if (ssemPath.exists() == false) {
                ssemPath.mkdirs();
            }

            // drop log folders older than two days
            File [] listFiles = dirFile.listFiles();
            // Folder names that getBetweenDay cannot parse are skipped; the absolute value means
            // folders dated in the future are also removed, so with today as day D a folder for
            // D-3 gives 3 > 2 and is deleted while D-2 is kept.
            for (File curFile : listFiles) {
                String curName = curFile.getName();

                try {
                    long between = Math.abs(SSEMDateUtil.getBetweenDay(curName, now));
                    if (between > 2) {
                        deleteDirectory(curFile);
                    }
                } catch (Exception err) {
                    continue;
                }
            }

            try {
                // Builds names such as "<hhmmss>#<COMMENT>#<SCR_NAME>.jpg" with both parts
                // URL-encoded so a slash cannot create subfolders; a null COMMENT or SCR_NAME
                // makes the encoder throw, the catch below swallows it, and no screenshot is
                // written.
                String fileName = new StringBuffer().append(SSEMDateUtil.getHhmmss()).append("#").append(URLEncoder.encode(COMMENT, "UTF-8")).append("#").append(URLEncoder.encode(SCR_NAME, "UTF-8")).append(".jpg").toString();
                File saveFile = new File(ssemPath, fileName);

                SSEMLogger.print("ScreenLog :: " + saveFile.getAbsolutePath());

                screenShot(SSEMWebView.getInstance().getWebView(), saveFile, quality);
            } catch (Exception err) {
            }
        }
        return argJO;
    }

    /**
     * Creates LOG first so that listFiles has a directory to list, then removes every dated folder
     * inside it together with its contents.
     */
    public JSONObject LOG_DELETE(JSONObject argJO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            File dirFile = new File(SMainActivity.getActivity().getDataDir(), "LOG");
            dirFile.mkdirs();
            File [] listFiles = dirFile.listFiles();
            for (File curFile : listFiles) {
                deleteDirectory(curFile);
            }
        }
        return argJO;
    }

    public JSONObject LOG_GET(JSONObject argJO) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String REQ = JSON.getString(argJO, "REQ");
            // imgCnt is the shared file budget, built from REQ and 30, that addDirOnZIP decrements
            // across every folder it visits.
            SSEMInteger imgCnt = new SSEMInteger(REQ, 30);

            String now = SSEMDateUtil.getYyyyMmDd();

            File dirFile = new File(SMainActivity.getActivity().getDataDir(), "LOG");
            dirFile.mkdirs();

            // Applies the same cleanup as LOG, keeping only folders within two days of today,
            // before anything is zipped.
            File [] listFiles = dirFile.listFiles();
            for (File curFile : listFiles) {
                String curName = curFile.getName();

                try {
                    long between = Math.abs(SSEMDateUtil.getBetweenDay(curName, now));
                    if (between > 2) {
                        deleteDirectory(curFile);
                    }
                } catch (Exception err) {
                    continue;
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            try {
                addDirOnZIP(dirFile, zos, dirFile.getParentFile().getAbsolutePath(), imgCnt);
            } catch (IOException e) {

            } finally {
                try {
                    zos.close();
                } catch (Exception err) {

                }
            }

            // The zip bytes go into DUMP as Base64 without line breaks, so the page receives a
            // single string.
            JSON.setString(argJO, "DUMP", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        }

        return argJO;
    }
    /**
     * Walks a folder tree into the zip, newest entries first, with one limit object shared by the
     * whole recursion so the total file count is capped. With a limit of 30 and a newest day
     * folder holding 20 files, all 20 are added, 10 remain, and the next folder contributes only
     * its 10 newest files. Folders add a "name/" entry and do not use up the limit.
     */
    public void addDirOnZIP (File dir, ZipOutputStream zos, String basePath, SSEMInteger limit) throws IOException {
        File [] files = dir.listFiles();
        byte[] buffer = new byte[1024];
        int len;
        // newest first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Returns -1 when o1 is newer, which sorts the array in descending order of
                // last-modified time.
                if (o1.lastModified() - o2.lastModified()  > 0) {
                    return -1;
                } else if (o1.lastModified() == o2.lastModified()) {
                    return 0;
                } else {
                    return 1;
                }

            }
        });
        for (int i = 0; i < files.length; i++) {
            // stop once the newest limit files are in, in this folder or one before it
            if (limit.get() <= 0) {
                break;
            }
            SSEMLogger.print(files[i] + " :: " + (new Date(files[i].lastModified()).toString()));
            if (!files[i].isDirectory()) {
                FileInputStream fis = new FileInputStream(files[i].getAbsolutePath());
                // The entry name is the absolute path with basePath removed, so the archive keeps
                // the folder layout below the data directory.
                zos.putNextEntry(new ZipEntry(files[i].getAbsolutePath().replace(basePath, "")));
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
                fis.close();

                limit.dec();
            } else {
                zos.putNextEntry(new ZipEntry(files[i].getAbsolutePath().replace(basePath, "") + "/"));
                addDirOnZIP(files[i], zos, basePath, limit);
            }
        }
    }

    /**
     * Deletes children before the folder itself, because File.delete fails on a non-empty
     * directory; listFiles gives null for a plain file, which ends the recursion. Returns whether
     * the top-level path was deleted.
     */
    boolean deleteDirectory(File path) {
        File[] files = path.listFiles();
        if (files != null) {
            for(int i=0; i<files.length; i++) {
                deleteDirectory(files[i]);
            }
        }
        return( path.delete() );
    }

    public void screenShot(View view, File filename, int quality){
        OutputStream fos = null;

        try {
            view.setDrawingCacheEnabled(true);
            // The cached drawing is copied before the cache is switched off, because switching it
            // off destroys the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            fos = new FileOutputStream(filename);
            // Any failure, including a view that cannot be drawn, is only logged; the stream is
            // flushed and closed in the finally block whenever it was opened.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        } catch (Throwable e) {
            SSEMLogger.print(e);
        } finally {
            if (fos != null) {
                try { fos.flush(); } catch (Exception err) {
                }
                try { fos.close(); } catch (Exception err) {
                }
            }
        }
    }

    public JSONObject STATUS_COLOR(JSONObject argJO) {
        String COLOR = JSON.getString(argJO, "COLOR");
        String IS_LIGHT = JSON.getString(argJO, "IS_LIGHT");
        // Only the exact upper-case text "TRUE" turns on dark status bar icons; any other value,
        // including null, turns them off.
        Boolean isLight = "TRUE".equals(IS_LIGHT);

        // Window changes must run on the UI thread, so the work is posted with runOnUiThread; the
        // JSON argument is returned right away, before the color has changed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SMainActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = SMainActivity.getActivity().getWindow();

                            // The window must draw the system bar backgrounds itself for
                            // setStatusBarColor to take effect.
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                            // finally change the color
                            window.setStatusBarColor(Color.parseColor(COLOR));

                            if (isLight) {
                                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            } else {
                                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            }

                        }
                    }
                });
            }
        }).start();

        return argJO;
    }

    /**
     * finishAndRemoveTask also removes the task from the recent apps list; System.exit then ends
     * the process, so in practice no reply reaches the page.
     */
    public JSONObject EXIT(JSONObject argJO) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SMainActivity.getActivity().finishAndRemoveTask();
        } else {
            SMainActivity.getActivity().finish();
        }
        System.exit(0);

        return null;
    }

    public JSONObject CLEAR_REQUEST(JSONObject argJO) throws Exception {
        return argJO;
    }

    public JSONObject EXPORT_CERT(JSONObject argJO) {
        return argJO;
    }

    public JSONObject FIND_ALL_CERT(JSONObject argJO) {
        return argJO;
    }

    public JSONObject TEST001(JSONObject argJO) {
        return argJO;
    }

    /**
     * Returns {"RES_CERT_LIST": [...]} built from the NPKI folder that applies to this Android
     * version.
     */
    public JSONObject CERT_LIST(JSONObject argJO) throws JSONException {

        try {
            // one-time copy of certificates from shared storage into app storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File copyPath = new File(SMainActivity.getActivity().getDataDir(), "copys");
                // The "copys" folder serves as a marker: once created, certificates are never
                // copied from shared storage again, even if none were found the first time; an
                // exception before the marker is made leaves it missing, so the copy is tried
                // again on the next call.
                if (copyPath.exists() == false) {
                    File originFile = new File("/sdcard/NPKI");
                    JSONArray originList = getCertList(originFile);

                    File npkiFile = new File(SMainActivity.getActivity().getDataDir(), "NPKI");
                    if (npkiFile.exists() == false) {
                        npkiFile.mkdirs();
                    }

                    if (originList.length() > 0) {
                        copyDirectory(originFile, npkiFile);
                    }
                    copyPath.mkdirs();
                }
            }
        } catch (Exception err) {

        }

        JSONObject resJO = new JSONObject();
        File certPath = null;
        // Below Android N the certificates are read straight from shared storage instead of the
        // app's private copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            certPath = new File(SMainActivity.getActivity().getDataDir(), "NPKI");
        } else {
            certPath = new File("/sdcard/NPKI");
        }

        JSONArray certsList = getCertList(certPath);
        resJO.put("RES_CERT_LIST", certsList);

        return resJO;
    }

    /**
     * Uses the activity's shared CertUtil, which is cleared before each load, so the result lists
     * only certificates found under root. The list is sorted by EXPD in descending order; because
     * EXPD is yyyy.MM.dd, string order matches date order and the latest expiry comes first.
     */
    private JSONArray getCertList(File root) throws JSONException {
        JSONObject list = new JSONObject();
        JSONArray resList = new JSONArray();

        CertUtil certUtil = SMainActivity.getActivity().getCertutil();

        certUtil.clear();
        certUtil.load(root);

        Map<String, CertData> certs = certUtil.getCerts();

        SSEMLogger.print("CERTS :: " + certs.toString());

        for(String certKey : certs.keySet()) {
            JSONObject certNode = new JSONObject();

            CertData certData = certUtil.getCerts().get(certKey);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

            // cut the CN after its closing parenthesis, skipping one near the start
            String CN = certData.getParsedSubject().get("CN").get(0);
            // For a CN of "(1)name(2)rest" the first ')' is at index 2, which is below 4, so the
            // next one at index 9 is used and NAME becomes "(1)name(2)"; a CN with no ')' is kept
            // whole.
            int s = CN.indexOf(")");
            if (s > -1 && s < 4) {
                s = CN.indexOf(")", s + 1);
            }
            if (s > -1) {
                CN = CN.substring(0, s + 1);
            }

            certNode.put("org_issuer", certData.getIssuer().toString());
            certNode.put("org_startedDate", certData.getStartedDate().toString());
            certNode.put("org_subject", certData.getSubject().toString());
            certNode.put("org_expiredDate", certData.getExpiredDate());

            certNode.put("PATH", certData.getFilePath());
            certNode.put("EXPD", sdf.format(certData.getExpiredDate()));
            certNode.put("END", certData.getExpiredDate().toString());
            certNode.put("SRT", certData.getStartedDate().toString());
            certNode.put("NAME", CN);
            certNode.put("O", certData.getParsedSubject().get("O").get(0));
            certNode.put("OU", certData.getParsedSubject().get("OU").get(0));
            certNode.put("CN", certData.getParsedSubject().get("CN").get(0));
            certNode.put("VALUE", certKey);
            // KEY is the display label "<NAME> • <O> • <EXPD>", built from the fields already
            // stored in the node.
            certNode.put("KEY", CN + " • " + JSON.getString(certNode, "O") + " • " + JSON.getString(certNode, "EXPD"));
            // EXPD_YN is Y when the expiry time is already before the current time.
            certNode.put("EXPD_YN", (certData.getExpiredDate().getTime() < System.currentTimeMillis()) ? "Y" : "N");

            resList.put(certNode);
        }

        resList = JSON.sort(resList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return JSON.getString((JSONObject)o2, "EXPD").compareTo(JSON.getString((JSONObject)o1, "EXPD"));
            }
        });
        return resList;
    }

    /**
     * Copies a file or a whole folder tree recursively, creating target folders as needed and
     * throwing IOException if one cannot be created.
     */
    private void copyDirectory(File sourceLocation , File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            // make sure the target's parent directory exists
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Generates an RSA key pair, stores the whole pair as JSON under enc/KEY_PAIR and returns only
     * the public key. SAVE_CERT later reads the private key from that store, so calling GET_KEY
     * again replaces the pair, and data encrypted for the previous public key can then no longer
     * be decrypted.
     */
    public JSONObject GET_KEY(JSONObject argJO) throws Exception {

        JSONObject resJO = new JSONObject();

        JSONObject keyJO = SSEMCryptoUtil.genRSAKeyPair();

        resJO.put("KEY_PUB", JSON.getString(keyJO, "KEY_PUB"));

        SMainActivity.data("enc", "KEY_PAIR", keyJO.toString());

        return resJO;
    }

    public JSONObject CHK_PERMISSION(JSONObject argJO) throws Exception {
        JSONObject resJO = new JSONObject();

        boolean perm = SMainActivity.getActivity().canAccessExternalSd();
        SSEMLogger.print("BuildVersion SDK_INT :: " + Build.VERSION.SDK_INT);


        resJO.put("NEED_PERMISSION", !perm ? "Y" : "N");

        return resJO;
    }

    /**
     * From Android 13 onward it reports N at once without asking for anything.
     */
    public JSONObject GET_PERMISSION(JSONObject argJO) throws Exception {
        JSONObject resJO = new JSONObject();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resJO.put("NEED_PERMISSION", "N");
            return resJO;
        }

        boolean perm = SMainActivity.getActivity().canAccessExternalSd();

        // Stores the caller's JavaScript callback from _COMM_ with the activity before asking for
        // storage access; execute still sends the empty resJO to that callback right away.
        if (perm == false) {

            JSONObject commJO = JSON.getObject(argJO, "_COMM_");
            String strCallback = JSON.getString(commJO, "CALLBACK");

            SMainActivity.getActivity().setFilePermissionCallback(strCallback);

            ActivityCompat.requestPermissions(SMainActivity.getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, SMainActivity.PERMISSION_STORAGE);

        } else {
            resJO.put("NEED_PERMISSION", "N");
        }

        return resJO;
    }

    /**
     * With ALGN_YN set to Y, the whole argument is only saved as ui/REG_CERT, which GET_CERT
     * returns later when IS_ALGN is Y; otherwise the encrypted certificate files in RES_CERT are
     * decrypted and written under NPKI.
     */
    public JSONObject SAVE_CERT(JSONObject argJO) throws Exception {

        String ALGN_YN = JSON.getString(argJO, "ALGN_YN");
        if ("Y".equals(ALGN_YN)) {
            SMainActivity.data("ui", "REG_CERT", argJO.toString());

        } else {

            File rootPath = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rootPath = SMainActivity.getActivity().getDataDir();
            } else {
                rootPath = new File("/sdcard");
            }
            File crtPath = new File(rootPath, "NPKI");

            if (crtPath.exists() == false) {
                crtPath.mkdirs();
            }

            String keyPairStr = SMainActivity.data("enc", "KEY_PAIR");
            String resCert = JSON.getString(argJO, "RES_CERT");

            // Both values are required: the key pair exists only after GET_KEY, and either one
            // missing ends in an error reply with code [0].
            if (keyPairStr == null || resCert == null) {
                throw new Exception("Key 교환중 오류가 발생하였습니다.[0]");
            }

            // RES_CERT is "<RSA-encrypted AES key>@@SSEM@@<AES-encrypted cert files>"
            JSONObject keyPairJO = new JSONObject(keyPairStr);
            // Only the first two parts are used; fewer than two parts raise the error with code
            // [1].
            String[] tokens = resCert.split("@@SSEM@@");
            if (tokens.length < 2) {
                throw new Exception("Key 교환중 오류가 발생하였습니다.[1]");
            }

            String KEY_PUB = JSON.getString(keyPairJO, "KEY_PUB");
            String KEY_PRI = JSON.getString(keyPairJO, "KEY_PRI");


            String rKey = tokens[0];
            String rData = tokens[1];

            // The RSA private key recovers the AES key, which decrypts the Base64 payload into
            // UTF-8 JSON that maps each file name to its content.
            String aesKey = SSEMCryptoUtil.decryptRSA(rKey, KEY_PRI);

            byte[] encArr = Base64.decode(rData, Base64.DEFAULT);
            byte[] nDecArr = SSEMCryptoUtil.decryptAESPkcs7Padding(aesKey, encArr);

            String certData = new String(nDecArr, "UTF-8");

            JSONObject cList = new JSONObject(certData);
            CertsData cData = new CertsData();
            Iterator<String> iter = cList.keys();

            while (iter.hasNext()) {
                String fName = iter.next();

                // Only signCert.der, matched without regard to case, is decoded and parsed to
                // obtain the certificate subject; the other entries are written unchanged in the
                // loop further down.
                if (fName.toLowerCase().equals("signcert.der")) {
                    cData.setPublicKey(new ByteArrayInputStream(Base64.decode(JSON.getString(cList, fName), Base64.DEFAULT)));
                }
            }

            // build the subject DN folder name from cn, ou, o and c
            Map<String, List<String>> subjs = cData.getParsedSubject();
            StringBuffer CNM = new StringBuffer();
            StringBuffer OUM = new StringBuffer();
            StringBuffer OM = new StringBuffer();
            StringBuffer CM = new StringBuffer();
            List<String> onmList = null;
            // Keys other than cn, ou, o and c are ignored, and multi-valued parts are joined with
            // commas, so cn=X, ou=A, ou=B, o=Y, c=kr gives "cn=X,ou=A,ou=B,o=Y,c=kr"; a missing
            // part leaves an empty segment, as in "cn=X,,o=Y,c=kr".
            for (String key : subjs.keySet()) {

                    List<String> values = subjs.get(key);

                    String pref = null;
                    StringBuffer targetSB = null;
                    if (key.toLowerCase().equals("cn")) {
                        targetSB = CNM;
                        pref = "cn";
                    } else if (key.toLowerCase().equals("ou")) {
                        targetSB = OUM;
                        pref = "ou";
                    } else if (key.toLowerCase().equals("o")) {
                        targetSB = OM;
                        pref = "o";
                        onmList = values;
                    } else if (key.toLowerCase().equals("c")) {
                        targetSB = CM;
                        pref = "c";
                    }

                    if (pref != null) {
                        for (String v : values) {
                            if (targetSB.length() > 0) {
                                targetSB.append(",");
                            }

                            targetSB.append(pref).append("=").append(v);
                        }
                    }
            }

            StringBuffer dnmSB = new StringBuffer();
            dnmSB.append(CNM.toString()).append(",").append(OUM.toString());
            dnmSB.append(",").append(OM.toString());
            dnmSB.append(",").append(CM.toString());

            // The files go into NPKI/<first O value>/USER/<DN>; a subject without O leaves onmList
            // null and ends in an error reply.
            String oNm = onmList.get(0);
            Log.d("SSEM_SAVE_CERT", "DNM :: " + dnmSB.toString());
            Log.d("SSEM_SAVE_CERT", "ONM :: " + oNm);
            File oFile = new File(crtPath, oNm);
            File userPath = new File(oFile, "USER");
            File dnPath = new File(userPath, dnmSB.toString());
            // The canonical path must stay under the NPKI root, so O or DN values containing ".."
            // cannot place the folder elsewhere; a failed mkdirs is only logged, and the write
            // that follows then fails.
            if (!isInCertRoot(dnPath)) {
                throw new IllegalArgumentException("Invalid path: " + dnPath);
            }
            if (dnPath.exists() == false) {
                Log.d("SSEM_SAVE_CERT", "mkdirs :: " + dnPath.getAbsolutePath());
                if (dnPath.mkdirs() == false) {
                    Log.d("SSEM_SAVE_CERT", "mkdirs :: Fail :: " + dnPath.getAbsolutePath());
                }
            }




            JSONArray fNames = cList.names();
            // Writes every entry except push_token; the canonical parent check rejects names
            // containing separators or "..", so "../x" resolves to the USER folder and is refused.
            for (int i = 0, len = fNames.length(); i < len; i++) {
                String fName = fNames.getString(i);

                File savePath = new File(dnPath, fName);

                Log.d("SSEM_SAVE_CERT", "SAVE FILE :: " + savePath.getAbsolutePath());
                if ("push_token".equals(fName.toLowerCase())) {
                    continue;
                }
                if (!savePath.getCanonicalFile().getParentFile().equals(dnPath.getCanonicalFile())) {
                    throw new IllegalArgumentException("Invalid path: " + fName);
                }

                FileUtil.write(savePath, cList.getString(fName));
            }

        }

        // Both branches send an empty object back on success.
        return new JSONObject();
    }

    /**
     * PATH must lie under the NPKI root; the folder is removed recursively, a failed delete
     * throws, and the reply is the refreshed certificate list from CERT_LIST.
     */
    public JSONObject DEL_CERT(JSONObject argJO) throws Exception {

        File target = new File(JSON.getString(argJO, "PATH"));
        if (!isInCertRoot(target)) {
            throw new IllegalArgumentException("Invalid path: " + target);
        }
        delete(target);

        return CERT_LIST(argJO);
    }

    /**
     * A separator is appended to the root, so the root itself and sibling folders fail the check;
     * for example NPKI2/x does not start with "NPKI/". If a canonical path cannot be resolved, the
     * result is false.
     */
    private boolean isInCertRoot(File target) {
        File root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            root = new File(SMainActivity.getActivity().getDataDir(), "NPKI");
        } else {
            root = new File("/sdcard/NPKI");
        }
        try {
            String base = root.getCanonicalPath();
            return target.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException err) {
            return false;
        }
    }
    /**
     * Removes children before their parent folder and throws FileNotFoundException as soon as any
     * single delete fails.
     */
    private void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        }
        if (!f.delete())
            throw new FileNotFoundException("Failed to delete file: " + f);
    }

    public JSONObject GET_CERT(JSONObject argJO) throws JSONException {
        JSONObject resJO = new JSONObject();
        JSONObject certsJO = new JSONObject();

        String originPath = JSON.getString(argJO, "PATH");

        // Without PATH the call manages the stored registration instead: IS_ALGN Y returns
        // REG_CERT with ALGN_YN set, or hide_auto_lgn Y if nothing is stored; N deletes REG_CERT
        // and returns an empty object; any other value returns null, so no reply is sent.
        if (originPath == null) {
            if ("Y".equals(JSON.getString(argJO, "IS_ALGN"))) {
                // auto reg cert
                String reCert = SMainActivity.data("ui", "REG_CERT");
                SSEMLogger.print("auto Login :: " + reCert);
                if (reCert == null) {
                    resJO.put("hide_auto_lgn", "Y");
                    return resJO;
                }

                resJO = new JSONObject(reCert);
                resJO.put("ALGN_YN", "Y");
            } else if ("N".equals(JSON.getString(argJO, "IS_ALGN"))) {
                // remove reg cert
                SMainActivity.rmData("ui", "REG_CERT");
                return resJO;
            } else {
                return null;
            }

            return resJO;
        }

        File originDir = new File(originPath);
        if (!isInCertRoot(originDir)) {
            throw new IllegalArgumentException("Invalid path: " + originPath);
        }
        // Only regular files directly in the folder are read, each Base64-encoded under its own
        // file name; subfolders are skipped, and a file that fails to read is logged and left out.
        File [] files = originDir.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                String fName = f.getName();

                byte[] fileByte = null;
                FileInputStream fileInputStream = null;
                try {

                    fileByte = new byte[(int) f.length()];
                    fileInputStream = new FileInputStream(f);
                    fileInputStream.read(fileByte);

                    certsJO.put(fName, Base64.encodeToString(fileByte, Base64.DEFAULT));
                } catch (Exception err) {
                    SSEMLogger.print(err);
                } finally {
                    if (fileInputStream != null) {
                        try {fileInputStream.close(); } catch (Exception err) {};
                    }
                }
            }
        }

        String token = SMainActivity.getActivity().getFCMToken();
        SSEMLogger.print("TOKEN :: " + token);
        // PASS must be present, since getString throws when the key is missing; the push token is
        // added next to the file entries.
        certsJO.put("PASS", argJO.getString("PASS"));
        certsJO.put("PUSH_TOKEN", token);
        // With RKY, the file map is AES-encrypted under a freshly generated key, that key is
        // RSA-encrypted with RKY, and RES_CERT becomes "<RKY>@@SSEM@@<encrypted
        // key>@@SSEM@@<encrypted data>"; if encryption fails, RES_CERT is left out. Without RKY
        // the plain map is returned.
        if(JSON.getString(argJO, "RKY") != null){
            try {
                String aesKey = SSEMCryptoUtil.generate(200);
                String encodeAES = Base64.encodeToString(SSEMCryptoUtil.encrypt(aesKey, certsJO.toString().getBytes()), Base64.DEFAULT);
                String encodeRSA = SSEMCryptoUtil.encryptRSA(aesKey, argJO.getString("RKY"));
                resJO.put("RES_CERT", argJO.getString("RKY")+"@@SSEM@@"+encodeRSA+"@@SSEM@@"+encodeAES);
            }catch (Exception e){
                 e.printStackTrace();
             }
        }else {
            resJO.put("RES_CERT", certsJO);
        }
        SSEMLogger.print("====>"+ certsJO.names());
        SSEMLogger.print("====>"+ resJO.names());

        return resJO;
    }

    public JSONObject OPEN_BROWSER(JSONObject argJO) throws JSONException {
        if(JSON.getString(argJO, "URL") != null){
            // Hands the URL to whichever app handles ACTION_VIEW, leaving the web view.
            SMainActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(argJO.getString("URL"))));
        }
        return argJO;
    }

    /**
     * Adds the push token and, when stored, the app/installInfo JSON string to the argument.
     */
    public JSONObject TOKEN(JSONObject argJO) throws JSONException {
        String token = SMainActivity.getActivity().getFCMToken();
        String strInstallInfoJson = SMainActivity.data("app", "installInfo");
        SSEMLogger.print("TOKEN :: " + token);
        JSON.setString(argJO,"PUSH_TOKEN", token);

        if(strInstallInfoJson!=null){
            JSON.setString(argJO,"INST_INFO", strInstallInfoJson);
        }
        return argJO;
    }


    /**
     * Registers the JavaScript function FN in SSEMWebView under the given MODE.
     */
    public JSONObject CALLBACK(JSONObject argJO) throws JSONException {
        SSEMWebView.getInstance().setCallback(JSON.getString(argJO, "MODE"), JSON.getString(argJO, "FN"));
        return argJO;
    }

    public JSONObject CASTLE1(JSONObject argJO) throws JSONException {
        String URL = JSON.getString(argJO, "URL");
        String strJS = JSON.getString(argJO, "JS");
        String strUserAgent = JSON.getString(argJO, "USERAGENT");

        // A user agent that is missing or shorter than 10 characters after trimming is replaced
        // with a fixed desktop browser string.
        if (strUserAgent == null || strUserAgent.trim().length() < 10) {
            strUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36";
        }

        // When JS is given, an injection rule pairing PTRN with that script is registered on
        // SSEMWebView.
        if (strJS != null && strJS.length() > 0) {
            SSEMWebView.getInstance().setInjectRule(JSON.getString(argJO, "PTRN"), JSON.getString(argJO, "JS"));
        }

        if (URL != null && URL.length() > 0) {
            final String userAgent = strUserAgent;
            // The web view work is posted to the main looper with a 10 ms delay, because bridge
            // methods do not run on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                COneWebView.getInstance(SMainActivity.getActivity()).setUserAgent(userAgent);
                COneWebView.getInstance(SMainActivity.getActivity()).castleOne(argJO);
            }, 10);
        }

        return argJO;
    }

    /**
     * Posts castleOneHide with the same argument to the main looper after 10 ms and returns at
     * once.
     */
    public JSONObject CASTLE1HIDE(JSONObject argJO) throws JSONException {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            COneWebView.getInstance(SMainActivity.getActivity()).castleOneHide(argJO);
        }, 10);
        return argJO;
    }

    public JSONObject CASTLECLOSE(JSONObject argJO) throws JSONException {
        SMainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                COneWebView.getInstance(SMainActivity.getActivity()).close();
            }
        });

        return argJO;
    }

    public JSONObject data(JSONObject argJO) throws JSONException {
        // VALUE is replaced with whatever SMainActivity.data returns for the given KEY and VALUE
        // under the ui group.
        argJO.put("VALUE", SMainActivity.data("ui", JSON.getString(argJO, "KEY"), JSON.getString(argJO, "VALUE")));
        SSEMLogger.print("Cache Data ==> " + argJO.toString());

        return argJO;
    }
    public JSONObject rmData(JSONObject argJO) throws JSONException {
        SMainActivity.rmData("ui", JSON.getString(argJO, "KEY"));

        return argJO;
    }

    /**
     * Recovers the certificate password that DOWNLOAD_CERT stored encrypted under enc/ENCKEYS,
     * using PASSWD as the key, and passes the NPKI folder with that password to
     * storeCertInKeystoreAndDelete, so DOWNLOAD_CERT must have run first; a wrong PASSWD makes
     * decryption throw and execute reports an error.
     */
    public JSONObject storeCert(JSONObject argJO) throws Exception{

        SSEMLogger.print("storeCert :: " + argJO.toString());

        String encKeysStr = SMainActivity.data("enc", "ENCKEYS");

        SSEMLogger.print("storeCert storedKey :: " + encKeysStr);

        byte[] pwd = SSEMCryptoUtil.decryptAESPkcs7Padding(JSON.getString(argJO, "PASSWD"), Base64.decode(encKeysStr, Base64.DEFAULT));

        SSEMLogger.print("storeCert password :: (" + pwd.length + " bytes)");

        File rootPath = SMainActivity.getActivity().getDataDir();
        File npkiPath = new File(rootPath, "NPKI");

        SSEMCryptoUtil.storeCertInKeystoreAndDelete(npkiPath, new String(pwd));


        return argJO;
    }

    public JSONObject DOWNLOAD_CERT(JSONObject argJO) throws Exception{

        String HASH_DATA = JSON.getString(argJO, "HASH_DATA");
        String ENC_DATA = JSON.getString(argJO, "ENC_DATA");
        String BIRTH = JSON.getString(argJO, "BIRTH");
        String PASSWD = JSON.getString(argJO, "PASSWD");
        String QRY_NO = JSON.getString(argJO, "QRY_NO");

        // A newly generated password with "@1" appended protects the issued certificate; it is
        // stored encrypted with the user's PASSWD so storeCert can recover it later.
        String password = SSEMCryptoUtil.generate(14) + "@1";
        SMainActivity.data("enc", "ENCKEYS", Base64.encodeToString(SSEMCryptoUtil.encryptAESPkcs7Padding(PASSWD, password.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));

        String dbcode = "abcdefghij";
        byte[] iv = "0123450123456789".getBytes(StandardCharsets.UTF_8);

        // The key for decrypting ENC_DATA is BIRTH followed by dbcode.
        String keyData = BIRTH + dbcode;

        String sha256Data = SSEMCryptoUtil.sha256(Base64.decode(ENC_DATA.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        String certBody = SSEMCryptoUtil.decryptSEEDCBC(ENC_DATA.getBytes(), keyData.getBytes(), iv);

        File rootPath = SMainActivity.getActivity().getDataDir();

        if(rootPath.exists() == false){
            rootPath.mkdirs();
        }

        // The decrypted body is split on '|', and its first two parts go to the issuing toolkit
        // together with a fixed host, port, the data directory and the generated password; a body
        // without '|' throws and becomes an error reply.
        String[] tokens = certBody.split("\\|");
        String issueError = CertToolkitMgr.getInstance().logicIssueCert("testca.fendetra.com", 4502, rootPath.getAbsolutePath(), tokens[0], tokens[1], password);

        // A non-null result from the toolkit is treated as an error message and returned with
        // ERROR_YN set to Y.
        if(issueError != null){
            argJO.put("ERROR_YN", "Y");
            argJO.put("MSG", issueError);
        }

        return argJO;
    }
}
