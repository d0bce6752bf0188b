/*
 * Tests the phone lookup on QueryTeacherActivity, the TeacherProfileActivity with its time grid,
 * and applying for lessons. The checks use the screen and host.server's request log and stored
 * arrangements. queryAndOpen logs in, queries a number and opens the single result. applyElsewhere
 * is also used by other test classes: it posts an application straight to the server, outside the
 * app's UI, as another device of the same parent would.
 */
package com.ixlatra.o2o.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixlatra.o2o.common.UserLocale;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Looking up a teacher by phone, the teacher's profile and applying for lessons; the phone query's rules. */
public class TeacherJobsTest extends AppTest {

    /** Another device of the logged-in parent applies for lessons with this teacher. */
    static void applyElsewhere(int teacherId) throws Exception {
        // Needs a logged-in session: the token comes from UserLocale and goes in the token header,
        // and the request goes to AppHost.PORT on the local host.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/1/arrangement")
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", UserLocale.getInstance().getToken());
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("teacherId=" + teacherId).getBytes(StandardCharsets.UTF_8));
        }
        // Fails the calling test unless the server accepts the application.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /**
     * Validation errors appear on the phone EditText itself rather than as a toast.
     */
    private CharSequence phoneError() {
        return ((EditText) host.top().findViewById(R.id.query_phone)).getError();
    }

    private void queryAndOpen(String phone) {
        launchAndLogin("查询老师", "13800000003", "654321");
        host.type("query_phone", phone).click("查询");
        assertShows("刘晓燕");
        host.click("刘晓燕");
        assertTrue(host.top() instanceof TeacherProfileActivity);
    }

    @Test
    public void queryByPhoneChecksTheNumberShowsTheServerMessageAndOpensTheFoundTeacher() {
        launchAndLogin("查询老师", "13800000003", "654321");
        assertTrue(host.top() instanceof QueryTeacherActivity);
        host.click("查询");
        // An empty field is rejected before any request is sent.
        assertEquals("请输入老师的手机号码", String.valueOf(phoneError()));
        host.type("query_phone", "1390000100").click("查询");
        // Ten digits give the too-short error; a number must have 11 digits.
        assertEquals("手机号码不足11位", String.valueOf(phoneError()));
        host.type("query_phone", "13900009999").click("查询");
        // An unknown number reaches the server, and the server's message comes back as a toast.
        assertEquals("没有找到该手机号对应的老师", host.toast());
        host.type("query_phone", "13900001001").click("查询");
        assertShows("初中数学／初中物理");
        assertShows("教龄：8年");
        assertShows("130元/小时");
        host.click("刘晓燕");
        assertTrue(host.top() instanceof TeacherProfileActivity);
        assertShows("高级教师");
    }

    @Test
    public void profileShowsTheTeacherAndApplyingReachesTheServerAndDisablesTheButton() {
        queryAndOpen("13900001001");
        for (String shown : new String[] {"130元/小时", "初中数学／初中物理", "8年", "耐心，善于启发，重视基础",
                "带领学生备战物理竞赛，获区级二等奖", "王同学家长", "讲题思路清楚，孩子进步很快",
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() - 20 * 86400000L)}) {
            assertShows(shown);
        }
        GridView grid = (GridView) host.top().findViewById(R.id.time_range_grid);
        // Position 1 is the first day header. Cells read as row * 8 + column, so 9 is row 1,
        // column 1, then 25 is 3 * 8 + 1 and 22 is 2 * 8 + 6.
        assertEquals("周一", ((android.widget.TextView) grid.getChildAt(1)).getText().toString());
        // Monday evening and Saturday afternoon are free, Monday morning is not.
        assertEquals(R.drawable.time_range_valid, cell(grid, 25));
        assertEquals(R.drawable.time_range_valid, cell(grid, 22));
        assertEquals(R.drawable.time_range_invalid, cell(grid, 9));

        host.click("申请上课");
        assertShows("确定要向这位老师申请上课吗？");
        host.click("确定");
        assertShows("已提交约课申请，助教已下班，上班后会尽快与您联系");
        // The first stored arrangement carries the teacher's id 1.
        assertEquals(1, host.server.arrangements().get(0).getIntValue("teacherId"));
        // A successful application disables the apply button.
        assertFalse(host.top().findViewById(R.id.apply_course).isEnabled());
        // Back on the search result, the profile opens as already applied.
        host.back().click("刘晓燕");
        assertFalse(host.top().findViewById(R.id.apply_course).isEnabled());
        // Reopening the profile posts nothing more; the server still holds a single arrangement.
        assertEquals(1, host.server.arrangements().size());
    }

    private static int cell(GridView grid, int position) {
        // Compares the resource id the cell's drawable was built from.
        return shadowOf(((ImageView) grid.getChildAt(position)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void queryIsSentOnlyForANewNumberAndAgainAfterAFailure() {
        launchAndLogin("查询老师", "13800000003", "654321");
        // Two clicks with the unknown number send two requests, because the first failed.
        host.type("query_phone", "13900009999").click("查询").click("查询");
        host.type("query_phone", "13900001001").click("查询");
        assertShows("刘晓燕");
        // Clicking again with the number already found sends nothing.
        host.click("查询");
        int unknown = 0, found = 0;
        for (String request : host.server.requests()) {
            unknown += request.equals("GET /1/teacher?phone=13900009999") ? 1 : 0;
            found += request.equals("GET /1/teacher?phone=13900001001") ? 1 : 0;
        }
        // Two requests for the unknown number and one for the found number.
        assertEquals(2, unknown);
        assertEquals(1, found);
    }

    @Test
    public void aRefusedApplicationShowsTheMessageAndKeepsTheButton() throws Exception {
        queryAndOpen("13900001001");
        // The application made first from another device makes the app's own application a
        // duplicate, which the server refuses.
        applyElsewhere(1);
        host.click("申请上课").click("确定");
        assertEquals("您已向这位老师申请过约课，请等待助教联系", host.toast());
        assertTrue(host.top().findViewById(R.id.apply_course).isEnabled());
        // After a refusal the button stays enabled and the status hint stays hidden.
        assertFalse(host.top().findViewById(R.id.status_hint).isShown());
    }

    @Test
    public void anAppliedProfileKeepsItsStateAndResultAcrossARotation() {
        queryAndOpen("13900001001");
        host.click("申请上课").click("确定");
        assertShows("已提交约课申请");
        // After recreation the disabled button and the shown hint must both survive.
        host.recreate();
        assertFalse(host.top().findViewById(R.id.apply_course).isEnabled());
        assertTrue(host.top().findViewById(R.id.status_hint).isShown());
        // The search result learns of the application, so the profile reopens as applied.
        host.back().click("刘晓燕");
        assertFalse(host.top().findViewById(R.id.apply_course).isEnabled());
    }
}
