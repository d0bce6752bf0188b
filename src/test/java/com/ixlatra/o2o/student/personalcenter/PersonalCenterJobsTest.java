/*
 * Exercises the personal centre end to end: the AppTest host launches the app, logs in, clicks by
 * visible text and serves the app from a local server whose account JSON the tests edit in place
 * to set up each case. Assertions check both the screen and what the server recorded, either its
 * request log or the saved account fields. Several tests log in, step back, change the server and
 * only then reopen the centre, so the next profile fetch sees the change. The avatar tests write
 * noise PNGs, hand them back as camera or picker results, and compare the orientation of the shown
 * and the uploaded bitmaps.
 */
package com.ixlatra.o2o.student.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.student.AppHost;
import com.ixlatra.o2o.student.AppTest;
import com.ixlatra.o2o.student.MainActivity;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentAppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.imageio.ImageIO;

/** The personal centre, contacting the assistant, logging out, child settings, the avatar. */
public class PersonalCenterJobsTest extends AppTest {

    /**
     * Returns the account's "student" object as the server holds it. Tests read saved fields from
     * it and also put values into it before logging in to shape the next answer.
     */
    private JSONObject student(String phone) {
        return host.server.account(phone).getJSONObject("student");
    }

    /**
     * Looks the id up on whichever activity is on top now, so the result depends on the screen the
     * last click or back left open.
     */
    private View view(int id) {
        return host.top().findViewById(id);
    }

    /**
     * The casts require the head ImageView to hold a BitmapDrawable; any other drawable throws
     * ClassCastException here.
     */
    private Bitmap shownHead() {
        return ((BitmapDrawable) ((ImageView) view(R.id.my_pic_head)).getDrawable()).getBitmap();
    }

    /** Logs in through "个人中心", leaves the centre and lets the test change the server before reopening it. */
    private void loginAndLeaveCentre(String phone, String password) {
        launchAndLogin("个人中心", phone, password);
        // Leaving means the next click on "个人中心" starts the centre again and fetches the profile
        // anew.
        host.back();
    }

    @Test
    public void centreShowsTheChildPhoneBalanceGenderAndAvatar() {
        launchAndLogin("个人中心", "13800000001", "123456");
        assertShows("张晓雨");
        assertShows("(13800000001)");
        assertShows("余额2330元");
        ImageView gender = (ImageView) view(R.id.my_pic_tag);
        assertTrue(gender.isShown());
        assertEquals(R.drawable.female_sex, shadowOf(gender.getDrawable()).getCreatedFromResId());
        // The avatar is shown scaled to 48 px wide.
        assertEquals(48, shownHead().getWidth());
        // The avatar image is fetched from the server's /img path.
        assertTrue(host.server.requests().contains("GET /img/student11.png"));
    }

    @Test
    public void failedProfileFetchShowsTheNetworkTipAndReloadFetchesAgain() {
        loginAndLeaveCentre("13800000001", "123456");
        JSONObject account = host.server.account("13800000001");
        // The removed child is kept so it can be put back, which turns the reload below into a
        // successful fetch.
        Object child = account.remove("student");
        host.click("个人中心");
        assertShows("网络连接失败，请检查网络后重试");
        assertFalse(host.text().contains("张晓雨"));
        account.put("student", child);
        host.click("重新加载");
        assertShows("张晓雨");
        // Once a fetch succeeds, the reload control is no longer on screen.
        assertFalse(host.text().contains("重新加载"));
    }

    @Test
    public void contactConfirmsThenDialsTheAssistant() {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("联系助教");
        assertShows("13900000001");
        host.click("呼叫");
        // host.external records each outside intent as its action, a space and its data Uri.
        assertTrue(host.external.contains("android.intent.action.CALL tel:13900000001"));
        host.click("退出登录");
        host.click("个人中心");
        // The second account shows 555-012-3456 rather than the first account's assistant, so
        // nothing from the earlier login's profile is reused.
        host.type("login_phone", "13800000003").type("login_password", "654321").click("登录");
        host.click("联系助教");
        assertShows("555-012-3456");
        assertFalse(host.text().contains("13900000001"));
    }

    @Test
    public void contactWithoutALoadedProfileOnlyHints() {
        loginAndLeaveCentre("13800000003", "654321");
        // The account's "phone" is blanked on the server before the centre is reopened. Tapping
        // contact then only toasts: no confirm dialog and no outside intent.
        host.server.account("13800000003").put("phone", "");
        host.click("个人中心").click("联系助教");
        assertEquals("暂无助教电话", host.toast());
        assertFalse(host.text().contains("呼叫"));
        assertTrue(host.external.isEmpty());
    }

    @Test
    public void logoutTellsTheServerClearsTheUserAndBroadcasts() throws Exception {
        launchAndLogin("个人中心", "13800000001", "123456");
        assertTrue(StudentAppController.getInstance().canFindTeacher());
        // The token is kept so the raw request at the end can show that the server no longer
        // accepts it.
        String token = UserLocale.getInstance().getToken();
        // The tap, then the server's answer before the looper runs on: the centre cancels the request when it is
        // destroyed, which the host does within milliseconds of finish() (a device takes far longer).
        view(R.id.log_out_btn).performClick();
        // Polled, because the request goes out while the test thread waits; settle then lets the
        // looper handle the answer.
        assertTrue(serverGot("POST /1/auth/logout"));
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(UserLocale.getInstance().isLogined());
        assertFalse(StudentAppController.getInstance().canFindTeacher());
        // A direct HTTP call with the old token answers "请先登录", which proves the server dropped
        // the session, not just the app.
        HttpURLConnection profile = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/1/parent/profile")
                .openConnection();
        profile.setRequestProperty("token", token);
        assertTrue(new String(profile.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("请先登录"));
    }

    @Test
    public void childNameSexGradeAndAddressAreSavedAndShown() {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("姓名");
        host.type("edit_name", "张小雨").click("保存");
        host.click("性别").click("男");
        host.click("年级").click("初二");
        host.click("常用地址");
        host.type("edit_address", "学院路8号").click("保存");
        for (String shown : new String[] {"张小雨", "男", "初二", "学院路8号"}) {
            assertShows(shown);
        }
        JSONObject child = student("13800000001");
        assertEquals("张小雨", child.getString("name"));
        assertEquals("male", child.getString("gender"));
        // Choosing "初二" is saved on the server as gradeId 8.
        assertEquals(8, child.getIntValue("gradeId"));
        assertEquals("学院路8号", child.getString("homeAddress"));
        // Back in the centre the new name shows, so the centre picks up the change.
        host.back();
        assertShows("张小雨");
    }

    @Test
    public void recreatedNameScreenKeepsTheInputAndSaves() {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("姓名");
        // Recreating between typing and saving checks that the typed text survives the restart and
        // is still what gets saved.
        host.type("edit_name", "张小雨").recreate().click("保存");
        assertShows("张小雨");
        assertEquals("张小雨", student("13800000001").getString("name"));
    }

    @Test
    public void recreatedAddressScreenKeepsTheInputAndSaves() {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("常用地址");
        host.type("edit_address", "学院路8号").recreate().click("保存");
        assertShows("学院路8号");
        assertEquals("学院路8号", student("13800000001").getString("homeAddress"));
    }

    @Test
    public void recreatedSexScreenStillSaves() {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("性别");
        // The screen is recreated before any choice is made; the choice made afterwards must still
        // reach the server.
        host.recreate().click("男");
        assertShows("男");
        assertEquals("male", student("13800000001").getString("gender"));
    }

    @Test
    public void settingsRefuseEmptyTooLongOrUnchangedInputWithoutAsking() {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("姓名");
        host.type("edit_name", "").click("保存");
        assertEquals("姓名不可以为空", host.toast());
        // A seven-character name is over the limit.
        host.type("edit_name", "欧阳张晓雨同学").click("保存");
        assertEquals("输入的姓名过长", host.toast());
        host.type("edit_name", "张晓雨").click("保存");
        assertEquals("没有任何修改", host.toast());
        host.back().click("常用地址");
        host.type("edit_address", "").click("保存");
        assertEquals("常用地址不可以为空", host.toast());
        host.back().click("性别").click("女");
        // "女" is the current gender, so choosing it changes nothing; the same holds for "初一" as
        // the grade.
        assertEquals("没有任何修改", host.toast());
        host.back().click("年级").click("初一");
        assertEquals("没有任何修改", host.toast());
        // No request path contains /student/, so every refusal above is decided locally.
        assertFalse(host.server.requests().toString().contains("/student/"));
    }

    @Test
    public void genderIconHiddenWithoutAGenderShowsOnceOneIsSet() {
        // The gender is blanked on the server before login, so the first profile the centre loads
        // has none.
        student("13800000003").put("gender", "");
        launchAndLogin("个人中心", "13800000003", "654321");
        assertShows("孙一鸣");
        assertFalse(view(R.id.my_pic_tag).isShown());
        host.click("个人资料").click("性别").click("男");
        host.back();
        ImageView gender = (ImageView) view(R.id.my_pic_tag);
        assertTrue(gender.isShown());
        assertEquals(R.drawable.mal_sex, shadowOf(gender.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gradeListResetsTheGroupDividersOnRecycledRows() {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("年级");
        ListView list = (ListView) view(R.id.list_grade_id);
        ListAdapter adapter = list.getAdapter();
        // Passing null as convertView makes the adapter inflate a fresh row for position 5.
        View row = adapter.getView(5, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.h_line).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.bottom_line).getVisibility());
        // Row 5 is handed back as convertView for position 6. Both dividers must flip, so the
        // adapter has to reset visibility on reused rows too, not only on fresh ones.
        row = adapter.getView(6, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.h_line).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.bottom_line).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.chose_icon).getVisibility());
    }

    @Test
    public void cameraAvatarIsRotatedUploadedAndShown() throws Exception {
        // The camera path needs mounted external storage, and a provider under the MediaStore
        // authority answers what the platform asks for a file Uri.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("头像");
        view(R.id.buttonCamera).performClick();
        // The capture intent is peeked before settle, so its EXTRA_OUTPUT Uri can be read
        // afterwards.
        Intent capture = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
        host.settle();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An 800x400 landscape image is written where the camera would have saved it. The result
        // carries null data because the camera output is the file itself.
        writeImage(new File(output.getPath()), 800, 400);
        shadowOf(host.top()).receiveResult(capture, Activity.RESULT_OK, null);
        host.settle();
        // The landscape capture comes out portrait both on screen and on the server, so it was
        // turned before the upload.
        assertPortrait(shownHead());
        assertPortrait(uploaded());
        host.back();
        assertPortrait(shownHead());
    }

    @Test
    public void galleryAvatarIsUploadedAndShown() throws Exception {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("头像").click("从相册选择");
        assertTrue(host.external.contains("android.intent.action.GET_CONTENT null"));
        File picked = new File(host.top().getCacheDir(), "picked.png");
        writeImage(picked, 800, 400);
        shadowOf(host.top()).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
        // Gallery images are not turned: the 800x400 pick stays landscape on screen and on the
        // server.
        assertLandscape(shownHead());
        assertLandscape(uploaded());
        // Once the upload is done, the edit-head panel is no longer shown.
        assertFalse(view(R.id.edit_head_view).isShown());
        host.back();
        assertLandscape(shownHead());
    }

    /** A picker's content Uri that has no file path: the photo is read through the content resolver. */
    @Test
    public void galleryAvatarWithoutAFilePathIsReadThroughTheResolver() throws Exception {
        launchAndLogin("个人中心", "13800000001", "123456");
        host.click("个人资料").click("头像").click("从相册选择");
        File picked = new File(host.top().getCacheDir(), "picked.png");
        writeImage(picked, 80, 40);
        // A content Uri with no file path; registerInputStream makes the resolver serve the picked
        // file for it.
        Uri uri = Uri.parse("content://documents.test/document/image%3A1");
        shadowOf(host.top().getApplicationContext().getContentResolver())
                .registerInputStream(uri, new FileInputStream(picked));
        shadowOf(host.top()).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(uri));
        host.settle();
        // The upload request for student 11 reaching the server shows the image was read through
        // the resolver.
        assertTrue(host.server.requests().contains("POST /1/student/11/"));
        assertFalse(view(R.id.edit_head_view).isShown());
    }

    /** A PNG of noise, so that it is as large as a photo is. */
    private static void writeImage(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels on every run, and random pixels keep PNG compression
        // from shrinking the file.
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "png", file);
    }

    /** Stands in for the media scanner that the platform asks when a file Uri is handed to the camera. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every call with a bundle whose EXTRA_STREAM is a file Uri built from arg. The
         * other overrides are no-ops returning null or 0.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private boolean serverGot(String request) throws InterruptedException {
        // Checks up to 300 times, 10 ms apart, for about 3 s, and stops early once the request is
        // logged. The final check gives the answer whether it arrived or the wait ran out.
        for (int i = 0; i < 300 && !host.server.requests().contains(request); i++) {
            Thread.sleep(10);
        }
        return host.server.requests().contains(request);
    }

    /** The child's avatar as the server now serves it. */
    private Bitmap uploaded() throws Exception {
        // Reads the name the server saved for the avatar and fetches that image over loopback, as
        // the app would.
        String name = student("13800000001").getString("avatarName");
        try (InputStream in = new URL("http://127.0.0.1:" + AppHost.PORT + "/img/" + name).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void assertPortrait(Bitmap bitmap) {
        // The message gives WxH on failure. A square image fails both this check and
        // assertLandscape.
        assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getHeight() > bitmap.getWidth());
    }

    private static void assertLandscape(Bitmap bitmap) {
        assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getHeight() < bitmap.getWidth());
    }
}
