package com.ixlatra.o2o.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;


import com.ixlatra.o2o.stubs.server.O2OServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, for the start command and the tests: the server stand-in on 127.0.0.1, a last known location,
 * the activity stack (started activities are launched, finished ones deliver their result), and reading and
 * touching the top window (a showing dialog, else the top activity).
 */
public class AppHost {
    public static final int PORT = 18808;

    private static O2OServer sServer;

    public final O2OServer server;
    public final List<String> external = new ArrayList<>();
    private final List<Entry> stack = new ArrayList<>();
    private int shots;

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    public AppHost() throws Exception {
        // The device's clock shows the real date (Robolectric's starts near 1970).
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        server = server();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(39.9900);
            location.setLongitude(116.3100);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
    }

    /**
     * The server stand-in, started once in the process: before the application is created, since the
     * application asks it for the basic information as it starts.
     */
    public static synchronized O2OServer server() throws java.io.IOException {
        if (sServer == null) {
            sServer = O2OServer.start(PORT);
        }
        return sServer;
    }

    /** Closes the app and puts the server back to its seed for the next session. */
    public void stop() throws java.io.IOException {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).controller.pause().stop().destroy();
        }
        server.reset();
    }

    /** Starts the launcher activity, as the launcher does. */
    public AppHost launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public AppHost launch(Intent intent) {
        start(intent, -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper with the clock advancing at about real speed until the screen stays the same. */
    public AppHost settle() {
        return settle(300);
    }

    public AppHost settle(long quietMs) {
        long end = System.currentTimeMillis() + 8000, quietSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            navigate();
            String now = text();
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMs) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /** Waits (running the looper) until the top window shows the text. */
    public boolean waitFor(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (text().contains(text)) {
                return true;
            }
            settle(50);
        }
        return text().contains(text);
    }

    private void navigate() {
        Activity top = top();
        if (top == null) {
            return;
        }
        // Every start is recorded twice (with and without its request code): take one, drop its twin.
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if (next != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            start(next.intent, next.requestCode);
        } else if (top.isFinishing()) {
            Entry done = stack.remove(stack.size() - 1);
            ShadowActivity shadow = shadowOf(done.controller.get());
            done.controller.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Entry parent = stack.get(stack.size() - 1);
                if (done.requestCode >= 0) {
                    shadowOf(parent.controller.get()).receiveResult(done.intent, shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                parent.controller.restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = null;
        try {
            if (intent.getComponent() != null) {
                cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            }
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls == null) {
            external.add(intent.getAction() + " " + intent.getData());
            System.out.println("[outside the app: " + intent.getAction() + " " + intent.getData() + "]");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).controller.pause().stop().destroy();
                    }
                    stack.get(i).controller.newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(entry);
    }

    /** The latest dialog, while it shows over the top activity. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.content.Context owner = dialog.getContext();
        while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return owner == top() || !(owner instanceof Activity) ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** The visible text of the top window, one view a line. */
    public String text() {
        StringBuilder out = new StringBuilder();
        View root = root();
        if (root != null) {
            collect(root, out);
        }
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "?";
            out.append('[').append(name).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Taps the shown view (or list row) with this text: an exact match first, else one that contains it. */
    public AppHost click(String text) {
        List<View> exact = new ArrayList<>(), partial = new ArrayList<>();
        find(root(), text, exact, partial);
        exact.addAll(partial);
        View chosen = null;
        for (View view : exact) {
            if (chosen == null || target(chosen) == null && target(view) != null) {
                chosen = view;
            }
        }
        if (chosen == null) {
            throw new IllegalArgumentException("nothing shows \"" + text + "\"");
        }
        View target = target(chosen);
        if (target == null) {
            chosen.performClick();
        } else if (!target.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
        return settle();
    }

    /** The view itself or its nearest ancestor that takes a tap: a clickable view, else a list row. */
    private static View target(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView || v.isClickable()) {
                return v;
            }
        }
        return null;
    }

    private void find(View view, String text, List<View> exact, List<View> partial) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString().trim();
            if (shown.equals(text)) {
                exact.add(view);
            } else if (shown.contains(text)) {
                partial.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), text, exact, partial);
            }
        }
    }

    /**
     * A tap at a point of the top window, in the screenshot's pixels: a finger down and up through its views, so
     * the view there handles it as on a device.
     */
    public AppHost touch(int x, int y) {
        View root = root();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        return settle();
    }

    /**
     * Taps the row at this position of the list or grid with this id name in the top window, first bringing it
     * into view: the row's clickable view (the row or a button in it) if it has one, else the list's item click.
     */
    public AppHost item(String idName, int position) {
        View root = root();
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        View found = id == 0 ? null : root.findViewById(id);
        if (!(found instanceof AdapterView)) {
            throw new IllegalArgumentException("no list or grid shows with the id " + idName);
        }
        AdapterView<?> list = (AdapterView<?>) found;
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            list.setSelection(position);
            settle(50);
            row = list.getChildAt(position - list.getFirstVisiblePosition());
        }
        if (row == null) {
            throw new IllegalArgumentException(
                    idName + " has no row " + position + " (rows 0 to " + (list.getCount() - 1) + ")");
        }
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()));
        View button = clickable(row);
        if (button != null) {
            button.performClick();
        } else {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        return settle();
    }

    /** The view itself or its first shown descendant that takes a tap of its own. */
    private static View clickable(View view) {
        if (view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            View found = child.getVisibility() == View.VISIBLE ? clickable(child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sets the text of the view with this id name in the top window. */
    public AppHost type(String idName, String text) {
        View root = root();
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        ((TextView) root.findViewById(id)).setText(text);
        return settle(50);
    }

    /**
     * The back key as the app's platform (API 22) handles it: the app's own key or back handler, else the
     * fragment back stack, else finish(). (Robolectric's onBackPressed on SDK 35 finishes without calling an
     * overridden finish().)
     */
    public AppHost back() {
        Dialog dialog = dialog();
        Activity top = top();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top != null) {
            if (ownMethod(top, "onKeyDown", int.class, KeyEvent.class)
                    && top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
                return settle();
            }
            if (ownMethod(top, "onBackPressed")) {
                top.onBackPressed();
            } else if (!(top instanceof FragmentActivity)
                    || !((FragmentActivity) top).getSupportFragmentManager().popBackStackImmediate()) {
                top.finish();
            }
        }
        return settle();
    }

    private static boolean ownMethod(Activity activity, String name, Class<?>... parameters) {
        try {
            return activity.getClass().getMethod(name, parameters).getDeclaringClass().getName().startsWith("com.ixlatra");
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Recreates the top activity as the platform does on a rotation: its state saved, a new instance restored from it. */
    public AppHost recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        return settle();
    }

    /** Saves the top window as a PNG under target/screens and returns the file. */
    public File shot(String name) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + (++shots) + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
