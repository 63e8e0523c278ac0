/*
 * Checks with Robolectric that the camera activity shows its SurfaceView as its content view. Once
 * the surface is reported ready, the camera key and the search key should each save one .jpg into
 * the public Pictures directory, and other keys should not be consumed.
 */
package com.vtiger.libs.android.uikit.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraViewControllerTest {

	@Test
	public void cameraAndSearchKeysTakePicturesIntoThePicturesFolder() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Gives Robolectric's camera shadow one back-facing camera at index 0 before the activity
		// is built, because setup() already runs the activity's lifecycle.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		CameraViewController controller = Robolectric.buildActivity(CameraViewController.class).setup().get();
		SurfaceView view = controller.mCamera;
		assertEquals(view, shadowOf(controller).getContentView());
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Robolectric's fake holder creates no surface by itself, so each registered callback is
		// told by hand that a 640x480 surface exists.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		assertTrue(controller.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		assertEquals(1, pictures.list().length);
		assertTrue(pictures.listFiles()[0].getName().endsWith(".jpg"));
		assertTrue(controller.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertEquals(2, pictures.list().length);
		// A false return means the controller leaves unhandled keys to the default key handling.
		assertFalse(controller.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}
}
