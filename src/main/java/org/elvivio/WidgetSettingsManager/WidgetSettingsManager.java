/*
 * Saves a widget's settings row from a content provider into a small XML archive on external
 * storage, restores such an archive back into a row, and copies the widget's shared-preferences
 * file in and out of the same archive folder. Export and import both depend on
 * getHashMapColumnsTypes, which reads the appwidgets table definition to learn which column uses
 * which type word. Export uses the pull serializer, import uses a SAX reader with ExampleHandler,
 * and the parsed rows pass through ParsedExampleDataSet and DbData. Shared-preference copies sit
 * beside the main archive under a "__" name and are hidden from getArchivedSettings.
 */
package org.elvivio.WidgetSettingsManager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class is responsible for import and export tasks. It will serialize widget informations from db to xml file or deserialize informations from xml file to db.
 * 
 * The xml file will look like this :
 * 
 * <?xml version='1.0' encoding='UTF-8' standalone='yes' ?>
 * <widget_config>
 *      <data name="apps" type="INTEGER" value="60" />
 *      <data name="transparency" type="INTEGER" value="128" />
 *      <data name="show_activelist" type="INTEGER" value="1" />
 *      <data name="color" type="INTEGER" value="-50330113" />
 *      <data name="font_size" type="INTEGER" value="10" />
 *      <data name="centering" type="INTEGER" value="20" />
 *      <data name="selected_space" type="INTEGER" value="-1" /> 
 *      <data name="icon_padding" type="INTEGER" value="2" /> 
 *      <data name="icon_size" type="INTEGER" value="1" /> 
 *      <data name="icon_border" type="INTEGER" value="1" /> 
 *      <data name="icon_shadow_color" type="INTEGER" value="-16777216" /> 
 *      <data name="update_time" type="FLOAT" value="1.5" /> 
 * </widget_config>
 * 
 * The attribute name is the name of the column in the Db.
 * The attribute type is they Db data type.
 * The attribute value is the value to be serialized in Db.
 *
 */
public class WidgetSettingsManager {
	private static final String TAG = "WidgetSettingsManager";
	/**
	 * Gates every debug log call in this class; with false the strings are never built.
	 */
	private static final boolean LOGD = true;
	
	/**
	 * Appended after the package-named hidden folder, so it needs its leading and trailing slash
	 * for getArchiveFolder's plain string concatenation.
	 */
	private static final String WIDGET_CONFIGS_PATH_ON_SDCARD = "/widget_configs/";
	
	private static final String TAG_WIDGET_CONFIG = "widget_config";
	private static final String TAG_WIDGET_DATA = "data";
	
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_VALUE = "value";
	
	/**
	 * These type words must match, case included, the second word of each column definition in the
	 * table SQL and the type attribute in archives; any other word is logged as unknown on both
	 * export and import.
	 */
	private static final String TYPE_INTEGER = "INTEGER";
	private static final String TYPE_FLOAT = "FLOAT";
	private static final String TYPE_SHORT = "SHORT";
	private static final String TYPE_STRING = "STRING";
	private static final String TYPE_TEXT = "TEXT";
	private static final String TYPE_BLOB = "BLOB";
	
	/**
	 * Key column; import never takes it from the archive and sets it to the target widget id
	 * instead.
	 */
	private static final String DB_WIDGET_ID = "_id";
	
	/**
	 * Every occurrence of this text is removed from the provider class name in getWidgetType.
	 */
	private static final String WIDGET_CLASSNAME_EXTENSION = "AppWidget";
	
	/**
	 * Returned by getWidgetType when the manager has no provider info for the id.
	 */
	private static final String UNKNOW_WIDGET_TYPE_STRING = "UnknowType";
	
    /**
     * Joins the settings archive name to the preferences file name, so any archive name containing
     * it is left out of getArchivedSettings.
     */
    private static final String SHARED_PREF_FILE_NAME_SEPARATOR = "__";
	
	/**
	 * This method will archive the settings of the shared preferences of the widget.
	 * 
	 * @param ctx
	 * @param widgetId
	 * @param sharedPrefFileName
	 * @param filename
	 * @return
	 */
	public boolean exportSharedSettings(final Context ctx, final int widgetId, final String sharedPrefFileName, final String filename) {
		// The preferences folder is dataDir/shared_prefs, and the archive copy is named
		// archiveName__prefName.xml, e.g. "home" and "prefs" give "home__prefs.xml".
		if (LOGD) Log.d(TAG, "getSharedPrefFolder = " + getSharedPrefFolder(ctx));
		
		File shared_prefs_folder = new File(getSharedPrefFolder(ctx), "shared_prefs");
		boolean cpRes = false;
		
		// Nothing is copied and false is returned when the app has no shared_prefs folder yet.
		if (shared_prefs_folder != null && shared_prefs_folder.exists() == true) {
			File originalSharedPrefFile = new File(shared_prefs_folder, sharedPrefFileName + ".xml");
			if (LOGD) Log.d(TAG, "originalSharedPrefFile exists = " + originalSharedPrefFile.exists());
			String archiveFileName = filename + SHARED_PREF_FILE_NAME_SEPARATOR + sharedPrefFileName + ".xml";
			// The archive folder is not created here; it exists only after exportSettings has run
			// mkdirs, otherwise the copy fails and false comes back.
			File archiveFile = new File(getArchiveFolder(ctx), archiveFileName);
			if (LOGD) Log.d(TAG, "archiveFile exists = " + archiveFile.exists());
			
			// An existing archive of the same name is overwritten; a missing source file makes
			// copyFile return false.
			cpRes = copyFile(originalSharedPrefFile, archiveFile);
			if (LOGD) Log.d(TAG, "copyFile result = " + cpRes + " ---- " + originalSharedPrefFile.toString() + " --> " + archiveFileName.toString());
		}
		
		return cpRes;
	}
	
	/**
	 * This method will restore the archive of the shared preferences of the widget.
	 * 
	 * @param ctx
	 * @param sharedPrefFileName
	 * @param widgetNameAndType
	 * @return
	 */
	public boolean importSharedSettings(final Context ctx, final String sharedPrefFileName, final String widgetNameAndType) {
		if (LOGD) Log.d(TAG, "getSharedPrefFolder = " + getSharedPrefFolder(ctx));
		
		// Mirror of exportSharedSettings: widgetNameAndType must be the same archive name given as
		// filename on export so the "__" name lines up.
		File shared_prefs_folder = new File(getSharedPrefFolder(ctx), "shared_prefs");
		boolean cpRes = false;
		
		if (shared_prefs_folder != null && shared_prefs_folder.exists() == true) {
			File newSharedPrefFile = new File(shared_prefs_folder, sharedPrefFileName + ".xml");
			if (LOGD) Log.d(TAG, "newSharedPrefFile exists = " + newSharedPrefFile.exists());
			final String archiveFileName = widgetNameAndType + SHARED_PREF_FILE_NAME_SEPARATOR + sharedPrefFileName + ".xml";
			File archiveFile = new File(getArchiveFolder(ctx), archiveFileName);
			if (LOGD) Log.d(TAG, "archiveFile exists = " + archiveFile.exists());
			
			// Overwrites the live preferences file with the archived copy.
			cpRes = copyFile(archiveFile, newSharedPrefFile);
			if (LOGD) Log.d(TAG, "copyFile result = " + cpRes + " ---- " + archiveFile.toString() + " --> " + newSharedPrefFile.toString());
		}
		
		return cpRes;
	}
	
	/**
	 * This is the serialize method that will archive the current widget settings to xml format and save it in a file.
	 * 
	 * @param ctx
	 * @param appWidgetId
	 * @param appWidgetUri
	 * @param widgetDbAccess
	 * @return
	 */
	public String exportSettings(final Context ctx, final int appWidgetId, final Uri appWidgetUri,  final IAppWidgetDatabase widgetDbAccess, final String filename) {
		// Get widget info
		ContentResolver resolver = ctx.getContentResolver();
		
		// The whole document is built in memory first and written to disk only once complete, so a
		// failure before the write leaves no file.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		 try {
	         serializer.setOutput(writer);
	         // Serialized with UTF-8 and standalone="yes", matching the bytes written below.
	         serializer.startDocument("UTF-8", true);
	         serializer.startTag("", TAG_WIDGET_CONFIG);
	         
	         // Query db to create table that map column names with their respective types
	         HashMap<String, String> hashMapTypes = getHashMapColumnsTypes(resolver, widgetDbAccess);
	         
	         // Query db for widget informations
	         Cursor cursor = null;
				
			try {
				// A null projection returns every column; only those found in the table definition
				// map are written.
				cursor = resolver.query(appWidgetUri, null, null, null, null);
				if (cursor != null) {
					// With no row the archive still gets an empty widget_config element.
					if (cursor.moveToFirst()) {
						for ( String colName : cursor.getColumnNames()) {
							// Columns missing from the schema map are skipped and only logged.
							String type = hashMapTypes.get(colName);
							if (type != null) {
								// Start writing data
								serializer.startTag("", TAG_WIDGET_DATA);
								
								// Stays empty for an unknown type, so the element is still written
								// with value="".
								String value = "";
			
								// Get type, then get value for the data. This is where the serialization is performed.
								int colIndexInDb = cursor.getColumnIndex(colName);
								
								if (type.equals(TYPE_INTEGER)) {
									value = Integer.toString(cursor.getInt(colIndexInDb));
								} else if (type.equals(TYPE_FLOAT)) {
									value = Float.toString(cursor.getFloat(colIndexInDb));
								} else if (type.equals(TYPE_SHORT)) {
									value = Short.toString(cursor.getShort(colIndexInDb));
								} else if (type.equals(TYPE_STRING) || type.equals(TYPE_TEXT)) {
									// A null text becomes "", so after restore the column holds an
									// empty string instead of null.
									value = cursor.getString(colIndexInDb);
									if (value == null) value = "";
								} else if (type.equals(TYPE_BLOB)) {
									byte[] blobValue = cursor.getBlob(colIndexInDb);
									
									if (blobValue != null) {
										if (LOGD) Log.d(TAG, "blob size = " + blobValue.length);
										// Bytes are written as signed decimals joined by ", ",
										// e.g. {1, -2, 3} becomes "1, -2, 3"; a null or empty blob
										// gives "".
										for (int i = 0; i < blobValue.length; i++) {
											String end = "";
											if (i != blobValue.length - 1) {
												end = ", ";
											}
											value += blobValue[i] + end;
										}
									}
									
								} else {
									if (LOGD) Log.d(TAG, "unknow type for " + colName + " : " + type);
								}
								
								// Set the type and value as attribute of the tag
								serializer.attribute("", ATTRIBUTE_NAME, colName);
								serializer.attribute("", ATTRIBUTE_TYPE, type);
								serializer.attribute("", ATTRIBUTE_VALUE, value);
								serializer.endTag("", TAG_WIDGET_DATA);
								// A newline after each element keeps one data element per line in
								// the archive.
								serializer.text("\n");
								
								if (LOGD) Log.d(TAG, ">>> " + colName + " / type = " + type + " / " + value + " / colIndexInDb = " + colIndexInDb);
							} else {
								if (LOGD) Log.d(TAG, "unknow type for " + colName + " : " + type);
							}
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (final Exception e) {
				// A query or cursor failure is only printed; the document is still closed below
				// and written with whatever elements were already serialized.
				e.printStackTrace();
				if (cursor != null) cursor.close();
			}
	        // Closing the root tag and ending the document flushes the serializer into writer
	        // before its text is read.
	        serializer.endTag("", TAG_WIDGET_CONFIG);
	        serializer.endDocument();
	        
	        // Write to file
	        final String folder = getArchiveFolder(ctx);
	        File dirOutputFile = new File(folder);
	        dirOutputFile.mkdirs();
	        
	        // getArchiveFolder ends in a slash, so this yields folder/filename.xml.
	        final String filePath = folder+ filename + ".xml";
	        FileOutputStream fos = new FileOutputStream(filePath);
	        try {
	        	// Existing archives of the same name are overwritten.
	        	fos.write(writer.toString().getBytes("UTF-8"));
	        } finally {
	        	fos.close();
	        }
	        // The given name is returned unchanged so the caller can reuse it for
	        // exportSharedSettings.
	        return filename;
	     } catch(final Exception e) {
	    	 // Any failure while building or writing, unlike the query step above, is rethrown
	    	 // unchecked to the caller.
	    	 throw new RuntimeException(e);
	     }
	}
	
	
	
	/**
	 * Creates a table for the DB columns as projection parameters for query requests.
	 * 
	 * @param map
	 * @return
	 */
	private String[] getProjection(final HashMap<String, String> map) {
		// Collects the map's keys into an array in the map's own iteration order, which for a
		// HashMap is not the table's column order.
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		ArrayList<String> list = new ArrayList<String>();
		
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			list.add(pairs.getKey());

		}
		String[] arr = new String[list.size()];
		arr = list.toArray(arr);
		return arr;
	}
	
	public void importSettings(final Context ctx, final long appWidgetId, final Uri appWidgetUri, final String filename, final boolean htcHeroBug, final IAppWidgetDatabase widgetDbAccess) {
		try {
			// Get the file to import
			String path = getArchiveFolder(ctx);
			// Reads folder/filename.xml, the same path exportSettings writes; a missing file
			// throws and is swallowed by the outer catch.
			FileInputStream fstream = new FileInputStream(path + filename + ".xml");
			// get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness is what makes the reader fill localName, which ExampleHandler
			// compares against "data".
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			// get the XMLReader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities from the archive file
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Feature not supported by this parser
			}
			// create the handler that collects the data tags
			ExampleHandler myExampleHandler = new ExampleHandler();
			// assign our handler
			xr.setContentHandler(myExampleHandler);

			// perform the synchronous parse
			try {
				// The stream is closed even when parsing fails; a parse error then ends the whole
				// import with no update.
				xr.parse(new InputSource(fstream));
			} finally {
				fstream.close();
			}
			// get the parsed data entries
			ParsedExampleDataSet parsedExampleDataSet = myExampleHandler.getParsedData();
			
			Log.d(TAG, "nb data parsed = " + parsedExampleDataSet.data.size());
			ContentResolver resolver = ctx.getContentResolver();
			
			// The live schema decides which archived columns are kept, so entries for columns no
			// longer in the table are ignored.
			HashMap<String, String> hashMapTypes = getHashMapColumnsTypes(resolver, widgetDbAccess);
			ContentValues values = new ContentValues();
			// Put first so the update targets and keeps this widget's id; archived _id entries are
			// skipped in the loop.
			values.put(DB_WIDGET_ID, Long.valueOf(appWidgetId));
			
			for (DbData oneData : parsedExampleDataSet.data) {
				try {
					// Do not try to restore the widget id.
					if (oneData.name.equals(DB_WIDGET_ID) == false && hashMapTypes.containsKey(oneData.name)) {
						
						// The archive's own type word picks the parser, not the current schema; a
						// value that fails to parse, such as "abc" for INTEGER, throws and only
						// that entry is skipped.
						if (oneData.type.equals(TYPE_INTEGER)) {
							values.put(oneData.name, Integer.valueOf(Integer.parseInt(oneData.value)));
						
						} else if (oneData.type.equals(TYPE_FLOAT)) {
							values.put(oneData.name, Float.valueOf(Float.parseFloat(oneData.value)));
						
						} else if (oneData.type.equals(TYPE_SHORT)) {
							values.put(oneData.name, Short.valueOf(Short.parseShort(oneData.value)));
						
						} else if (oneData.type.equals(TYPE_STRING) || oneData.type.equals(TYPE_TEXT)) {
							values.put(oneData.name, oneData.value);
						
						} else if (oneData.type.equals(TYPE_BLOB)) {
							final String blobStr = oneData.value;
							// Splitting on "," and trimming each piece reverses export, e.g. "1,
							// -2, 3" gives {1, -2, 3}; a number outside -128..127 throws and the
							// entry is skipped.
							final String[] blobStrElems = blobStr.split(",");
							if (blobStrElems != null) {
								if (LOGD) Log.d(TAG, "blob elem sizes = " + blobStrElems.length);
							} else {
								if (LOGD) Log.d(TAG, "blob elem sizes = 0");
							}
							byte[] blobBytes = null;
							// An empty value would split into one empty piece, so it is tested
							// first and the column is left out of the update, keeping its current
							// blob.
							if(blobStrElems != null && oneData.value.equals("") == false && blobStrElems.length > 0) {
								blobBytes = new byte[blobStrElems.length];
								for(int i = 0 ; i < blobStrElems.length ; i++) {
									blobBytes[i] = Byte.parseByte(blobStrElems[i].trim());
								}
							}
							
							// Columns with no bytes are left out of values, so the update leaves
							// them unchanged.
							if (blobBytes != null) {
								if (LOGD) Log.d(TAG, "blob binay sizes = " + blobBytes.length);
								values.put(oneData.name, blobBytes);
							} else {
								if (LOGD) Log.d(TAG, "blob binay sizes = 0");
							}
						
						} else {
							if (LOGD) Log.d(TAG, "warning : data '" + oneData.name + "' not restored (unknow type)");
						}
					}
				} catch (Exception e) {
					if (LOGD) Log.d(TAG, "warning : data '" + oneData.name + "' not restored (error)");
				}
			}
	        
			// Set the values to restored
			resolver.update(appWidgetUri, values, null, null);
			
			// HTC Hero Sprint workaround: also store the values in the backup widget entry
			if (htcHeroBug) {
				if (LOGD) Log.d(TAG, ">>> HTC Hero Sprint : use bug fix");
				// The same values, _id included, are written to a separate backup widget entry,
				// updated if present and inserted if not.
				if (widgetDbAccess.isBackupWidgetPresent(ctx)) {
					widgetDbAccess.updateBackupWidget(ctx, values);
				} else {
					widgetDbAccess.insertBackupWidget(ctx, values);
				}
				
			} 
		} catch (final Exception e) {
			// Every failure during import is only printed; the method returns normally either way
			// and callers cannot tell whether anything was restored.
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * Inner class holding the data read from the xml archive.
	 *
	 */
	public class ParsedExampleDataSet {
        /**
         * One entry per data element in document order; a duplicate name is stored twice and the
         * later one wins in ContentValues.
         */
        ArrayList<DbData> data = null;

        public ParsedExampleDataSet() {
            data = new ArrayList<DbData>();
        }

        public void addData(String name, String type, String value) {
            // Values are kept as raw strings; conversion to column types happens only in
            // importSettings.
            data.add(new DbData(name, type, value));
        }   
    }
    
    public class DbData {
        /**
         * Any of these is null when its attribute is missing; a missing name throws in
         * importSettings' loop and that entry is skipped.
         */
        String name, type, value;
        
        public DbData(String n, String t, String v) {
            name = n;
            type = t;
            value = v;          
        }
    }

    /**
     * Inner, not static, class, so it can only be created through a WidgetSettingsManager
     * instance.
     */
    public class ExampleHandler extends DefaultHandler{

        // ===========================================================
        // Fields
        // ===========================================================

        private ParsedExampleDataSet myParsedExampleDataSet = new ParsedExampleDataSet();

        // ===========================================================
        // Getter & Setter
        // ===========================================================

        public ParsedExampleDataSet getParsedData() {
            return this.myParsedExampleDataSet;
        }

        // ===========================================================
        // Methods
        // ===========================================================
        @Override
        public void startDocument() throws SAXException {
        	// A fresh set per document, so reusing one handler for a second parse does not append
        	// to the first result.
        	myParsedExampleDataSet = new ParsedExampleDataSet();
        }

        @Override
        public void endDocument() throws SAXException {
            // Nothing to do
        }

        /** Gets be called on opening tags like:
         * <data name="columnName" type="typeName" value="value" /> */
        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts) throws SAXException {
        	// Only data elements are collected; widget_config and any other element is ignored.
        	if (localName.equals(TAG_WIDGET_DATA)) {
                String nameValue = atts.getValue(ATTRIBUTE_NAME);
                String typeValue = atts.getValue(ATTRIBUTE_TYPE);
                String valueValue = atts.getValue(ATTRIBUTE_VALUE);
                // Attributes are stored exactly as written, with no check of type or value.
                myParsedExampleDataSet.addData(nameValue, typeValue, valueValue);
            }     
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
            // Nothing to do
        }

        /** Gets be called on the following structure:
         * <tag>characters</tag> */
        @Override
        public void characters(char ch[], int start, int length) {
            // Nothing to do
        }
    }

	/**
	 * Get an arraylist of all archives in the default folder.
	 * 
	 * @param ctx
	 * @return an array of all archives with type and name
	 */
	public String[] getArchivedSettings(final Context ctx) {
		// Returns bare names, so each entry can be passed straight to importSettings as its
		// filename.
		ArrayList<String> files = new ArrayList<String>();
		final String folderStr = getArchiveFolder(ctx);
		File folder = new File(folderStr);
		if (folder.exists()) {
			File[] folderFileList = folder.listFiles();
			// listFiles can return null when the path exists but cannot be listed, which would
			// throw here.
			for (int i = 0 ; i < folderFileList.length ; i++) {
				// Exclude shared preferences archive files.
				if (folderFileList[i].getName().contains(SHARED_PREF_FILE_NAME_SEPARATOR) == false) {
					// Only a trailing ".xml" is stripped, e.g. "home.xml" becomes "home"; other
					// files keep their full name.
					files.add(folderFileList[i].getName().replaceAll("\\.xml$", ""));
				}
			}
		}
		return files.toArray(new String[files.size()]);
	}
	
	private HashMap<String, String> getHashMapColumnsTypes(final ContentResolver resolver, final IAppWidgetDatabase widgetDbAccess) {
		String sql = "";
		
		// Get the DB query from SQLITE_MASTER information table
		Cursor cursorTypes = resolver.query(widgetDbAccess.getTypesQueryUri(), new String[] { "sql" }, "type='table' and tbl_name='appwidgets'", null, null);
         
		HashMap<String, String> mapColumnTypes = new HashMap<String, String>();
	    // If several rows match, the last one's SQL is kept; with no rows sql stays "".
	    while (cursorTypes != null && cursorTypes.moveToNext()) {
	    	if (LOGD) Log.d(TAG, "cursorTypes.getCount() = " + cursorTypes.getCount());
	    	sql = cursorTypes.getString(0);
	    	if (LOGD) Log.d(TAG, "sql = " + sql);
	    } 
		if (cursorTypes != null) {
			cursorTypes.close();
		}
		
		if (sql != null) {
			 // Get only what's important in the sql query text
			 String typesStr = sql.substring(sql.indexOf('(')+1, sql.lastIndexOf(')'));
			 if (LOGD) Log.d(TAG, "typesStr = " + typesStr);
			 
			// Map column names with their respective types
			 String[] types = typesStr.split(",");
			 for (String type : types) {
				 if (LOGD) Log.d(TAG, "type = " + type);
				 try {
					 // Splits on single spaces, so the first two words give name and type; a piece
					 // with only one word throws and is skipped by the catch.
					 String[] trimedTypeSplit = type.trim().split(" ");
					 String strDataName = trimedTypeSplit[0];
					 String strDataType = trimedTypeSplit[1];
					 mapColumnTypes.put(strDataName, strDataType);
					 if (LOGD) Log.d(TAG, "strDataName = " + strDataName + " / strDataType = " + strDataType);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			 }
			 if (LOGD) Log.d(TAG, "hasMap size = " + mapColumnTypes.values().size());
			 return mapColumnTypes;
		 }
		
		return mapColumnTypes;
	}
	
	/**
	 * Get the data folder of the application package
	 * 
	 * @param ctx
	 * @return
	 */
	private File getSharedPrefFolder(Context ctx){
		// Stays null when the package lookup fails; new File(null, "shared_prefs") then resolves
		// relative to the working directory.
		File pkg = null;
		try{
		    PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		    if(info != null){
		        ApplicationInfo app = info.applicationInfo;
		        if(app != null && app.dataDir != null){
		            pkg = new File(app.dataDir);
		        }
		    }
		} catch (PackageManager.NameNotFoundException e){}

		return pkg;
	}
	
	/**
	 * Get the archive folder on the sdcard
	 * 
	 * @param ctx
	 * @return
	 */
	private String getArchiveFolder(final Context ctx) {
		// The leading dot gives a hidden folder named after the package, e.g. a package named p
		// yields storage/.p/widget_configs/ with a trailing slash.
		return Environment.getExternalStorageDirectory() + "/." + ctx.getPackageName() + WIDGET_CONFIGS_PATH_ON_SDCARD;
	}
	
	/**
	 * Copy a file from one location to another
	 * 
	 * @param src
	 * @param dst
	 * @return
	 */
	public static boolean copyFile(File src, File dst) {
        try {
            // Any IOException, including a missing source, makes the result false; the input
            // stream is closed here because copyToFile leaves it open.
            InputStream in = new FileInputStream(src);
            try {
                return copyToFile(in, dst);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            // The destination is created or truncated; its parent folder must already exist.
            OutputStream out = new FileOutputStream(destFile);
            try {
                try {
                    // Copies in 4 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) >= 0) {
                        out.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // Closing in finally releases the output even if a write fails, and that
                    // failure then falls to the catch below and gives false.
                    out.close();
                }
            } catch (IOException e) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // True only when every chunk was written and the output closed without error.
        return true;
    }
	
	public String getWidgetType(final Context ctx, final int appWidgetId) {
		String widgetSizeName = UNKNOW_WIDGET_TYPE_STRING;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		if (info != null) {
			// Every occurrence of "AppWidget" is removed before taking the last dot-separated
			// part, e.g. "a.b.LargeAppWidget" becomes "a.b.Large" and then "Large".
			String withoutAppWidget = info.provider.getClassName().replaceAll(WIDGET_CLASSNAME_EXTENSION, "");
			String[] split = withoutAppWidget.split("\\.");
			System.out.println("contains = " + withoutAppWidget.contains("\\."));
			System.out.println("withoutAppWidget = " + withoutAppWidget);
			System.out.println("split = " + split);
		    System.out.println("split.length = " + split.length);
		    System.out.println("split[0] = " + split[0]);
		    // A class name without dots gives one part, so the whole stripped name is returned.
		    widgetSizeName = split[split.length-1];
		}
		
		return widgetSizeName;
	}
	

	
}
