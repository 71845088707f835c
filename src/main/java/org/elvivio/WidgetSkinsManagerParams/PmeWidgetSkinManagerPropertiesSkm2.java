/*
 * Holds the version-2 skin-manager settings as constants and publishes them to
 * WidgetSkinManagerProperties. The constructor pushes each value into the parent through its
 * setters. getInstance lazily creates and caches one shared instance, so later callers get the
 * same configured object.
 */
package org.elvivio.WidgetSkinsManagerParams;

import org.elvivio.WidgetSkinsManager.ISkinAppProperties;

@SuppressWarnings("deprecation")
public class PmeWidgetSkinManagerPropertiesSkm2 extends WidgetSkinManagerProperties implements ISkinAppProperties {
	
	public int SKIN_MANAGER_VERSION = 2;
	
	public static final String SERVER_ADDRESS = "http://skins-host.example/";
	public String SERVER_ADDRESS_ALTERNATE = "http://203.0.113.54/skins_manager/";
	
	public static final String SKIN_LIST_PATH_ON_SERVER = "/org.elvivio.pure_messenger/skins/_skin_list_v2.xml";
	public static final String SKIN_LIST_FILENAME = "_skin_list_v2.xml";
	protected static final String LOCAL_SKIL_LIST_XML = "_local_skin_list.xml";
	public static final String PREVIEW_EXTENSION = "_preview";
	
	public static final String SKIN_FOLDER_ON_SD = "/skins/";
	public static final String SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = "/";
	public static final String SKIN_FOLDER_ON_SERVER = "/skins/backgrounds/";
	
	/**
	 * Instance unique non préinitialisée
	 */
	private static PmeWidgetSkinManagerPropertiesSkm2 instance = null;
	
	/**
	 * Constructeur 
	 */	
	public PmeWidgetSkinManagerPropertiesSkm2() {
		// The parent constructor runs first, so the setter calls below replace whatever defaults
		// it set with this version's values.
		super();
		
		super.setSERVER_ADDRESS(SERVER_ADDRESS);
		super.setSERVER_ADDRESS_ALTERNATE(SERVER_ADDRESS_ALTERNATE);
		super.setSKIN_LIST_PATH_ON_SERVER(SKIN_LIST_PATH_ON_SERVER);
		
		super.setSKIN_LIST_FILENAME(SKIN_LIST_FILENAME);
		super.setLOCAL_SKIL_LIST_XML(LOCAL_SKIL_LIST_XML);
		super.setPREVIEW_EXTENSION(PREVIEW_EXTENSION);
		super.setSKIN_FOLDER_ON_SD(SKIN_FOLDER_ON_SD);
		super.setSKIN_FOLDER_ON_SERVER(SKIN_FOLDER_ON_SERVER);
	}
	

	
	/**
	 * Point d'accès pour l'instance unique du singleton
	 */
	public static PmeWidgetSkinManagerPropertiesSkm2 getInstance()
	{
		// The first call builds the instance, and every later call returns that cached object.
		if ( instance == null )
		{
			instance = new PmeWidgetSkinManagerPropertiesSkm2();
		}
		
		return instance;
	}
	
}
