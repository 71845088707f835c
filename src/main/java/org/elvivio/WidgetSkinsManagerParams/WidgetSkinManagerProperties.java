/*
 * Serializable settings bag with one getter and one setter per field and no validation. The fields
 * are upper-case instance fields, not constants, so each object carries its own values. Only
 * SKIN_MANAGER_VERSION, SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER and SUPPORT_CONTRIBUTE_ACTION start
 * with a value, and every String left unset stays null.
 */
package org.elvivio.WidgetSkinsManagerParams;

import java.io.Serializable;

/**
 * Settings of the skin manager: where the skin server is, the names of its files and where the
 * installed skins sit on the external storage. An app sets them through the setters (see its
 * Pme...Skm classes) and hands the object to the skin code; it travels in an Intent, hence
 * Serializable. Values not set keep the defaults below.
 */
public class WidgetSkinManagerProperties implements Serializable {
	/**
	 * A fixed serialVersionUID lets the object be read back after travelling in an Intent, as long
	 * as the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 1 unless an app sets another value.
	 */
	private int SKIN_MANAGER_VERSION = 1;

	/**
	 * The primary and alternate addresses are independent strings. Nothing here checks that either
	 * is set or that they differ.
	 */
	private String SERVER_ADDRESS;
	private String SERVER_ADDRESS_ALTERNATE;
	private String SKIN_LIST_PATH_ON_SERVER;

	private String SKIN_LIST_FILENAME;
	private String LOCAL_SKIL_LIST_XML;
	private String PREVIEW_EXTENSION;
	private String SKIN_FOLDER_ON_SD;
	/**
	 * A single slash, the only String setting that is not null by default.
	 */
	private String SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = "/";
	private String SKIN_FOLDER_ON_SERVER;

	/**
	 * An int flag starting at 0. Nothing in this class limits the values it may take.
	 */
	private int SUPPORT_CONTRIBUTE_ACTION = 0;

	public int getSKIN_MANAGER_VERSION() {
		return SKIN_MANAGER_VERSION;
	}

	public void setSKIN_MANAGER_VERSION(int version) {
		SKIN_MANAGER_VERSION = version;
	}

	public String getSERVER_ADDRESS() {
		return SERVER_ADDRESS;
	}

	public void setSERVER_ADDRESS(String address) {
		SERVER_ADDRESS = address;
	}

	public String getSERVER_ADDRESS_ALTERNATE() {
		return SERVER_ADDRESS_ALTERNATE;
	}

	public void setSERVER_ADDRESS_ALTERNATE(String address) {
		SERVER_ADDRESS_ALTERNATE = address;
	}

	public String getSKIN_LIST_PATH_ON_SERVER() {
		return SKIN_LIST_PATH_ON_SERVER;
	}

	public void setSKIN_LIST_PATH_ON_SERVER(String path) {
		SKIN_LIST_PATH_ON_SERVER = path;
	}

	public String getSKIN_LIST_FILENAME() {
		return SKIN_LIST_FILENAME;
	}

	public void setSKIN_LIST_FILENAME(String filename) {
		SKIN_LIST_FILENAME = filename;
	}

	public String getLOCAL_SKIL_LIST_XML() {
		return LOCAL_SKIL_LIST_XML;
	}

	public void setLOCAL_SKIL_LIST_XML(String filename) {
		LOCAL_SKIL_LIST_XML = filename;
	}

	public String getPREVIEW_EXTENSION() {
		return PREVIEW_EXTENSION;
	}

	public void setPREVIEW_EXTENSION(String extension) {
		PREVIEW_EXTENSION = extension;
	}

	public String getSKIN_FOLDER_ON_SD() {
		return SKIN_FOLDER_ON_SD;
	}

	public void setSKIN_FOLDER_ON_SD(String folder) {
		SKIN_FOLDER_ON_SD = folder;
	}

	public String getSKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER() {
		return SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER;
	}

	public void setSKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER(String folder) {
		SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = folder;
	}

	public String getSKIN_FOLDER_ON_SERVER() {
		return SKIN_FOLDER_ON_SERVER;
	}

	public void setSKIN_FOLDER_ON_SERVER(String folder) {
		SKIN_FOLDER_ON_SERVER = folder;
	}

	public int getSUPPORT_CONTRIBUTE_ACTION() {
		return SUPPORT_CONTRIBUTE_ACTION;
	}

	public void setSUPPORT_CONTRIBUTE_ACTION(int support) {
		SUPPORT_CONTRIBUTE_ACTION = support;
	}
}
