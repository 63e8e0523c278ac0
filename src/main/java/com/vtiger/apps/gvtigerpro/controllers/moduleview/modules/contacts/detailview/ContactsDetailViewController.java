/*
 * Shows a contact's details and offers to copy the contact into the device phone book. The field
 * list starts with a fixed set of name and account fields, followed by the base class's fields.
 * Selecting "Add To Phone Book" looks up the phone book by the record label and phone numbers,
 * then saves a new entry or asks before overwriting an existing one. The looked-up contact is held
 * in a field so the confirmation alert can save that same object later.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.contacts.detailview;

import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.application.VtigerApp;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleDetailViewController;
import com.vtiger.apps.gvtigerpro.manager.PhoneBookManager;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleViewModel;
import com.vtiger.apps.gvtigerpro.models.phonebook.PhoneBookContactModel;
import com.vtiger.libs.android.uikit.controllers.UIViewController;
import com.vtiger.libs.android.uikit.views.UIAlertView;
import com.vtiger.libs.android.uikit.views.UIQuickView;

public class ContactsDetailViewController extends ModuleDetailViewController {

	/**
	 * Set by the Add To Phone Book handler and read by UpdateAlertView's OK button, so the alert
	 * always saves the contact found by the latest lookup.
	 */
	PhoneBookContactModel mPhoneBookContactModel = null;

	@Override
	protected void prepareDetailViewFieldGroups() {

		// If groups are already present, nothing is added, so a repeat call doesn't duplicate the
		// leading fields.
		if (mFieldGroups.size() > 0) {

		} else {
			// These fields lead the list in this order. Names the record lacks are skipped, and
			// then the base class adds its fields.
			String[] fieldnames = new String[] { "salutationtype", "lastname",
					"firstname", "account_id", "title", "leadsource" };

			for (int index = 0; index < fieldnames.length; index++) {
				ModuleFieldModel fieldModel = (ModuleFieldModel) mRecordModel
						.field(fieldnames[index]);

				if (fieldModel != null) {
					mFieldGroups.add(fieldModel);
				}
			}

			super.prepareDetailViewFieldGroupsBasic();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		// The case-insensitive check hides the item for records labelled "Untitled", "untitled"
		// and so on.
		if (!mRecordModel.recordLabel().equalsIgnoreCase("Untitled")) {
			// Item id 1 is the literal matched in onOptionsItemSelected.
			menu.add(Menu.NONE, 1, menu.size(),
					TR.translate("Add_To_Phone_Book", "Add To Phone Book"))
					.setIcon(R.drawable.addtophonebook)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The base handler runs first for every item, then id 1 is checked here.
		super.onOptionsItemSelected(item);

		if (item.getItemId() == 1) {

			PhoneBookManager phoneBookManager = PhoneBookManager
					.defaultPhoneBookManager(VtigerApp.applicationContext());

			mPhoneBookContactModel = phoneBookManager.queryWithName(
					mRecordModel.recordLabel(), new ModuleViewModel(
							mRecordModel).getPhoneNumbers());

			// A contact not yet in the phone book is saved at once. Otherwise the alert asks
			// before overwriting.
			if (!mPhoneBookContactModel.exists()) {
				phoneBookManager.save(mPhoneBookContactModel);
				Toast.makeText(
						this,
						TR.translate("Added") + " "
								+ mRecordModel.recordLabel() + " "
								+ TR.translate("To") + " "
								+ TR.translate("PhoneBook"), Toast.LENGTH_LONG)
						.show();
			} else {

				UpdateAlertView updateAlertView = new UpdateAlertView(this);
				updateAlertView.show();
			}

		}

		return true;
	}

	/**
	 * OK/Cancel prompt for overwriting a phone book entry. Either button closes the detail
	 * activity.
	 */
	class UpdateAlertView extends UIAlertView {

		public UpdateAlertView(UIViewController parent) {
			super(parent, Type.OKCancel);
			setTitle(TR.translate("Contact_Already_Exists_Do_you_Want_To_Update_?", "Contact Already Exists Do you Want To Update ?"));
		}

		@Override
		public void quickview_negativeButtonClicked(UIQuickView quickView) {
			// Cancel closes the detail view without saving.
			ContactsDetailViewController.this.finish();
		}

		@Override
		public void quickview_positiveButtonClicked(UIQuickView quickView) {

			// The manager is fetched here without a context, unlike the lookup in
			// onOptionsItemSelected.
			PhoneBookManager phoneBookManager = PhoneBookManager
					.defaultPhoneBookManager();

			phoneBookManager.save(mPhoneBookContactModel);

			Toast.makeText(ContactsDetailViewController.this,
					TR.translate("Updated") + " " + mRecordModel.recordLabel(),
					Toast.LENGTH_LONG).show();

			ContactsDetailViewController.this.finish();
		}
	}

}
