/*
 * Ties one camera's lifetime to its surface. The camera is opened and attached when the surface is
 * created, preview starts on each surface change, and the camera is stopped and released when the
 * surface goes away. takePicture acts only while a camera is held. The callback writes the JPEG
 * bytes to a new file in the public pictures folder and then restarts preview, because preview
 * halts after a capture.
 */
package com.vtiger.libs.android.uikit.views;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the device camera's preview; takePicture() writes a JPEG to the device's pictures folder.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {

	protected Camera mCamera;

	public CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraView", "setPreviewDisplay", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		// Nulled so that a takePicture call after the surface is gone does nothing, instead of
		// reaching a released camera.
		mCamera = null;
	}

	public void takePicture() {
		if (mCamera != null) {
			mCamera.takePicture(null, null, this);
		}
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The mkdirs result is ignored; if the folder cannot be made, createTempFile throws and
		// the failure is only logged.
		folder.mkdirs();
		File file = null;
		try {
			// createTempFile puts a unique part between the prefix and the suffix, so a new
			// picture never overwrites an earlier one.
			file = File.createTempFile("IMG_", ".jpg", folder);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// file is still null here when createTempFile itself failed.
			Log.e("CameraView", "onPictureTaken " + file, e);
		}
		// Runs even when saving failed, so preview always resumes after a capture.
		camera.startPreview();
	}
}
