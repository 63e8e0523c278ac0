/*
 * Lets the user pick a gallery image or take a camera photo, sends that image to be scanned off
 * the UI thread, and turns the returned text fragments into a new record for a module the user
 * chooses. The tab bar starts an activity for a result, and onActivityResult shows the image and
 * reveals the scan button. performScanNowAction resolves a file and runs the scan in an AsyncTask,
 * whose callback stores the JSON result and opens the module wizard. Picking a row calls
 * performCreateRecordAction, which hands the scanned content and eligible fields to the mapping
 * screen and closes this one. mCapturedPhotoFile and mScanImageResult carry state between these
 * steps.
 */
package com.vtiger.apps.gvtigerpro.controllers.toolview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.Log;
import com.vtiger.apps.gvtigerpro.common.ObjReference;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.common.VT;
import com.vtiger.apps.gvtigerpro.manager.VtigerManager;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.generic.RecordModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.controllers.UIQuickTableViewController;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIAlertView;
import com.vtiger.libs.android.uikit.views.UIBarButtonItem;
import com.vtiger.libs.android.uikit.views.UIButton;
import com.vtiger.libs.android.uikit.views.UIImageView;
import com.vtiger.libs.android.uikit.views.UIQuickView;
import com.vtiger.libs.android.uikit.views.UITabBar;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;
import com.vtiger.libs.android.uikit.views.UITip;
import com.vtiger.libs.android.uikit.views.UIView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class ScanImageViewController extends UIViewController
{
    /**
     * Fixed file name in the external storage root that the camera writes to; every capture reuses
     * it, so performCameraAction deletes the previous file first.
     */
    static final String CAPTURE_PHOTO_TOFILE = "ocr.scanimage.jpeg";
    
    // UI
    protected UITabBar mTabBar;
    protected UIImageView mImageView;
    protected UIButton mScanNowButton;
    protected UIAlertView mAlertView;
    
    // State
    protected File mCapturedPhotoFile;
    /**
     * Null until a scan returns; the callback stores it, and performCreateRecordAction reads each
     * element's "content" value.
     */
    protected JsonNode mScanImageResult;
    protected ScanImageRecordCreateOptWizard mRecordOptWizard;

    public void viewDidLoad() {
        super.viewDidLoad();
        setActionBarTitle(TR.translate("Scan Business Card"));
    }

    public void viewDidUnload() { // Clean-up objects here
        // The null assignment sits after the if on the same line, so it runs whether or not a
        // wizard existed.
        if(mRecordOptWizard != null) mRecordOptWizard.hide(); mRecordOptWizard = null;
        mScanImageResult = null;
        super.viewDidUnload();
    }

    @Override
    protected ViewGroup initLayout() {
        return new RelativeLayout(this);
    }

    @Override
    public void loadView() {
        // Guards against building the child views twice if loadView is called again.
        if(!isViewLoaded()) {
            super.loadView();
            loadViews();
        }
    }

    /* Load views on the contained layout */
    protected void loadViews() {
        
        // The ids 1, 2 and 3 are what the RelativeLayout rules below refer to: the image sits
        // BELOW id 1 (tab bar) and ABOVE id 3 (scan button), so changing an id breaks the layout.
        mTabBar = initTabBar();
        mTabBar.setId(1);
        mTabBar.view().setPadding(0, 10, 0, 0);
        RelativeLayout.LayoutParams tabBarParams = 
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tabBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(mTabBar, tabBarParams);
        
        // The button is hidden as soon as it is created and becomes visible only after
        // onActivityResult receives a usable image.
        mScanNowButton = new UIButton(this);
        mScanNowButton.setId(3);
        mScanNowButton.setText("Scan now");
        mScanNowButton.setDelegate(new UIButton.ControlEvent() {
            public void onTouchUpInside(UIButton sender) {
                performScanNowAction();
            }
        });hideScanNowButton();
        RelativeLayout.LayoutParams scanButtonParams = 
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        scanButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mScanNowButton, scanButtonParams);
        
        mImageView = new UIImageView(this);
        mImageView.setId(2);
        mImageView.setImage(R.drawable.gallery_logo);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.addRule(RelativeLayout.BELOW, 1);
        imageViewParams.addRule(RelativeLayout.ABOVE, 3);
        // Centering is combined with the BELOW and ABOVE rules, so the image is centered within
        // the space left between the tab bar and the button.
        imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mImageView, imageViewParams);

        // One alert instance is reused as the "Processing..." indicator while a scan runs, and it
        // is hidden in the callback.
        mAlertView = new UIAlertView(this);

    }
    
    protected UITabBar initTabBar() {
        
        UIBarButtonItem barButtonGallery = new UIBarButtonItem(this);
        barButtonGallery.setText("Gallery");
        barButtonGallery.setDelegate(new UIButton.ControlEvent() {
          
            public void onTouchUpInside(UIButton sender) {
                performGalleryAction();
            }
        });
        
        UIBarButtonItem barButtonCamera = new UIBarButtonItem(this);
        barButtonCamera.setText("Camera");
        barButtonCamera.setDelegate(new UIButton.ControlEvent() {
        
            public void onTouchUpInside(UIButton sender) {
                performCameraAction();
            }
        });
        
        List<UIBarButtonItem> items = new ArrayList<UIBarButtonItem>(); 
        items.add(barButtonGallery);
        items.add(barButtonCamera);
        
        // Gallery and Camera are the only two items; each starts an external activity whose result
        // comes back through onActivityResult.
        return new UITabBar(this, items);
    }
    
    protected void hideScanNowButton() {
        mScanNowButton.view().setVisibility(View.INVISIBLE);
    }
    
    protected void showScanNowButton() {
        mScanNowButton.view().setVisibility(View.VISIBLE);
    }
    
    protected void performGalleryAction() {
        // Gallery
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The request code tells onActivityResult that this result is a gallery pick and not a
        // camera capture.
        startActivityForResult(Intent.createChooser(intent, "Choose picture to scan"), VT.activity.gallery_view);
    }
    
    protected void performCameraAction() {
        // Camera
        if(mCapturedPhotoFile != null) {
            mCapturedPhotoFile.delete();
            mCapturedPhotoFile = null;
        }
        // The camera writes the full image to this path through EXTRA_OUTPUT. The field is set
        // before launch because onActivityResult reads it to find the photo.
        mCapturedPhotoFile = new File(Environment.getExternalStorageDirectory(), CAPTURE_PHOTO_TOFILE);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCapturedPhotoFile));
        // On cancel, onActivityResult clears mCapturedPhotoFile. On success it shows the file from
        // this same path.
        startActivityForResult(intent, VT.activity.photo_capture);
    }
    
    /**
     * A captured photo wins over the gallery image. A gallery pick clears mCapturedPhotoFile, so
     * the two sources never compete. Screen locking stays suppressed from here until the scan
     * fails or a module is chosen, since revertScreenLock is called only in those two places.
     */
    protected void performScanNowAction() {
        // Scan selected image
        
        // Get image file
        File file = mCapturedPhotoFile;
        if(file == null) {
            Uri uri = mImageView.imageUri();
            if(uri == null) {
               UITip.showLongSpanTip(this, TR.translate("Invalid image. Try again")); return;
            }
            // The scanner takes a File, so the content URI shown in the image view is resolved to
            // a filesystem path through the media DATA column.
            String imageFilePath = getGalleryImagePath(uri);
            if(imageFilePath == null) {
               UITip.showLongSpanTip(this, TR.translate("Invalid image. Try again")); return;
            }
            file = new File(imageFilePath);
        }
        
        // Send image to scan
        avoidScreenLock();
        mAlertView.setTitle("Processing...");
        mAlertView.show();
        
        AsyncTask<File, Object, JsonNode> task = new AsyncTask<File, Object, JsonNode>() {
         
            /* Perform actual scan here */
            @Override
            protected JsonNode doInBackground(File... params) {
               // Runs off the UI thread. The single file passed to execute arrives as params[0].
               return VtigerManager.defaultManager().scanImage(params[0]);
            }
            
            /* Return to UI thread */
            @Override
            protected void onPostExecute(JsonNode result) {
                performScanNowActionCallback(result);
            }
          
        };
        
        // The scan runs off the UI thread, and onPostExecute brings the result back to the UI
        // thread. Each tap starts a new task.
        task.execute(new File[] { file } );        
    }

    /* On main UI thread: Scan result callback */
    protected void performScanNowActionCallback(JsonNode result) {
        // The alert is hidden first so that it never stays up, whether the scan succeeded or not.
        mAlertView.hide();
        mScanImageResult = result;
        // A null result or one with no elements counts as failure; with Jackson, size() is 0 for
        // any node that is neither an array nor an object.
        if(mScanImageResult == null || mScanImageResult.size() <= 0) {
            revertScreenLock();
            UITip.showLongSpanTip(this, TR.translate("Invalid image.Please try again"));
            return;
        }

        // Create wizard with module options 
        mRecordOptWizard = null;
        // A fresh wizard is built for each successful scan and only references the stored result
        // through this controller.
        mRecordOptWizard = new ScanImageRecordCreateOptWizard(this);
        mRecordOptWizard.show();
    }
    
    protected void performCreateRecordAction(final String module) {
        // Create corresponding module record with selected option
        
        revertScreenLock();
        
        if(mRecordOptWizard != null) mRecordOptWizard.hide();
        
        // Each scanned fragment becomes one FieldModel with its text under "content" and an empty
        // "label". For example, three fragments give three fields, in the order the scanner
        // returned them.
        final RecordModel contentRecordModel = new RecordModel();
        for(int index=0; index<mScanImageResult.size(); ++index) {
            final JsonNode resultContent = mScanImageResult.get(index);
            FieldModel fieldModel = new FieldModel();
            fieldModel.setValue(resultContent.get("content").getValueAsText(), "content");
            fieldModel.setValue("", "label");
            contentRecordModel.addField(fieldModel);
        }
        
        ModuleModel moduleModel = ModuleModel.modelWithName(module);
        if(moduleModel != null) {
            
            // Launch Scan Document Mapping Edit View
            ModuleRecordModel recordModel = moduleModel.prepareRecordModelWithStructure(true);
            recordModel.setDefaults(); 
            
            ArrayList<HashMap<String, String>> fieldOptions = new ArrayList<HashMap<String,String>>();
            for(FieldModel field : recordModel.fields()) {
                ModuleFieldModel fieldModel = (ModuleFieldModel)field;
                // Only plain text and number fields are offered, because a free-text fragment
                // cannot satisfy references, dates, picklists, currency, booleans or generated
                // values.
                if(fieldModel.isReferenceType() || fieldModel.isDateTimeType() || fieldModel.isPicklistType() 
                        || fieldModel.isAutoTimestamp() || fieldModel.isAutoGenerated() || fieldModel.isCurrencyType() || fieldModel.isBooleanType()) {
                    // Avoid field with constraints (Extract possible only text and number type fields)
                    continue;
                }
                
                // Mandatory fields get a star, so a required "Last Name" appears as "Last Name*",
                // while the stored value stays the field's name.
                String optionLabel = fieldModel.mandatory() ? String.format("%s*", fieldModel.label()) : fieldModel.label();
                HashMap<String, String> fieldOption = new HashMap<String, String> ();
                fieldOption.put("value", fieldModel.name());
                fieldOption.put("label", optionLabel);
                fieldOptions.add(fieldOption);
            }

            // Launch: ScanImage View with prepared records model
            IntentEx intent = new IntentEx(this, ScanImageMappingViewController.class);
            // All three objects are stored under the new intent's unique id with the keys
            // "record", "content" and "fields". This ties them to this one launch of the mapping
            // screen.
            ObjReference.push(intent.uniqueid(), "record", recordModel);
            ObjReference.push(intent.uniqueid(), "content", contentRecordModel);
            ObjReference.push(intent.uniqueid(), "fields", fieldOptions);
            // This screen finishes right after the launch, so going back does not return to the
            // scan screen.
            startActivity(intent); finish(); // Launched new screen so remove currently.
            
        } else {
            
            // When modelWithName gives no module, the user is told and the wizard opens again so
            // another module can be chosen. The scan result is kept, so no rescan is needed.
            UITip.showLongSpanTip(this, TR.translate("Sorry ! This module was disabled"));
            
            // Show again the options to choose module
            mRecordOptWizard = null;
            mRecordOptWizard = new ScanImageRecordCreateOptWizard(this);
            mRecordOptWizard.show();
            
        }
    }
    
    /**
     * Reads the DATA column of the first row only. The URI is expected to resolve to a single
     * media row; with no cursor, no row or no path it returns null.
     */
    protected String getGalleryImagePath(final Uri uriImage) {
        final String[] medias = { Media.DATA };
        final Cursor cursor = getContentResolver().query(uriImage, medias, null, null, null);
        if(cursor == null) return null;
        try {
            final int mediaIndex = cursor.getColumnIndexOrThrow(Media.DATA);
            return cursor.moveToFirst() ? cursor.getString(mediaIndex) : null;
        } finally {
            // The cursor is closed in finally, so it is released even when the DATA column is
            // missing and getColumnIndexOrThrow throws.
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // A cancelled or failed pick leaves the current image as it was; a cancelled capture
            // drops the photo file the camera never wrote.
            if (resultCode != Activity.RESULT_OK) {
                if (requestCode == VT.activity.photo_capture) mCapturedPhotoFile = null;
                return;
            }
            // A new gallery pick drops any earlier camera file so performScanNowAction falls
            // through to the URI in the image view.
            if (requestCode == VT.activity.gallery_view) {
                // Gallery pick
                mCapturedPhotoFile = null; // remove last captured photo if any
                final Uri selectedImageUri = data.getData();
                mImageView.setImage(selectedImageUri);
                showScanNowButton();
            }
            if (requestCode == VT.activity.photo_capture) {
                // The capture result carries no data of its own; the photo is found only through
                // the stored file reference. If that reference is gone, the user is asked to try
                // again.
                if(mCapturedPhotoFile != null) {
                    final Uri selectedImageUri = Uri.fromFile(mCapturedPhotoFile);
                    mImageView.setImage(selectedImageUri);
                    showScanNowButton();
                } else {
                    UITip.showLongSpanTip(this, TR.translate("Invalid image.Please try again"));
                }
            }
        }
        catch (OutOfMemoryError oome) {
            // An OutOfMemoryError raised while handling the result is logged and a collection is
            // requested; any fields already updated before the error keep their new values.
            Log.err("ScanImageViewController", "onPhotoSelect/Capture", oome);
            System.gc();
        }
    }
    
    /**
     * Scan Business Card Record Creation Option Wizard to choose module
     */
    @SuppressWarnings("unused")
    protected class ScanImageRecordCreateOptWizard extends UIQuickTableViewController
    {
        JsonNode mResult;
        
        public ScanImageRecordCreateOptWizard(UIViewController parent) {
            super(parent);
            // The table gets its rows, cells and selection handling from this wizard's tableview_
            // methods.
            mTableView = new UITableView(parent, this, this);
        }

        @Override
        public String quickview_titleText(final UIQuickView view) {
            return TR.translate("Create record as...");
        }
        
        @Override
        public UIView quickview_contentViewCell(final UIQuickView view) {
            return mTableView;
        }

        @Override
        public int tableview_numberOfRowsInSection(final UITableView tableView, int section) {
            // The fixed count of three must match the cases in cellForRowAtIndexPath and
            // didSelectRowAtIndexPath; adding an option means changing all three.
            return 3;
        }

        @Override
        public UITableViewCell tableview_cellForRowAtIndexPath(final UITableView tableView,  
                         final UIIndexPath indexPath, final View reuseView) {

            UITableViewCell cell = new UITableViewCell(mParentRef.get(), UITableViewCell.Style.Default, reuseView);
            switch (indexPath.row()) {
                case 0: cell.setTextLabel("Contact"); break;
                case 1: cell.setTextLabel("Organization"); break;
                case 2: cell.setTextLabel("Lead"); break;
            }
            
            return cell;
            
        }
        
        @Override
        public void tableview_didSelectRowAtIndexPath(final UITableView tableView, final UIIndexPath indexPath) {
            // The shown labels differ from the module names passed on: the "Organization" row maps
            // to "Accounts". For example, tapping row 1 calls
            // performCreateRecordAction("Accounts").
            String choosenModule = null;
            switch (indexPath.row()) {
                case 0: choosenModule = "Contacts"; break; 
                case 1: choosenModule = "Accounts"; break;
                case 2: choosenModule = "Leads"; break;
            }
            // OnCallback
            performCreateRecordAction(choosenModule);
        }

    }
    
}
