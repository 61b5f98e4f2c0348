/*
 * Full-screen camera activity that acts as a zoomable mirror and can take photos. przygotujKamere
 * opens camera cameraID, picks preview and picture sizes, builds the mirror and rotation matrix
 * mtx, and registers a single preview callback buffer. prepareContentView stacks the Preview
 * surface, its ImageView and the control layout. Zoom goes through the camera's hardware zoom when
 * it is supported. When it is not, or when the checkbox is on, onPreviewFrame crops each frame
 * with a CropPreviewFrame task into the ImageView. The camera is released in onPause and
 * onDestroy, and onResume reopens it and rebuilds every view and callback.
 */
package com.galdevo.mirror;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class Mirror extends Activity implements Camera.PreviewCallback {

	static Point canvasSize = new Point();		//rozmiar w pikselach aktualnie dostepnej powierzchni (NA DEVICE, niuzaleznie od orientacji)
	static Point rotatedCanvasSize = new Point();//rozmiar powierzchni po korekcie o aktualna orientacje
	/**
	 * Reset before each crop task is started and passed to it as an argument.
	 */
	private final ByteArrayOutputStream outstr = new ByteArrayOutputStream();
	private SeekBar slider;
	private CheckBox wlacznik;
	View.OnSystemUiVisibilityChangeListener listenerUI;

	/**
	 * Replaced in onCreate by App.setUpBitmapOptions; the same object is shared by crop tasks and
	 * photo saving.
	 */
	private BitmapFactory.Options options = new BitmapFactory.Options();

	private Camera mCamera;
	private Preview mPreview;
	private Camera.PictureCallback mPicture;
	private Camera.ShutterCallback shutterCallback;

	/**
	 * Set by ustawOrientacjeKamery and used both for the camera's display orientation and for the
	 * rotation in mtx.
	 */
	static int resultRotation;
	/**
	 * Every camera lookup here (getCameraInstance, getCameraInfo) uses this same index.
	 */
	int cameraID = 1;
	/**
	 * Replaced by a new Matrix on each orientation update, so tasks already running keep the
	 * matrix they were given.
	 */
	private Matrix mtx;

	/**
	 * Starts equal to zoomSupp and becomes the inverse of the checkbox; onPictureTaken only saves
	 * a photo while it is true.
	 */
	private static boolean trybPreview;
	private static boolean zoomSupp;
	private int maxZoom;
	private int wartoscZoom;
	/**
	 * The chosen preview size; it sets the callback buffer length, the zoom region and the width
	 * and height passed to each crop task.
	 */
	static Camera.Size csize;

	/**
	 * Starts as the whole window and is passed to UpdateZoomRegion with the slider value, then to
	 * each crop task.
	 */
	private Rect rect;
	private Resources res;
	/**
	 * Gate that blocks crop tasks while a picture is pending; set from zrobZdjecie's return value
	 * and set back to true by the picture and shutter callbacks.
	 */
	private boolean moznaRobicFote = true;
	/**
	 * Storage write permission, re-read on every onResume.
	 */
	private boolean uprawnieniaAparat;
	static void finishActivity() {
	}

	private Camera.Parameters parameters;
	/**
	 * Replaced with a fresh task each time a frame is cropped, because an AsyncTask can run only
	 * once.
	 */
	AsyncTask cropFrameTask;
	private Mirror activity;			// ref to actual activity
	private FrameLayout widok;			// main container view
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		activity = this;
		options=App.setUpBitmapOptions();
		CameraUtils.releaseAndNull(mCamera);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		App.hideSystemUI(getWindow(), listenerUI);

		canvasSize = App.getWindowResolution(this);
		// The crop region covers the whole window until UpdateZoomRegion narrows it in
		// ustawRozmiarKamery.
		rect = new Rect(0, 0, canvasSize.x, canvasSize.y);

		// Must run before prepareContentView: Preview is built with mCamera, and zoomSupp decides
		// whether the ImageView starts visible.
		przygotujKamere();

		widok = prepareContentView(widok);
		setContentView(widok);

		// Created but never executed, so the first eligible onPreviewFrame finds it PENDING and
		// cancels it.
		cropFrameTask = new CropPreviewFrame(mPreview.imageV);
		App.showAdWhenLoaded();

		initViews();
		// Recomputes sizes whenever the system bars are shown or hidden.
		listenerUI = new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				updateSizes();
		    }
		};
	}

	/**
	 * Always builds a fresh FrameLayout; the argument's value is not used. Children added later
	 * draw on top, so the controls sit above the cropped image, which sits above the camera
	 * surface.
	 */
	FrameLayout prepareContentView(FrameLayout widok){
		widok = new FrameLayout(this);	//3, rys w video i ikonki nad spodem
		mPreview = new Preview(this, mCamera);			//2, bufony i obrazek
		View cameraLayout = LayoutInflater.from(this).inflate(R.layout.surface_mirror, null); //1, spód
		widok.removeAllViews();
		widok.addView(mPreview);
		widok.addView(mPreview.imageV);
		// The cropped image is shown from the start only without hardware zoom, because cropping
		// is then the only way to zoom.
		mPreview.SetImageViewVisibility(!zoomSupp);				
		widok.addView(cameraLayout);
		return widok;
	}
	
	private void zrobZdjecie() {
		// Without storage permission the photo is not taken; permission is requested with code 102
		// instead.
		if (uprawnieniaAparat)
			moznaRobicFote=CameraUtils.zrobZdjecie(mCamera, trybPreview, moznaRobicFote, shutterCallback, mPicture, mPreview.imageV, activity);
		else
			App.zapytajOuprawnienia(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
	}

	/**
	 * Only code 102 acts on the result. If storage is denied and the system would no longer show a
	 * rationale (the user chose not to be asked again), showRationale gets true; otherwise it gets
	 * false.
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
	    switch (requestCode) {
        case 101: {
            if (grantResults.length > 0) {
                int result = grantResults[0];
            }
            return;
        }
        case 102: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            	if (!shouldShowRequestPermissionRationale(permissions[0])) {
            		App.showRationale(activity, permissions[0], R.string.permission_denied_storage, true);
            	} else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            		App.showRationale(activity, permissions[0], R.string.permission_denied_storage, false);
            	}
            }
            return;
        }
    }
	}
	/**
	 * Must run after setContentView, because it looks up the slider and checkbox by id; it also
	 * creates the picture and shutter callbacks used by zrobZdjecie.
	 */
	void initViews(){
		// init slider
		slider = findViewById(R.id.seekBar1);
		slider.setProgress(0);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// A float, so the division below is not integer division; progress 50 with maxZoom 60
			// gives zoom 30.
			float progresChanged = 0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				progresChanged = progress;
				wartoscZoom = progress;
				// The crop region follows the slider even in hardware zoom mode, so switching to
				// crop mode starts at the current zoom.
				CameraUtils.UpdateZoomRegion(csize, wartoscZoom, rect);
				if (zoomSupp) {
					int zoom = (int) (progresChanged / 100 * maxZoom);
					parameters.setZoom(zoom);
					// parameters is the object applied in przygotujKamere; the null check covers
					// slider moves after onPause has released the camera.
					if (mCamera != null) {
						mCamera.setParameters(parameters);

					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		wlacznik = findViewById(R.id.checkBox1);
		wlacznik.setChecked(false);
		// Without hardware zoom, onPreviewFrame always crops, so the switch has nothing to toggle.
		if (zoomSupp == false) {
			wlacznik.setVisibility(View.INVISIBLE);
		}

		wlacznik.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mPreview.SetImageViewVisibility(isChecked);
				trybPreview = !isChecked;
				if (!trybPreview) {
					int color[] = { Color.BLACK };
					// A 1x1 black bitmap and a black background cover the ImageView until the
					// first cropped frame arrives.
					Bitmap bmp = Bitmap.createBitmap(color, 1, 1, Bitmap.Config.RGB_565);
					mPreview.imageV.setImageBitmap(bmp);
					mPreview.imageV.setBackgroundColor(Color.BLACK);
				}
			}
		});

		mPicture = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
		        // In crop mode, or when no output file can be made, the picture is dropped. The
		        // preview is restarted, since the camera stops it after taking a picture, and the
		        // gate is reopened.
		        if(trybPreview==false){
		        	moznaRobicFote=true;
		            camera.startPreview();
		            return;
		        }
		        File pictureFile = App.getOutputMediaFile(activity, res.getString(R.string.app_name));
		        if(pictureFile==null){
		        	moznaRobicFote=true;
		            camera.startPreview();
		        	return;
		        }
		        new DecodeCompressAndSendToFile(activity).execute(pictureFile,data,mtx,options);
		        camera.startPreview();
		        moznaRobicFote=true;
			}
		};

		// In crop mode the gate reopens as soon as the shutter fires, without waiting for the
		// picture data.
		shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				if(trybPreview==false){
					moznaRobicFote=true;
				}
			}
		};
		// --- end of initViews();
	}

//==================================================================================================

	private void przygotujKamere() {
		// An already open camera is reused; otherwise cameraID is opened. If that fails, the
		// no-camera dialog is shown and configuration is skipped.
		if (mCamera == null)
			mCamera = CameraUtils.getCameraInstance(cameraID);
		if (mCamera == null)
			pokazOstrzezenie();
		else

		{
			parameters = mCamera.getParameters();

			// From here on, the parameters object returned by CameraUtils is the one that is
			// changed and applied.
			parameters = CameraUtils.setParameters(parameters);
			zoomSupp = parameters.isZoomSupported();

			if (zoomSupp) {
				maxZoom = parameters.getMaxZoom();
			}
			trybPreview = zoomSupp;

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraID, info);
			// Sizes must be put into parameters before setParameters applies them; orientation is
			// set afterwards because it restarts the preview.
			ustawRozmiarKamery(info);
			mCamera.setParameters(parameters);
			mCamera.setPreviewCallbackWithBuffer(this);
			ustawOrientacjeKamery(info);


            // Bytes per frame are width × height × bits per pixel / 8; for example, 640×480 at 12
            // bits per pixel gives 460800 bytes.
            double bufSize = csize.height * csize.width *
                    ImageFormat.getBitsPerPixel(mCamera.getParameters()
                            .getPreviewFormat()) / 8.0;
			// Exactly one buffer is added, so only one frame is in flight. Each frame must be
			// handed back in onPreviewFrame, or the camera stops delivering frames.
			for (int i = 0; i < 1; i++) {
				mCamera.addCallbackBuffer(new byte[(int) bufSize]);
			}
		}
	}

	/**
	 * Chooses the preview and picture sizes that best fit the rotated window. If no preview size
	 * fits, it falls back to the first supported size; if there is no list at all, it shows the
	 * no-camera dialog.
	 */
	private void ustawRozmiarKamery(Camera.CameraInfo info){
		List<Camera.Size> supportedPreviewSizes = parameters
				.getSupportedPreviewSizes();
		if (supportedPreviewSizes == null) {
			pokazOstrzezenie();
		}
		else {
			// The window size is corrected for the sensor's orientation before it is matched
			// against camera sizes.
			rotatedCanvasSize =CameraUtils.getRotatedDisplaySize(this,canvasSize,info.orientation);
			csize=CameraUtils.getOptimalPreviewSize(supportedPreviewSizes, rotatedCanvasSize);
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			Camera.Size pictureSize = CameraUtils.getOptimalPreviewSize(sizes, rotatedCanvasSize);
			if (csize == null)
				csize = supportedPreviewSizes.get(0);
			parameters.setPreviewSize(csize.width, csize.height);
			// Without a picture size to match, the camera keeps its own.
			if (pictureSize != null)
				parameters.setPictureSize(pictureSize.width,pictureSize.height);
			// The crop region is recomputed for the new preview size.
			CameraUtils.UpdateZoomRegion(csize, wartoscZoom, rect);
		}
	}

	private void ustawOrientacjeKamery(Camera.CameraInfo info){
		Log.e(App.debugTAG,"*********\t\t\t ustawOrientacjeKamery() resultRotation i mtx");
		resultRotation = CameraUtils.getResultRotation(this, info);
		// postScale then postRotate applies the horizontal flip first and the rotation second.
		mtx = new Matrix();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			mtx.postScale(-1, 1); // lustrzane odbicie
		mtx.postRotate(resultRotation); // poprawianie orientacji
		// The preview is stopped around the orientation change; any exception is printed and
		// ignored.
		if (mCamera != null)
			try {
				mCamera.stopPreview();
				mCamera.setDisplayOrientation(resultRotation);
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.e("ZOOMIN+","***********\t***********\t***********\t***********\t***********\t***********\t\t\t"
						+ "onDestroy() ----> isChangingConfigurations?" +this.isChangingConfigurations());
		// The camera is also released on destroy; the returned reference replaces mCamera.
		mCamera = CameraUtils.releaseCamera(mCamera, mPreview);
	}

	@Override
	public void onBackPressed(){
		// The back key opens an exit dialog instead of finishing directly.
		App.showExitDialog(Mirror.this, "Closing " + res.getString(R.string.app_name));
	}

//==================================================================================================
//                onConfigurationChanged (zmieni się orientacja?)
//==================================================================================================

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Other orientation values leave the layout untouched.
		if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT||newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			Log.e("ZOOMIN+","***********\t***********\t***********\t***********\t***********\t***********\t\t\t"
							+ "newConfig.orientation\n*********");
			updateSizes();
		}
}

	public void updateSizes(){
		//			canvasSize resolution
		//			mtx matrix
		//			rotatedCanvasSize resolution (depending on data from p.1 & p.2)
		// Without a camera (no_cam) getCameraInfo throws, and there is no preview to lay out.
		if (mCamera == null) return;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraID, info);
		// rotatedCanvasSize is computed from the window resolution, after which canvasSize is
		// overwritten with the full screen resolution.
		canvasSize = App.getWindowResolution(this);
		rotatedCanvasSize=CameraUtils.getRotatedDisplaySize(this,canvasSize,info.orientation);
		canvasSize = App.getScreenResolution(this);
		ustawOrientacjeKamery(info);
		// Preview is laid out again using the current surface frame's width and height.
		mPreview.SetLayoutParams(mPreview.getHolder(), mPreview.getHolder().getSurfaceFrame().width(),
				mPreview.getHolder().getSurfaceFrame().height() );
	}
	
//==================================================================================================
//                    restartCamera
//==================================================================================================

	public void restartCamera(){
        // Without an open camera nothing happens. Otherwise errors from stopping the preview are
        // ignored, the camera is reconfigured, and the preview restarts at once if the surface
        // already exists.
        if(mCamera!=null){
            try{mCamera.stopPreview();}
            catch (Exception e){ }
            canvasSize = App.getWindowResolution(this);
            // The crop region goes back to the full window before przygotujKamere recomputes it.
            rect = new Rect(0, 0, canvasSize.x, canvasSize.y);
            przygotujKamere();
            // przygotujKamere reuses the open camera, so Preview gets the same reference back.
            mPreview.mCamera = mCamera;
            mPreview.getHolder().addCallback(mPreview);
			if(mPreview.utworzonoPowierzchnie){
				Log.e("Zoomer","restartCamera \tutworzonoPowierzchnie TRUE /\t mCam NULL? "+ (mCamera==null));
				if(mCamera!=null){
					try {mCamera.setPreviewDisplay(mPreview.getHolder());
					}catch (IOException e){e.printStackTrace();}
					mCamera.startPreview();
				}
				mPreview.SetLayoutParams(mPreview.getHolder(),mPreview.getHolder().getSurfaceFrame().width(),
						mPreview.getHolder().getSurfaceFrame().height());
			}
		}
	}
//=====================================================================================================
//         onPause() i onResume()
//=====================================================================================================

	@Override
	protected void onPause() {
		App.dialogDismiss();
		App.interstitialCanceled = true;
		// Preview's reference is cleared first, so it no longer holds the camera once the camera
		// is released.
		mPreview.mCamera = null;
		mCamera = CameraUtils.releaseCamera(mCamera, mPreview);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		App.hideSystemUI(getWindow(), listenerUI);
		uprawnieniaAparat = App.czyPrzyznanoUprawnienia(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		canvasSize = App.getWindowResolution(this);
		// initViews puts the new slider at zero, so the crop region starts unzoomed too.
		wartoscZoom = 0;
		// onPause set mCamera to null, so this opens and configures a new camera.
		przygotujKamere();
		// A new Preview and a new layout are built around the new camera, and initViews then
		// rewires the new views.
		widok = prepareContentView(widok);
		setContentView(widok);
		initViews();
		if (wlacznik.isChecked()) {
			trybPreview = false;
		}
		// If the surface already exists, the camera is attached and started here; otherwise only
		// diagnostics are logged.
		mPreview.getHolder().addCallback(mPreview);
		if(mPreview.utworzonoPowierzchnie){
			Log.e("Zoomer","onResume utworzonoPowierzchnie TRUE /\t mCam NULL? "+ (mCamera==null));
			if(mCamera!=null){
				try {mCamera.setPreviewDisplay(mPreview.getHolder());
				}catch (Exception e){e.printStackTrace();}
				mCamera.startPreview();
			}
		}
		else {
			Log.e("Zoomer","onResume utworzonoPowierzchnie FALSE! "
					+ "\tisActivated? " + mPreview.isActivated()
					+ "\t isEnabled?" + mPreview.isEnabled()
					+ "\t isDirty?" + mPreview.isDirty()
					+ "\t isLayoutRequested?" + mPreview.isLayoutRequested());
			Log.e("Zoomer","mPreview:"+mPreview.toString());
			Log.e("Zoomer","mPreview.getHolder:"+mPreview.getHolder().toString());
			Log.e("Zoomer","mPreview.imageV:"+mPreview.imageV.toString());
		}
		App.dialogShow();
	}

//======================================================================================================

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// A crop starts only when the gate is open, crop mode is active (no hardware zoom, or the
		// checkbox is on) and the previous task is not still running. A PENDING task is cancelled,
		// and a FINISHED one is simply replaced.
		if (moznaRobicFote && (zoomSupp==false || (zoomSupp && wlacznik.isChecked()))
				&& (cropFrameTask.getStatus() != AsyncTask.Status.RUNNING)) {
			if (cropFrameTask.getStatus() == AsyncTask.Status.PENDING) {
				cropFrameTask.cancel(true);
			}
			outstr.reset();
			cropFrameTask = new CropPreviewFrame(mPreview.imageV);
			// The task crops a copy: the buffer goes back to the camera below and is refilled.
			cropFrameTask.execute(data.clone(), csize.width, csize.height, rect, outstr,mtx,options,Preview.previewSize);
		}
		// The buffer goes back even for frames that were not cropped, because it is the only one;
		// errors after the camera is released are ignored.
		try {
			camera.addCallbackBuffer(data);	// oddanie bufora kamerze na kolejna klatke
		} catch (Exception e) {}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Shows the no-camera dialog, whose button releases the camera and finishes the activity.
	 */
	private void pokazOstrzezenie() {

		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				mCamera = CameraUtils.releaseCamera(mCamera, mPreview);
				finish();
			}
		};
	    App.showSorryDialog(this, res.getString(R.string.no_cam), positiveListener);
	}

//=======================================================================================================
//     obsługa klawiatury
//=======================================================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys step the slider by 20, clamped to 0 and getMax(); for example, 10 minus 20
		// gives 0. setProgress fires onProgressChanged, which applies the zoom. Returning true
		// consumes the key, so the system volume does not change.
		int progress = slider.getProgress();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			progress -= 20;
			if(progress<0){progress=0;}
			slider.setProgress(progress);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			progress += 20;
			if(progress>slider.getMax()){progress=slider.getMax();}
			slider.setProgress(progress);
			return true;
		}
		// The camera key is the only trigger for zrobZdjecie here.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			zrobZdjecie();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
