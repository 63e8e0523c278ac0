/*
 * Wraps a Spinner whose rows come from a datasource and whose selection changes are reported to a
 * delegate. One adapter object serves as both the Spinner's adapter and its selection listener. It
 * holds the picker only weakly and asks it for the datasource and delegate on every call, so both
 * are looked up at the time of use.
 */
package com.vtiger.libs.android.uikit.views;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.vtiger.libs.android.uikit.controllers.UIViewController;

import java.lang.ref.WeakReference;

public class UIPickerView extends UIView{
	
	protected Datasource mDatasource;
	protected Delegate mDelegate;
	
	public interface Delegate {
		public void pickerview_didSelectRow(UIPickerView pickerView, int selectedRow);
		public void pickerview_nothingSelected(UIPickerView pickerView);
	}
	
	public interface Datasource {
		public int pickerview_numberOfRows(UIPickerView pickerView); 
		public UIPickerViewCell pickerview_cellForRow(UIPickerView pickerView, int row, View reuseView, boolean dropDown);
	}
	
	/**
	 * The fields are set before doInit so that initView finds the datasource when it wires the
	 * adapter.
	 */
	public UIPickerView(UIViewController parent, Datasource datasource, Delegate delegate) {
		super(parent, false);
		mDatasource = datasource;
		mDelegate = delegate;
		doInit();
	}
	
	public Datasource dataSource() {
		return mDatasource;
	}
	
	public Delegate delegate() {
		return mDelegate;
	}
	
	public void setTitle(String title) {
		Spinner spinner = (Spinner)view();		
		spinner.setPrompt(title);
	}
	
	/**
	 * The second argument asks the Spinner to animate the change.
	 */
	public void setSelectedRow(int row) {
		((Spinner) view()).setSelection(row, true);
	}
	
	/**
	 * Returns AdapterView.INVALID_POSITION (-1) when nothing is selected.
	 */
	public int selectedRow() {
		Spinner spinner = (Spinner)view();
		return spinner.getSelectedItemPosition();
	}
	
	@Override
	public View init() {
		return new Spinner(context());
	}
	
	@Override
	protected void initView() {
		AdapterListener adapterListener = new AdapterListener(this);
		Spinner spinner = (Spinner)view();
		spinner.setAdapter(adapterListener);
		spinner.setOnItemSelectedListener(adapterListener);
	}
	
	class AdapterListener extends BaseAdapter implements SpinnerAdapter, AdapterView.OnItemSelectedListener {

		protected WeakReference<UIPickerView> pickerViewRef;
		public AdapterListener(UIPickerView pickerView) {
			pickerViewRef = new WeakReference<UIPickerView>(pickerView);
		}
		
		@Override
		public int getCount() {
			// With no datasource the picker has 0 rows, so getView and getDropDownView are not
			// asked for any row.
			return pickerViewRef.get().dataSource() == null ? 0 : pickerViewRef.get().dataSource().pickerview_numberOfRows(pickerViewRef.get());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (pickerViewRef.get().dataSource() != null) {
				// dropDown is false for the closed Spinner's view and true for rows in the open
				// list.
				UIPickerViewCell cell = pickerViewRef.get().dataSource().pickerview_cellForRow(pickerViewRef.get(), position, convertView, false);
				convertView = cell.view();
			}
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (pickerViewRef.get().dataSource() != null) {
				UIPickerViewCell cell = pickerViewRef.get().dataSource().pickerview_cellForRow(pickerViewRef.get(), position, convertView, true);
				// Rows in the open list are always drawn in black, whatever color the datasource
				// chose.
				cell.setFontColor(Color.BLACK);
				convertView = cell.view();
			}
			return convertView;
		}

		/**
		 * Spinner also calls this after a selection set in code, such as through setSelectedRow,
		 * not only after a user pick.
		 */
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view,
				int position, long id) {
			if (pickerViewRef.get().delegate() != null) {
				pickerViewRef.get().delegate().pickerview_didSelectRow(pickerViewRef.get(), position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			if (pickerViewRef.get().delegate() != null) {
				pickerViewRef.get().delegate().pickerview_nothingSelected(pickerViewRef.get());
			}
		}		
	}
}
