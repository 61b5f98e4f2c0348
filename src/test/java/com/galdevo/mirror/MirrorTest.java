/*
 * Robolectric tests of the Mirror activity and of CameraUtils. Each test registers two shadow
 * cameras and runs background tasks inline, while their results still wait for the main looper.
 * The tests then drive Mirror through keys, the zoom slider, the check box, fake NV21 preview
 * frames and dialog buttons. They check camera selection, layout, cropping, saving, permissions,
 * dialogs and the release of the camera on pause. The last group checks CameraUtils' size,
 * rotation, zoom-region and crop arithmetic directly.
 */
package com.galdevo.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    /**
     * Saving needs this permission; Mirror requests it with code 102, the code App.showRationale
     * uses for storage.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void device() {
        // Two cameras: id 0 facing back at 90 degrees, id 1 facing front at 270.
        Start.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Start.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Background tasks run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Left by an earlier test's surface.
        Preview.previewSize.set(0, 0);
    }

    /**
     * Mirror reads these parameters from the same shadow camera, so they must be set before the
     * activity is built.
     */
    private static ActivityController<Mirror> start(boolean hardwareZoom) {
        // Mirror's camera shares these parameters.
        Camera.Parameters parameters = Camera.open(1).getParameters();
        // Camera.Parameters.isZoomSupported reads this value as the string "true" or "false".
        parameters.set("zoom-supported", String.valueOf(hardwareZoom));
        // The slider's 0 to 100 is mapped onto 0 to 60, so slider 50 gives zoom 30.
        parameters.set("max-zoom", "60");
        return Robolectric.buildActivity(Mirror.class).setup();
    }

    /**
     * Runs everything queued on the main looper, such as AsyncTask results, toasts and dialog
     * clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depends on Mirror's layout: the content view's first child is a ViewGroup whose first child
     * is the Preview.
     */
    private static Preview preview(Activity mirror) {
        ViewGroup widok = (ViewGroup) ((ViewGroup) mirror.findViewById(android.R.id.content)).getChildAt(0);
        return (Preview) widok.getChildAt(0);
    }

    /**
     * Throws ClassCastException if imageV holds anything but a BitmapDrawable.
     */
    private static Bitmap shown(Activity mirror) {
        return ((BitmapDrawable) preview(mirror).imageV.getDrawable()).getBitmap();
    }

    /**
     * Sends a full key press, down then up, and lets the resulting work finish.
     */
    private static void press(Activity mirror, int keyCode) {
        mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mirror.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * The most recent AlertDialog, which must still be on screen.
     */
    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** An NV21 frame of the preview size: the left half bright, the right half dark, no colour. */
    private static byte[] frame() {
        int w = Mirror.csize.width;
        int h = Mirror.csize.height;
        // NV21 holds w*h luma bytes plus w*h/2 chroma bytes; for 320x240 that is 76800 + 38400 =
        // 115200.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            frame[i] = (byte) (i % w < w / 2 ? 230 : 20);
        }
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        return frame;
    }

    private static void deliverFrame(Activity mirror) {
        // Calls the camera's preview callback with a frame, as the camera does with a filled
        // buffer.
        shadowOf(preview(mirror).mCamera).invokePreviewCallback(frame());
        idle();
    }

    /**
     * The frame is grey, so one channel is enough; 128 lies midway between 230 and 20 and leaves
     * room for JPEG rounding.
     */
    private static boolean bright(int pixel) {
        return Color.red(pixel) > 128;
    }

    /**
     * The same Pictures/Mirror folder that App.getOutputMediaFile fills; listFiles gives null
     * while the folder does not exist.
     */
    private static File[] savedPictures() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mirror");
        File[] pictures = folder.listFiles();
        return pictures == null ? new File[0] : pictures;
    }

    private static Bitmap decode(File picture) throws IOException {
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void opensTheFrontCameraAndLaysOutThePreview() {
        Mirror mirror = start(false).get();
        Preview preview = preview(mirror);
        Camera camera = preview.mCamera;

        // Id 1 is the front camera, the one Mirror is expected to open.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertTrue(camera.getParameters().getSupportedPreviewSizes().contains(size));
        // Front camera at 270 degrees, display upright.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // The callback buffer must hold one whole NV21 frame of the chosen preview size.
        assertEquals(size.width * size.height * 3 / 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);

        // Worked layout with csize 320x240 and resultRotation 90: the ratio 4/3 turns to 0.75;
        // width 320 gives height 427, which is under 470; so height becomes 470 and width
        // round(470 * 0.75) = 353.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        // The 4:3 preview turned upright fills the 320x470 screen.
        assertEquals(470, preview.getLayoutParams().height);
        assertEquals(353, preview.getLayoutParams().width);
        // Both views share one LayoutParams object, so the cropped image covers exactly the
        // preview's area.
        assertSame(preview.getLayoutParams(), preview.imageV.getLayoutParams());
    }

    @Test
    public void sliderSetsTheHardwareZoom() {
        Mirror mirror = start(true).get();
        ((SeekBar) mirror.findViewById(R.id.seekBar1)).setProgress(50);
        assertEquals(30, preview(mirror).mCamera.getParameters().getZoom());
    }

    @Test
    public void volumeKeysStepTheSliderWithinItsRange() {
        Mirror mirror = start(false).get();
        SeekBar slider = mirror.findViewById(R.id.seekBar1);

        // Each press moves the slider 20 steps, clamped to 0..100: from 0 up to 20, from 90 to
        // 100, from 100 down to 80, and from 10 to 0.
        press(mirror, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(20, slider.getProgress());
        slider.setProgress(90);
        press(mirror, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(100, slider.getProgress());
        press(mirror, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(80, slider.getProgress());
        slider.setProgress(10);
        press(mirror, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, slider.getProgress());
    }

    @Test
    public void withoutHardwareZoomFramesAreCroppedAndFlipped() {
        Mirror mirror = start(false).get();
        assertEquals(View.INVISIBLE, mirror.findViewById(R.id.checkBox1).getVisibility());
        assertEquals(View.VISIBLE, preview(mirror).imageV.getVisibility());

        deliverFrame(mirror);
        // No surface has been reported, so Preview.previewSize is still 0x0 and the crop keeps its
        // own size without scaling.
        Bitmap whole = shown(mirror);
        // 320x240 turned a quarter; mirrored, the frame's bright left half ends at the bottom.
        assertEquals(240, whole.getWidth());
        assertEquals(320, whole.getHeight());
        assertFalse(bright(whole.getPixel(120, 40)));
        assertTrue(bright(whole.getPixel(120, 280)));

        ((SeekBar) mirror.findViewById(R.id.seekBar1)).setProgress(100);
        // At slider 100 the magnification is 4, so the region is 80x60 of the 320x240 frame, which
        // is 60x80 once turned.
        deliverFrame(mirror);
        // The centre quarter of each side at the slider's end.
        assertEquals(60, shown(mirror).getWidth());
        assertEquals(80, shown(mirror).getHeight());
    }

    @Test
    public void aFrameIsCroppedAsItCameThoughTheCameraRefillsItsBuffer() {
        List<Runnable> queued = new ArrayList<>();
        // Background work is only collected here, so the buffer can be changed between the
        // callback and the crop.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Mirror mirror = start(false).get();
        byte[] buffer = frame();
        shadowOf(preview(mirror).mCamera).invokePreviewCallback(buffer);
        // Handed back, the buffer takes the next, all dark frame before the crop runs.
        Arrays.fill(buffer, 0, Mirror.csize.width * Mirror.csize.height, (byte) 20);
        queued.forEach(Runnable::run);
        idle();
        // This passes only if Mirror keeps the frame's bytes at callback time rather than reading
        // the reused buffer later.
        assertTrue(bright(shown(mirror).getPixel(120, 280)));
    }

    @Test
    public void aCameraListingNoPictureSizesStillOpens() {
        // An empty list of picture sizes must neither release the camera nor close the mirror.
        Camera.open(1).getParameters().set("picture-size-values", "");
        Mirror mirror = start(false).get();
        assertFalse(shadowOf(preview(mirror).mCamera).isReleased());
        assertFalse(mirror.isFinishing());
    }

    @Test
    public void checkBoxShowsTheCroppedViewBlackFirst() {
        // With hardware zoom the preview itself is shown, and the cropped view is hidden until the
        // box is ticked.
        Mirror mirror = start(true).get();
        View box = mirror.findViewById(R.id.checkBox1);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.INVISIBLE, preview(mirror).imageV.getVisibility());

        box.performClick();
        assertEquals(View.VISIBLE, preview(mirror).imageV.getVisibility());
        Bitmap placeholder = shown(mirror);
        assertEquals(1, placeholder.getWidth());
        assertEquals(Color.BLACK, placeholder.getPixel(0, 0));
    }

    @Test
    public void cameraKeyAsksForStorageAndExplainsADenial() {
        Mirror mirror = start(false).get();
        press(mirror, KeyEvent.KEYCODE_CAMERA);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(mirror).getLastRequestedPermission().requestedPermissions);
        assertEquals(102, shadowOf(mirror).getLastRequestedPermission().requestCode);

        // The denial is delivered directly with the request code Mirror used.
        mirror.onRequestPermissionsResult(102, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(mirror.getString(R.string.permission_denied_storage), shadowOf(dialog()).getMessage().toString());
        assertEquals(0, savedPictures().length);
    }

    @Test
    public void cameraKeySavesTheCroppedView() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Mirror mirror = start(false).get();
        deliverFrame(mirror);
        // In the cropped view the key saves the bitmap on screen, 240x320, not the camera's own
        // picture.
        press(mirror, KeyEvent.KEYCODE_CAMERA);

        assertEquals("Picture saved!", ShadowToast.getTextOfLatestToast());
        File[] pictures = savedPictures();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
        Bitmap saved = decode(pictures[0]);
        assertEquals(240, saved.getWidth());
        assertEquals(320, saved.getHeight());
    }

    @Test
    public void inPreviewModeTheCameraPictureIsSavedTurnedAndFlipped() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Mirror mirror = start(true).get();
        // The host's camera hands over an empty picture, which saves nothing.
        press(mirror, KeyEvent.KEYCODE_CAMERA);
        assertEquals(0, savedPictures().length);

        // A real 40x20 picture: red left half, blue right half.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Fetched by reflection, so renaming Mirror's mPicture field breaks this test.
        Camera.PictureCallback callback = ReflectionHelpers.getField(mirror, "mPicture");
        // Called directly with a real JPEG, as the camera would call it after takePicture.
        callback.onPictureTaken(jpeg.toByteArray(), preview(mirror).mCamera);
        idle();

        assertEquals("Picture saved!", ShadowToast.getTextOfLatestToast());
        // Only one file exists, because the earlier empty picture saved nothing.
        Bitmap saved = decode(savedPictures()[0]);
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // Mirrored then turned: the right (blue) half ends at the top.
        assertTrue(Color.blue(saved.getPixel(10, 5)) > 128);
        assertTrue(Color.red(saved.getPixel(10, 35)) > 128);
    }

    @Test
    public void backAsksBeforeClosing() {
        Mirror mirror = start(false).get();
        press(mirror, KeyEvent.KEYCODE_BACK);
        AlertDialog exit = dialog();
        assertEquals("Closing Mirror", shadowOf(exit).getTitle().toString());
        // Cancel only dismisses the dialog; OK finishes the activity.
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(mirror.isFinishing());

        press(mirror, KeyEvent.KEYCODE_BACK);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mirror.isFinishing());
    }

    @Test
    public void withoutACameraASorryDialogClosesTheMirror() {
        ShadowCamera.clearCameraInfo();
        // Built directly because no camera is registered for start() to configure.
        Mirror mirror = Robolectric.buildActivity(Mirror.class).setup().get();
        AlertDialog sorry = dialog();
        assertEquals(mirror.getString(R.string.no_cam), shadowOf(sorry).getMessage().toString());
        click(sorry, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mirror.isFinishing());
    }

    @Test
    public void pauseReleasesTheCameraAndHidesTheDialogUntilResume() {
        ActivityController<Mirror> controller = start(false);
        Camera first = preview(controller.get()).mCamera;
        press(controller.get(), KeyEvent.KEYCODE_BACK);
        AlertDialog exit = dialog();

        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        // Pausing hides the dialog without answering it, so App still holds it and can show it
        // again on resume.
        assertFalse(exit.isShowing());

        controller.resume();
        Camera second = preview(controller.get()).mCamera;
        // Resume opens a fresh camera instead of reusing the released one.
        assertNotSame(first, second);
        assertFalse(shadowOf(second).isReleased());
        assertTrue(exit.isShowing());
    }

    // ---- CameraUtils

    private static Camera.Size size(int width, int height) {
        // Camera.Size is an inner class and needs a Camera instance; Sizes with the same width and
        // height compare equal.
        return Camera.open(0).new Size(width, height);
    }

    @Test
    public void optimalSizeIsClosestInAspectThenInArea() {
        List<Camera.Size> sizes = Arrays.asList(size(320, 240), size(640, 480), size(1280, 720));
        // For the 470x320 target (ratio 1.469), both 4:3 sizes are 0.135 away against 0.309 for
        // 16:9; by area, 320x240 is 73600 away from 150400 and 640x480 is 156800 away.
        assertEquals(size(320, 240), CameraUtils.getOptimalPreviewSize(sizes, new Point(470, 320)));
        // Aspect wins over area: 1280x720 is closer in area to 1000x750, but 16:9.
        assertEquals(size(640, 480), CameraUtils.getOptimalPreviewSize(sizes, new Point(1000, 750)));
        // A single size is returned whatever its shape.
        assertEquals(size(1280, 720), CameraUtils.getOptimalPreviewSize(Arrays.asList(size(1280, 720)), new Point(100, 900)));
        // An empty list gives null rather than throwing.
        assertNull(CameraUtils.getOptimalPreviewSize(Arrays.<Camera.Size>asList(), new Point(470, 320)));
    }

    @Test
    public void rotationFollowsTheDisplayAndTheFrontCameraIsMirrored() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        // The back camera gives (90 - degrees + 360) % 360, i.e. 90, 0, 270, 180; the front camera
        // gives (360 - (90 + degrees) % 360) % 360, i.e. 270, 180, 90, 0.
        int[] backExpected = {90, 0, 270, 180};
        int[] frontExpected = {270, 180, 90, 0};
        for (int rotation = 0; rotation < 4; rotation++) {
            // Rotation indexes 0 to 3 are multiplied by 90 to give the display's degrees.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            assertEquals(backExpected[rotation], CameraUtils.getResultRotation(activity, back));
            assertEquals(frontExpected[rotation], CameraUtils.getResultRotation(activity, front));
            // The sensor lies across the screen in the upright and upside-down display.
            Point seen = CameraUtils.getRotatedDisplaySize(activity, new Point(320, 470), 90);
            assertEquals(rotation % 2 == 0 ? new Point(470, 320) : new Point(320, 470), seen);
        }
    }

    @Test
    public void zoomRegionShrinksAboutTheCentreAndStaysInTheFrame() {
        Rect rect = new Rect();
        CameraUtils.UpdateZoomRegion(size(320, 240), 0, rect);
        assertEquals(new Rect(0, 0, 320, 240), rect);
        // Magnification 4 gives an 80x60 region; left (320 - 80) / 2 = 120, top (240 - 60) / 2 =
        // 90.
        CameraUtils.UpdateZoomRegion(size(320, 240), 100, rect);
        assertEquals(new Rect(120, 90, 200, 150), rect);
        // A quarter of one pixel still leaves one.
        CameraUtils.UpdateZoomRegion(size(1, 1), 100, rect);
        // 1 / 4 rounds to 0, and the Math.max floor raises it back to one pixel at the origin.
        assertEquals(new Rect(0, 0, 1, 1), rect);
    }

    @Test
    public void cropIsTheRegionTurnedAndScaledToThePreview() {
        // Only the sizes are checked, so the frame's content does not matter.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Rect region = new Rect(40, 20, 140, 70);
        Matrix quarter = new Matrix();
        quarter.postRotate(90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitmapFactory.Options options = App.setUpBitmapOptions();

        // The 100x50 region with an identity matrix and a 0x0 target comes back unscaled.
        Bitmap crop = CameraUtils.CropPreviewFrame(frame, 320, 240, region, out, new Matrix(), options, new Point());
        assertEquals(100, crop.getWidth());
        assertEquals(50, crop.getHeight());
        // The quarter turn makes the region 50x100, which is then scaled to the 200x400 target.
        crop = CameraUtils.CropPreviewFrame(frame, 320, 240, region, out, quarter, options, new Point(200, 400));
        assertEquals(200, crop.getWidth());
        assertEquals(400, crop.getHeight());
    }
}
