/*
 * Crops one camera preview frame on a background thread and shows the result in an ImageView.
 * doInBackground unpacks positional parameters (frame bytes, width, height, crop rect, matrix,
 * decode options, preview size; position 4 is not read) and passes them to
 * CameraUtils.CropPreviewFrame, and onPostExecute shows the bitmap.
 */
package com.galdevo.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class CropPreviewFrame extends AsyncTask<Object, Void, Bitmap> {
	private Bitmap bmp;
	private int task = 0;
	
	/**
	 * Held weakly so a queued task does not keep the view of a destroyed activity from being
	 * collected.
	 */
	private final WeakReference<ImageView> imageViewReference;

	public CropPreviewFrame(ImageView imageV) {
		imageViewReference = new WeakReference<ImageView>(imageV);
	}

	protected Bitmap doInBackground(Object... params) {
		// Cancellation is checked before and after unpacking; the null it returns is ignored by
		// onPostExecute.
		if (isCancelled()) {
			return null;
		}
		Log.w(App.debugTAG, "CropPreviewFrame doInBackground");

		// These casts depend on the argument order used by Mirror.onPreviewFrame; a different
		// order throws ClassCastException.
		byte[] data = (byte[]) params[0];
		int w, h;
		w = (Integer) params[1];
		h = (Integer) params[2];
		Rect rect = (Rect) params[3];
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		Matrix mtx = (Matrix) params[5];
		BitmapFactory.Options opt = (BitmapFactory.Options) params[6];
		Point previewSize = (Point) params[7];
		if (isCancelled()) {
			return null;
		}
		return CameraUtils.CropPreviewFrame(data, w, h, rect, outstr, mtx, opt, previewSize);
	}

	protected void onPostExecute(Bitmap bmp) {
		// Nothing is shown when cropping returned null or the view has already been collected.
		if (imageViewReference != null && bmp != null) {
			final ImageView imageView = imageViewReference.get();			
			if (imageView != null) {
				imageView.setImageBitmap(bmp);
			}
		}
	}

	protected void onProgressUpdate(Void... unused) {

	}
}
