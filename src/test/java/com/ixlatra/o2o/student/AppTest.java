package com.ixlatra.o2o.student;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests: a fresh server stand-in and host for each test; the app is created from the manifest. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.server();
    }

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /** Launches the app, taps a home button while logged out and logs in on the login screen. */
    protected void launchAndLogin(String homeButton, String phone, String password) {
        host.launch().click(homeButton);
        host.type("login_phone", phone).type("login_password", password).click("登录");
    }

    protected void assertShows(String text) {
        assertTrue("expected \"" + text + "\" in:\n" + host.text(), host.waitFor(text, 3000));
    }
}
