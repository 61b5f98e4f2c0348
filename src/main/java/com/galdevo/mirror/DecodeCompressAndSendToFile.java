/*
 * Writes a photo to a file on a background thread, then asks the media scanner to index it and
 * shows a toast. The caller picks the source: raw picture bytes passed to execute, or a Bitmap
 * given to the two-argument constructor. Both paths return the same target file to onPostExecute.
 */
package com.galdevo.mirror;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

public class DecodeCompressAndSendToFile extends AsyncTask<Object, Integer, File> {
	private Bitmap bmp;
	/**
	 * Weak, so a task that outlives its activity does not keep that activity alive.
	 */
	private final WeakReference<Context> contextRef;
	private int task = 0;

	public DecodeCompressAndSendToFile(Context context) {
		Log.w(App.debugTAG, "DecodeCompressAndSendToFile constructor empty");
		bmp = null;
		contextRef = new WeakReference<Context>(context);
	}

	public DecodeCompressAndSendToFile(Context context, Bitmap b) {
		Log.w(App.debugTAG, "DecodeCompressAndSendToFile constructor bmp");
		bmp = b;
		contextRef = new WeakReference<Context>(context);

	}

	protected File doInBackground(Object... params) {
		Log.w(App.debugTAG, "DecodeCompressAndSendToFile doInBackground");
		// Arguments must come in this order (file, bytes, matrix, options), matching the execute
		// call in Mirror's picture callback.
		File file = (File) params[0];
		byte[] data = (byte[]) params[1];
		Matrix mtx = (Matrix) params[2];
		BitmapFactory.Options options = (BitmapFactory.Options) params[3];
		// Bytes take precedence over the constructor's bitmap; if both are null nothing is
		// written, but the file is still returned and broadcast.
		if (data != null)
			CameraUtils.DecodeCompressAndSendToFile(file, data, mtx, options);
		else if (bmp != null)
			CameraUtils.CompressAndSendToFile(file, bmp);
		return file;
	}

	protected void onPostExecute(File file) {
		if (contextRef == null) {
			return;
		}
		// The scan broadcast and the toast are skipped once the context has been collected.
		Context context = contextRef.get();
		if (context != null) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			Log.w(App.debugTAG, "DecodeCompressAndSendToFile sendBroadcast FINISH");
			Toast.makeText(context, "Picture saved!", Toast.LENGTH_SHORT).show();
		}
	}

	protected void onProgressUpdate(Integer... values) {
	}
}
