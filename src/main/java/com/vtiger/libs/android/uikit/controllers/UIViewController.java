/*
 * Activity base that maps the platform lifecycle onto view-controller hooks. onCreate applies the
 * current theme and calls viewDidLoad. viewDidLoad sets the title and icon from the active
 * CompanyDetailsModel, requests the window header and calls loadView. onResume calls
 * viewWillAppear and onPause calls viewDidUnload. loadView builds the root layout from initLayout
 * only once and sets it as the content view. The add and remove helpers all act on that layout.
 * The class also keeps a lazily built progress view, an optional screen wake lock and a recursive
 * walk that detaches listeners and drawables from every view in the tree.
 */
package com.vtiger.libs.android.uikit.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.vtiger.apps.gvtigerpro.manager.ThemeManager;
import com.vtiger.apps.gvtigerpro.models.companydetails.CompanyDetailsModel;
import com.vtiger.libs.android.uikit.UIController;
import com.vtiger.libs.android.uikit.views.UIProgressView;
import com.vtiger.libs.android.uikit.views.UIView;

public class UIViewController extends UIResponder implements UIProgressView.Delegate {

	public enum WindowHeaderType {
		Default,None,Custom
	}
    /**
     * This root layout is null until loadView runs. addView, removeView and unbindAllViews all
     * dereference it.
     */
    protected ViewGroup mViewGroup;
    protected UIProgressView mProgressView;
    /**
     * loadView sets this flag and nothing shown here clears it. Subclasses check it so they build
     * their children only once.
     */
    protected boolean mIsViewLoaded;

    /**
     * Held from avoidScreenLock until revertScreenLock, and null at all other times.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Subclasses override this to choose the root container, such as a LinearLayout for header
     * screens.
     */
    protected ViewGroup initLayout() {
        return new TableLayout(this);
    }

    protected void loadView() {

        // The layout is created and set as content only when none exists yet, so repeated calls
        // from onResume keep the same view tree.
        if (mViewGroup == null) {

            mViewGroup = initLayout();
            setContentView();
        }
        
        mIsViewLoaded = true;
    }

    protected void setContentView() {

        if (mViewGroup != null) {

            setContentView(mViewGroup);
        }
    }

    protected boolean isViewLoaded() {

        return mIsViewLoaded;
    }

    public void reload() {
        //Default Implementation
    }
    
    /**
     * requestWindowFeature must run before any content is set. viewDidLoad therefore calls this
     * before loadView, which is the step that calls setContentView.
     */
    protected void initWindowHeader(){
    	if(initWindowHeaderType()==WindowHeaderType.Custom){
    		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else if(initWindowHeaderType()==WindowHeaderType.None){
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else if(initWindowHeaderType()==WindowHeaderType.Default){
			//Nothing to implement
    	}
    }

    public void viewWillAppear() {
        loadView();
    }

    public void viewDidLoad() {
        CompanyDetailsModel companyDetailsModel = CompanyDetailsModel.activeModel();
        // A customized app shows the organization name and a transparent icon. Otherwise the title
        // is a fixed string.
        if (companyDetailsModel.appCustomized()) {
            setActionBarTitle(companyDetailsModel.organizationName());
            refreshActionBarIcon();
        } else {
            setActionBarTitle("Vtiger");
        }
          
        if (!isViewLoaded()) {
        	initWindowHeader();
            loadView();
        }

    }

    /**
     * Runs from onPause. Hiding also drops the progress view, so the next show builds a new one.
     */
    public void viewDidUnload() {

        progressview_hide();
    }

    protected void addView(UIView view) {

        mViewGroup.addView(view.view());
    }

    protected void addView(UIView view, ViewGroup.LayoutParams layoutParam) {

        mViewGroup.addView(view.view(), layoutParam);
    }

    public void removeView(UIView view) {

        mViewGroup.removeView(view.view());
    }

    /**
     * Walks the whole tree under mViewGroup and detaches listeners, drawable callbacks and
     * WebViews. mViewGroup must not be null.
     */
    public void unbindAllViews() {

        unbindViewGroupReferences(mViewGroup);
    }

    private void unbindViewGroupReferences(ViewGroup viewGroup) {

        int numberOfChildViews = viewGroup.getChildCount();
        // Each child is handled before the walk descends into it, so nested groups are cleared
        // depth first.
        for (int i = 0; i < numberOfChildViews; i++) {
            View view = viewGroup.getChildAt(i);
            unbindViewReferences(view);

            if (view instanceof ViewGroup) {

                unbindViewGroupReferences((ViewGroup) view);
            }
        }
    }

    private void unbindViewReferences(View view) {

        // Clearing listeners
        try { view.setOnClickListener(null);              } catch(Exception e) {}
        // Each setter has its own try block, so a view that throws on one setter still has the
        // other listeners cleared. AdapterView, for example, throws on setOnClickListener.
        try { view.setOnCreateContextMenuListener(null);  } catch(Exception e) {}
        try { view.setOnFocusChangeListener(null);        } catch(Exception e) {}
        try { view.setOnKeyListener(null);                } catch(Exception e) {}
        try { view.setOnLongClickListener(null);          } catch(Exception e) {}
        try { view.setOnTouchListener(null);              } catch(Exception e) {}

        // Clearing Backgrounds
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            // Clearing the callback keeps the drawable from holding a reference to the view.
            drawable.setCallback(null);
        }

        if (view instanceof ImageView) {
            System.out.println("Image View");
            ImageView imageView = (ImageView) view;
            drawable = imageView.getDrawable();
            // The bitmap is not recycled: drawables from resources share it with other views.
            if (drawable != null) {
                drawable.setCallback(null);
            }
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        }
        // After destroy, the WebView cannot be used again.
        if (view instanceof WebView) {
            ((WebView) view).destroyDrawingCache();
            ((WebView) view).destroy();
        }
    }

    protected ViewGroup superView() {

        return mViewGroup;
    }
    
    public void presentModalViewController(UIController controller) {
    	
    	startActivity(controller);
    }
    
    public void dismissModalViewController(Activity viewController) {
    	
    	viewController.finish();
    }

	public WindowHeaderType initWindowHeaderType(){
		return WindowHeaderType.Default;
	}
    // ProgressView Delegate Implementations
    @Override
    public void progressview_init() {

        // The progress view is created lazily. Every show or update path calls this first.
        if (mProgressView == null) {

            mProgressView = new UIProgressView(this);
        }
    }

    @Override
    public void progressview_show(String title, String message) {

        progressview_init();

        mProgressView.setTitle(title);
        mProgressView.setMessage(message);
        mProgressView.show();
    }

    public void progressview_update(String message) {

        progressview_init();

        mProgressView.setMessage(message);
        // An update can bring the progress view on screen even if progressview_show was never
        // called.
        if (!mProgressView.isShown()) mProgressView.show();
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    public void refreshActionBarIcon() {
        final CompanyDetailsModel companyDetailsModel = CompanyDetailsModel.activeModel();
        if (companyDetailsModel.appCustomized()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The transparent drawable leaves the icon slot empty when the app is customized.
                actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            }
        } else {
            ImageView iconView = new ImageView(this);
            iconView.setImageResource(R.drawable.icon);
            getSupportActionBar().setIcon(iconView.getDrawable());
        }

    }

    @Override
    public void progressview_hide() {

        if (mProgressView != null) {

            mProgressView.hide();
            // Setting the field to null makes the next progressview_init build a new progress
            // view.
            mProgressView = null;
        }
    }

    protected void avoidScreenLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim wake lock keeps the screen on but dimmed, and the class name serves as the lock's
        // tag. The app needs the WAKE_LOCK permission.
        this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        this.mWakeLock.acquire();
    }

    protected void revertScreenLock() {
        // Does nothing when no lock is held, so it can be called without a matching
        // avoidScreenLock.
        if (this.mWakeLock != null) {
            this.mWakeLock.release();
            this.mWakeLock = null;
        }
    }

    // Activity OverRides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the views the
        // activity creates.
        setTheme(ThemeManager.getCurrentTheme());
        super.onCreate(savedInstanceState);

        // The title is blanked first, and viewDidLoad then puts the real title in its place.
        setActionBarTitle("");
        viewDidLoad();
    }

    @Override
    protected void onResume() {

        super.onResume();
        viewWillAppear();
    }

    @Override
    protected void onPause() {

        // The progress view is hidden before the activity finishes pausing.
        viewDidUnload();
        super.onPause();
    }
}
