/*
 * Shared helpers for the Robolectric tests. Box is a local TCP listener whose received texts the
 * tests read in arrival order; it writes its own address and port into the Setting_Data
 * preferences when built, so activities opened afterwards send to it, and each test closes it.
 * Other helpers fake the network type and reach those preferences. touch and tap deliver synthetic
 * touches, and snackbars walks a window for the snackbar texts on screen.
 */
package com.zenrelia.atronhms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andexert.library.RippleView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What the tests share: the control box's stand-in, Wi-Fi, settings and a user's taps. */
final class TestSupport {

    private TestSupport() {
    }

    /** The control box's stand-in: a TCP listener on 127.0.0.1 that records each connection's bytes. */
    static final class Box implements AutoCloseable {
        private final ServerSocket server;
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Box() throws IOException {
            // Port 0 lets the system pick a free port, with a backlog of 50, bound to the loopback
            // address only.
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(() -> {
                // Connections are accepted one at a time, and each is one command read to end of
                // stream, so texts queue in the order they arrive.
                while (!server.isClosed()) {
                    try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        for (int b; (b = in.read()) != -1; ) bytes.write(b);
                        received.add(bytes.toString("UTF-8"));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            // A daemon thread does not keep the JVM alive if a listener is left open.
            thread.setDaemon(true);
            thread.start();
            settings().edit().putString("IP", "127.0.0.1").putString("Port", String.valueOf(server.getLocalPort())).commit();
        }

        /** The next command the box receives, or null when none comes within two seconds. */
        String next() throws InterruptedException {
            // A null result after the timeout is how tests check that nothing was sent.
            return received.poll(2, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    static android.content.SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Data", Context.MODE_PRIVATE);
    }

    static void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both cases report a connected network; only the type changes between Wi-Fi and mobile.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Touches a view at its centre through the window, as a finger does. */
    static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a 200 by 80 view at (100, 40) is touched at (200, 80).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, dispatched from the root so the event
        // passes through the view hierarchy the way a finger's would.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a RippleView and plays its ripple's frames, after which its listener has run. */
    static void tap(RippleView ripple) {
        touch(ripple);
        // The bitmap is at least 1 by 1, so a view with zero size can still be drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, ripple.getWidth()), Math.max(1, ripple.getHeight()), Bitmap.Config.ARGB_8888));
        // Frames are drawn until frame times frame rate exceeds the duration plus 100. For
        // example, a rate of 10 and a duration of 400 gives frames 0 to 50, each followed by one
        // frame's worth of looper time.
        for (int frame = 0; frame * ripple.getFrameRate() <= ripple.getRippleDuration() + 100; frame++) {
            ripple.draw(canvas);
            ShadowLooper.idleMainLooper(ripple.getFrameRate(), TimeUnit.MILLISECONDS);
        }
    }

    static void tap(Activity activity, int id) {
        tap((RippleView) activity.findViewById(id));
    }

    /** The texts of the snackbars shown in a window. */
    static List<String> snackbars(View root) {
        // Idling first lets a snackbar that was just posted reach the view tree.
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        collect(root.getRootView(), texts);
        return texts;
    }

    static List<String> snackbars(Activity activity) {
        return snackbars(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        // Matches the design library's snackbar_text id and counts only shown views, so dismissed
        // snackbars are left out. The walk is depth-first.
        if (view.getId() == android.support.design.R.id.snackbar_text && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
