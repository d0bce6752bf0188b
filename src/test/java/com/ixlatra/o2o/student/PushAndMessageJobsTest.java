/*
 * Drives the logged-in app with IM messages, push broadcasts and arrangement changes, then checks
 * the screens, the posted notifications and the lock fields of StudentAppController. The im and
 * push helpers feed input the way the SDK would. Each then calls host.settle so the app's reaction
 * is visible before the test asserts. await polls a condition for up to three seconds, for state
 * that needs more than one settle. Each test orders its steps so that an application from another
 * device, a logout broadcast or host.server.reset comes before the click whose outcome depends on
 * it.
 */
package com.ixlatra.o2o.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.ixlatra.o2o.student.course.CourseDetailActivity;
import com.ixlatra.o2o.student.findteacher.FindTeacherActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Live IM messages (the lock and the negotiation notice; the search progress texts are in FindTeacherJobsTest),
 * push notifications; the arrangement-lock states of StudentAppController.
 */
public class PushAndMessageJobsTest extends AppTest {

    /** A message from the IM server, as the SDK hands it to the registered handler. */
    private void im(String content) {
        // The message carries only JSON content; the conversation and client passed to the
        // dispatcher are null, and the tests vary only the content.
        AVIMMessage message = new AVIMMessage();
        message.setContent(content);
        AVIMMessageManager.dispatchMessage(message, null, null);
        // Lets the app's handler run its UI work before the caller asserts on the screen.
        host.settle();
    }

    /** A push, as the SDK delivers it to the receiver declared in the manifest. */
    private List<Notification> push(String data) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast inside this app, so it reaches the receiver declared for
        // this action.
        Intent intent = new Intent("com.ixlatra.o2o.student.PUSH").setPackage(app.getPackageName());
        intent.putExtra("com.avos.avoscloud.Data", data);
        app.sendBroadcast(intent);
        host.settle();
        // Returns every notification posted so far, not only this push's, so callers pick a
        // notification by its order of posting.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void await(BooleanSupplier condition) {
        // Loops until the condition holds or 3000 ms have passed, settling 20 ms per round. It
        // returns quietly on timeout, so callers assert the same condition afterwards to get a
        // failure.
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            host.settle(20);
        }
    }

    private StudentAppController controller() {
        return StudentAppController.getInstance();
    }

    @Test
    public void imMessagesSwitchTheArrangementLockAndTellOfAFailedNegotiation() throws Exception {
        // Logs in through the teacher query entry and returns home. An application from another
        // device then makes the home screen's find-teacher lead to that teacher's profile instead
        // of the search.
        launchAndLogin("查询老师", "13800000003", "654321");
        host.back();
        TeacherJobsTest.applyElsewhere(1);
        host.settle();
        host.click("找老师");
        assertTrue(host.top() instanceof TeacherProfileActivity);
        assertShows("刘晓燕");
        assertShows("已提交约课申请，请等待老师回应");
        // The apply button's label is absent because the application made elsewhere already
        // exists.
        assertFalse(host.text().contains("申请上课"));
        // negotiation_failed with empty data must change the profile's status text to the failure
        // notice.
        im("{\"type\":\"negotiation_failed\",\"data\":\"\"}");
        assertShows("老师已与您联系，约课失败");

        host.back();
        // locked set to false releases the lock, so the same button now opens FindTeacherActivity.
        im("{\"type\":\"locked\",\"data\":false}");
        host.click("找老师");
        assertTrue(host.top() instanceof FindTeacherActivity);
    }

    @Test
    public void pushesShowInTheStatusBarAndOpenTheLessonOrTheMainScreen() throws Exception {
        launchAndLogin("个人中心", "13800000001", "123456");
        // Two lesson pushes with ids 3 and 5. Only the first is kept, and opening it must reach
        // entry 3, so each notification keeps its own id.
        Notification lesson = push("{\"scope\":\"lesson\",\"id\":3,\"title\":\"课程提醒\",\"alert\":\"请为老师评价\"}").get(0);
        push("{\"scope\":\"lesson\",\"id\":5,\"title\":\"课程提醒\",\"alert\":\"请为老师评价\"}");
        assertEquals("课程提醒", lesson.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("请为老师评价", lesson.extras.getString(Notification.EXTRA_TEXT));
        lesson.contentIntent.send();
        host.settle();
        assertTrue(host.top() instanceof CourseDetailActivity);
        assertEquals(3, host.top().getIntent().getIntExtra("entryId", 0));
        assertShows("初一语文");
        assertShows("王海燕");

        List<Notification> shown = push("{\"alert\":\"新功能上线\"}");
        // Three notifications: the two lesson pushes plus this one with no scope, which was posted
        // last and sits at index 2.
        assertEquals(3, shown.size());
        Notification other = shown.get(2);
        // A push without a title is shown under the app's name.
        assertEquals(host.top().getString(R.string.app_name), other.extras.getString(Notification.EXTRA_TITLE));
        other.contentIntent.send();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void lockKeepsTheLatestActiveArrangementUntilLogoutAndARefusedFetchBlocksTheSearch() throws Exception {
        launchAndLogin("个人中心", "13800000003", "654321");
        // The lock is fetched after login and may need several settles before canFindTeacher turns
        // true.
        await(() -> controller().canFindTeacher());
        assertTrue(controller().canFindTeacher());
        // 0 stands for no arrangement held.
        assertEquals(0, controller().getArrangementId());
        TeacherJobsTest.applyElsewhere(1);
        TeacherJobsTest.applyElsewhere(2);
        // Two applications from another device get ids 1001 and 1002 from host.server; the
        // controller must end up holding the later one, 1002.
        await(() -> controller().getArrangementId() == 1002);
        host.settle();
        assertEquals(1002, controller().getArrangementId());
        assertTrue(controller().canFindTeacher());

        // The logout broadcast clears both the lock flag and the arrangement id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("logout"));
        host.settle();
        assertFalse(controller().canFindTeacher());
        assertEquals(0, controller().getArrangementId());

        // The server no longer knows the session: "find teacher" asks for the lock, shows the refusal, stays home.
        host.back();
        // After reset the server no longer knows the session, so the lock request behind the next
        // click is refused.
        host.server.reset();
        host.click("找老师");
        assertEquals("请先登录", host.toast());
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(controller().canFindTeacher());
    }

    @Test
    public void aLockFetchFailingAfterTheHomeScreenRotatedLeavesTheAppRunning() throws Exception {
        launchAndLogin("个人中心", "13800000003", "654321");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("logout"));
        host.back();
        host.server.reset();
        // "Find teacher" asks for the lock; the screen turns before the refusal arrives.
        host.top().findViewById(R.id.home_find_teacher).performClick();
        host.recreate();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void broadcastPushChannelsAreSubscribedAgainOnTheNextLogin() {
        launchAndLogin("个人中心", "13800000001", "123456");
        // Logs out, then logs in again from the personal center entry.
        host.click("退出登录").click("个人中心");
        host.type("login_phone", "13800000001").type("login_password", "123456").click("登录");
        // containsAll allows other channels as well; these three must be subscribed again after
        // the new login.
        assertTrue(PushService.getSubscribedChannels().keySet().containsAll(
                java.util.Arrays.asList("android", "parent", "parent_1.0")));
    }
}
