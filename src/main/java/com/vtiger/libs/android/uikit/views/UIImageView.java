/*
 * Wraps an ImageView that shows either a resource id or a URI. Each setter first clears the
 * previous image and its remembered source, then asks for garbage collection.
 */
package com.vtiger.libs.android.uikit.views;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

public class UIImageView extends UIView {

	protected Uri mUri;
	protected int mResId;
	
	public UIImageView(UIViewController parent) {
		super(parent);
	}
		
	protected void requestMemoryRelease() {
		//trigger to free memory
		System.gc();
	}	

	@Override
	public View init() {
		return new ImageView(context());
	}
	
	public void removeImage()
	{
		ImageView  imageView  = (ImageView)view();
		// Only the source that was recorded is cleared, and its field is reset so imageUri returns
		// null afterwards.
		if (mUri != null) {
			imageView.setImageURI(null);
			mUri = null;
		}
		if (mResId != 0) {
			imageView.setImageResource(0);
			mResId = 0;
		}
		System.gc();
	}
	
	public void setImage(int resId) {
		// Clearing first means that after setImage(resId) the URI is null, and the reverse.
		removeImage();
		ImageView  imageView  = (ImageView)view();
		imageView.setImageResource(resId);		
		mResId = resId;
	}
	
	public void setImage(Uri uri)
	{
		removeImage();
		ImageView  imageView  = (ImageView)view();
		imageView.setImageURI(uri);
		mUri = uri;
	}
	
	public Uri imageUri() {
		return mUri;
	}	
}
