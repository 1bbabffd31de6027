/*
 * Tests the page's picker commands (contact, gallery, camera, camera permission) and the WebView
 * file input, with Robolectric standing in for the device. RowsProvider answers for the contacts
 * and media providers, and a proxy replaces the WebView engine's file-chooser parsing. The shadow
 * activity records each intent started for result. A test calls the command or showFileChooser,
 * takes the started intent with nextForResult, answers it with answerWith, then reads the reply
 * from the page's last script via callbackArg. Test images are JPEGs given an EXIF orientation and
 * measured with size when they come back.
 */
package com.sylanor.ssem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.sylanor.ssem.comm.SSEMConst;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The pickers, the camera and the page's file input, with the device's part played by the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickersTest extends AppHarness {

    /** A content provider of the device (contacts, media) answering with the rows a test sets. */
    public static class RowsProvider extends ContentProvider {
        /**
         * One cursor is shared by both registered authorities and by every test, so each test sets
         * it before the app queries. query returns it whatever the URI, projection or selection,
         * and null if it was never set.
         */
        static MatrixCursor rows;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;

    @Before
    public void startApp() {
        // The Application is what shadowOf grants and denies permissions on.
        app = RuntimeEnvironment.getApplication();
        // Registering one class under both authorities lets the single rows cursor answer contact
        // and media lookups alike.
        Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        // a device's shared storage: its public folders lie under its root
        Path sdcard = RuntimeEnvironment.getTempDirectory().create("sdcard");
        // Root and public directory point at the same temp folder, so public folders resolve
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // Replaces the cached WebView provider before start(), so a call that reaches the engine's
        // Statics finds the proxy built by webViewEngine.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", webViewEngine());
        start();
    }

    /** The WebView engine's part in the file input: a chosen file comes back as the intent's data. */
    private static Object webViewEngine() {
        // Only parseFileChooserResult is answered, with the intent's single data Uri on RESULT_OK
        // and null otherwise. Every other Statics method returns null.
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.Statics.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("parseFileChooserResult")) return null;
                    Intent data = (Intent) args[1];
                    return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null
                            ? new Uri[]{data.getData()} : null;
                });
        // Provider proxy whose getStatics returns that Statics object; its other methods return
        // null.
        return Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
    }

    private IntentForResult nextForResult(int requestCode) {
        // Takes the next activity started for result and asserts it used the expected request
        // code.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private void answerWith(IntentForResult started, int resultCode, Intent data) {
        // Delivers the result as if the started activity had finished, then runs idle(20) before
        // the test reads lastScript.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle(20);
    }

    @Test
    public void contactIsPickedOnceThePermissionIsGranted() throws Exception {
        // With the permission denied, CONTACT is expected to ask for it with request code 2 rather
        // than open the picker.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        call("CONTACT", new JSONObject().put("_COMM_", new JSONObject().put("ID", "c1")));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 0 is PackageManager.PERMISSION_GRANTED. The same request code 2 then carries the picker.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        IntentForResult picker = nextForResult(2);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.intent.getData());

        // The columns display_name and data1 come back in the answer as NAME and PHONE_NUMBER.
        RowsProvider.rows = new MatrixCursor(new String[]{"display_name", "data1"});
        RowsProvider.rows.addRow(new Object[]{"Hong Gildong", "010-1234-5678"});
        answerWith(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
        JSONObject contact = callbackArg("cb", lastScript());
        assertEquals("Hong Gildong", contact.getString("NAME"));
        assertEquals("010-1234-5678", contact.getString("PHONE_NUMBER"));
        // The _COMM_ object from the call is echoed in the answer.
        assertEquals("c1", contact.getJSONObject("_COMM_").getString("ID"));
    }

    @Test
    public void galleryImageComesBackUprightAndAtMost1440Wide() throws Exception {
        File wide = jpeg("wide.jpg", 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        File narrow = jpeg("narrow.jpg", 800, 600, ExifInterface.ORIENTATION_NORMAL);

        // The wide image decodes as 2000×1000, and its ROTATE_90 tag turns it upright to
        // 1000×2000. Its longer side is scaled from 2000 to 1440 (factor 0.72), giving 720×1440.
        // The 800×600 image is under the limit and comes back unchanged.
        assertArrayEquals(new int[]{720, 1440}, size(pickFromGallery(wide)));
        assertArrayEquals(new int[]{800, 600}, size(pickFromGallery(narrow)));

        call("GALLERY", null);
        // The gallery uses request code 0; a cancelled pick answers error CANCEL.
        answerWith(nextForResult(0), Activity.RESULT_CANCELED, null);
        assertEquals("CANCEL", callbackArg("cb", lastScript()).getString("error"));

        // a picked item that the media store cannot find answers an error
        call("GALLERY", null);
        // An empty cursor, so the media store has no row for item 404.
        RowsProvider.rows = new MatrixCursor(new String[]{"_id", MediaStore.Images.Media.DATA});
        answerWith(nextForResult(0), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        JSONObject missing = callbackArg("cb", lastScript());
        assertTrue(missing.has("error"));
        assertTrue(!missing.has("IMG"));
    }

    private JSONObject pickFromGallery(File image) throws Exception {
        call("GALLERY", null);
        IntentForResult gallery = nextForResult(0);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // One row whose DATA column holds the file path, so the app reads the image from disk.
        RowsProvider.rows = new MatrixCursor(new String[]{"_id", MediaStore.Images.Media.DATA});
        RowsProvider.rows.addRow(new Object[]{1, image.getAbsolutePath()});
        answerWith(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        return callbackArg("cb", lastScript());
    }

    @Test
    public void cameraPhotoIsWrittenThroughTheProviderAndReturned() throws Exception {
        // The camera uses request code 1 and passes an EXTRA_OUTPUT URI under the app's own
        // provider authority.
        call("CAMERA", null);
        IntentForResult camera = nextForResult(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.sylanor.ssem.provider", output.getAuthority());

        // the camera app writes the photo where the app asked
        Bitmap photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // Writing through the content resolver to that URI does what the camera app would do.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with no data intent, so the app must find the photo at the URI it
        // chose.
        answerWith(camera, Activity.RESULT_OK, null);
        // 3000×2000 is scaled by 1440/3000 = 0.48 to 1440×960.
        assertArrayEquals(new int[]{1440, 960}, size(callbackArg("cb", lastScript())));
    }

    @Test
    public void cameraPermissionIsCheckedOrAskedFor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // When the permission is already granted, answer returns at once with HAS_CAMERA_PERMISSON
        // Y.
        assertEquals("Y", answer("CHK_CAMERA", null).getString("HAS_CAMERA_PERMISSON"));

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        call("CHK_CAMERA", new JSONObject().put("_COMM_", new JSONObject().put("ID", "k")));
        // When it is denied, the permission request uses code 3. A result of -1
        // (PERMISSION_DENIED) then makes the callback report both flags as N.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        idle(20);
        JSONObject denied = callbackArg("cb", lastScript());
        assertEquals("N", denied.getString("HAS_CAMERA_PERMISSON"));
        assertEquals("N", denied.getString("CAN_CAMERA_PERMISSON"));
        assertEquals("k", denied.getJSONObject("_COMM_").getString("ID"));
    }

    @Test
    public void onlyTheServicesOwnPagesGetTheCameraAndMicrophone() {
        WebChromeClient chrome = shadowOf(mainWebView()).getWebChromeClient();
        // The service's own origin, SSEMConst.getUrl() with path /, is granted; any other origin
        // is denied.
        assertEquals("grant", askForCamera(chrome, Uri.parse(SSEMConst.getUrl()).buildUpon().path("/").build()));
        assertEquals("deny", askForCamera(chrome, Uri.parse("https://other.example/")));
    }

    /** A page asks the WebView engine for the camera, and the engine asks the app. */
    private static String askForCamera(WebChromeClient chrome, Uri origin) {
        // A one-element array lets the anonymous request record whether grant or deny ran. It
        // stays null if neither was called before onPermissionRequest returned.
        String[] answer = {null};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return origin; }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "grant"; }
            @Override public void deny() { answer[0] = "deny"; }
        });
        return answer[0];
    }

    @Test
    public void fileInputHandsTheChosenFilesToThePage() throws Exception {
        List<Uri[]> received = new ArrayList<>();
        // Each value the app hands back, null included, is appended, so received.get(i) is the
        // answer to the i-th chooser.
        ValueCallback<Uri[]> page = received::add;
        Uri a = Uri.parse("content://media/external/file/1");
        Uri b = Uri.parse("content://media/external/file/2");

        assertTrue(showFileChooser(page, false));
        // A single chosen file comes back through the intent's data.
        answerWith(nextForResult(SMainActivity.REQUEST_SELECT_FILE), Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, received.get(0));

        showFileChooser(page, false);
        // Several files come back as ClipData items in order. The app is expected to read them
        // itself, since the engine proxy only looks at the data Uri.
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("files", a);
        clip.addItem(new ClipData.Item(b));
        several.setClipData(clip);
        answerWith(nextForResult(SMainActivity.REQUEST_SELECT_FILE), Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, received.get(1));

        showFileChooser(page, false);
        answerWith(nextForResult(SMainActivity.REQUEST_SELECT_FILE), Activity.RESULT_CANCELED, null);
        // A cancelled chooser hands the page null rather than an empty array.
        assertNull(received.get(2));
    }

    @Test
    public void fileInputCaptureTakesAPhotoThroughTheFileProvider() throws Exception {
        List<Uri[]> received = new ArrayList<>();
        showFileChooser(received::add, true);
        // With capture enabled, the app starts the camera under REQUEST_WVIEW_CAMERA instead of a
        // chooser and saves to a fileprovider URI.
        IntentForResult camera = nextForResult(SMainActivity.REQUEST_WVIEW_CAMERA);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.sylanor.ssem.fileprovider", output.getAuthority());
        answerWith(camera, Activity.RESULT_OK, null);
        // The camera returns no data, so the page receives the output URI the app chose.
        assertArrayEquals(new Uri[]{output}, received.get(0));

        showFileChooser(received::add, true);
        answerWith(nextForResult(SMainActivity.REQUEST_WVIEW_CAMERA), Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    /** The WebView engine asks the app for files when the page's file input is used. */
    private boolean showFileChooser(ValueCallback<Uri[]> page, boolean capture) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Goes through the WebChromeClient the app installed on its main WebView, as the engine
        // would.
        return shadowOf(mainWebView()).getWebChromeClient().onShowFileChooser(mainWebView(), page, params);
    }

    private File jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // A solid red bitmap of the requested size is saved as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag goes into the saved file's EXIF afterwards, so the pixels stay
        // unrotated and only the tag asks for rotation.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Width and height of the Base64 JPEG in IMG. */
    private static int[] size(JSONObject answer) throws Exception {
        // Flag 0 is Base64.DEFAULT.
        byte[] jpeg = Base64.decode(answer.getString("IMG"), 0);
        // Decoding the returned bytes gives the image's real pixel size.
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return new int[]{image.getWidth(), image.getHeight()};
    }
}
