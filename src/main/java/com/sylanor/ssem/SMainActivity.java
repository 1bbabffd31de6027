/*
 * Hosts the app's web-view screen. onCreate lays a full-window RelativeLayout with a centred logo
 * over the content view. After a 10 ms post it stores pending push extras, reads the install
 * referrer once, and has SSEMWebView build its web view inside that layout and load the main page.
 * Lifecycle events, the back key, deep links and push extras reach the page as named callbacks
 * through SSEMWebView.runCallback. Permission and activity results go back through executeJS or
 * the web view's file chooser callbacks. The static data and rmData helpers keep small values in
 * private SharedPreferences and reach the app through the static act, so they need onCreate to
 * have run first.
 */
package com.sylanor.ssem;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.fendetra.android.core.CertToolkitMgr;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sylanor.cert.util.CertUtil;
import com.sylanor.ssem.comm.APPChecker;
import com.sylanor.ssem.comm.JSON;
import com.sylanor.ssem.comm.SSEMConst;
import com.sylanor.ssem.comm.SSEMLogger;
import com.sylanor.ssem.ui.SSEMWebView;
import com.sylanor.ssem.wvmgr.COneWebView;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import org.json.JSONObject;

public class SMainActivity extends Activity {

    /**
     * Request codes that onActivityResult dispatches on. Codes 0, 1 and 2 are handled there ahead
     * of these, as image and contact picks.
     */
    public final static int REQUEST_SELECT_FILE = 100;
    public final static int FILECHOOSER_RESULTCODE = 101;
    public final static int REQUEST_WVIEW_CAMERA = 105;
    public static int PERMISSION_STORAGE = 102;

    /**
     * Set to the newest instance in onCreate and not cleared in onDestroy. getActivity, data and
     * rmData all read it, so before the first onCreate they fail with a NullPointerException.
     */
    private static SMainActivity act;
    /**
     * isRunning is true from onCreate until onDestroy, and isOnTop is true between onResume and
     * onPause. Both are static, so they describe the latest instance only.
     */
    private static boolean isRunning;
    private static boolean isOnTop;
    private static Context context;
    private static SNotiUtil sNotiUtil;
    private static CertUtil certutil;
    /**
     * Filled from APPChecker in onCreate. It stays null if that call throws, since the exception
     * is swallowed.
     */
    private static String appcheck;

    /**
     * The single-Uri callback answers FILECHOOSER_RESULTCODE, and the array callback answers
     * REQUEST_SELECT_FILE and REQUEST_WVIEW_CAMERA. onActivityResult nulls each one after
     * answering it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> uploadMessage;

    public static SMainActivity getActivity(){
        return act;
    }

    /**
     * Output Uri of a camera capture. onActivityResult falls back to it when the camera result
     * carries no data Uri.
     */
    public void setTmpCameraUri(Uri tmpCameraUri) {
        this.tmpCameraUri = tmpCameraUri;
    }
    public Uri getTmpCameraUri() {
        return this.tmpCameraUri;
    }
    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }
    public void setUploadMessage(ValueCallback<Uri[]> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }
    public ValueCallback<Uri> getmUploadMessage() {
        return this.mUploadMessage;
    }
    public ValueCallback<Uri[]> getUploadMessage() {
        return this.uploadMessage;
    }
    public FirebaseAnalytics getGoogleLogger () {
        return this.googleLogger;
    }
    public AppEventsLogger getFaceBookLogger () {
        return this.faceBookLogger;
    }

    /**
     * Read-only form, the same as passing a null value.
     */
    public static String data(String fileName, String key) {
        return data(fileName, key, null);
    }
    /**
     * A non-empty value is written synchronously with commit and then returned. A null or empty
     * value turns the call into a read, so an empty string can never be stored. For example,
     * data("app","isReadInstallInfo","Y") stores the flag, and a later
     * data("app","isReadInstallInfo") returns "Y", or null if nothing was stored.
     */
    public static String data(String fileName, String key, String value) {

        // The preference file name is passed through SSEMConst.getPackageName, so "app", "ui" and
        // "PUSH" each map to their own private file.
        SharedPreferences pref = act.getApplication().getSharedPreferences(SSEMConst.getPackageName(fileName), MODE_PRIVATE);

        if (value != null && value.length() != 0) {
            SharedPreferences.Editor pe = pref.edit();
            pe.putString(key, value);
            pe.commit();
            return value;
        } else {
            return pref.getString(key, null);
        }
    }
    public static String getAppcheckInfo() {
        return appcheck;
    }
    /**
     * Removes the key with a synchronous commit. Removing a key that is absent leaves the file as
     * it was.
     */
    public static void rmData(String fileName, String key) {
        SharedPreferences pref = act.getApplication().getSharedPreferences(SSEMConst.getPackageName(fileName), MODE_PRIVATE);
        SharedPreferences.Editor pe = pref.edit();
        pe.remove(key);
        pe.commit();
    }
    /**
     * Reads the install referrer once per install. The "Y" flag is set only on the successful
     * path, so FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE or an exception leave it unset, and the
     * read is tried again on the next start.
     */
    public void getReferer () {
        if ("Y".equals(data("app", "isReadInstallInfo"))) {
            return;
        }

        InstallReferrerClient referrerClient =  InstallReferrerClient.newBuilder(this).build();

        // Called asynchronously after startConnection below. It must end the connection itself.
        InstallReferrerStateListener referralStateListener = new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {

                switch(responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails responseDetails = referrerClient.getInstallReferrer();
                            String referrerUrl = responseDetails.getInstallReferrer();
                            long referrerClickTimestampSeconds = responseDetails.getReferrerClickTimestampSeconds();
                            long installBeginTimestampSeconds = responseDetails.getInstallBeginTimestampSeconds();
                            boolean googlePlayInstantParam = responseDetails.getGooglePlayInstantParam();

                            // Both timestamps are stored as the seconds that ReferrerDetails
                            // returns. The JSON keys are what later readers of installInfo expect.
                            JSONObject jInstallInfo = new JSONObject();
                            JSON.setString(jInstallInfo, "REFERRER_URL", referrerUrl);
                            JSON.setLong(jInstallInfo, "REFERRER_DTM", referrerClickTimestampSeconds);
                            JSON.setLong(jInstallInfo, "APP_INST_DTM", installBeginTimestampSeconds);
                            JSON.setBoolean(jInstallInfo, "IS_INSTANT", googlePlayInstantParam);

                            // installInfo is written before the flag, so the flag being "Y" means
                            // the info was stored.
                            data("app", "installInfo", jInstallInfo.toString());
                            data("app", "isReadInstallInfo", "Y");

                            SSEMLogger.print("==> ON_INSTALL_REFERRER :: " + jInstallInfo.toString());
                        }catch (Exception ex) {
                            SSEMLogger.print(ex);
                        }

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        SSEMLogger.print("InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        SSEMLogger.print("InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        break;
                }
                // Runs for every response code, including codes the switch does not list, so the
                // client connection is released in each case.
                try {
                    referrerClient.endConnection();
                }catch (Throwable th) {
                    SSEMLogger.print(th);
                }
            }

            // A disconnect is ignored and no reconnect is attempted. The next start retries only
            // if the flag is still unset.
            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        };

        referrerClient.startConnection(referralStateListener);
    }

    /**
     * Uses the intent that launched the activity.
     */
    public JSONObject getStartUpIntentMessage() {
        return getStartUpIntentMessage(null);
    }

    /**
     * Turns the query parameters of an ACTION_VIEW data Uri into a flat JSON object of strings. A
     * query of a=1&b=2 gives {"a":"1","b":"2"}, and a Uri without a query gives an empty object.
     * It returns null when the action is not VIEW or there is no data Uri.
     */
    public JSONObject getStartUpIntentMessage(Intent intent) {
        if (intent == null) intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                Set<String> qNames =  uri.getQueryParameterNames();

                JSONObject jObj = new JSONObject();
                for (String qName : qNames) {
                    // For a repeated name, getQueryParameter gives the first value, so later
                    // values are dropped.
                    JSON.setString(jObj, qName, uri.getQueryParameter(qName));
                }

                return jObj;
            }else {
                return null;
            }
        }else {
            SSEMLogger.print("ON_SCHEME Intent Action is Not VIEW :: " + intent.getAction());
            return null;
        }
    }

    private Uri tmpCameraUri = null;
    /**
     * Request code used by getFilePermission. EXTERNAL_PERMS keeps write at index 0 and read at
     * index 1, and canAccessExternalSd relies on that order.
     */
    public final int EXTERNAL_REQUEST = 138;
    public final String[] EXTERNAL_PERMS = {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Name of the page's storage-permission callback, set through setFilePermissionCallback. The
     * storage result is sent only while this is non-null.
     */
    private String prmCbk = null;
    /**
     * Stays null until the asynchronous token request succeeds, and stays null if it fails.
     */
    private String fcmToken = null;

    /**
     * Overlay layout that holds the logo and the web view. onDestroy detaches it and sets it to
     * null.
     */
    private RelativeLayout rl = null;
    private ImageView _iv = null;
    private AppEventsLogger faceBookLogger = null;
    private FirebaseAnalytics googleLogger = null;

    /**
     * The token arrives later on the task's listener, so getFCMToken may return null if called
     * soon after start.
     */
    private void syncFCMToken () {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("SSEM01", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                fcmToken = task.getResult();
            }
        });
    }

    /**
     * act and context are set before any code that reads them. The web view is built in the posted
     * block, which runs on the main looper after onCreate returns and the overlay is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSEMLogger.print("onCreate");
        syncFCMToken();

        context = getApplicationContext();
        act = this;

        isRunning = true;
        setContentView(R.layout.activity_smain);

        // A failure here is ignored and leaves appcheck null, which getAppcheckInfo then returns.
        try {
            appcheck = APPChecker.getCheckString();
            SSEMLogger.print("APPCHECKER :: " + appcheck);
        }catch (Exception ex) {

        }

        // Each logger stays null if it cannot be created, so getGoogleLogger and getFaceBookLogger
        // may return null.
        try {
            googleLogger = FirebaseAnalytics.getInstance(context);
        }catch(Exception ex) {}
        try {
            faceBookLogger = AppEventsLogger.newLogger(context);
        }catch(Exception ex){}

        // Two setAppInfo calls with different keys. Only the second result is logged. Throwables
        // are caught, so a failed check does not stop startup.
        try {
            CertToolkitMgr.setAppInfo(this, "Ok8T9B5ZuV9pPHZsHXkl9w==");
        }catch (Throwable th) {
            SSEMLogger.print(th);
        }

        try {
            boolean checkedLicense = CertToolkitMgr.setAppInfo(this,"8JNzCG5yh3IFngkWhFWOsw==");
            SSEMLogger.print("checkedLicense :: [" + checkedLicense + "]");

        } catch (Throwable th) {
            SSEMLogger.print(th);
        }
        try {
            String license_info = CertToolkitMgr.getLicenseInfo();
            SSEMLogger.print("license_info :: " +String.format("8JNzCG5yh3IFngkWhFWOsw==", license_info));
        }catch (Exception ex) {

        }

        // This layout lies over the content view and holds the web view and the intro logo.
        rl = new RelativeLayout(act);
        // addContentView stacks the overlay above the activity_smain layout and sizes it to fill
        // the window.
        act.addContentView(rl, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        _iv = new ImageView(act);
        drawIntroView();


        // The 10 ms delay moves web view creation out of onCreate and into a later main-thread
        // message.
        new Handler().postDelayed(()->{
            try {
                // Runs before the page loads, so the page can read PUSH_ACTION and NOTI_CLICK from
                // the "ui" store as soon as it starts.
                setNotiAction();
            }catch (Throwable th) {
                SSEMLogger.print(th);
            }
            try {
                getReferer();
            }catch (Throwable th) {
                SSEMLogger.print(th);
            }

            // Built from the static act, which onCreate has already set to this instance.
            sNotiUtil = new SNotiUtil(SMainActivity.getActivity());

            SSEMWebView ssemWebView = SSEMWebView.getInstance();
            ssemWebView.createWebview(act, rl);
            ssemWebView.loadMainPage();

        },10);
    }

    public ImageView getImageView() {
        return _iv;
    }
    /**
     * Centres a 150 by 30 dp logo by placing its top-left corner at half the screen size minus
     * half the image size. At 1080x1920 with densityDpi 480, the image is 450x90 px, so x = 540 -
     * 225 = 315 and y = 960 - 45 = 915.
     */
    public void drawIntroView() {
        _iv.setImageResource(R.drawable.ic_ssem_logo);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int screenSizeX     = size.x;
        int screenSizeY     = size.y;

        int width =(int) convertDpToPixel(150, getActivity());
        int height = (int) convertDpToPixel(30, getActivity());
        params.width = width;
        params.height = height;

        SSEMLogger.print("screen size :: X :: " + screenSizeX + " / Y :: " + screenSizeY);
        SSEMLogger.print("images size :: X :: " + width + " / Y :: " + height);

        // Integer division rounds each half down. setX and setY are measured from the overlay's
        // own origin.
        _iv.setX(screenSizeX / 2 - width / 2);
        _iv.setY(screenSizeY / 2 - height / 2);
        _iv.setAdjustViewBounds(true);
        _iv.setLayoutParams(params);
        _iv.bringToFront();

        rl.addView(_iv);
    }

    /**
     * Clears the running flag, finishes the cert toolkit, and destroys the web view. It then
     * detaches the overlay and deletes the stored PUSH_ACTION, so the next start does not replay
     * it.
     */
    @Override
    protected void onDestroy() {
        SSEMLogger.print("onDestory");
        super.onDestroy();
        isRunning = false;

        if (CertToolkitMgr.getInstance() != null) {
            try {
                CertToolkitMgr.getInstance().finish();
            }catch (Throwable th) {

            }
        }

        SSEMWebView.getInstance().destroy();

        // The overlay's children go first, then the overlay is removed from its parent. rl is null
        // afterwards, so drawIntroView must not be called after this point.
        rl.removeAllViews();
        ViewGroup vg = (ViewGroup) rl.getParent();
        vg.removeView(rl);
        rl = null;

        SMainActivity.rmData("ui", "PUSH_ACTION");
    }

    /**
     * A deep link's query reaches the page as ON_SCHEME after a 1000 ms delay. Push extras in the
     * same intent are sent at once through sendWebView.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        SSEMLogger.print("ON_SCHEME :: on New Intent :: " + intent.getFlags() + " :: " + Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject jIntent = getStartUpIntentMessage(intent);

        if (jIntent != null) SSEMLogger.print("ON_SCHEME0 :: " + jIntent.toString());

        if (jIntent != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(()->{
                        SSEMLogger.print("ON_SCHEME1 :: RUN_CALLBACK :: " + jIntent.toString());
                        SSEMWebView.getInstance().runCallback("ON_SCHEME", jIntent);
                    }, 1000);
                }
            });
        }

        sendWebView(intent);
    }
    /**
     * Acts only when a PUSH_ACTION extra is present. It sends ACTION, and NOTI_CLICK if present,
     * as PUSH_CBK. The extras are removed so the same Intent object is not sent twice. The badge
     * count is then reset.
     */
    private void sendWebView(Intent sIntent) {
        SSEMLogger.print("MY1 :: sendWebView :: " + sIntent.getStringExtra("PUSH_ACTION"));

        JSONObject jObj = new JSONObject();
        if (sIntent.getStringExtra("PUSH_ACTION") != null) {
            JSON.setString(jObj, "ACTION", sIntent.getStringExtra("PUSH_ACTION"));
            sIntent.removeExtra("PUSH_ACTION");

            if (sIntent.getStringExtra("NOTI_CLICK") != null) {
                JSON.setString(jObj, "NOTI_CLICK", sIntent.getStringExtra("NOTI_CLICK"));
                sIntent.removeExtra("NOTI_CLICK");
            }

            SSEMWebView.getInstance().runCallback("PUSH_CBK", jObj);

            getActivity().clearBadge();
        }
    }

    /**
     * Multiplies by densityDpi/160. For example, 150 dp at 480 dpi gives 150 × 3 = 450 px, and at
     * 160 dpi the value is unchanged.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * The inverse of convertDpToPixel. For example, 450 px at 480 dpi gives 150 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public boolean running() {
        return isRunning;
    }
    public boolean onTop() {
        return isOnTop;
    }
    /**
     * Tells the page that it is going to the background, with an empty JSON payload.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isOnTop = false;
        SSEMWebView.getInstance().runCallback("ON_PAUSE", new JSONObject());
    }

    /**
     * Keeps the keyboard hidden on entry and resizes the window when it opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isOnTop = true;

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Returns without sending ON_RESUME while SSEMWebView has no web view yet.
        if (SSEMWebView.getInstance().getWebView() == null) return;

        SSEMWebView.getInstance().runCallback("ON_RESUME", new JSONObject());
    }
    /**
     * Copies PUSH_ACTION and NOTI_CLICK from the launching intent into the "ui" store, then
     * removes them from the intent so they are handled once. onDestroy deletes the stored
     * PUSH_ACTION again.
     */
    private void setNotiAction() {
        SSEMLogger.print("MY1 :: onResume " + getIntent().toString() + " / " + getIntent().getStringExtra("PUSH_ACTION"));
        if ((getIntent() != null) && (getIntent().getStringExtra("PUSH_ACTION") != null)) {
            SSEMLogger.print("MY1 :: set Data PUSH_ACTION :: " + getIntent().toString() + " / " + getIntent().getStringExtra("PUSH_ACTION"));
            if (getIntent().getStringExtra("PUSH_ACTION") != null) SMainActivity.data("ui", "PUSH_ACTION", getIntent().getStringExtra("PUSH_ACTION"));
            if (getIntent().getStringExtra("NOTI_CLICK") != null) SMainActivity.data("ui", "NOTI_CLICK", getIntent().getStringExtra("NOTI_CLICK"));

            if (getIntent().getStringExtra("PUSH_ACTION") != null) getIntent().removeExtra("PUSH_ACTION");
            if (getIntent().getStringExtra("NOTI_CLICK") != null) getIntent().removeExtra("NOTI_CLICK");
        }
    }

    /**
     * Cancels every notification this app has posted.
     */
    public void clearNoti() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Resets the stored PUSH_COUNT to "0". It then broadcasts BADGE_COUNT_UPDATE with count 0,
     * naming this class and its Java package, for launchers that listen for that action.
     */
    public void clearBadge() {
        SMainActivity.data("PUSH", "PUSH_COUNT", String.valueOf(0));

        Intent bIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        bIntent.putExtra("badge_count_package_name", SMainActivity.class.getPackage().getName());
        bIntent.putExtra("badge_count_class_name", SMainActivity.class.getName());
        bIntent.putExtra("badge_count", 0);
        sendBroadcast(bIntent);
    }

    public String getFCMToken () {
        return fcmToken;
    }

    /**
     * Back goes to COneWebView while it exists and is visible. Otherwise the page gets BACK_KEY
     * and decides what to do. super is not called, so the activity is not finished by default.
     */
    @Override
    public void onBackPressed() {
        SSEMLogger.print("On BackPressed");

        if (COneWebView.getInstance(this) != null && COneWebView.getInstance(this).isVisible()) {
            COneWebView.getInstance(this).backPress();
        }else {
            SSEMWebView.getInstance().runCallback("BACK_KEY", new JSONObject());
        }
    }

    /**
     * Set by the caller before a camera, image or permission request. Its _COMM_ member is copied
     * into the result sent to the page, and its SAVE file is the fallback image path in getBitmap.
     * It is cleared after each result is delivered.
     */
    private static JSONObject cameraArg = null;
    public static void setCameraArg(JSONObject cArg) {
        cameraArg = cArg;
    }

    /**
     * Handled only on API 23 and later. Code 2 picks a contact once access is granted, and code 3
     * reports camera access. Every other code, and a granted code 2, goes on to the storage
     * section.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A denied contacts request returns here, without notifying the page and without
            // calling super.
            if (requestCode == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SSEMLogger.print("onContract Permission !! OK");
                    Intent intent =  new Intent(Intent.ACTION_PICK);
                    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    // The pick result returns as request code 2, which onActivityResult reads as a
                    // name and phone number.
                    getActivity().startActivityForResult(intent, 2);
                } else {
                    SSEMLogger.print("onContract Permission !! Not OK");
                    return;
                }
            }
            // CAN_CAMERA_PERMISSON becomes "N" when the rationale is false for any permission in
            // the request, which the code treats as no longer askable. The result is sent
            // directly, cameraArg is cleared, and the method returns before super.
            if (requestCode == 3) {
                JSONObject jResult = new JSONObject();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SSEMLogger.print("onContract Permission !! OK");
                    JSON.setString(jResult, "HAS_CAMERA_PERMISSON", "Y");
                    JSON.setString(jResult, "CAN_CAMERA_PERMISSON", "Y");
                }else {
                    boolean canNotShowPermision = false;
                    for(int i = 0 ; i < grantResults.length ; i ++) {
                        if (shouldShowRequestPermissionRationale(permissions[i])) {
                            SSEMLogger.print("CAMERA_PERMISSION :: 사용자가 다시 보지 않기에 체크를 하지 않고, 권한 설정을 거절한 이력이 있는 경우");
                        }else {
                            SSEMLogger.print("CAMERA_PERMISSION :: 이미 거부한 상태 ");
                            canNotShowPermision = true;
                        }
                    }

                    SSEMLogger.print("onContract Permission !! Not OK");
                    JSON.setString(jResult, "HAS_CAMERA_PERMISSON", "N");
                    JSON.setString(jResult, "CAN_CAMERA_PERMISSON", canNotShowPermision == true ? "N" : "Y");
                }

                if (cameraArg != null) {
                    JSON.setObject(jResult, "_COMM_", JSON.getObject(cameraArg, "_COMM_"));
                }

                SSEMWebView.getInstance().executeJS(jResult);
                cameraArg = null;
                return;
            }

            // Any other request code, and a granted contacts request, reports the storage permission state
            String canDisplay = "Y";
            // readPos stays 0 when no entry names READ_EXTERNAL_STORAGE. On API 33 the request
            // holds READ_MEDIA_IMAGES and READ_MEDIA_VIDEO, so this check and the write check both
            // test grantResults[0].
            int readPos = 0;

            for(int i = 0 ; i < permissions.length ; i ++) {
                if (permissions[i].contains("READ_EXTERNAL_STORAGE")){
                    readPos = i;
                    break;
                }
            }
            // "N" here means storage permission is no longer needed.
            if (grantResults.length > 0 && grantResults[readPos] == PackageManager.PERMISSION_GRANTED) {
                SSEMLogger.print("onRequestPermissionsResult !! OK");
                canDisplay = "N";
            } else {
                SSEMLogger.print("onRequestPermissionsResult !! Not OK");
                canDisplay = "Y";
            }

            int writePos = 0;
            for(int i = 0 ; i < permissions.length ; i ++) {
                if (permissions[i].contains("WRITE_EXTERNAL_STORAGE")){
                    writePos = i;
                    break;
                }
            }

            // This check can only set "N" and never sets "Y" back, so NEED_PERMISSION is "N" when
            // either checked position is granted. For example, read denied and write granted still
            // gives "N".
            if (grantResults.length > 0 && grantResults[writePos] == PackageManager.PERMISSION_GRANTED) {
                SSEMLogger.print("onRequestPermissionsResult !! OK");
                canDisplay = "N";
            } else {
                SSEMLogger.print("onRequestPermissionsResult !! Not OK");
            }

            boolean canNotShowPermision = false;

            // Scans rationales only while permission is still needed. A false rationale for any
            // permission makes CAN_REQ_PERMISSION "N".
            if ("N".equals(canDisplay) == false) {
                for(int i = 0 ; i < grantResults.length ; i ++) {
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        SSEMLogger.print("CAMERA_PERMISSION :: 사용자가 다시 보지 않기에 체크를 하지 않고, 권한 설정을 거절한 이력이 있는 경우");
                    }else {
                        SSEMLogger.print("CAMERA_PERMISSION :: 이미 거부한 상태 ");
                        canNotShowPermision = true;
                    }
                }
            }

            JSONObject jPermission = new JSONObject();
            JSON.setString(jPermission, "NEED_PERMISSION", canDisplay);
            JSON.setString(jPermission, "CAN_REQ_PERMISSION", canNotShowPermision == true ? "N" : "Y");

            // The JSON is sent as a string argument to the registered callback name.
            if (prmCbk != null) {
                SSEMWebView.getInstance().executeJS(prmCbk, jPermission.toString());
            }
        }

        // Reached for every code except a denied code 2 and code 3.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reads only the first row, taking the column named columnName. The call throws if the query
     * gives no cursor, the cursor is empty, there are fewer than two columns (the two logged
     * reads), or columnName is not a column.
     */
    private String getPathFromURI(Uri contentUri, String columnName) throws Exception {
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(contentUri, null, null, null, null );
            cursor.moveToNext();

            SSEMLogger.print("cursor 0 :: " + cursor.getString(0));
            SSEMLogger.print("cursor 1 :: " + cursor.getString(1));

            return cursor.getString(cursor.getColumnIndex(columnName) );
        } catch (Exception e)  { throw e; }
        finally {
            // The cursor is closed on every path, and a failure while closing is ignored so it
            // cannot hide the result or the original exception.
            if(cursor != null) try{cursor.close();}catch(Exception e){}
        }
    }

    /**
     * Caps the width at 1440 px and scales the height by the same ratio. A 4032x3024 image becomes
     * 1440 × 3024/4032 = 1080 px high. A width of 1440 or less returns the same object, and
     * getBitmap relies on that when it compares references.
     */
    private Bitmap resizeImage(Bitmap originalImg) {
        int originalWidth = originalImg.getWidth();
        int originalHeight = originalImg.getHeight();
        int targetW = 720 * 2;

        if (targetW < originalWidth) {
            return Bitmap.createScaledBitmap(originalImg , targetW , (int) (originalHeight * ((float)targetW/originalWidth)) , true);
        }else {
            return originalImg;
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. A missing tag, a flip value or an
     * unreadable file gives 0.
     */
    private int getExifOrientation(String imgPath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            int orientationNumber	= exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1 );

            switch (orientationNumber) {
                case ExifInterface.ORIENTATION_NORMAL:      orientation = 0;		break;
                case ExifInterface.ORIENTATION_ROTATE_90:   orientation = 90;		break;
                case ExifInterface.ORIENTATION_ROTATE_180:  orientation = 180;	break;
                case ExifInterface.ORIENTATION_ROTATE_270:  orientation = 270;	break;
                case -1:
                default: break;
            }
            return orientation;

        }catch (Exception ex) {
            return orientation;
        }
    }
    /**
     * Takes the file path from the result Uri's MediaStore DATA column. On any failure there it
     * falls back to the SAVE file in cameraArg. It decodes at full size, scales with resizeImage
     * and rotates by the EXIF angle, recycling each intermediate bitmap it replaces.
     */
    private Bitmap getBitmap(Intent data) throws Exception {
        SSEMLogger.print("GetBitMap Start");
        String dataPath = null;
        try {
            dataPath = getPathFromURI(data.getData(), MediaStore.Images.Media.DATA);
        }catch (Exception ex) {
            dataPath = JSON.getFile(cameraArg, "SAVE").getAbsolutePath();
        }

        SSEMLogger.print(" getBitmap :: " + dataPath);

        Bitmap orgBitmap = null;
        Bitmap smmBitmap = null;
        try {
            BitmapFactory.Options lopts = new BitmapFactory.Options();
            lopts.inJustDecodeBounds = false;
            // An undecodable file makes decodeFile return null, and resizeImage then throws, which
            // ends the call through the catch below.
            orgBitmap = BitmapFactory.decodeFile(dataPath, lopts);
            smmBitmap = resizeImage(orgBitmap);

            SSEMLogger.print("GetBitMap Exif Start");
            int exifOri = getExifOrientation(dataPath);
            SSEMLogger.print("GetBitMap Exif End" + exifOri);

            if(exifOri != 0 && smmBitmap != null) {

                Matrix matrix = new Matrix();
                // Rotating about the centre with filtering on. createBitmap sizes the output to
                // the rotated bounds, so 90 and 270 degrees swap width and height.
                matrix.setRotate(exifOri, (float) smmBitmap.getWidth() / 2, (float) smmBitmap.getHeight() / 2);
                try {
                    SSEMLogger.print("image rotate Start");
                    Bitmap oriBitmap = Bitmap.createBitmap(smmBitmap, 0, 0, smmBitmap.getWidth(), smmBitmap.getHeight(), matrix, true );
                    SSEMLogger.print("image rotate End");

                    // createBitmap can return its input unchanged, so the old bitmap is recycled
                    // only when a new one was made.
                    if (smmBitmap != oriBitmap) {
                        smmBitmap.recycle();
                        smmBitmap = oriBitmap;
                    }
                }catch(OutOfMemoryError ex) {
                    SSEMLogger.print(ex);
                    throw ex;
                }
            }

            return smmBitmap;
        }catch (Exception ex){
            try { smmBitmap.recycle(); } catch (Exception ex2) {}
            throw ex;
        }
        finally {
            // The original is recycled only when the returned bitmap is a different object. With
            // no scaling and no rotation, the original is the result and must stay alive.
            if (smmBitmap != orgBitmap) try { orgBitmap.recycle(); } catch (Exception ex) {}
        }
    }
    /**
     * JPEG at quality 100. Base64.DEFAULT inserts line breaks into the output.
     */
    private String getImage(Intent data) throws Exception {
        Bitmap bitmap = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is recycled in finally on every path once its bytes have been written
            // out.
            bitmap = getBitmap(data);

            SSEMLogger.print("bitmap comress start");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            SSEMLogger.print("bitmap comress end");

            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }catch (Exception ex) { throw ex;}
        finally {
            if(bitmap != null) try{ bitmap.recycle(); } catch(Exception ex){}
        }
    }

    /**
     * Every path, including each early return, ends in the finally block. That block sends jResult
     * to the page with cameraArg's _COMM_ and clears cameraArg, so the page receives a result even
     * for file chooser codes, where jResult stays empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        SSEMLogger.print("onActivityResult!! requestCode" + "\t" + requestCode);
        SSEMLogger.print("onActivityResult!! resultCode" + "\t" + resultCode + " / " + Activity.RESULT_OK);
        JSONObject jResult = new JSONObject();

        try {
            // A cancelled chooser is answered with null so the web view can open another one, and
            // the page gets error "CANCEL".
            if (resultCode != RESULT_OK) {
                try {
                    SSEMLogger.print("onActivityResult :: CANCELED!!");
                    switch (requestCode) {
                        case REQUEST_SELECT_FILE: {
                            uploadMessage.onReceiveValue(null);
                            uploadMessage = null;
                            break;
                        }
                        case FILECHOOSER_RESULTCODE: {
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                            break;
                        }
                        case REQUEST_WVIEW_CAMERA: {
                            if (uploadMessage != null) uploadMessage.onReceiveValue(null);
                            uploadMessage = null;
                        }
                    }

                    try {
                        jResult.put("error", "CANCEL");
                    } catch (Exception ex) {
                        SSEMLogger.print(ex);
                    }
                } catch (Exception ex) {
                    try {jResult.put("error", ex.getMessage());}catch(Exception ex2){SSEMLogger.print(ex2);}
                }
            }else {
                try {
                    if (resultCode == RESULT_OK) {
                        SSEMLogger.print("onActivityResult :: RESULT_OK!!" + requestCode + " / " + REQUEST_WVIEW_CAMERA);
                        // Codes 0 and 1 send the picked or captured image as base64 JPEG under
                        // IMG.
                        if( requestCode == 0 || requestCode == 1) {
                            jResult.put("IMG", getImage(intent));
                            return;
                        }else if (requestCode == 2) {
                            Uri uri = intent.getData();
                            String [] columns = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
                            Cursor cursor = getContentResolver().query(uri, columns, null, null, null);

                            cursor.moveToFirst();
                            jResult.put("NAME",         cursor.getString(0));
                            jResult.put("PHONE_NUMBER", cursor.getString(1));
                            cursor.close();
                            return;
                        }

                        switch (requestCode) {
                            case REQUEST_SELECT_FILE: {
                                if (uploadMessage == null) return;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // A multiple selection arrives as ClipData. A single pick goes
                                    // through parseResult, which reads the intent's data. Below
                                    // Lollipop the callback is not answered but is still cleared.
                                    if(intent.getClipData() != null) {
                                        Uri[] _uris = new Uri[intent.getClipData().getItemCount()];
                                        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                                            _uris[i] = intent.getClipData().getItemAt(i).getUri();
                                        }
                                        uploadMessage.onReceiveValue(_uris);
                                    } else {
                                        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                                    }
                                }
                                uploadMessage = null;
                                break;
                            }
                            case FILECHOOSER_RESULTCODE: {
                                if (mUploadMessage == null) return;
                                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                                mUploadMessage.onReceiveValue(result);
                                mUploadMessage = null;
                                break;
                            }
                            case REQUEST_WVIEW_CAMERA: {

                                // Camera apps given an output Uri may return no intent or no data.
                                // The stored tmpCameraUri stands in, so parseResult can still hand
                                // the file to the page.
                                if (intent == null) intent = new Intent();
                                if (intent.getData() == null) intent.setData(this.getTmpCameraUri());

                                SSEMLogger.print("onActivityResult :: RESULT_OK!! REQUEST_WVIEW_CAMEAR" + getTmpCameraUri().toString());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                                }
                                uploadMessage = null;
                                break;
                            }
                        }
                        return;
                    }

                    try {
                        jResult.put("error", "UNKNOWN");
                        return;
                    } catch (Exception ex) {SSEMLogger.print(ex);}
                }catch(Exception ex) {
                    SSEMLogger.print(ex);
                    try {
                        jResult.put("error", ex.getMessage());
                        return;
                    }catch (Exception ex2) {SSEMLogger.print(ex2);}
                }
            }
        }finally {
            try {
                if (cameraArg != null) {
                    JSON.setObject(jResult, "_COMM_", JSON.getObject(cameraArg, "_COMM_"));
                }
                SSEMWebView.getInstance().executeJS(jResult);
                cameraArg = null;
            }catch(Exception ex) {
                SSEMLogger.print(ex);
            }
        }
    }

    public SMainActivity() {}

    /**
     * Created on first call and then shared by all instances through the static field.
     */
    public synchronized CertUtil getCertutil () {
        if (certutil == null) certutil = new CertUtil();
        return certutil;
    }
    /**
     * Stores the callback name that the storage branch of onRequestPermissionsResult sends its
     * result to.
     */
    public void setFilePermissionCallback(String cbkStr) {
        this.prmCbk = cbkStr;
    }
    /**
     * Requests only on API 23 and later when access is missing, the media permissions that
     * canAccessExternalSd checks on API 33 and later. The answer arrives with code 138 in the
     * storage branch of onRequestPermissionsResult.
     */
    public void getFilePermission () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canAccessExternalSd()) {
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO}
                    : EXTERNAL_PERMS, EXTERNAL_REQUEST);
        }
    }
    /**
     * On API 33 and later both media read permissions are required. Below API 23 permissions are
     * granted at install, so the result is true. Otherwise both write and read storage are
     * required.
     */
    public boolean canAccessExternalSd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(android.Manifest.permission.READ_MEDIA_IMAGES) && hasPermission(android.Manifest.permission.READ_MEDIA_VIDEO);
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return hasPermission(EXTERNAL_PERMS[0]) && hasPermission(EXTERNAL_PERMS[1]);
    }
    /**
     * Compares against PERMISSION_GRANTED, so any other state counts as missing.
     */
    public boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, perm));
    }
}
