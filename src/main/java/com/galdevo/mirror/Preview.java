package com.galdevo.mirror;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** A basic Camera preview class */
class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private final Context parentContext;
    SurfaceHolder mHolder;
    Camera mCamera;
    static Point previewSize = new Point();
    boolean utworzonoPowierzchnie = false;
    final ImageView imageV;


    /**
     * Registers this view for surface callbacks; the preview is only started once surfaceChanged
     * reports a non-null surface.
     */
    public Preview(Context context, Camera camera) {
        super(context);
        Log.e("Zoomer", "***************\t**************\t\t NEW PREVIEW CREATED");
        parentContext = context;
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        imageV = new ImageView(context);
        Log.d("Zoomer", "\tPREVIEW : mHolder getSurface:\t" + mHolder.getSurfaceFrame().toString());

    }

    public void surfaceCreated(SurfaceHolder holder) {
        mHolder.setSizeFromLayout();
        Log.d("Zoomer", "***************\t**************\t\t\tsurfaceCreated: ");
        if (mCamera == null) {
            Log.e("Zoomer", "\tmCamera==null \tmCamera==null\tmCamera==null: ");
        }
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // A null mCamera throws here, and the catch below logs it. The display is set again in
            // surfaceChanged.
            mCamera.setPreviewDisplay(holder);

        } catch (Exception e) {
            Log.d(App.debugTAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            Log.e("Zoomer", "\tsurfaceDestroyed \tmCamera!=NULL: stopPreview");
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                //ignore: tried to stop a non-existent preview
            }
        }

        utworzonoPowierzchnie = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int x, int y) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (holder.getSurface() == null) {
            // preview surface does not exist
            Log.d("Zoomer", "getSurface NULLLLLLLLLL<LLL: ");
            return;
        }

        // Set only once a real surface exists; surfaceDestroyed clears it again.
        utworzonoPowierzchnie = true;

        // stop preview before making changes
        mHolder = holder;
        Log.d("Zoomer", "***************\t**************\t\t\tsurfaceChanged: ");

        // The preview must be stopped before the display or callback is changed. Stopping one that
        // never started throws, which is ignored.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }
            // parentContext must implement Camera.PreviewCallback. If it doesn't, the cast fails
            // inside this try, the error is logged and the preview is not started.
            try {
                // set preview callback
                mCamera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) parentContext);
                // start preview with new settings
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.d("Zoomer", "Error starting camera preview: " + e.getMessage());
            }
        } else {
            Log.d("Zoomer", "\t\tmCamera NULL ");

        }
        // Runs even when mCamera is null, so the layout still follows the new surface size.
        SetLayoutParams(holder, x, y);
    }

    public void SetLayoutParams(SurfaceHolder holder, int x, int y) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Orientation is always read from camera id 0.
        Camera.getCameraInfo(0, cameraInfo);
        // parentContext must be an Activity, or this cast throws.
        Mirror.rotatedCanvasSize = CameraUtils.getRotatedDisplaySize((Activity) parentContext, Mirror.canvasSize, cameraInfo.orientation);

        ViewGroup.LayoutParams params = CameraUtils.getLayoutParamsForCamera();

        // previewSize is static and shared by every Preview, so the last surfaceChanged call sets
        // it.
        previewSize.x = x;
        previewSize.y = y;

        this.setLayoutParams(params);
        // The same params object is given to both views, so the overlay matches the preview's
        // size.
        imageV.setLayoutParams(params);
        Log.e("Zoomer", "*****\tSetLayoutParams " + x + " x " + y);
        Log.e("Zoomer", "canvasSize \t " + Mirror.canvasSize.x + " x " + Mirror.canvasSize.y);
        Log.e("Zoomer", "rotatedCanvasSize \t " + Mirror.rotatedCanvasSize.x + " x " + Mirror.rotatedCanvasSize.y);
        Log.e("Zoomer", "previewSize \t " + previewSize.x + " x " + previewSize.y);
        Log.e("Zoomer", "parms \t " + params.width + " x " + params.height);
    }

    /**
     * INVISIBLE keeps the overlay's layout space, so hiding it does not reflow the preview.
     */
    public void SetImageViewVisibility(boolean visibility) {
        if (visibility)
            imageV.setVisibility(View.VISIBLE);
        else
            imageV.setVisibility(View.INVISIBLE);
    }
}
