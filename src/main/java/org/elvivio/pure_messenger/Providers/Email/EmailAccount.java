/*
 * Plain holder of one e-mail account: three strings that start null and an auto-select flag that
 * starts true. The setters do no checks.
 */
package org.elvivio.pure_messenger.Providers.Email;

/**
 * One account of an e-mail application, as its reader lists it. An account may be picked
 * automatically by the configuration until its reader turns auto-select off.
 */
public class EmailAccount {

	private String mDescription = null;
	private String mEmail = null;
	private String mUuid = null;
	/**
	 * True by default, so a new account can be auto-selected until setAutoSelect(false) is called.
	 */
	private boolean mAutoSelect = true;

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getUuid() {
		return mUuid;
	}

	public void setUuid(String uuid) {
		mUuid = uuid;
	}

	public boolean isAutoSelect() {
		return mAutoSelect;
	}

	public void setAutoSelect(boolean autoSelect) {
		mAutoSelect = autoSelect;
	}
}
