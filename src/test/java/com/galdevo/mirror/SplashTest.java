/*
 * Robolectric tests that drive the Splash activity through its camera permission prompt, the end
 * of its ad request and a pause, and each expects it to go on to Mirror. Helpers grant the camera
 * on the shadow application, or report a denial and press the rationale dialog's button. Waiting
 * goes through Start.waitForNextActivity, which idles the main looper until an intent with a
 * component appears or time runs out.
 */
package com.galdevo.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private static void assertStarts(Class<? extends Activity> expected, Activity screen, long ms)
            throws InterruptedException {
        // A null result, meaning nothing started in time, makes getComponent throw, so the test
        // fails instead of asserting.
        Intent started = Start.waitForNextActivity(shadowOf(screen), ms);
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    private static void grantCamera() {
        // Called before the activity is built, so the splash already sees the camera as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
    }

    private static void denyCamera(Splash splash) {
        // Delivers the result directly, as the system would after its own dialog; request code 101
        // matches what the splash was seen to ask with.
        splash.onRequestPermissionsResult(101, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission denied", shadowOf(dialog).getTitle().toString());
        assertEquals(splash.getString(R.string.permission_denied_camera), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted, such as a new request or an activity start, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksForTheCameraExplainsADenialAndMovesOnOnceGranted() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(CAMERA, asked.requestedPermissions);
        assertEquals(101, asked.requestCode);

        // Denied for good: the rationale's button opens the app's settings.
        denyCamera(splash);
        // With no rationale flag set, the shadow treats the denial as permanent, and the button
        // starts an action-only settings intent rather than an activity of the app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        // Denied once: the button asks again with the same code.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        denyCamera(splash);
        // A different request object proves the button asked a second time.
        assertNotSame(asked, shadowOf(splash).getLastRequestedPermission());
        assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);

        // Granted on the application too, so a later permission check by the splash agrees with
        // the result below.
        grantCamera();
        splash.onRequestPermissionsResult(101, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        // Ten seconds is more than the 8 s countdown.
        assertStarts(Mirror.class, splash, 10000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void movesOnWhenTheAdRequestEndsWhileFocused() throws Exception {
        grantCamera();
        // Focus is given because the ad path under test is the one taken while focused.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().windowFocusChanged(true).get();
        App.loadAd();
        // Well before the 8 s countdown.
        assertStarts(Mirror.class, splash, 1000);
    }

    @Test
    public void aPauseWithoutStopRestartsTheCountdown() throws Exception {
        grantCamera();
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        // A system dialog covers the splash for a moment.
        controller.pause().resume();
        assertStarts(Mirror.class, controller.get(), 10000);
    }
}
