/*
 * The start test follows the app from its launch intent: it builds each activity, gives it window
 * focus, waits for the next intent it starts, prints the screen it leaves, and repeats until one
 * starts nothing in time. Permissions, dialogs and ads are left as the app and the shadows make
 * them. waitForNextActivity is also used by SplashTest; print and printViews only write to
 * standard output.
 */
package com.galdevo.mirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the app on Robolectric as a phone would: `mvn -q test -Dtest=Start`. It plays the host
 * only: the device's cameras, the launcher, window focus, and starting each activity that the app
 * asks for. It grants nothing and clicks nothing, and prints each screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Longer than the splash's 8 s countdown. */
    private static final long WAIT_MS = 9000;

    @Test
    public void start() throws Exception {
        // Both cameras are registered before any activity is built, so the app's camera queries
        // find a back camera at 90 degrees and a front one at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // A null launch intent skips the loop.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
            // Printing after the wait shows the state the screen reached, for example whether it
            // finished.
            intent = waitForNextActivity(shadowOf(activity), WAIT_MS);
            print(activity);
        }
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The next of the app's own activities that this one starts within ms, or null. */
    static Intent waitForNextActivity(ShadowActivity activity, long ms) throws InterruptedException {
        // Real wall-clock time bounds the wait.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // System screens, such as the permission dialog, are printed, not started.
            for (Intent next; (next = activity.getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    return next;
                }
            }
            // Polls every 100 ms until the deadline.
            Thread.sleep(100);
        }
        return null;
    }

    private static void print(Activity activity) {
        // Finished means the activity called finish before the wait ended.
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        printViews(activity.getWindow().getDecorView());
        // The latest dialog is tracked across the app, so only one still showing is printed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("   dialog: " + shadow.getTitle() + " | " + shadow.getMessage()
                    + " | " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        }
        // The request is printed, never answered, so a run shows what the app asks for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("   asks for " + String.join(", ", asked.requestedPermissions)
                    + " (request " + asked.requestCode + ")");
        }
    }

    private static void printViews(View view) {
        // Hidden or gone views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as Button print their text too.
        if (view instanceof TextView) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            SeekBar slider = (SeekBar) view;
            System.out.println("   SeekBar: " + slider.getProgress() + " of " + slider.getMax());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
        } else {
            // Any other leaf, such as a camera preview surface, is printed by class name only.
            System.out.println("   " + view.getClass().getSimpleName());
        }
    }
}
