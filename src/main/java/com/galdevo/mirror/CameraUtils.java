package com.galdevo.mirror;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera set-up and the image work behind the mirror: sizes, rotation, the digital zoom region,
 * cropped preview frames and saved pictures.
 */
public final class CameraUtils {
    /** Magnification of the cropped view at slider position 100. */
    static final float MAX_MAGNIFICATION = 4f;
    private static final int JPEG_QUALITY = 90;

    private CameraUtils() {
    }

    /** The camera with that id, or null when there is none or it is in use. */
    static Camera getCameraInstance(int cameraID) {
        if (cameraID >= Camera.getNumberOfCameras()) {
            return null;
        }
        try {
            return Camera.open(cameraID);
        } catch (RuntimeException e) {
            Log.e(App.debugTAG, "Camera " + cameraID + " can't be opened: " + e.getMessage());
            return null;
        }
    }

    static void releaseAndNull(Camera camera) {
        releaseCamera(camera, null);
    }

    /** Stops and frees the camera so other apps can open it; always returns null. */
    static Camera releaseCamera(Camera camera, Preview preview) {
        if (preview != null) {
            preview.getHolder().removeCallback(preview);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
        }
        return null;
    }

    /** Preview frames come as NV21, the format that CropPreviewFrame decodes. */
    static Camera.Parameters setParameters(Camera.Parameters parameters) {
        parameters.setPreviewFormat(ImageFormat.NV21);
        return parameters;
    }

    /** 0, 90, 180 or 270: how far the display is turned from its natural orientation. */
    private static int getDisplayDegrees(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    /** The screen size as the sensor sees it: swapped when the two are a quarter turn apart. */
    static Point getRotatedDisplaySize(Activity activity, Point size, int sensorOrientation) {
        if ((sensorOrientation - getDisplayDegrees(activity) + 360) % 180 == 90) {
            return new Point(size.y, size.x);
        }
        return new Point(size.x, size.y);
    }

    /** The size closest in aspect ratio to the target, then closest in area; null for no sizes. */
    static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, Point target) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double targetRatio = (double) target.x / target.y;
        int targetArea = target.x * target.y;
        Camera.Size optimal = null;
        double minRatioDiff = Double.MAX_VALUE;
        int minAreaDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int areaDiff = Math.abs(size.width * size.height - targetArea);
            if (ratioDiff < minRatioDiff - 0.001
                    || (ratioDiff < minRatioDiff + 0.001 && areaDiff < minAreaDiff)) {
                optimal = size;
                minRatioDiff = ratioDiff;
                minAreaDiff = areaDiff;
            }
        }
        return optimal;
    }

    /** The display orientation that shows the preview upright (see Camera.setDisplayOrientation). */
    static int getResultRotation(Activity activity, Camera.CameraInfo info) {
        int degrees = getDisplayDegrees(activity);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the turn goes the other way.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Sets rect to the centred part of the frame shown at zoom 0 (all of it) to 100. */
    static void UpdateZoomRegion(Camera.Size size, int zoom, Rect rect) {
        if (size == null) {
            return;
        }
        float magnification = 1 + (MAX_MAGNIFICATION - 1) * Math.max(0, Math.min(100, zoom)) / 100f;
        int width = Math.max(1, Math.round(size.width / magnification));
        int height = Math.max(1, Math.round(size.height / magnification));
        int left = (size.width - width) / 2;
        int top = (size.height - height) / 2;
        rect.set(left, top, left + width, top + height);
    }

    /** The rect of an NV21 frame, turned and flipped by mtx, scaled to previewSize when set. */
    static Bitmap CropPreviewFrame(byte[] data, int w, int h, Rect rect, ByteArrayOutputStream outstr,
                                   Matrix mtx, BitmapFactory.Options opt, Point previewSize) {
        try {
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, w, h, null);
            outstr.reset();
            if (!yuv.compressToJpeg(rect, JPEG_QUALITY, outstr)) {
                return null;
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), opt);
            if (bmp == null) {
                return null;
            }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
            if (previewSize != null && previewSize.x > 0 && previewSize.y > 0) {
                bmp = Bitmap.createScaledBitmap(bmp, previewSize.x, previewSize.y, true);
            }
            return bmp;
        } catch (RuntimeException e) {
            Log.e(App.debugTAG, "CropPreviewFrame failed: " + e.getMessage());
            return null;
        }
    }

    /** Writes the camera's JPEG, turned by mtx, to the file; nothing when it does not decode. */
    static void DecodeCompressAndSendToFile(File file, byte[] data, Matrix mtx, BitmapFactory.Options options) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bmp == null) {
            Log.e(App.debugTAG, "DecodeCompressAndSendToFile: the picture does not decode");
            return;
        }
        if (mtx != null) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
        }
        CompressAndSendToFile(file, bmp);
    }

    static void CompressAndSendToFile(File file, Bitmap bmp) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(App.debugTAG, "CompressAndSendToFile " + file + ": " + e.getMessage());
        }
    }

    /**
     * Takes a picture when one may be taken. In the cropped view (trybPreview false) the bitmap
     * shown is saved; in preview mode Mirror's picture callback saves the camera's JPEG. Returns
     * whether another picture may be taken now: false once takePicture is under way, until
     * Mirror's callbacks allow it again.
     */
    static boolean zrobZdjecie(Camera camera, boolean trybPreview, boolean moznaRobicFote,
                               Camera.ShutterCallback shutterCallback, Camera.PictureCallback picture,
                               ImageView imageV, Activity activity) {
        if (!moznaRobicFote || camera == null) {
            return moznaRobicFote;
        }
        Drawable shown = imageV.getDrawable();
        if (!trybPreview && shown instanceof BitmapDrawable) {
            File plik = App.getOutputMediaFile(activity, activity.getString(R.string.app_name));
            if (plik != null) {
                new DecodeCompressAndSendToFile(activity, ((BitmapDrawable) shown).getBitmap())
                        .execute(plik, null, null, null);
            }
        }
        try {
            camera.takePicture(shutterCallback, null, picture);
        } catch (RuntimeException e) {
            Log.e(App.debugTAG, "takePicture failed: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Params for the preview and the cropped image in Mirror's FrameLayout: the preview's aspect
     * ratio, turned as the display is, just large enough to fill the screen, centred.
     */
    static FrameLayout.LayoutParams getLayoutParamsForCamera() {
        Point screen = Mirror.canvasSize;
        if (Mirror.csize == null) {
            return new FrameLayout.LayoutParams(screen.x, screen.y, Gravity.CENTER);
        }
        float ratio = (float) Mirror.csize.width / Mirror.csize.height;
        if (Mirror.resultRotation % 180 == 90) {
            ratio = 1 / ratio;
        }
        int width = screen.x;
        int height = Math.round(width / ratio);
        if (height < screen.y) {
            height = screen.y;
            width = Math.round(height * ratio);
        }
        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    }
}
