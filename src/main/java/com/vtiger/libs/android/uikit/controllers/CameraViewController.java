/*
 * An Activity that fills its window with a CameraView and has no title bar; the search or camera
 * hardware key takes a picture.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.vtiger.libs.android.uikit.views.CameraView;

public class CameraViewController extends Activity
{
  protected CameraView mCamera;

  /** Called when the activity is first created. */
    @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, so this call has to come first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    mCamera = new CameraView(this);
    setContentView(mCamera);
  }

    @Override
    protected void onDestroy()
    {
      super.onDestroy();
      mCamera=null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      boolean result = true;
      switch(keyCode)
      {
      case KeyEvent.KEYCODE_SEARCH:
      case KeyEvent.KEYCODE_CAMERA:
        mCamera.takePicture();
        break;
      default:
        // Every other key goes to the default Activity handling, so keys such as back keep
        // working.
        result = super.onKeyDown(keyCode, event);
      }
      return result;
    }
  
}
