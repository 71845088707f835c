/*
 * Holds the version-3 skin-manager settings and publishes them to WidgetSkinManagerProperties.
 * Besides the values the version-2 class passes, it also passes the version number and the server
 * folder prefix, and it sets the contribute-action flag. getInstance lazily creates and caches one
 * shared instance, which PmeWidgetSkinManagerPropertiesSkm.getInstance also returns.
 */
package org.elvivio.WidgetSkinsManagerParams;

import org.elvivio.WidgetSkinsManager.ISkinAppProperties;

@SuppressWarnings("deprecation")
public class PmeWidgetSkinManagerPropertiesSkm3 extends WidgetSkinManagerProperties implements ISkinAppProperties {
	
	public int SKIN_MANAGER_VERSION = 3;
	
	public String SERVER_ADDRESS = "http://skins-host.example/skins_manager/";
	public String SERVER_ADDRESS_ALTERNATE = "http://203.0.113.54/skins_manager/";
	
	public String SKIN_LIST_PATH_ON_SERVER = "/skins.php?a=org.elvivio.pure_messenger";
	public String SKIN_LIST_FILENAME = "_skin_list.xml";
	public String LOCAL_SKIL_LIST_XML = "_local_skin_list.xml";
	public String PREVIEW_EXTENSION = "_preview";
	
	public String SKIN_FOLDER_ON_SD = "/skins_v2/";
	public String SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER = "/resources/";
	public String SKIN_FOLDER_ON_SERVER = "/";
	
	/**
	 * Instance unique non préinitialisée
	 */
	private static PmeWidgetSkinManagerPropertiesSkm3 instance = null;
	
	/**
	 * Constructeur 
	 */	
	public PmeWidgetSkinManagerPropertiesSkm3() {
		super();
		
		// Instance field initializers run right after super() and before this body, so these
		// fields already hold their values when they are copied into the parent.
		super.setSKIN_MANAGER_VERSION(SKIN_MANAGER_VERSION);
		super.setSERVER_ADDRESS(SERVER_ADDRESS);
		super.setSERVER_ADDRESS_ALTERNATE(SERVER_ADDRESS_ALTERNATE);
		super.setSKIN_LIST_PATH_ON_SERVER(SKIN_LIST_PATH_ON_SERVER);
		
		super.setSKIN_LIST_FILENAME(SKIN_LIST_FILENAME);
		super.setLOCAL_SKIL_LIST_XML(LOCAL_SKIL_LIST_XML);
		super.setPREVIEW_EXTENSION(PREVIEW_EXTENSION);
		super.setSKIN_FOLDER_ON_SD(SKIN_FOLDER_ON_SD);
		super.setSKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER(SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER);
		super.setSKIN_FOLDER_ON_SERVER(SKIN_FOLDER_ON_SERVER);
		
		// Sets the parent's SUPPORT_CONTRIBUTE_ACTION flag to 1 for this configuration.
		super.setSUPPORT_CONTRIBUTE_ACTION(1);
	}
	
	/**
	 * Point d'accès pour l'instance unique du singleton
	 */
	public static PmeWidgetSkinManagerPropertiesSkm3 getInstance()
	{
		// The instance is created on the first call and cached, and later calls return the same
		// object.
		if ( instance == null )
		{
			instance = new PmeWidgetSkinManagerPropertiesSkm3();
		}
		
		return instance;
	}
	
}
