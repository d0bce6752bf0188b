/*
 * Runs the app for a person at a console. main runs Session through JUnitCore so that
 * Robolectric's runner sets up the Android environment, prints any failure traces and exits with 0
 * on success and 1 otherwise. Session.run launches an AppHost and reads one command per line from
 * standard input. It calls the matching AppHost method, and after the commands that can change the
 * screen it prints the top window through show. A RuntimeException from a command is printed and
 * the session goes on. The loop ends on quit, at the end of input, or once no window is left.
 */
package com.ixlatra.o2o.student;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the app under Robolectric (mvn -q test-compile exec:exec) and reads commands on standard input:
 * click TEXT, touch X Y, item ID N, type ID TEXT, back, wait MS, dump, shot, quit.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code tells a calling script whether the session test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @BeforeClass
        public static void startServer() throws Exception {
            // Runs once for the class, before run launches the app.
            AppHost.server();
        }

        @Test
        public void run() throws Exception {
            AppHost host = new AppHost().launch();
            show(host);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // A limit of 3 keeps any spaces inside the third word, so "type ID TEXT" passes
                // the whole text.
                String[] words = line.trim().split(" ", 3);
                try {
                    switch (words[0]) {
                        case "click":
                            // substring(6) drops "click " from the trimmed line, so "click A B"
                            // clicks "A B". A bare "click" throws StringIndexOutOfBoundsException,
                            // which the catch below prints.
                            host.click(line.trim().substring(6));
                            show(host);
                            break;
                        case "touch":
                            // Splitting on single spaces can leave leading spaces in words[2],
                            // hence the trim. A missing coordinate throws
                            // ArrayIndexOutOfBoundsException, which is caught below.
                            host.touch(Integer.parseInt(words[1]), Integer.parseInt(words[2].trim()));
                            show(host);
                            break;
                        case "item":
                            host.item(words[1], Integer.parseInt(words[2].trim()));
                            show(host);
                            break;
                        case "type":
                            // type with no text types an empty string, and the screen is not
                            // reprinted.
                            host.type(words[1], words.length > 2 ? words[2] : "");
                            break;
                        case "back":
                            host.back();
                            show(host);
                            break;
                        case "wait":
                            host.settle(Long.parseLong(words[1]));
                            break;
                        case "dump":
                            show(host);
                            break;
                        case "shot":
                            System.out.println("[screenshot " + host.shot("screen") + "]");
                            break;
                        case "quit":
                            host.stop();
                            return;
                        default:
                            // A blank line leaves words[0] empty and is ignored without the help
                            // text.
                            if (!words[0].isEmpty()) {
                                System.out.println("commands: click TEXT, touch X Y, item ID N, type ID TEXT, back, "
                                        + "wait MS, dump, shot, quit");
                            }
                    }
                } catch (RuntimeException e) {
                    // Only runtime errors are caught; checked ones from show end the test.
                    System.out.println("[" + e + "]");
                }
                // For example, back on the home screen can close the app; the loop stops instead
                // of reading commands for a missing window.
                if (host.top() == null) {
                    System.out.println("[the app has closed]");
                    break;
                }
            }
            host.stop();
        }

        /** Prints the top window's text and saves its screenshot; nothing once the app has closed. */
        private static void show(AppHost host) throws Exception {
            // After the app has closed, host.top() is null and there is nothing to print.
            if (host.top() == null) {
                return;
            }
            System.out.println("---- " + host.top().getClass().getSimpleName());
            System.out.print(host.text());
            System.out.println("[toast: " + host.toast() + "]");
            System.out.println("[screenshot " + host.shot("screen") + "]");
        }
    }
}
