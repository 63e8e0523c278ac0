/*
 * Lists contact records (the checks also cover the Leads module). Each row shows the record label,
 * with the account name as a subtitle when the record has an account_id field. An Import Contact
 * menu item opens the system contact picker. The picked contact's phone numbers, display name and
 * first email fill a new record with defaults. That record opens in the Create view and the list
 * activity closes.
 */
package com.vtiger.apps.gvtigerpro.controllers.moduleview.modules.contacts.listview;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.vtiger.apps.gvtigerpro.R;
import com.vtiger.apps.gvtigerpro.common.IntentEx;
import com.vtiger.apps.gvtigerpro.common.TR;
import com.vtiger.apps.gvtigerpro.common.VT;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.ModuleViewFactory;
import com.vtiger.apps.gvtigerpro.controllers.moduleview.common.listview.ModuleListViewController;
import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleFieldModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleRecordModel;
import com.vtiger.libs.android.uikit.UIIndexPath;
import com.vtiger.libs.android.uikit.views.UITableView;
import com.vtiger.libs.android.uikit.views.UITableViewCell;

import java.util.Arrays;
import java.util.List;

public class ContactsListViewcontroller extends ModuleListViewController {

	@Override
	protected List<String> getFilterSelectFieldNames() {
		// account_id is the field offered for filter selection in this list.
		return Arrays.asList("account_id");
	}

	@Override
	public UITableViewCell tableview_cellForRowAtIndexPath(
			UITableView tableView, UIIndexPath indexPath, View reuseView) {

		// For Leads, a base cell is built first and its return value isn't kept. The cell is still
		// built by the code below.
		if (mModule.name().equalsIgnoreCase("Leads")) {
			super.tableview_cellForRowAtIndexPath(tableView, indexPath,
					reuseView);
		}

		UITableViewCell cell = null;

		// With no target records, the base class supplies the cell.
		if (targetRecordModels().size() > 0) {
			ModuleRecordModel recordModel = targetRecordModels().get(
					indexPath.row());

			UITableViewCell detailCell = getValidCell(reuseView,
					UITableViewCell.Style.Subtitle);

			detailCell.setTextLabel(recordModel.recordLabel());

			// The subtitle is the account's display label, not its id. Records without account_id
			// fall back to the base cell.
			if (recordModel.field("account_id") != null) {
				detailCell.setDetailTextLabel(String.format("%s",
						((ModuleFieldModel) recordModel.field("account_id"))
								.valueLabel()));
				cell = detailCell;
			} else {
				cell = super.tableview_cellForRowAtIndexPath(tableView,
						indexPath, reuseView);
			}
		} else {
			cell = super.tableview_cellForRowAtIndexPath(tableView, indexPath,
					reuseView);
		}

		return cell;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Import Contact opens the system contact picker. Its result returns under phonebook_view.
		menu.add(Menu.NONE, OPTION_MENU_IMPORT_CONTACT, menu.size(), TR.translate("Import Contact"))
				.setIcon(R.drawable.list_view_import_contact)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The base handler runs first for every item, then the import id is checked.
		super.onOptionsItemSelected(item);

		if (item.getItemId() == OPTION_MENU_IMPORT_CONTACT) {
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// The request code phonebook_view is what onActivityResult matches to pick up the
			// chosen contact.
			startActivityForResult(intent, VT.activity.phonebook_view);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception in the import is caught and nothing is reported. The list stays open and
		// no Create view starts.
		try{
		if (requestCode == VT.activity.phonebook_view) {
			if (resultCode == RESULT_OK) {

				// setDefaults runs before the contact data is copied in, so picked values
				// overwrite defaults on the same fields.
				ModuleRecordModel recordModel = mModule
						.prepareRecordModelWithStructure(false);

				recordModel.setDefaults();

				Uri contactData = data.getData();
				Cursor cursor = getContentResolver().query(contactData, null,
						null, null, null);
				// Only the first row of the picked contact is read. An empty result opens nothing,
				// and the cursor is still closed.
				if (cursor.moveToFirst()) {
					String id = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					String hasPhoneNumber = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// HAS_PHONE_NUMBER reads "1" when the contact has numbers. Otherwise the phone
					// query is skipped.
					if (hasPhoneNumber.equals("1")) {

						Cursor phones = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
										new String[] { id },
										null);

						String[] phoneFieldNames;

						// Leads records get two phone fields and other modules get five.
						if (mModule.name().equalsIgnoreCase("Leads")) {
							phoneFieldNames = new String[] { "phone", "mobile" };
						} else {
							phoneFieldNames = new String[] { "phone", "mobile",
									"homephone", "otherphone", "assistantphone" };
						}

						// Fill the phone fields in order with the contact's numbers
						for (int i = 0; phones.moveToNext()
								&& i < phoneFieldNames.length; i++) {

							// Numbers go to fields by position. For a Leads record with three
							// numbers, the first fills phone and the second fills mobile. The
							// third is read, but i reaches 2 and ends the loop. A field the record
							// lacks is skipped but still uses up a number.
							int numberIndex = phones
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);

							String number = phones.getString(numberIndex);

							FieldModel fieldModel = recordModel
									.field(phoneFieldNames[i]);

							if (fieldModel != null) {
								((ModuleFieldModel) fieldModel).setValue(number);
							}
						}
						phones.close();

					}

					String contactName = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// A name with spaces is split. "Ann Marie Lee" gives firstname "Ann" and
					// lastname "Lee", and middle parts are dropped. A name without a space, or a
					// null name, goes whole into lastname.
					if (contactName != null && contactName.contains(" ")) {

						String[] nameParts = contactName.split(" ");
						((ModuleFieldModel) recordModel.field("firstname"))
								.setValue(nameParts[0]);
						((ModuleFieldModel) recordModel.field("lastname"))
								.setValue(nameParts[nameParts.length - 1]);

					} else {
						((ModuleFieldModel) recordModel.field("lastname"))
								.setValue(contactName);
					}

					// Only the first email row is used, and only if the record has an email field.
					Cursor cEmail = managedQuery(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id },
							null);

					if (cEmail.moveToFirst()) {
						String contactEmail = cEmail.getString(cEmail
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

						FieldModel fieldModel = recordModel.field("email");
						if (fieldModel != null) {
							((ModuleFieldModel) fieldModel)
									.setValue(contactEmail);
						}
					}

					// Opens the Create view with the prefilled record and mParentRecord. finish()
					// then closes this list activity.
					IntentEx intent = ModuleViewFactory.getController(
							this,
							ModuleViewFactory.ControllerType.Create, mModule,
							recordModel, mParentRecord);
					startActivity(intent);
					finish();
				}
				cursor.close();
			}
		}
		}catch (Exception e) {
		}

	}

}
