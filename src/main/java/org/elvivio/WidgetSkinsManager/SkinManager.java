/*
 * Downloads skins and keeps their local copies in order. downloadSkinList fetches the list file
 * and any missing previews, getSkinList parses that local file into Skin objects, and installSkin
 * fetches one skin's files into its folder. Every fetch goes through download(path, file), which
 * tries the main server and then the alternate, writing to a .part file that replaces the target
 * only on success. Calling renameOldSkinDirectory before the others lets skins in the older folder
 * be found at the current path.
 */
package org.elvivio.WidgetSkinsManager;

import android.content.Context;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm2;
import org.elvivio.WidgetSkinsManagerParams.WidgetSkinManagerProperties;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Skins on the external storage and on the skin server.
 *
 * The skin list (SERVER_ADDRESS + SKIN_LIST_PATH_ON_SERVER, kept in the skin folder as
 * SKIN_LIST_FILENAME) reads:
 *
 * <skins>
 *      <skin name="Ocean">
 *          <file>background.png</file>
 *          <file>ic_app_launch.png</file>
 *      </skin>
 * </skins>
 *
 * A skin's files, and its preview <name> + PREVIEW_EXTENSION + ".png", sit on the server in
 * SERVER_ADDRESS + SKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER + <package> + SKIN_FOLDER_ON_SERVER + <name>/.
 * Installing copies the files into the skin's folder (see SkinHelper); the previews are kept in the
 * skin folder. SERVER_ADDRESS_ALTERNATE is asked when SERVER_ADDRESS does not answer.
 */
public class SkinManager {
	private static final String TAG = "SkinManager";
	private static final boolean LOGD = true;

	private static final String TAG_SKIN = "skin";
	private static final String TAG_FILE = "file";
	private static final String ATTRIBUTE_NAME = "name";

	private static final int HTTP_RESPONSE_STATUS_OK = 200;
	private static final int IO_BUFFER_SIZE = 8192;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final String PART_EXTENSION = ".part";

	/** A skin of the list: its name and the files it is made of. */
	public static class Skin {
		public String name;
		public ArrayList<String> files = new ArrayList<String>();
	}

	/**
	 * Both are set once, in the constructor, and read by every method that builds a path.
	 */
	private Context mCtx;
	private WidgetSkinManagerProperties mProps;

	public SkinManager(Context ctx, WidgetSkinManagerProperties props) {
		mCtx = ctx;
		mProps = props;
	}

	/**
	 * Skins of the older layout sit in the older skin folder; they move to the current one unless
	 * that already exists.
	 */
	public void renameOldSkinDirectory() {
		// Built like SkinHelper.getSkinFolder, but with the older properties' folder constant.
		File oldFolder = new File(Environment.getExternalStorageDirectory() + "/." + mCtx.getPackageName() + PmeWidgetSkinManagerPropertiesSkm2.SKIN_FOLDER_ON_SD);
		File folder = SkinHelper.getSkinFolder(mCtx, mProps);

		if (oldFolder.isDirectory() && !folder.exists()) {
			// renameTo returns false rather than throwing, e.g. when the folders are on different
			// file systems. The result is only logged, and the old folder is then left as it is.
			boolean renamed = oldFolder.renameTo(folder);
			if (LOGD) Log.d(TAG, "rename " + oldFolder + " to " + folder + " : " + renamed);
		}
	}

	/**
	 * Fetches the skin list from the server into the skin folder, then the previews it lacks.
	 * Returns false when the list could not be had.
	 */
	public boolean downloadSkinList() {
		if (!download(mProps.getSKIN_LIST_PATH_ON_SERVER(), getSkinListFile())) {
			return false;
		}
		for (Skin skin : getSkinList()) {
			File preview = getPreviewFile(skin.name);
			// Previews are fetched only when missing, so a preview changed on the server is not
			// fetched again. A failed preview does not change the result.
			if (!preview.exists()) {
				download(getSkinPathOnServer(skin.name) + preview.getName(), preview);
			}
		}
		return true;
	}

	/**
	 * The skins of the local copy of the list (empty when there is none).
	 */
	public ArrayList<Skin> getSkinList() {
		ArrayList<Skin> skins = new ArrayList<Skin>();
		File list = getSkinListFile();
		if (!list.isFile()) {
			return skins;
		}

		try {
			InputStream in = new FileInputStream(list);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				Skin skin = null;
				// A skin element starts a new Skin, and each file element is added to the most
				// recent one. A file element before any skin is skipped.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && TAG_SKIN.equals(parser.getName())) {
						skin = new Skin();
						// getAttributeValue returns null when the name attribute is absent, so
						// name can be null.
						skin.name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
						skins.add(skin);
					} else if (event == XmlPullParser.START_TAG && TAG_FILE.equals(parser.getName()) && skin != null) {
						// nextText reads the element's text and moves to its end tag, so the loop
						// carries on from there.
						skin.files.add(parser.nextText().trim());
					}
				}
			} finally {
				in.close();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "bad skin list " + list, e);
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + list, e);
		}
		// After a parse or read error, this returns the skins read before the error, not an empty
		// list.
		return skins;
	}

	public File getPreviewFile(String skinName) {
		// Example: skin Ocean gives Ocean + PREVIEW_EXTENSION + .png in the skin folder, the same
		// name the preview has on the server.
		return new File(SkinHelper.getSkinFolder(mCtx, mProps), skinName + mProps.getPREVIEW_EXTENSION() + SkinHelper.SKIN_FILE_EXTENSION);
	}

	/**
	 * Downloads the skin's files into its folder. A skin that could not be had whole is removed.
	 */
	public boolean installSkin(Skin skin) {
		File folder = new File(SkinHelper.getSkinFolder(mCtx, mProps), skin.name);
		folder.mkdirs();

		boolean ok = true;
		for (String file : skin.files) {
			// && skips every later download after the first failure, and ok then stays false.
			ok = ok && download(getSkinPathOnServer(skin.name) + file, new File(folder, file));
		}
		// Even when every file is fetched, a list that omits the background leaves the skin not
		// installed, and the skin is removed as well.
		if (!ok || !SkinHelper.isSkinInstalled(mCtx, mProps, skin.name)) {
			File[] files = folder.listFiles();
			// The files are deleted first because File.delete removes only an empty folder.
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			folder.delete();
			return false;
		}
		return true;
	}

	private File getSkinListFile() {
		return new File(SkinHelper.getSkinFolder(mCtx, mProps), mProps.getSKIN_LIST_FILENAME());
	}

	private String getSkinPathOnServer(String skinName) {
		// Uri.encode escapes spaces and other reserved characters, e.g. Deep Sea becomes
		// Deep%20Sea. File names are appended without encoding.
		return mProps.getSKIN_FOLDER_BEFORE_PACKAGE_ON_SERVER() + mCtx.getPackageName() + mProps.getSKIN_FOLDER_ON_SERVER() + Uri.encode(skinName) + "/";
	}

	/**
	 * Gets a path of the server into a file, from SERVER_ADDRESS, else from SERVER_ADDRESS_ALTERNATE.
	 * The file is left as it was when neither answers.
	 */
	private boolean download(String pathOnServer, File output) {
		// || asks the alternate only after the main address fails for any reason, including a
		// status other than 200.
		return download(mProps.getSERVER_ADDRESS(), pathOnServer, output) || download(mProps.getSERVER_ADDRESS_ALTERNATE(), pathOnServer, output);
	}

	/**
	 * Example of the join: address a/ and path /b give a/b, with exactly one slash whatever either
	 * side carries.
	 */
	private boolean download(String address, String pathOnServer, File output) {
		// both sides carry the slash that joins them
		String url = address.replaceAll("/+$", "") + "/" + pathOnServer.replaceAll("^/+", "");
		if (LOGD) Log.d(TAG, "download : " + url);

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			try {
				if (connection.getResponseCode() != HTTP_RESPONSE_STATUS_OK) {
					Log.w(TAG, url + " returned status " + connection.getResponseCode());
					return false;
				}
				// The skin's own folder may not exist yet on a first download.
				output.getParentFile().mkdirs();
				// Data goes to a .part file first, so an interrupted download never replaces an
				// earlier good copy of output.
				File part = new File(output.getPath() + PART_EXTENSION);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] data = new byte[IO_BUFFER_SIZE];
					int count;
					while ((count = in.read(data)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
				// The target changes only through this rename, whose result is the method's
				// result.
				return part.renameTo(output);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "download failed : " + url, e);
			// Removes a half-written .part file. After a non-200 answer, no .part file was
			// created.
			new File(output.getPath() + PART_EXTENSION).delete();
			return false;
		}
	}
}
