/*
 * Runs one start of the app and follows the first screen the launcher opens. The launcher activity
 * is looked up through the package manager, and the BackendServer runs on port 18958. The visible
 * text of the last screen is printed, followed by the backend's Device records. Background work
 * posts its results to the main looper, so idle keeps driving that looper while real time passes.
 */
package com.raltalix.quavovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.quavovel.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from the manifest's launcher under Robolectric, against the backend stand-in, and prints what
 * each screen it opens shows. Not part of the default test run; run with:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(18958);
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity declared in the manifest, so the activity
        // class is loaded by name rather than fixed in code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + app.getClass().getName() + " started " + launcher.getName());
        Intent next;
        // getNextStartedActivity removes the intent it returns. The loop waits while the launcher
        // is still alive and nothing has been started yet.
        while ((next = shadowOf(app).getNextStartedActivity()) != null || !activity.isFinishing()) {
            // Only the first activity started is built, given three seconds to load, and then the
            // loop ends. Any later screens are not followed.
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                System.out.println("== opened " + activity.getClass().getName());
                idle(3000);
                break;
            }
            idle(100);
        }
        dump(activity.getWindow().getDecorView());
        System.out.println("== devices registered on the backend: " + server.records("Device"));
    }

    /**
     * For millis milliseconds, runs the main looper's pending tasks every 50 ms. The sleep gives
     * worker threads time to post their results. For example, 3000 gives about 60 rounds.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Walks the view tree depth first and prints every non-empty TextView, which includes buttons
     * and edit fields. A view that is not VISIBLE is skipped together with all its children.
     */
    private static void dump(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i));
            }
        }
    }
}
