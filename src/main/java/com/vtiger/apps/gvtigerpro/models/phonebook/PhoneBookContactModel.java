/*
 * Holds one phone-book contact: an existence flag fixed at construction, a name and number list
 * set together by initialize, and contact and raw-contact ids set afterwards through setters.
 * Until initialize runs, the name and numbers are null.
 */
package com.vtiger.apps.gvtigerpro.models.phonebook;

import java.util.List;

/**
 * A contact for the device phone book: its display name, its numbers and whether a contact with
 * that name is already there. The ids are filled in by PhoneBookManager when it updates one.
 */
public class PhoneBookContactModel {

	/**
	 * Final and set only by the constructor, so a model cannot later switch between new and
	 * existing; build another model instead.
	 */
	private final boolean mExists;
	private String mContactName;
	private List<String> mPhoneNumbers;
	private String mContactId;
	private String mRawContactId;

	public PhoneBookContactModel(boolean exists) {
		mExists = exists;
	}

	public void initialize(String name, List<String> numbers) {
		mContactName = name;
		mPhoneNumbers = numbers;
	}

	/** @return true when the phone book already has a contact with this name. */
	public boolean exists() {
		return mExists;
	}

	public String getContactName() {
		return mContactName;
	}

	public List<String> getPhoneNumber() {
		// Returns the same list object that initialize received, so a change made through either
		// reference shows through both.
		return mPhoneNumbers;
	}

	public void setContactId(String contactId) {
		mContactId = contactId;
	}

	public void setRawContactId(String rawContactId) {
		mRawContactId = rawContactId;
	}

	public String getRawContactId() {
		return mRawContactId;
	}
}
