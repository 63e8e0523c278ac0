/*
 * Base Android activity that gives subclasses a toast, a progress dialog and a table layout, each
 * created lazily and reused, plus helpers that read and write widgets by view id. Each init method
 * returns the instance stored in its field until the matching destroy method clears it. On pause,
 * the progress dialog is dismissed and the ObjReference entry keyed by the intent's "uniqueid"
 * extra is cleared.
 */
package com.vtiger.apps.gvtigerpro.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vtiger.apps.gvtigerpro.common.ObjReference;

public class UIActivityController extends Activity {
	protected ProgressDialog progressDialog;
	protected Toast toastDialog;
    protected TableLayout tableLayout;

	public Toast initToastDialog() {
		if (toastDialog == null) {
			// Created once with empty text; callers set the text on the returned toast before
			// showing it.
			toastDialog = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		return toastDialog;
	}

	public void destroyToastDialog() {
		if (toastDialog != null) {
			toastDialog.cancel();
			toastDialog = null;
		}
	}

	/**
	 * theme and value take effect only when the dialog is first created; later calls return the
	 * existing dialog unchanged.
	 */
	public ProgressDialog initProgressDialog(int theme, int value) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, theme);
			progressDialog.setProgress(value);
		}
		return progressDialog;
	}

	public void destroyProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.cancel();
			// The field is reset so the next initProgressDialog call builds a fresh dialog.
			progressDialog = null;
		}
	}

	public TableLayout getTableView() {
		if(tableLayout == null) {
			tableLayout = new TableLayout(this);
			tableLayout.setStretchAllColumns(true);
		}
		return tableLayout;
	}

	/**
	 * Returns null when the id is not found or the view is not an EditText.
	 */
	public String getValueById(int id) {
		String value = null;
		View widget = findViewById(id);
		if (widget instanceof EditText) {
			value = ((EditText) widget).getText().toString();
		}
		return value;
	}

	public void setValueForId(String value, int id) {
		setValueForId(null, value, id, false);
	}

	public void setValueForId(View parent, String value, int id) {
		setValueForId(parent, value, id, false);
	}

	public void setValueForId(View parent, String value, int id, boolean refresh) {
		View widget = null;
		if (parent == null) {
			widget = findViewById(id);
		} else {
			widget = parent.findViewById(id);
		}
		// EditText is a subclass of TextView, so both branches end in setText; any other view type
		// is left untouched.
		if (widget instanceof EditText) {
			((EditText) widget).setText(value);
		} else if (widget instanceof TextView) {
			((TextView) widget).setText(value);
		}
		if (refresh) {
			widget.invalidate();
		}
	}

	/**
	 * Turning off both enabled and focusable stops editing; setEditableForId turns both back on.
	 */
	public void setReadonlyForId(int id) {
		View widget = findViewById(id);
		if (widget instanceof EditText) {
			widget.setEnabled(false);
			widget.setFocusable(false);
		}
	}
	
	public void setHintForId(int id, String hintText) {
		View widget = findViewById(id);
		if (widget instanceof EditText) {
			((EditText) widget).setHint(hintText);
		}
	}
	
	public void setEditableForId(int id) {
		View widget = findViewById(id);
		if (widget instanceof EditText) {
			widget.setEnabled(true);
			widget.setFocusable(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		destroyProgressDialog();
		// When the intent has no "uniqueid" extra, key 0 is cleared.
		ObjReference.clear(getIntent().getLongExtra("uniqueid", 0));
	}

}
