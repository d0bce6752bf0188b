/*
 * Tests the search by conditions: the course and grade pickers, the condition rows of
 * RecommendTeacherActivity, the wait on ScreenTeacherActivity and the IM progress messages, plus
 * rotations, failed fetches, thread counts and location timeouts. Most tests start with
 * openConditions, which logs in through find-teacher, picks a course and grade and sets a 500 ms
 * match delay; some tests then set their own delay. Results are read from the screen and from
 * host.server's stored arrangements and request log. The helpers find, check and pickGrade walk
 * the view tree because the grade cells show only icons. threads counts live threads by their
 * stack frames.
 */
package com.ixlatra.o2o.student.findteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.ixlatra.o2o.common.entity.GradeCourse;
import com.ixlatra.o2o.student.AppHost;
import com.ixlatra.o2o.student.AppTest;
import com.ixlatra.o2o.student.BasicInformation;
import com.ixlatra.o2o.student.MainActivity;
import com.ixlatra.o2o.student.R;
import com.ixlatra.o2o.student.StudentJsonRequestManager;
import com.ixlatra.o2o.student.TeacherProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finding a teacher by conditions, cancelling a running search, the arranged teacher; the rules they rest on. */
public class FindTeacherJobsTest extends AppTest {

    @Test
    public void conditionsReachTheServerAndTheMatchedTeacherOpensHisProfile() {
        openConditions("物理", "初二");
        // Replaces the course and grade chosen in openConditions from the conditions screen
        // itself.
        host.click("科目").click("数学");
        host.click("年级");
        pickGrade("初一");
        host.click("上课地点").click("海淀区").click("第二中学");
        host.click("老师等级").click("高级教师");
        host.click("上课时间");
        check("工作日晚上").check("周末上午");
        host.click("确定");
        host.click("老师性别").click("女");
        // values joins the six condition rows with single spaces; the place row shows both the
        // school and its address.
        assertEquals("数学 初一 第二中学 中关村大街27号 高级教师 工作日晚上,周末上午 女", values());
        host.click("开始找老师");
        assertShows("刘晓燕");
        assertShows("初一数学 教龄8年");
        assertShows("130元/小时");
        JSONObject sent = (JSONObject) JSON.toJSON(host.server.arrangements().get(0).get("conditions"));
        // The server stores ids, not names: grade, course, district and level ids plus the gender
        // word.
        assertEquals("7 2 102 3 female", sent.getString("gradeId") + " " + sent.getString("courseId") + " "
                + sent.getString("districtId") + " " + sent.getString("levelId") + " " + sent.getString("gender"));
        // Two checked time rows become two comma-separated ids.
        assertEquals(2, sent.getString("timeRangeId").split(",").length);
        // A chosen school sends a district and no coordinates.
        assertFalse(sent.containsKey("latitude"));
        host.click("刘晓燕");
        assertTrue(host.top() instanceof TeacherProfileActivity);
        assertShows("高级教师");
        // A profile opened from a match hides the apply button.
        assertFalse(host.text().contains(host.top().getString(R.string.apply_course_label)));
    }

    @Test
    public void noTeacherNearbyShowsTheDialogThatLeadsBackToTheConditions() {
        openConditions("英语", "高三");
        host.click("上课地点").click("附近");
        host.click("老师等级").click("特级教师");
        host.click("开始找老师");
        assertShows("目前暂时没有找到合适的老师");
        host.click("重新设置搜索条件");
        assertTrue(host.top() instanceof RecommendTeacherActivity);
        assertShows("附近");
        JSONObject sent = (JSONObject) JSON.toJSON(host.server.arrangements().get(0).get("conditions"));
        // With the nearby place chosen, the conditions carry latitude and longitude and no
        // districtId.
        assertEquals("39.99 116.31 4", sent.getString("latitude") + " " + sent.getString("longitude") + " "
                + sent.getString("levelId"));
        assertFalse(sent.containsKey("districtId"));
    }

    @Test
    public void aRunningSearchIsKeptResetOrGivenUp() {
        openConditions("数学", "初一");
        // A 600000 ms delay keeps the search running for the whole test.
        host.server.setMatchDelayMillis(600000);
        host.click("开始找老师");
        // Choosing to keep waiting stays on the wait screen and leaves the arrangement at status
        // 1.
        host.click("取消").click("继续等待");
        assertTrue(host.top() instanceof ScreenTeacherActivity);
        assertEquals(1, host.server.arrangements().get(0).getIntValue("status"));
        // Choosing to reset the conditions returns to the conditions screen and moves the same
        // arrangement to status 8.
        host.click("取消").click("重新设置条件");
        assertTrue(host.top() instanceof RecommendTeacherActivity);
        assertEquals(8, host.server.arrangements().get(0).getIntValue("status"));
        host.click("开始找老师");
        assertTrue(host.top() instanceof ScreenTeacherActivity);
        // Back and giving up go home, and the second search's arrangement also ends at 8.
        host.back().click("我不想找老师了");
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(8, host.server.arrangements().get(1).getIntValue("status"));
    }

    @Test
    public void findTeacherWithAnArrangementInProgressOpensTheArrangedTeacher() throws Exception {
        // Logs in over HTTP as another device; the login call needs no token, and the token comes
        // from data.token in the reply.
        String token = JSON.parseObject(post("/auth/login", null, "phone=13800000003&password=654321"))
                .getJSONObject("data").getString("token");
        // A delay of 0 lets the arrangement created below match at once.
        host.server.setMatchDelayMillis(0);
        post("/arrangement", token, "gradeId=7&courseId=2&levelId=-1&timeRangeId=-2");
        launchAndLogin("找老师", "13800000003", "654321");
        // waitFor allows up to 3000 ms because the arrangement, 1001 as the first id host.server
        // gives, is fetched only after login.
        assertTrue(host.waitFor("刘晓燕", 3000));
        assertTrue(host.top() instanceof TeacherProfileActivity);
        assertTrue(host.server.requests().contains("GET /1/arrangement/1001"));
    }

    @Test
    public void theServersImMessagesTellTheSearchProgressThenItsTeacher() {
        openConditions("数学", "初一");
        // 6000 ms keeps the wait screen up when the IM message arrives.
        host.server.setMatchDelayMillis(6000);
        host.click("开始找老师");
        assertShows("系统为您匹配 1 名老师");
        assertShows("系统正在为您优选老师");
        // The id inside the message is never fetched, as the next assert shows, yet the screen
        // must show the matched teacher and the server holds status 4.
        im("{\"type\": \"choosing_success\", \"id\": 999}");
        assertFalse(host.server.requests().contains("GET /1/arrangement/999"));
        assertShows("老师即将与您联系，请稍候...");
        assertShows("刘晓燕");
        assertEquals(4, host.server.arrangements().get(0).getIntValue("status"));
        // From home, find-teacher now opens the matched teacher's profile.
        host.click("返回首页").click("找老师");
        assertTrue(host.top() instanceof TeacherProfileActivity);
        assertShows("刘晓燕");
    }

    /** The teacher side (not played by the server stand-in) gives up after the search was dispatched. */
    @Test
    public void aContactTimeoutAfterDispatchingSaysNoTeacherCanCallAndLeadsHome() {
        openConditions("数学", "初一");
        // 8000 ms keeps the search dispatched but unmatched when the timeout message arrives.
        host.server.setMatchDelayMillis(8000);
        host.click("开始找老师");
        assertShows("系统为您匹配 1 名老师");
        im("{\"type\": \"contact_timeout\"}");
        assertShows("暂时没有老师可以和您联系");
        host.click("知道了");
        assertTrue(host.top() instanceof MainActivity);
    }

    /** A failed option fetch on the course screen leaves the reload tip, not the loading dialog. */
    @Test
    public void aFailedCourseFetchShowsTheReloadTipWithoutTheLoadingDialog() throws Exception {
        launchAndLogin("个人中心", "13800000003", "654321");
        host.back();
        BasicInformation.getInstance().updateBasicInformation(
                new org.json.JSONObject("{options: {courses: []}}"));
        StudentJsonRequestManager.getInstance().initialize(
                new org.json.JSONObject("{serverAddress: 'http://127.0.0.1:9'}"));
        host.click("找老师");
        assertShows(host.top().getString(R.string.common_network_tip));
        // After initialize(null), the reload must succeed, list the courses and drop the tip.
        StudentJsonRequestManager.getInstance().initialize(null);
        host.click(host.top().getString(R.string.common_reload));
        assertShows("物理");
        assertFalse(host.text().contains(host.top().getString(R.string.common_network_tip)));
    }

    /** A row view recycled for another row keeps the earlier rows' choices; 不限 excludes the other times. */
    @Test
    public void timeChoicesSurviveARecycledRowAndAnyTimeExcludesTheOthers() {
        openConditions("数学", "初一");
        host.click("上课时间");
        // 不限 clears 周末上午 and 工作日晚上 then clears 不限, so only 工作日晚上 remains.
        check("周末上午").check("不限").check("工作日晚上");
        ListView list = (ListView) host.top().findViewById(R.id.list_id);
        // Passes row 2's view as convertView for position 3, as ListView recycling would; the
        // choices checked earlier must survive this.
        list.getAdapter().getView(3, list.getChildAt(2), list);
        host.click("确定");
        assertTrue(host.top() instanceof RecommendTeacherActivity);
        assertEquals("工作日晚上", ((TextView) host.top().findViewById(R.id.time_value)).getText().toString());
    }

    /** After a rotation each picker shows once and keeps its course or grade. */
    @Test
    public void aRotatedCourseOrGradePickerShowsOnceWithItsChoices() {
        launchAndLogin("找老师", "13800000003", "654321");
        // Rotates with the grade picker open; exactly one fragment must remain, and picking still
        // works.
        host.click("语文").recreate();
        assertEquals(1, fragments());
        pickGrade("三年级");
        assertEquals("语文 三年级", value(R.id.course_value) + " " + value(R.id.grade_value));
        host.click("老师等级").back();
        // The course picker rotated after grade 三年级 was chosen must not list 物理.
        host.click("科目").recreate();
        assertEquals(1, fragments());
        assertFalse(host.text().contains("物理"));
    }

    /** A rotated condition picker shows once, with its course, grade and times. */
    @Test
    public void aRotatedConditionPickerShowsOnceWithItsParameters() {
        openConditions("数学", "初一");
        host.click("老师等级").recreate();
        assertEquals(1, fragments());
        host.click("高级教师").click("上课时间");
        check("周末上午");
        // Opens the time picker, rotates and confirms, so the checked time must survive the
        // recreation.
        host.click("确定").click("上课时间").recreate().click("确定");
        assertEquals("高级教师 周末上午", value(R.id.level_value) + " " + value(R.id.time_value));
    }

    /** A course or grade the icons do not know shows without an icon. */
    @Test
    public void aCourseWithoutAnIconStillShows() throws Exception {
        launchAndLogin("个人中心", "13800000003", "654321");
        host.back();
        // Grade 13 and course 10 get a name but no icon; the pickers must still offer them.
        BasicInformation.getInstance().updateBasicInformation(new org.json.JSONObject("{options: {grades: "
                + "[{id: 13, name: '高四'}], courses: [{id: 10, name: '音乐'}], gradeCourses: [{courseId: 10, gradeId: 13}]}}"));
        host.click("找老师").click("音乐");
        pickGrade("高四");
        assertEquals("音乐 高四", value(R.id.course_value) + " " + value(R.id.grade_value));
    }

    /** Opening the level picker again starts no more image threads. */
    @Test
    public void theLevelPickerStartsNoNewThreadsEachTime() {
        openConditions("数学", "初一");
        host.click("老师等级").back();
        // Counts threads running Volley code after the first open; the second open must not add
        // any.
        int volley = threads("com.android.volley.");
        host.click("老师等级").back();
        assertEquals(volley, threads("com.android.volley."));
    }

    /** After a rotation the wait screen shows one counter, whose thread ends with its view. */
    @Test
    public void theWaitCounterShowsOnceAndStopsWithItsView() throws Exception {
        openConditions("数学", "初一");
        host.server.setMatchDelayMillis(600000);
        host.click("开始找老师").recreate();
        assertEquals(1, fragments());
        android.support.v4.app.FragmentManager fm = ((ScreenTeacherActivity) host.top()).getSupportFragmentManager();
        android.support.v4.app.Fragment counter = fm.findFragmentById(R.id.container);
        // Detaching and reattaching the counter fragment tears down its view and builds a new one.
        fm.beginTransaction().detach(counter).commitNow();
        fm.beginTransaction().attach(counter).commitNow();
        // Polls up to 30 times, 100 ms apart, because the old counter thread may end shortly after
        // its view goes.
        for (int i = 0; i < 30 && threads(ScreenTeacherFragment.class.getName()) != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, threads(ScreenTeacherFragment.class.getName()));
    }

    /** A location request ends its updates on a timeout and on a polled fix. */
    @Test
    public void aLocationRequestEndsItsUpdatesWhenItEnds() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Saves the current fix for later, then clears every provider so no last known location
        // exists.
        Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        final List<Object> got = new ArrayList<>();
        LocationHelp help = new LocationHelp(RuntimeEnvironment.getApplication());
        LocationHelp.O2OLocationListener listener = new LocationHelp.O2OLocationListener() {
            public void onLocation(Location location) {
                got.add(location);
            }

            public void onError() {
                got.add("error");
            }
        };
        help.requestLocation(listener);
        // Six seconds of main-looper time let the request time out; the listener gets exactly one
        // error and every update listener is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[error]", got.toString());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        new LocationHelp(RuntimeEnvironment.getApplication()).requestLocation(listener);
        for (String provider : lm.getAllProviders()) {
            // A second request sees a fix as soon as one appears, within 2 s of looper time, and
            // also removes its updates.
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The error from the first request plus one location from the second.
        assertEquals(2, got.size());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    private int fragments() {
        return ((android.support.v4.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments().size();
    }

    private String value(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Live threads running code of classes whose names start with this. */
    private static int threads(String prefix) {
        // A thread counts at most once, thanks to the break on its first matching frame.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(prefix)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private void openConditions(String course, String grade) {
        launchAndLogin("找老师", "13800000003", "654321");
        // 500 ms is the default match delay; callers may override it after this returns.
        host.server.setMatchDelayMillis(500);
        host.click(course);
        pickGrade(grade);
        assertTrue(host.top() instanceof RecommendTeacherActivity);
    }

    /** The grade grid shows icons only: taps the cell of the grade with this name. */
    private void pickGrade(String name) {
        // Uses the first shown GridView under the decor view.
        AdapterView<?> grid = find(host.top().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((GradeCourse) grid.getItemAtPosition(i)).getGrade().getName().equals(name)) {
                // The child index is taken to be the position, which assumes every cell is on
                // screen; the position is also passed as the row id.
                grid.performItemClick(grid.getChildAt(i), i, i);
                host.settle();
                return;
            }
        }
        // An unknown grade name fails the test here instead of doing nothing.
        throw new IllegalArgumentException(name);
    }

    /** Taps the check box of the time row with this text. */
    private FindTeacherJobsTest check(String row) {
        ListView list = (ListView) host.top().findViewById(R.id.list_id);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.time)).getText().toString().equals(row)) {
                // Clicks the row's check icon rather than the row itself.
                item.findViewById(R.id.chose_icon).performClick();
                host.settle();
                return this;
            }
        }
        throw new IllegalArgumentException(row);
    }

    private String values() {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.course_value, R.id.grade_value, R.id.area_value, R.id.level_value,
                R.id.time_value, R.id.sex_value}) {
            // Puts a space before every value except the first.
            out.append(out.length() > 0 ? " " : "").append(((TextView) host.top().findViewById(id)).getText());
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first shown match; hidden views of the type are
        // skipped, but their children are still searched.
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void im(String content) {
        AVIMMessage message = new AVIMMessage();
        message.setContent(content);
        AVIMMessageManager.dispatchMessage(message, null, null);
        host.settle();
    }

    /** A request from another device of the same parent. */
    private static String post(String path, String token, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/1" + path)
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Requests without a token, such as the login, send no token header.
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // There is no status check: for an error status, getInputStream throws an IOException that
        // fails the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
