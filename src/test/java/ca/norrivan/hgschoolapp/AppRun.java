package ca.norrivan.hgschoolapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import schoolapi.SchoolApiServer;

/** Does the host's part: the API stand-in on a free loopback port, then the launcher activity from the manifest. */
final class AppRun {
    /**
     * One thread, so tasks run one at a time in submission order.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * 0 until the server starts. It then serves every later test in the same JVM.
     */
    private static int port;

    static int startServer() throws Exception {
        if (port == 0) {
            port = SchoolApiServer.start(0);
        }
        // Set on every call, before launch, so the app is pointed back at this server.
        System.setProperty("hgschool.api", "http://127.0.0.1:" + port);
        // AsyncTasks run on one real background thread, counted so that settle() can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the hand-off, so settle() never sees 0 while a task is still queued.
            pending.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally so a throwing task still lowers the count. Otherwise settle()
                    // would loop forever.
                    pending.decrementAndGet();
                }
            });
        });
        return port;
    }

    static MySchoolDay launch() throws Exception {
        startServer();
        return start();
    }

    /** Launches without touching the API setting. */
    static MySchoolDay start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class comes from the manifest. The cast on return fails if it is not
        // MySchoolDay.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
        settle();
        return (MySchoolDay) controller.get();
    }

    /** Runs the main looper until it and the background tasks have nothing left to do (the 60 s refresh timer aside). */
    static void settle() throws InterruptedException {
        // Three quiet rounds in a row, 20 ms apart, because a finishing task can post to the
        // looper, which can start more tasks. A task that never ends keeps this looping.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pending.get() == 0 ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }
}
