/*
 * Logs in as an account whose lessons live in host.server's account JSON, then drives the home
 * list, the week calendar and the lesson detail screen by tapping visible text. Each test checks
 * both what the screen shows and what the server stored. Helpers read lessons straight from that
 * account JSON, so expected strings come from the same data the app fetches. Tests edit that JSON
 * to make the server fail or refuse a request. The base class gives each test a fresh host.
 */
package com.ixlatra.o2o.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixlatra.o2o.common.view.StarLevelView;
import com.ixlatra.o2o.student.course.CourseActivity;
import com.ixlatra.o2o.student.course.CourseDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Recent lessons, the calendar, lesson detail and calling the teacher, rating, appeal. */
public class LessonJobsTest extends AppTest {
    /**
     * This account has lessons. The mock-data test logs in with 13800000002 instead.
     */
    private static final String PHONE = "13800000001";
    /**
     * Indexed by courseId, so index 0 is unused and only ids 1 and 2 have names.
     */
    private static final String[] COURSES = {"", "语文", "数学"};
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, and Sunday is 1, so Sunday comes first.
     */
    private static final String[] DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    @Test
    public void recentLessonsOpenTheLessonTheCallConfirmOrTheCalendar() {
        loginWithLessons();
        // Lesson 5 has ended and awaits a rating, while lesson 6 is still to come. Only the
        // upcoming row shows the phone flag, and tapping it offers a call instead of opening the
        // detail.
        assertShows(when(5) + " 初一数学（已结束，请评价）");
        assertShows(when(6) + " 初一数学（待上课）");
        assertFalse(phoneFlagShown(when(5)));
        assertTrue(phoneFlagShown(when(6)));
        host.click(when(5));
        assertTrue(host.top() instanceof CourseDetailActivity);
        assertShows("作业完成得很好，继续保持。");
        host.back().click(when(6));
        assertShows("13900001001");
        host.click("呼叫");
        // host.external records the outgoing intents, and a CALL with the tel uri is expected.
        assertEquals("[android.intent.action.CALL tel:13900001001]", host.external.toString());
        // The calendar link is the list's last row, so the list is scrolled before it is tapped.
        scrollToEnd(R.id.course_list).click("查看课程表");
        assertTrue(host.top() instanceof CourseActivity);
    }

    @Test
    public void failedRecentLessonsFetchShowsTheNetworkTipThatReloads() {
        JSONObject account = host.server.account(PHONE);
        // A string in place of the lesson array makes the fetch fail. put returns the old value,
        // so it can be restored before reloading.
        Object lessons = account.put("lessons", "unreadable");
        loginWithLessons();
        assertShows("网络连接失败，请检查网络后重试");
        account.put("lessons", lessons);
        host.click("重新加载");
        assertShows(when(5) + " 初一数学（已结束，请评价）");
    }

    @Test
    public void calendarShowsTheServersLessonsOfEachWeekAndOpensOne() {
        loginWithLessons();
        scrollToEnd(R.id.course_list).click("查看课程表");
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 gives the days since Monday.
        // Monday (2) gives 0, Wednesday (4) gives 2 and Sunday (1) gives 6.
        monday.add(Calendar.DATE, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        assertEquals(weekRows(monday), shownRows());
        monday.add(Calendar.DATE, 7);
        host.click("下一周");
        assertEquals(weekRows(monday), shownRows());
        // Going back 14 days from next week lands on the week before the current one, which needs
        // two taps.
        monday.add(Calendar.DATE, -14);
        host.click("上一周").click("上一周");
        assertEquals(weekRows(monday), shownRows());
        // The first lesson of that week is opened by tapping its date, and its full start time
        // must show on the detail.
        Date first = new Date(lessonsFrom(monday).get(0).getLongValue("startTime"));
        host.click(new SimpleDateFormat("M月d日").format(first));
        assertTrue(host.top() instanceof CourseDetailActivity);
        assertShows(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(first));
    }

    @Test
    public void mockTestAccountSeesSampleLessonsWithoutAsking() {
        launchAndLogin("个人中心", "13800000002", "123456");
        host.launch(new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class));
        assertShows("已上课");
        for (String course : new String[] {"英语", "物理", "化学"}) {
            assertShows(course);
        }
        scrollToEnd(R.id.course_entry_list);
        assertShows("语文");
        assertShows("数学");
        host.click("化学");
        assertShows("王小明");
        // (?s) lets . cross line breaks in the joined request list. Neither a /lesson? query nor a
        // /lesson/<id> request may have reached the server.
        assertFalse(host.server.requests().toString().matches("(?s).*/lesson(\\?|/\\d).*"));
    }

    @Test
    public void lessonDetailShowsTheLessonAndDialsTheTeacherOnlyAfterConfirming() {
        loginWithLessons();
        host.click(when(5));
        for (String part : new String[] {"初一数学", "刘晓燕", "2小时", "第二中学 中关村大街27号",
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lesson(5).getLongValue("startTime")))}) {
            assertShows(part);
        }
        host.click("联系老师").click("取消");
        // Cancelling the confirm dialog must send no intent.
        assertTrue(host.external.isEmpty());
        host.click("联系老师");
        assertShows("13900001001");
        host.click("呼叫");
        assertEquals("[android.intent.action.CALL tel:13900001001]", host.external.toString());
    }

    @Test
    public void ratingAndCommentAreStoredAndShownAfterwards() {
        loginWithLessons();
        host.click(when(5));
        rate(4);
        // The comment holds +, & and %, so the server copy and the redisplay check that these
        // arrive unchanged.
        host.type("user_comment", "讲得好+耐心&细致 100%").click("提交评价");
        assertEquals("评价提交成功", host.toast());
        assertEquals(4, lesson(5).getIntValue("userRating"));
        assertEquals("讲得好+耐心&细致 100%", lesson(5).getString("userComment"));
        // Relaunching the detail by entryId reloads it from the server. It now shows the comment
        // with an edit button and a read-only rating of 4.
        host.back().launch(new Intent(host.top(), CourseDetailActivity.class).putExtra("entryId", 5));
        assertShows("讲得好+耐心&细致 100%");
        assertShows("修改");
        assertEquals(4, ((StarLevelView) host.top().findViewById(R.id.ro_user_rating)).getStarLevel());
    }

    @Test
    public void appealIsStoredAndNotOfferedAgain() {
        loginWithLessons();
        host.click(when(5)).click("申诉");
        assertShows("确定要对这节课提出申诉吗？");
        host.click("确定");
        assertEquals("申诉已提交", host.toast());
        assertFalse(host.text().contains("申诉"));
        // The account's appeals array already holds one entry, so the new appeal is at index 1. It
        // is expected to carry the reason 无.
        JSONObject appeal = host.server.account(PHONE).getJSONArray("appeals").getJSONObject(1);
        assertEquals(5, appeal.getIntValue("lessonId"));
        assertEquals("无", appeal.getString("reason"));
        host.back().click(when(5));
        assertShows("作业完成得很好，继续保持。");
        assertFalse(host.text().contains("申诉"));
    }

    @Test
    public void appealRefusedByTheServerShowsItsMessageAndKeepsTheButton() {
        loginWithLessons();
        host.click(when(5));
        JSONObject earlier = new JSONObject();
        earlier.put("lessonId", 5);
        // An appeal for lesson 5 added straight on the server makes the server refuse the new one.
        // The count stays at two: the existing entry plus this one.
        host.server.account(PHONE).getJSONArray("appeals").add(earlier);
        host.click("申诉").click("确定");
        assertEquals("该课程已经申诉过，请勿重复申诉", host.toast());
        assertTrue(host.text().contains("申诉"));
        assertEquals(2, host.server.account(PHONE).getJSONArray("appeals").size());
    }

    @Test
    public void lessonDetailShowsThePartsOfEachStatus() {
        // Moving lesson 6's start ten minutes into the past makes its detail show the in-progress
        // image, as the active_course check expects.
        lesson(6).put("startTime", System.currentTimeMillis() - 10 * 60000);
        loginWithLessons();
        // Lesson 7 is upcoming, 4 is cancelled with a reason, 5 has finished without feedback, 3
        // is a first lesson, 2 is already appealed and 1 already has a comment.
        assertEquals(R.drawable.waiting_course, openDetail(7));
        assertFalse(host.text().contains("取消原因") || host.text().contains("课程评价"));
        assertEquals(R.drawable.active_course, openDetail(6));
        assertFalse(host.text().contains("取消原因") || host.text().contains("课程评价"));
        assertEquals(R.drawable.cancelled_course, openDetail(4));
        assertTrue(host.text().contains("取消原因：\n学生临时请假"));
        assertFalse(host.text().contains("课程评价"));
        assertEquals(R.drawable.finished_course, openDetail(5));
        assertTrue(host.text().contains("课程评价") && host.text().contains("申诉"));
        assertFalse(host.text().contains("取消原因") || host.text().contains("修改"));
        openDetail(3);
        assertFalse("a first lesson offers no appeal", host.text().contains("申诉"));
        openDetail(2);
        assertFalse("an appealed lesson offers no appeal", host.text().contains("申诉"));
        openDetail(1);
        assertTrue(host.text().contains("修改\n老师讲得很清楚，孩子很喜欢。"));
        host.click("修改");
        assertShows("写下对老师的评价");
        assertShows("提交评价");
    }

    @Test
    public void feedbackRefusedByTheServerKeepsTheEditorAndShowsTheMessage() {
        loginWithLessons();
        host.click(when(5));
        rate(3);
        host.type("user_comment", "很好");
        // Setting a cancel reason after the editor is filled makes the server refuse the feedback.
        // The editor must stay usable and the rating must stay unset.
        lesson(5).put("cancelReason", "老师请假");
        host.click("提交评价");
        assertEquals("课程结束后才能评价", host.toast());
        assertTrue(host.top().findViewById(R.id.submit_user_comment).isEnabled());
        assertShows("提交评价");
        assertFalse(host.text().contains("修改"));
        assertEquals(0, lesson(5).getIntValue("userRating"));
    }

    /** Logs in with the account that has lessons (resuming "query teacher"), then comes back home. */
    private void loginWithLessons() {
        // Logging in from the teacher query resumes that screen, so going back returns to home.
        launchAndLogin("查询老师", PHONE, "123456");
        host.back();
    }

    /**
     * Linear search of the server's lessons. It returns null when no lesson has the id.
     */
    private JSONObject lesson(int id) {
        for (Object lesson : host.server.account(PHONE).getJSONArray("lessons")) {
            if (((JSONObject) lesson).getIntValue("id") == id) {
                return (JSONObject) lesson;
            }
        }
        return null;
    }

    /** Scrolls the list to its last row, as a user's swipe does. */
    private AppHost scrollToEnd(int listId) {
        ListView list = (ListView) host.top().findViewById(listId);
        // Selecting the last row lays it out, and settle lets the UI catch up before the caller
        // taps.
        list.setSelection(list.getCount() - 1);
        return host.settle();
    }

    /** The start of the lesson as the home list writes it. */
    private String when(int id) {
        // Same format as the start of each home row, so it can be tapped and matched by prefix.
        return new SimpleDateFormat("M月d日 HH:mm").format(new Date(lesson(id).getLongValue("startTime")));
    }

    /**
     * Only rows currently laid out as children are searched. An absent row fails the test.
     */
    private boolean phoneFlagShown(String when) {
        ViewGroup list = (ViewGroup) host.top().findViewById(R.id.course_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView info = (TextView) list.getChildAt(i).findViewById(R.id.course_info);
            if (info != null && info.getText().toString().startsWith(when)) {
                return list.getChildAt(i).findViewById(R.id.phone_flag).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no row " + when);
    }

    private List<JSONObject> lessonsFrom(Calendar monday) {
        Calendar end = (Calendar) monday.clone();
        end.add(Calendar.DATE, 7);
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Scans lesson ids 1 to 10 and keeps those starting in the half-open range from Monday to
        // seven days later.
        for (int id = 1; id <= 10; id++) {
            long start = lesson(id).getLongValue("startTime");
            if (start >= monday.getTimeInMillis() && start < end.getTimeInMillis()) {
                found.add(lesson(id));
            }
        }
        return found;
    }

    /** The rows the calendar should show for the week: day, course, time span and status of each lesson. */
    private String weekRows(Calendar monday) {
        StringBuilder rows = new StringBuilder();
        for (JSONObject lesson : lessonsFrom(monday)) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(lesson.getLongValue("startTime"));
            // duration is in minutes and is multiplied as a long. A 10:00 start with a duration of
            // 120 gives the span 10:00-12:00.
            long end = start.getTimeInMillis() + lesson.getIntValue("duration") * 60000L;
            // A cancel reason outranks time. Otherwise the lesson is upcoming before its start, in
            // progress until its end, and ended after that.
            String status = lesson.containsKey("cancelReason") ? "已取消"
                    : System.currentTimeMillis() < start.getTimeInMillis() ? "待上课"
                    : System.currentTimeMillis() < end ? "上课中" : "已结束";
            rows.append(DAYS[start.get(Calendar.DAY_OF_WEEK) - 1]).append(' ')
                    .append(new SimpleDateFormat("M月d日\n").format(start.getTime())).append(COURSES[lesson.getIntValue("courseId")])
                    .append('\n').append(new SimpleDateFormat("HH:mm-").format(start.getTime()))
                    .append(new SimpleDateFormat("HH:mm\n").format(new Date(end))).append(status).append('\n');
        }
        // A week with no lessons is expected to show only the empty-week line.
        return rows.length() == 0 ? "本周没有课程\n" : rows.toString();
    }

    /** The calendar's visible text between the period bar and the action bar. */
    private String shownRows() {
        String text = host.text();
        // The +4 skips the three characters of 下一周 and its newline.
        return text.substring(text.indexOf("下一周\n") + 4, text.indexOf("返回\n"));
    }

    /** Opens the lesson's detail as the list and calendar do, and returns its status image. */
    private int openDetail(int id) {
        // Goes back first so detail screens do not stack up. The status image is identified by the
        // resource id it was created from.
        if (host.top() instanceof CourseDetailActivity) {
            host.back();
        }
        host.launch(new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class).putExtra("entryId", id));
        ImageView status = (ImageView) host.top().findViewById(R.id.course_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** Taps the rating bar on the given star. */
    private void rate(int stars) {
        View bar = host.top().findViewById(R.id.user_rating);
        long now = SystemClock.uptimeMillis();
        // Aims at the centre of the chosen star out of five. On a bar 500 wide, 4 stars gives x =
        // 500×3.5/5 = 350.
        float x = bar.getWidth() * (stars - 0.5f) / 5, y = bar.getHeight() / 2f;
        // A down and an up at the same spot and time make one tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        host.settle();
    }
}
