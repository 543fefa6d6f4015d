/*
 * Runs the picture and media flows against a fake MediaStore provider, backed by the static MEDIA
 * list, and a local backend for uploads. Each test writes JPEGs with chosen sizes and EXIF
 * orientation, then calls the page bridge directly or through the androidMethod JSON envelope. It
 * then drives the image grid, camera, editor or scanner the app starts, and hands the callee's
 * result back to the caller. Checks read the last script sent to the page, the backend's recorded
 * uploads and the per-scenic cache. Sizes are compared as "WxH" strings decoded from bitmaps,
 * Base64 text or fetched URLs.
 */
package com.midevio.travel;

import android.app.Activity;
import android.app.Application;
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
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.bean.ScenicData;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.ui.activity.ImageEditorActivity;
import com.midevio.travel.ui.activity.LoginActivity;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.MapActivity;
import com.midevio.travel.ui.activity.PersonalLetterActivity;
import com.midevio.travel.ui.activity.UploadIMGActivity;
import com.midevio.travel.ui.activity.UserDetail;
import com.midevio.travel.ui.fragment.Tab3Fragment;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.CacheStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures, photo uploads, the image editor, letters, QR scan and voice, played as the pages use them:
 * the test puts pictures in MediaStore, plays the picker, camera and page, and reads what the page is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    /**
     * The list is static so that the provider, which Robolectric creates rather than the test, can
     * read the pictures the test adds. Its order is the order the picker lists them in, which
     * pick() indexes by position.
     */
    private static final List<File> MEDIA = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    /** The device's pictures as MediaStore lists them to the picker. */
    public static class Media extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns one row per file in MEDIA under whatever column names were asked for, filled by
         * position with path, name, size and MIME type. The selection and order are ignored.
         * MatrixCursor.addRow throws if the query asks for other than four columns.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File f : MEDIA) {
                cursor.addRow(new Object[]{f.getPath(), f.getName(), f.length(), "image/jpeg"});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // MEDIA is static, so it is emptied before each test. photo() names files by MEDIA.size(),
        // so each test's first picture is again 0.jpg.
        MEDIA.clear();
        // Registers the provider under the authority "media", the one MediaStore URIs use, so the
        // picker's queries reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA);
        backend = Host.backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void albumAndCameraSendScaledUprightPicturesWithTheirExifOrSetTheAvatar() throws Exception {
        // The first picture is stored 1200x600 with a 90° turn, and the second is stored 300x200
        // upright.
        photo(1200, 600, ExifInterface.ORIENTATION_ROTATE_90);
        photo(300, 200, ExifInterface.ORIENTATION_NORMAL);
        LoginActivity login = Host.launch(new Intent(app, LoginActivity.class).putExtra("url", "https://app.tourguide.example/login.html"));
        ImagePicker picker = ImagePicker.getInstance();
        // Each album call sets up the shared ImagePicker singleton, and modes reads multi mode,
        // limit, camera tile and crop. Empty params give single choice with limit 1 and no crop. A
        // true second param turns crop on, and a count of 3 switches to multi mode with that
        // limit.
        call(login.getX5WebView(), "appCallAlbum", "[]");
        assertEquals("false 1 true false", modes(picker));
        // Each picker launch that goes unanswered is taken off the queue, so pick() later finds
        // the right one.
        shadowOf(login).getNextStartedActivity();
        call(login.getX5WebView(), "appCallAlbum", "[0,true]");
        assertEquals("false 1 true true", modes(picker));
        shadowOf(login).getNextStartedActivity();
        call(login.getX5WebView(), "appCallAlbum", "[3,true]");
        assertEquals("true 3 true true", modes(picker));
        pick(login, 0, 1);
        JSONArray sent = new JSONArray(args(login.getX5WebView(), "IUU.imgSelectFinished").getString(0));
        // The turned 1200x600 picture becomes 600x1200 upright and is sent at half that size,
        // 300x600. The small one is sent unchanged, and the first keeps its EXIF maker tag.
        assertEquals("300x600", size(sent.getString(0)));
        assertEquals("300x200", size(sent.getString(1)));
        assertEquals("Acme", new ExifInterface(new ByteArrayInputStream(bytes(sent.getString(0))))
                .getAttribute(ExifInterface.TAG_MAKE));

        PersonalLetterActivity letter = launch(PersonalLetterActivity.class, "visitNotes.html?sid=s1");
        call(letter.getX5WebView(), "appCallAlbum", "[2]");
        // On the letter page a count of 2 gives multi mode with limit 2 and no crop, and the
        // result arrives nested as a JSON array.
        assertEquals("true 2 true false", modes(picker));
        pick(letter, 1);
        assertEquals("300x200", size(args(letter.getX5WebView(), "IUU.imgSelectFinished").getJSONArray(0).getString(0)));

        UserDetail user = launch(UserDetail.class, "user/infomation.html");
        // Camera calls set up the picker for the camera flow: crop is off by default, and with
        // true the limit becomes 9 and crop is on.
        call(user.getX5WebView(), "appCallCamera", "[]");
        assertFalse(picker.isCrop());
        shadowOf(user).getNextStartedActivity();
        call(user.getX5WebView(), "appCallCamera", "[true]");
        assertEquals("9 true", picker.getSelectLimit() + " " + picker.isCrop());
        // An 800x400 shot turned by 90° reaches the avatar setter upright as 400x800, without
        // scaling.
        take(user, 800, 400, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals("400x800", size(args(user.getX5WebView(), "infomation.setAvatar").getString(0)));
    }

    @Test
    public void mapPhotosAreCompressedUploadedWithThePagesTokenAndCachedUnderTheSpot() throws Exception {
        photo(1200, 600, ExifInterface.ORIENTATION_NORMAL);
        // the map's own scenic id sits under the parameter name the code reads (blanked: "")
        MapActivity map = launch(MapActivity.class, "map.html?=s1");
        // Asking for photos for scenic s2 and spot p1 sets the picker limit to 9. After the pick,
        // the map reads the page's token from localStorage before it starts the upload screen.
        bridge(map.getX5WebView()).appUploadPhotos("s2", "p1");
        assertEquals(9, ImagePicker.getInstance().getSelectLimit());
        pick(map, 0);
        assertEquals("localStorage.getItem(\"iuu-token\");", js(map.getX5WebView()));
        // Answering "tok" as the token lets the map start the upload screen with the token, spot
        // id and scenic id.
        shadowOf((WebView) map.getX5WebView().getView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"tok\"");
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals("tok p1 s2", next.getStringExtra("token") + " " + next.getStringExtra("spotId") + " " + next.getStringExtra("scenicId"));
        UploadIMGActivity upload = Host.launch(next);
        upload.findViewById(R.id.tvFinish).performClick();
        // Idling lets the upload finish, show the success toast, dismiss its progress dialog and
        // close the screen.
        Host.idle();
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Map<String, String> sent = backend.uploads().get(0);
        assertEquals("tok uploadPic p1 s2 0.jpg", sent.get("token") + " " + sent.get("type") + " " + sent.get("spotId")
                + " " + sent.get("scenicId") + " " + sent.get("fileName"));
        // With the original-size box left unticked, the 1200x600 picture is stored at 600x300.
        assertEquals("600x300", size(fetch(sent.get("url"))));
        // Uploaded URLs are cached per scenic under the key ScenicData plus the scenic id, and
        // listed by spot.
        ScenicData cached = new CacheStore(app, "ScenicDatas2").load();
        assertEquals("[" + sent.get("url") + "]", cached.getDataMap().get("p1").getImgs().toString());

        PersonalLetterActivity letter = launch(PersonalLetterActivity.class, "visitNotes.html?sid=s2");
        // A letter page for the same scenic reads those cached URLs back for spot p1.
        bridge(letter.getX5WebView()).getSpotPhotos("p1");
        assertEquals(sent.get("url"), new JSONArray(args(letter.getX5WebView(), "visitNotes.setScenicSpotImgs").getString(0)).get(0));

        // An image given as a URL is downloaded first, hence the idle, and then opened in the
        // editor at its stored size.
        bridge(letter.getX5WebView()).appEditImage(sent.get("url"));
        Host.idle();
        ImageEditorActivity editor = Host.launch(shadowOf(letter).getNextStartedActivity());
        assertEquals("600x300", size((ImageView) editor.findViewById(R.id.cv_crop_image)));

        // In the map, camera params are an index, a name and a spot id. The shot is cached as
        // upright Base64 for the map's own scenic, s1.
        call(map.getX5WebView(), "appCallCameraInMap", "[0,\"Tower\",\"p9\"]");
        take(map, 800, 400, ExifInterface.ORIENTATION_ROTATE_90);
        ScenicData shot = new CacheStore(app, "ScenicDatas1").load();
        assertEquals("400x800", size(shot.getDataMap().get("p9").getImgs().get(0)));
    }

    @Test
    public void imageEditorShowsThePictureUprightRotatesCropsTheAvatarSquareAndReturnsItsPath() throws Exception {
        // Stored 400x200 with a 90° turn, the picture is shown upright by the editor at 200x400.
        File picture = photo(400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        PersonalLetterActivity letter = launch(PersonalLetterActivity.class, "visitNotes.html?sid=s3");
        bridge(letter.getX5WebView()).cropLocalImage(picture.getPath());
        Intent started = shadowOf(letter).getNextStartedActivity();
        ImageEditorActivity editor = Host.launch(started);
        ImageView crop = editor.findViewById(R.id.cv_crop_image);
        assertEquals("200x400", size(crop));
        // Each rotate tap turns the picture by 90°, swapping its width and height.
        editor.findViewById(R.id.rotate_image).performClick();
        assertEquals("400x200", size(crop));
        editor.findViewById(R.id.rotate_image).performClick();
        assertEquals("200x400", size(crop));
        ((CheckBox) editor.findViewById(R.id.is_avatar)).setChecked(true);
        editor.findViewById(R.id.btn_ok).performClick();
        Host.idle();
        String path = answer(letter, started, editor).getStringExtra("EDITOR_RESULT");
        assertEquals("200x200", size(BitmapFactory.decodeFile(path)));
        assertEquals("200x200", size(args(letter.getX5WebView(), "IUU.imgEditFinished").getString(0)));

        // Given as Base64 bytes, the same file opens at its stored 400x200.
        bridge(letter.getX5WebView()).appEditImage(Base64.encodeToString(Files.readAllBytes(picture.toPath()), 0));
        Host.idle();
        started = shadowOf(letter).getNextStartedActivity();
        editor = Host.launch(started);
        assertEquals("400x200", size((ImageView) editor.findViewById(R.id.cv_crop_image)));
        // Change opens the picker for a single picture, and picking 0.jpg again shows it upright
        // at 200x400.
        editor.findViewById(R.id.change_image).performClick();
        assertEquals(1, ImagePicker.getInstance().getSelectLimit());
        pick(editor, 0);
        assertEquals("200x400", size((ImageView) editor.findViewById(R.id.cv_crop_image)));
        // the first tap on the picture picked by "change" turns it too
        editor.findViewById(R.id.rotate_image).performClick();
        assertEquals("400x200", size((ImageView) editor.findViewById(R.id.cv_crop_image)));
        editor.findViewById(R.id.btn_back).performClick();
        // Back ends the editor with result code 1004, and the page is then sent imgSelectFinished
        // with no argument.
        assertEquals(1004, shadowOf(editor).getResultCode());
        answer(letter, started, editor);
        assertEquals("IUU.imgSelectFinished()", js(letter.getX5WebView()));
    }

    @Test
    public void lettersAreSavedListedReadAndDeletedForThePage() throws Exception {
        PersonalLetterActivity letter = launch(PersonalLetterActivity.class, "visitNotes.html?sid=s4");
        X5WebView web = letter.getX5WebView();
        WebAppInterface page = bridge(web);
        // Letters are saved per scenic id, so listing s4 returns only L1, with the fields of its
        // JSON.
        page.appSaveLetterInfo("s4", "L1", "{\"title\":\"Lake\"}");
        page.appSaveLetterInfo("s5", "L2", "{}");
        page.appGetLetterInfo("s4");
        JSONArray info = args(web, "IUU.setLetterInfo").getJSONArray(0);
        assertEquals("1 L1 Lake", info.length() + " " + info.getJSONObject(0).get("id") + " " + info.getJSONObject(0).get("title"));
        page.saveLetterContent("L1", "p1.html", "<p>hi</p>");
        page.appGetLetterContent("L1", "style.html");
        // Content is stored per letter and per page file. Reading returns the letter id and an
        // object mapping page files to their HTML, while for the unknown L9 only the id and the
        // asked file name come back.
        assertEquals("L1 <p>hi</p>", args(web, "IUU.setLetterContent").getString(0) + " "
                + args(web, "IUU.setLetterContent").getJSONObject(1).get("p1.html"));
        page.appGetLetterContent("L9", "style.html");
        assertEquals("IUU.setLetterContent(\"L9\",\"style.html\")", js(web));
        page.hasLetterCache("s4");
        assertEquals("IUU.setLetterCache(true)", js(web));
        // a harmless mistake: no letter named, nothing deleted
        call(web, "appDeleteLetterContent", "[]");
        // The draft list still holds both letters, so the delete with no letter named removed
        // nothing.
        call(web, "appGetDraftList", "[]");
        assertEquals(2, args(web, "IUU.setDraftList").getJSONArray(0).length());
        // Deleting through the envelope and deleting directly both work: the list ends empty, s4
        // reports no cache and L1's content is gone.
        call(web, "appDeleteLetterContent", "[\"L1\"]");
        page.deleteLetterContent("L2");
        call(web, "appGetDraftList", "[]");
        assertEquals("IUU.setDraftList([])", js(web));
        page.hasLetterCache("s4");
        assertEquals("IUU.setLetterCache(false)", js(web));
        page.appGetLetterContent("L1", "style.html");
        assertEquals("IUU.setLetterContent(\"L1\",\"style.html\")", js(web));
        // Back is handed to the page as IUU.goBack(), and the activity stays open.
        letter.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("IUU.goBack();", js(web));
        assertFalse(letter.isFinishing());
    }

    @Test
    public void scannerDecodesAPickedQrPictureForTheCallerAndItsVisibleTab() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("spot-42", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap qr = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Copies the 300x300 bit matrix into a bitmap pixel by pixel. i % 300 is the column and i
        // / 300 the row, so i = 301 is pixel (1, 1).
        for (int i = 0; i < 300 * 300; i++) {
            qr.setPixel(i % 300, i / 300, code.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE);
        }
        // The code picture is first in MEDIA, so it is picture 0. The blank 300x300 photo after it
        // is named 1.jpg and is picture 1.
        MEDIA.add(write(qr, new File(app.getExternalFilesDir(null), "qr.jpg"), 1));
        photo(300, 300, 1);
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.guess).performClick();
        Host.idle();
        // The third tab's fragment is looked up only after the tap and the idle have shown it.
        X5WebView tab = ((BaseFragment) main.getSupportFragmentManager().findFragmentByTag(Tab3Fragment.class.getName())).getWebView();
        call(tab, "appCallScanning", "[]");
        Intent started = shadowOf(main).getNextStartedActivity();
        // The scanner is launched from a copy, while the original started intent is used to hand
        // its result back to main.
        Activity scan = Host.launch(new Intent(started));
        ImageView light = scan.findViewById(R.id.flashlight);
        light.performClick();
        assertEquals(R.drawable.ic_flashlight_green, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        assertEquals(R.drawable.ic_flashlight_white, shadowOf(light.getDrawable()).getCreatedFromResId());
        scan.findViewById(R.id.input).performClick();
        assertTrue(shadowOf(scan).getNextStartedActivity().getStringExtra("url").endsWith("v_input.html"));
        scan.findViewById(R.id.open_gallery).performClick();
        // The gallery opens the picker for one picture with no camera tile and no crop, so picture
        // indices are grid positions.
        assertEquals("false 1 false false", modes(ImagePicker.getInstance()));
        pick(scan, 0);
        answer(main, started, scan);
        // The decoded text goes both to the main page and to the tab that asked for the scan.
        assertEquals("IUU.scanComplete(\"spot-42\")", js(main.getX5WebView()));
        assertEquals("IUU.scanComplete(\"spot-42\")", js(tab));

        scan = Host.launch(new Intent(started));
        scan.findViewById(R.id.open_gallery).performClick();
        pick(scan, 1);
        assertEquals("未发现二维码", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    @Test
    public void voiceIsRecordedAfterTheMicrophoneIsAllowedSentToThePageAndUploaded() throws Exception {
        PersonalLetterActivity letter = launch(PersonalLetterActivity.class, "visitNotes.html?sid=s6");
        X5WebView web = letter.getX5WebView();
        bridge(web).appCallRecord();
        // Without the microphone permission, the record call first asks for it.
        assertEquals(RECORD_AUDIO, shadowOf(letter).getLastRequestedPermission().requestedPermissions[0]);
        bridge(web).appEndRecord();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        bridge(web).appCallRecord();
        // The 300 ms real sleep gives the recording time to produce data before it is ended.
        Thread.sleep(300);
        bridge(web).appEndRecord();
        File wav = new File(Environment.getExternalStorageDirectory(), "audio/record.wav");
        // A canonical WAV header is 44 bytes, so a longer file holds samples. The page gets the
        // whole file as Base64 without line breaks.
        assertTrue(wav.length() > 44);
        assertEquals(Base64.encodeToString(Files.readAllBytes(wav.toPath()), Base64.NO_WRAP),
                args(web, "IUU.setRecord").getString(0));
        // The voice upload first reads the page's token through the script callback. It then sends
        // the file with type uploadVoice and both ids, tells the page the URL and caches it under
        // records for the spot.
        bridge(web).appUploadVoice("s6", "p6");
        shadowOf((WebView) web.getView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"tok\"");
        Host.idle();
        Map<String, String> sent = backend.uploads().get(0);
        assertEquals("tok uploadVoice p6 s6 record.wav", sent.get("token") + " " + sent.get("type") + " "
                + sent.get("spotId") + " " + sent.get("scenicId") + " " + sent.get("fileName"));
        assertTrue(js(web).startsWith("IUU.setRecord('" + sent.get("url") + "');"));
        ScenicData cached = new CacheStore(app, "ScenicDatas6").load();
        assertEquals("[" + sent.get("url") + "]", cached.getDataMap().get("p6").getRecords().toString());
    }

    @Test
    public void uploadSendsTheOriginalsWhenTickedAndToastsFailureWhenTheBackendIsDown() throws Exception {
        File a = photo(1200, 600, 1);
        File b = photo(800, 400, 1);
        // The upload screen can also be started directly with a token, both ids and a list of file
        // paths.
        Intent intent = new Intent(app, UploadIMGActivity.class).putExtra("token", "tok").putExtra("spotId", "p1")
                .putExtra("scenicId", "s7").putExtra("photoList", new ArrayList<>(List.of(a.getPath(), b.getPath())));
        UploadIMGActivity upload = Host.launch(new Intent(intent));
        ((CheckBox) upload.findViewById(R.id.original_img)).setChecked(true);
        upload.findViewById(R.id.tvFinish).performClick();
        Host.idle();
        assertEquals("1 上传成功", ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast());
        List<String> sizes = new ArrayList<>();
        for (Map<String, String> sent : backend.uploads()) {
            sizes.add(size(fetch(sent.get("url"))));
        }
        assertTrue(sizes.containsAll(List.of("1200x600", "800x400")));
        assertEquals(2, new CacheStore(app, "ScenicDatas7").<ScenicData>load().getDataMap().get("p1").getImgs().size());
        // A missing first path fails the whole upload: the failure toast shows, the screen stays
        // open and its dialog is dismissed.
        upload = Host.launch(new Intent(intent).putExtra("photoList", new ArrayList<>(List.of("/none.jpg", a.getPath()))));
        upload.findViewById(R.id.tvFinish).performClick();
        Host.idle();
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isFinishing() || ShadowDialog.getLatestDialog().isShowing());

        // With the backend stopped, the upload fails in the same way.
        backend.stop();
        upload = Host.launch(new Intent(intent));
        upload.findViewById(R.id.tvFinish).performClick();
        Host.idle();
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapPagesWithoutTokenOrIdsStartNoUpload() throws Exception {
        photo(300, 200, 1);
        MapActivity map = launch(MapActivity.class, "map.html?=s1");
        bridge(map.getX5WebView()).appUploadPhotos("s2", "p1");
        pick(map, 0);
        // A null token answer starts no upload screen, and a camera call with only a name and a
        // spot id starts nothing either.
        shadowOf((WebView) map.getX5WebView().getView()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertNull(shadowOf(map).getNextStartedActivity());
        call(map.getX5WebView(), "appCallCameraInMap", "[\"Tower\",\"p9\"]");
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    // ---- the page and the device, played by the test

    private static String size(ImageView view) {
        // Reads the bitmap behind an ImageView; the view must hold a BitmapDrawable, or the cast
        // fails.
        return size(((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static Bitmap fetch(String url) throws Exception {
        // Downloads the bytes at a backend URL and decodes them; decodeByteArray returns null for
        // data it cannot read.
        byte[] b = new URL(url).openStream().readAllBytes();
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }


    private <T extends Activity> T launch(Class<T> type, String page) throws Exception {
        // Opens a page of the app's site through its router, which picks the activity class. The
        // cast fails if that class is not the one expected.
        return type.cast(Host.launch(Host.route("https://app.tourguide.example/" + page)));
    }

    private static WebAppInterface bridge(X5WebView web) {
        return (WebAppInterface) shadowOf((WebView) web.getView()).getJavascriptInterface("app");
    }

    private static void call(X5WebView web, String function, String params) {
        // Wraps a call in the JSON envelope the page uses. For example, call(web, "appCallAlbum",
        // "[3,true]") sends {"functionName":"appCallAlbum","params":[3,true]}, so params must
        // already be JSON.
        bridge(web).androidMethod("{\"functionName\":\"" + function + "\",\"params\":" + params + "}");
    }

    private static String js(X5WebView web) {
        return shadowOf((WebView) web.getView()).getLastEvaluatedJavascript();
    }

    /** The arguments of the last script, which must call the function. */
    private static JSONArray args(X5WebView web, String function) throws Exception {
        String script = js(web);
        assertTrue(script, script.startsWith(function + "("));
        // Drops the function name and its opening parenthesis, cuts at the last closing one and
        // wraps the rest in brackets. IUU.setLetterContent("L1",{...}); thus becomes the array
        // ["L1",{...}], and a trailing semicolon is ignored.
        return new JSONArray("[" + script.substring(function.length() + 1, script.lastIndexOf(')')) + "]");
    }

    private static String modes(ImagePicker p) {
        return p.isMultiMode() + " " + p.getSelectLimit() + " " + p.isShowCamera() + " " + p.isCrop();
    }

    /** A JPEG of w x h with the EXIF orientation and maker "Acme", among the device's pictures. */
    private File photo(int w, int h, int orientation) throws Exception {
        // Names the file after the count of pictures so far, so its name matches its position in
        // MEDIA and in pick().
        File file = new File(app.getExternalFilesDir(null), MEDIA.size() + ".jpg");
        MEDIA.add(write(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), file, orientation));
        return file;
    }

    private static File write(Bitmap bitmap, File file, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The JPEG is written at quality 90 first, and ExifInterface then adds the orientation
            // and maker tags to that file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Orientation is stored as its decimal text, since ExifInterface.setAttribute takes
        // strings.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.saveAttributes();
        return file;
    }

    private static byte[] bytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    private static String size(String base64) {
        byte[] b = bytes(base64);
        return size(BitmapFactory.decodeByteArray(b, 0, b.length));
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Searches depth first, parent before children, and returns the first view of the type, or
        // null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Plays the picker the caller started: taps the pictures, "完成" in multi mode, and answers. */
    private static Intent pick(Activity caller, int... pictures) throws Exception {
        Intent started = shadowOf(caller).getNextStartedActivity();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, started).setup().get();
        GridView view = find(grid.getWindow().getDecorView(), GridView.class);
        for (int i : pictures) {
            // When the picker shows a camera tile it takes grid position 0, so picture i sits at
            // position i + 1.
            view.performItemClick(null, i + (ImagePicker.getInstance().isShowCamera() ? 1 : 0), 0);
        }
        // A tap in single mode already finishes the grid. Otherwise the first Button in the view
        // tree is pressed to confirm.
        if (!grid.isFinishing()) {
            find(grid.getWindow().getDecorView(), Button.class).performClick();
        }
        return answer(caller, started, grid);
    }

    /** Plays the camera the picker hands on to ("TAKE"): writes the photo at EXTRA_OUTPUT. */
    private static Intent take(Activity caller, int w, int h, int orientation) throws Exception {
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("TAKE", false));
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, started).setup().get();
        // The grid starts the camera for a result, and its capture action and request code 1001
        // are checked before the photo is written.
        ShadowActivity.IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 1001", camera.intent.getAction() + " " + camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), new File(output.getPath()), orientation);
        // Returns RESULT_OK with no data, as a camera does after writing to EXTRA_OUTPUT, so the
        // grid reads the file it asked for.
        shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return answer(caller, started, grid);
    }

    private static Intent answer(Activity caller, Intent started, Activity callee) throws Exception {
        ShadowActivity done = shadowOf(callee);
        // The callee must already be finishing, so its result is final before it goes back to the
        // caller.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started, done.getResultCode(), done.getResultIntent());
        // Idling runs whatever the caller posts from onActivityResult before the test checks the
        // page.
        Host.idle();
        return done.getResultIntent();
    }
}
