/*
 * Checks startup, login and leaving the app. A plain launch must show the teacher count and the
 * logged-out status hint, subscribe the parent push channel and request basic info. A protected
 * action first opens the login screen, rejects bad input, and after a good login continues to the
 * chosen screen. Two back presses in a row close the app.
 */
package com.ixlatra.o2o.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.avos.avoscloud.PushService;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.login.LoginActivity;
import com.ixlatra.o2o.student.findteacher.FindTeacherActivity;

import org.junit.Test;

/** Starting the app, logging in, leaving the app. */
public class StartJobsTest extends AppTest {

    @Test
    public void startShowsTheTeacherCountAndTheStatusLine() {
        host.launch();
        assertShows("8");
        assertShows(host.top().getString(R.string.home_status_hint_no_login));
        assertTrue(PushService.getSubscribedChannels().containsKey("parent"));
        assertTrue(host.server.requests().contains("GET /1/basicInfo"));
    }

    @Test
    public void loginRejectsBadInputThenResumesTheChosenAction() {
        host.launch().click("找老师");
        assertTrue(host.top() instanceof LoginActivity);
        // With both fields empty the login screen stays open.
        host.click("登录");
        assertTrue(host.top() instanceof LoginActivity);
        host.type("login_phone", "13800000003").type("login_password", "wrong").click("登录");
        assertTrue(host.top() instanceof LoginActivity);
        // A wrong password stays on the login screen and shows the server's message as a toast.
        assertEquals("手机号或密码错误", host.toast());
        host.type("login_password", "654321").click("登录");
        // After success the action chosen before login resumes, and the phone is stored in
        // UserLocale.
        assertTrue(host.top() instanceof FindTeacherActivity);
        assertEquals("13800000003", UserLocale.getInstance().getPhone());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        host.launch().back();
        // The first back press only shows the press-again toast and does not finish the activity.
        assertEquals(host.top().getString(R.string.finish_again), host.toast());
        assertFalse(host.top().isFinishing());
        host.back();
        // A second press within the allowed time leaves no window on top.
        assertEquals(null, host.top());
    }
}
