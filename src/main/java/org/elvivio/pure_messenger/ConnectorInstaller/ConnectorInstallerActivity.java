/*
 * Installs a connector APK into the system partition of a rooted device, or removes it, and shows
 * the result of each step on screen. onCreate copies either the EC or the GC configuration into
 * static fields, shows the protection level of the mail permission the connector reads, and labels
 * the main button install or uninstall depending on whether that package is present. Pressing the
 * button starts a chain of InstallerStepTask runs: each runs go() for one Step off the UI thread,
 * then onPostExecute shows the result and starts the next step. Shell steps go through
 * executeCommand, which feeds commands to a root shell and appends its output lines to the shared
 * stdoutLog and errorLog lists.
 */
package org.elvivio.pure_messenger.ConnectorInstaller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.elvivio.pure_messenger.R;

public class ConnectorInstallerActivity extends Activity implements View.OnClickListener
{
	public static final String TAG = "ConnectorInstaller";
	
	enum Action {INSTALL, UNINSTALL};
	
	/**
	 * Intent extra that picks the connector. onCreate uses 0 when the extra is missing, so the EC
	 * configuration is the default, and any value other than EC selects GC there;
	 * getPermissionsProtectionLevel matches both values exactly and returns -1 for anything else.
	 */
	public static String EXTRA_APP_TO_INSTALL  = "appToInstall";
	public static int EXTRA_APP_TO_INSTALL_EC  = 0;
	public static int EXTRA_APP_TO_INSTALL_GC  = 1;
	
	// configuration EC
	private static final String APPLICATION_EC_PACKAGE_NAME = "org.elvivio.emailConnector";
	private static final String APPLICATION_EC_APK_SERVER_PATH = "https://downloads.example/applications/EmailConnectorForPure/"; // make sure to have the last /
	private static final String APPLICATION_EC_APK_NAME_START    = "EmailConnectorForPure";							 
	/**
	 * Used as part of the APK file name and also parsed with Integer.parseInt in
	 * isLastVersionInstalled, so it must hold only digits; leading zeros drop out, e.g. "070"
	 * compares as 70.
	 */
	private static final String APPLICATION_EC_APK_VERSION = "070"; 
	
	// configuration GC
	private static final String APPLICATION_GC_PACKAGE_NAME = "org.elvivio.gmailConnector";
	private static final String APPLICATION_GC_APK_SERVER_PATH = "https://downloads.example/applications/GmailConnectorForPure/"; // make sure to have the last / 
	private static final String APPLICATION_GC_APK_NAME_START    = "GmailConnectorForPure";							 
	private static final String APPLICATION_GC_APK_VERSION = "010";
	
	// use the dynamically selected apk
	private static String applicationPackageName;
	/**
	 * These static fields are filled only by onCreate, and the static helpers below read them, so
	 * those helpers act on whichever connector the most recent onCreate selected and see null
	 * before any onCreate.
	 */
	private static String applicationApkServerPath;
	private static String applicationApkNameStart;
	private static String applicationApkVersion;
	
	/**
	 * The final location is under /system, so every write there goes through executeFullCommand,
	 * which mounts /system read-write around the command.
	 */
	private static final String APPLICATION_APK_FINAL_DEST_PATH  = "/system/app/";
	/**
	 * Staging directory for the download on external storage, computed once when the class loads;
	 * downloadFileFromServer creates it.
	 */
	private static final String APPLICATION_APK_SDCARD_PATH = Environment.getExternalStorageDirectory() + "/.org.elvivio.pure_messenger/";
    
	
    /**
     * Shared between the UI thread and the task chain: NONE means nothing has started, and onClick
     * uses this to decide between starting the chain and closing the screen.
     */
    public Step currentStep = Step.NONE;
    private Action mAppAction = Action.INSTALL;
    /**
     * Sent back to the caller as the result of the whole run when the user closes the screen.
     */
    private boolean isLastStepOk = false;
    
    /**
     * Stays -1 when the permission could not be found; initProtectionLevel shows that as the
     * not-found case.
     */
    private int  mProtectionLevel = -1;
    private int  mAppToInstall;
    
    private static final boolean ENABLE_HTC = false;
    
    private static final boolean LOGD = true;

    /**
     * Fallback values for the /system remount, used when remount() cannot parse the output of
     * mount.
     */
    private String partitionFormat = "yaffs2";
    private String partitionDeviceBlock = "/dev/block/mtdblock4";
    
    private static final int HTTP_RESPONSE_STATUS_OK = 200;
    private static final int IO_IN_BUFFER_SIZE  = 500000;
    /**
     * Chunk size for each read and write in writeStreamToFile.
     */
    private static final int IO_OUT_BUFFER_SIZE = 50000;

    /**
     * Collects stderr lines across steps and is cleared only after the rm commands; any line left
     * in it makes onPostExecute mark the current step as failed.
     */
    ArrayList<String> errorLog  = new ArrayList<String>();
    ArrayList<String> stdoutLog = new ArrayList<String>();

    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.email_connector_installer);
        

        Button cancelBtn = (Button) findViewById(R.id.eci_cancel);
        cancelBtn.setOnClickListener(this);
        
        Button helpBtn = (Button) findViewById(R.id.eci_help);
        helpBtn.setOnClickListener(this);
        
        Button installUninstallBtn = (Button) findViewById(R.id.eci_ok);
        installUninstallBtn.setOnClickListener(this);
        
        // A missing extra gives 0, which selects the EC configuration below.
        mAppToInstall = getIntent().getIntExtra(EXTRA_APP_TO_INSTALL, 0);
        
        // Reads mAppToInstall, so it has to run after the extra has been read above.
        initProtectionLevel();
        
        // setup the dynamically selected apk
        if(mAppToInstall == EXTRA_APP_TO_INSTALL_EC)
        {
        	applicationPackageName = APPLICATION_EC_PACKAGE_NAME;
        	applicationApkServerPath = APPLICATION_EC_APK_SERVER_PATH;
        	applicationApkNameStart = APPLICATION_EC_APK_NAME_START;
        	applicationApkVersion = APPLICATION_EC_APK_VERSION;
        }
        else
        {
        	applicationPackageName = APPLICATION_GC_PACKAGE_NAME;
        	applicationApkServerPath = APPLICATION_GC_APK_SERVER_PATH;
        	applicationApkNameStart = APPLICATION_GC_APK_NAME_START;
        	applicationApkVersion = APPLICATION_GC_APK_VERSION;
        }
        
     // check application is already installed or not
        // set the label accordingly
        if(isInstalled(this))
        {
        	installUninstallBtn.setText(R.string.eci_btn_uninstall);
        	mAppAction = Action.UNINSTALL;
        }
        else
        {
        	installUninstallBtn.setText(R.string.eci_btn_install);
        	mAppAction = Action.INSTALL;
        }
    }
    
    public void initProtectionLevel()
    {
    	mProtectionLevel = getPermissionsProtectionLevel();
    	
    	TextView tv = (TextView) findViewById(R.id.eci_protection);
    	String text = getString(R.string.eci_protection);
    	
    	 // Android protection levels count from 0 (normal) and 1 (dangerous) up to 2 (signature)
    	 // and higher, so a value of 3 shows the system text and a value of 1 shows the normal
    	 // text.
    	 if( mProtectionLevel < 0 )   
    	 {
    		 text += " " + getString(R.string.eci_protection_not_found);
    		 tv.setBackgroundResource(R.color.orange);
    	 }
    	 else if (mProtectionLevel < 2)
    	 {  	
    		 text += " " + getString(R.string.eci_protection_normal);
    		 tv.setBackgroundResource(R.color.green_info_background);
    	 }
    	 else
    	 {
    		 text += " " + getString(R.string.eci_protection_system) ;
    		 tv.setBackgroundResource(R.color.green_info_background);
    	 }
    	 
    	 ((TextView) findViewById(R.id.eci_protection)).setText(text);
    }
    
    //
    // returns null if success
    //
    public String go(Step step) 
    {	
    	// null means the step passed; otherwise it holds a message from a resource string. The
    	// ROOT step runs a harmless listing through su only to check that root access works.
    	String errMsg = null;
    	
    	switch(step) {

    		case ROOT:
    			 errMsg = executeCommand(this,"ls /system/ \n", stdoutLog, errorLog);
    			 break;
    			 
    		case SDCARD:
    			// Checks that external storage is mounted and that the final /system/app path
    			// exists as a directory.
    			errMsg = checkSdcardAndDirectory(this,APPLICATION_APK_FINAL_DEST_PATH);
    			break;
    		
    		case DOWNLOAD:
    			// The URL is the server path plus the file name, e.g. EmailConnectorForPure070.apk
    			// appended to the EC server path.
    			errMsg = downloadFileFromServer(this, applicationApkServerPath + getApkName(), getApkName());
    			break;
    		
    		case INSTALL:
    			// Cleared so that remount() finds the mount line at index 0 and not output left by
    			// the earlier ls.
    			stdoutLog.clear();  
    			// check options and what fs are mounted
    			errMsg = remount(errMsg);

    			if(errMsg == null)
    			{
    				// remove old apk if any
    				errMsg = executeFullCommand(this,"rm " + APPLICATION_APK_FINAL_DEST_PATH + applicationApkNameStart + "*.apk \n", partitionDeviceBlock, partitionFormat, stdoutLog, errorLog);
    			
    				// When there is no old APK, rm writes to stderr; clearing the list here stops
    				// that from failing the step in onPostExecute.
    				errorLog.clear();
    				
    				// Copies the staged APK from external storage into /system/app while /system
    				// is mounted read-write.
    				if(errMsg == null)
    					errMsg = executeFullCommand(this,"cat " + APPLICATION_APK_SDCARD_PATH + getApkName() + " > " + APPLICATION_APK_FINAL_DEST_PATH + getApkName(), partitionDeviceBlock, partitionFormat, stdoutLog, errorLog);
    			
    				// The wildcard covers any version of this connector's APK; mode 644 lets every
    				// user read the file.
    				if(errMsg == null)
    					errMsg = executeFullCommand(this,"chmod 644 " + APPLICATION_APK_FINAL_DEST_PATH + applicationApkNameStart + "*.apk \n", partitionDeviceBlock, partitionFormat, stdoutLog, errorLog);
    			}
    			
    			break;
    			
    		case UNINSTALL :
    			// Cleared for the same reason as in INSTALL, so remount() reads the fresh mount
    			// line.
    			stdoutLog.clear();
    			errMsg = remount(errMsg);
    			
    			if(errMsg == null)
    			{
    				// remove old apk if any
    				errMsg = executeFullCommand(this,"rm " + APPLICATION_APK_FINAL_DEST_PATH + applicationApkNameStart + "*.apk \n", partitionDeviceBlock, partitionFormat, stdoutLog, errorLog);
    				// Drops rm's stderr output when no APK was present, as in INSTALL.
    				errorLog.clear();
    			}
    			break;
    		
    		default:
    			break;
    	}
    	
    	return errMsg;
    }
    
	/**
	 * Does not remount anything itself: it runs mount | grep /system and reads the device and
	 * filesystem type from the first line. For "/dev/block/mtdblock3 /system yaffs2 ro 0 0" it
	 * takes fields 0 and 2; for a line like "dev on /system type ext4 (ro)" it takes fields 0 and
	 * 4. The incoming errMsg is replaced by the result of the mount command.
	 */
	private String remount(String errMsg)
	{
		// check options and what fs are mounted
		errMsg = executeCommand(this,"mount | grep /system \n", stdoutLog, errorLog);

		if( stdoutLog.size() > 0 )
		{
			String line = stdoutLog.get(0);
			String mountSplit[] = line.split(" ");

			if( mountSplit.length > 3 && mountSplit[1].contains("/system") )
			{
			  partitionDeviceBlock = mountSplit[0];
			  partitionFormat      = mountSplit[2];
			  if(LOGD)Log.d(TAG, "mount point found : partitionDeviceBlock = " + partitionDeviceBlock + " / partitionFormat = " + partitionFormat );
			}
			// alternative mount output layout with the mount point in the third column
			else if( mountSplit.length > 3 && mountSplit[2].contains("/system") )
			{
			  partitionDeviceBlock = mountSplit[0];
			  partitionFormat      = mountSplit[4];
			  if(LOGD)Log.d(TAG, "mount point found : partitionDeviceBlock = " + partitionDeviceBlock + " / partitionFormat = " + partitionFormat );
			}
			else
			{
				if(LOGD)Log.d(TAG, "mount point NOT found 2");
			}
		}
		else
		{
			if(LOGD)Log.d(TAG, "mount point NOT found 1");
		}
		return errMsg;
	}
    
    /**
     * E.g. "GmailConnectorForPure" + "010" gives GmailConnectorForPure010.apk.
     */
    private String getApkName()
    {
    	return applicationApkNameStart + applicationApkVersion + ".apk";
    }
    
    /**
     * Looks up the permission that the selected connector reads; when the permission is unknown on
     * this device, NameNotFoundException leaves the result at -1.
     */
    private int getPermissionsProtectionLevel()
    {
    	int protectionLevel = -1;
    	
    	 PackageManager pm = getPackageManager();

    	if(mAppToInstall == EXTRA_APP_TO_INSTALL_EC)
    	{
	    	 try 
	    	 {
	   		  PermissionInfo res = pm.getPermissionInfo("com.android.email.permission.ACCESS_PROVIDER", 0);
	   		  
	   		  if( res != null )
	   			{
	   		  		protectionLevel = res.protectionLevel;
	   		  		Log.d(TAG, "protectionLevel = " + protectionLevel);
	   			}
	   	  }
	   	 	  catch (NameNotFoundException e) 
	   	 {
	   		  e.printStackTrace();
	   	  }
    	}
    	else if(mAppToInstall == EXTRA_APP_TO_INSTALL_GC)
    	{
	    	 try 
	    	 {
	   		  PermissionInfo res = pm.getPermissionInfo("com.google.android.gm.permission.READ_GMAIL", 0);
	   		  
	   		  if( res != null )
	   			{
	   		  		protectionLevel = res.protectionLevel;
	   		  		Log.d(TAG, "protectionLevel = " + protectionLevel);
	   			}
	   	  }
	   	 	  catch (NameNotFoundException e) 
	   	 {
	   		  e.printStackTrace();
	   	  }
    	}
    	
    	return protectionLevel;
    }
    
    //
    // checks that the sdcard is mounted and that the path is a directory
    //
    private String checkSdcardAndDirectory(Context ctx, String path)
    {
    	// Returns null only when storage is mounted and the path is a directory; any other case
    	// gives the same failure message.
    	if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)  ) 
    	{   
     		return ctx.getResources().getString(R.string.eci_sdcard_failure);
    	}
    	
    	File dirOutputFile = new File(path);
    	
    	if(dirOutputFile.isDirectory())
    		return null;
    	else
    		return ctx.getResources().getString(R.string.eci_sdcard_failure);   	
    }
    
    /**
     * Only status 200 counts as success. Any exception from the request or the stream gives the
     * download failure message, and null is returned only when the file was written completely.
     */
    public String downloadFileFromServer(Context ctx, String fileUrl, String outputFile)
    {
    	String errorMsg = null;
    	
    	HttpClient client = new DefaultHttpClient();
    	HttpGet request = new HttpGet(fileUrl);
    	
    	Log.d(TAG, "download : " + fileUrl);

    	
        try 
        {
	    	HttpResponse response = client.execute(request);
	    	StatusLine status = response.getStatusLine();
	    	
	    	Log.d(TAG, "Request returned status "+status);
	
	    	if(status.getStatusCode()== HTTP_RESPONSE_STATUS_OK)
	    	{
	    	    HttpEntity entity = response.getEntity();
	    	    
	        	File dirOutputFile = new File(APPLICATION_APK_SDCARD_PATH + "/" );
	        	// The result of mkdirs is not checked; if the directory is missing, opening the
	        	// output file throws an IOException, which writeStreamToFile turns into the
	        	// failure message.
	        	dirOutputFile.mkdirs();
	        	
	    	    errorMsg = writeStreamToFile(ctx, entity.getContent(), new File(APPLICATION_APK_SDCARD_PATH + "/" + outputFile), errorMsg);
	    	}
	    	else
	    		errorMsg = ctx.getResources().getString(R.string.eci_download_failure);
	    	
        } 
        catch (Exception e) 
        {
        	errorMsg = ctx.getResources().getString(R.string.eci_download_failure);
            e.printStackTrace();
        }
    	
    	return errorMsg;
    }
    
    public String writeStreamToFile(Context ctx, InputStream input, File file, String errorMsg)
    {
    	// try-with-resources closes both the HTTP content stream and the file, also when a read or
    	// write fails.
    	try (InputStream in = input; DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
    	{

			int count;
		    byte[] data = new byte[IO_OUT_BUFFER_SIZE];
		    
            while ((count = input.read(data, 0, IO_OUT_BUFFER_SIZE)) != -1) 
            {
                out.write(data, 0, count);
            }
    	}    
        catch (IOException e) 
        {
        	errorMsg = ctx.getResources().getString(R.string.eci_download_failure);
            e.printStackTrace();
        }
    	
    	// On success the errorMsg passed in is returned unchanged, which is null when called from
    	// downloadFileFromServer.
    	return errorMsg;
    }
    
    /**
     * Runs cmd between a read-write and a read-only remount of /system in one su session; the
     * read-only remount still runs after cmd fails, and the shell's exit status is that of the
     * last command run.
     */
    public static String executeFullCommand(Context ctx,String cmd, String partitionDeviceBlock, String partitionFoprmat, ArrayList<String> stdoutLog, ArrayList<String> errorLog)
    {
    	String command = "mount -oremount,rw -t " + partitionFoprmat + " " + partitionDeviceBlock + " /system \n";
	   	        	   command += cmd + "\n";
	        	   command += "mount -oremount,ro -t " + partitionFoprmat + " " + partitionDeviceBlock + " /system \n";
	        	   
	    return executeCommand(ctx, command, stdoutLog,errorLog);
    }
    
    public static String executeCommand(Context ctx,String command, ArrayList<String> stdoutLog, ArrayList<String> errorLog)
    {
    	Log.d(TAG, "Executing the following commands: \n" + command);
    	
	    String errMsg     = null;
	    Process process   = null;

	   	try 
	   	{
	   		// execute the command via super user
	    	process = Runtime.getRuntime().exec("su -c sh");

	    	// setup some stream
	    	DataOutputStream os    = new DataOutputStream(process.getOutputStream());
	    	DataInputStream   osRes= new DataInputStream(process.getInputStream());
	    	DataInputStream   osErr= new DataInputStream(process.getErrorStream());
	    	
	    	// execute command
	    	os.writeBytes(command);
	    	os.flush();
	    	// Without exit the shell keeps waiting for input and waitFor would never return.
	    	os.writeBytes("exit\n");
	    	os.flush();
		    
	    	// Output is read only after the shell has exited, so nothing is logged until the whole
	    	// command list has finished.
	    	process.waitFor();

		   	int exitVal = process.exitValue();
		   	
		   	Log.d(TAG, "exitVal = " + exitVal);

		   	// Exit values 0 and 1 both count as success; e.g. grep finding no match exits with 1
		   	// and does not fail the step, so remount() then sees an empty stdoutLog.
		   	if(exitVal > 1 || exitVal < 0)
		   	{
		   		errMsg = ctx.getString(R.string.eci_command_failure);
		   	}

		   	String line;
		   	while ((line = osRes.readLine()) != null) 
		   	{
		   		// Empty lines are skipped, so stdoutLog.get(0) in remount() is the first line that
		   		// has text.
		   		if(line.length() > 0)
		   		{
		   			Log.d(TAG, "stdout : " + line);
		   			stdoutLog.add(line);
		   		}
		   	}
		   	
		   	while ((line = osErr.readLine()) != null) 
		   	{
		   		if(line.length() > 0)
		   		{
		   			Log.d(TAG, "error  : " + line);
		   			errorLog.add(line);
		   		}
		   	}

	   	} 
	    catch (IOException e) 
	    {
	    	errMsg = ctx.getString(R.string.eci_command_failure);
			e.printStackTrace();
		}
	   	catch (InterruptedException e) 
	   	{
	   		errMsg = ctx.getString(R.string.eci_command_failure);
	   		e.printStackTrace();
		}
	   	finally
	   	{
	   		// Runs on every path so the su process is ended even after an exception.
	   		if (process != null) process.destroy();
	   	}
	    
	    return errMsg;
    }

    /**
     * go() handles ROOT through UNINSTALL; NONE, PROTECTION_LEVEL and END fall to its default case
     * and return null.
     */
    enum Step { NONE, PROTECTION_LEVEL, ROOT, SDCARD, DOWNLOAD, INSTALL, UNINSTALL, END }
    
    /**
     * Each instance runs exactly one step; onPostExecute starts a new instance for the next step,
     * as an AsyncTask can be executed only once.
     */
    private class InstallerStepTask extends AsyncTask<Step, Void, String> {

    	@Override
    	protected String doInBackground(Step... step) {

    		// Set on the background thread and read again in onPostExecute on the UI thread to
    		// choose the next step.
    		currentStep = (step[0]);
    		return go(step[0]); 
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    	
    		// Any stderr line makes the step show an error, but the chain stops only when go()
    		// returned a message.
    		isLastStepOk = (result == null && errorLog.size() == 0);
    		
    		displayStepStatus(currentStep,isLastStepOk);
    		
    		// stop if last step is in err
    		if(result != null)
    			currentStep = Step.END;
    		else if(currentStep == Step.NONE)
    			currentStep = Step.ROOT;
    		else if(currentStep == Step.ROOT)
    			if(mAppAction == Action.INSTALL)
    				currentStep = Step.SDCARD;
    			else if(mAppAction == Action.UNINSTALL)
    				currentStep = Step.UNINSTALL;
    			else
    				;
    		else if(currentStep == Step.SDCARD)
    			currentStep = Step.DOWNLOAD;
    		else if(currentStep == Step.DOWNLOAD)
    			currentStep = Step.INSTALL;
    		else if(currentStep == Step.INSTALL)
    			currentStep = Step.END;
    		else if(currentStep == Step.UNINSTALL)
    			currentStep = Step.END;
    		
    		// END is never run; reaching it ends the chain, whether the last step passed or
    		// failed.
    		if(currentStep != Step.END)
    			new InstallerStepTask().execute(currentStep); 
    	}
    }
    
    /**
     * Steps that have no status view, such as NONE and END, leave textResId at 0 and nothing is
     * drawn. UNINSTALL reuses the install row.
     */
    private void displayStepStatus(Step step, boolean statusOk)
    {
    	String text = "";
    	int  textResId = 0;
    	switch (step) {
    	
    		case ROOT :
    			text = getString(R.string.eci_root);
       		 	textResId =  R.id.eci_root;
    			break;
    			
    		case SDCARD :
    			text = getString(R.string.eci_sdcard);
       		 	textResId =  R.id.eci_sdcard;
    			break;
    			
    		case DOWNLOAD :
    			text = getString(R.string.eci_download);
       		 	textResId =  R.id.eci_download;
    			break;
    			
    		case INSTALL :
    			text = getString(R.string.eci_install);
       		 	textResId =  R.id.eci_install;
    			break;
    			
    		case UNINSTALL :
    			text = getString(R.string.eci_uninstall);
       		 	textResId =  R.id.eci_install;
    			break;
    			
    		default :
    			break;
    	}
    	
    	if(textResId > 0)
    	{
    		if( statusOk )
    			text += " " + getString(R.string.common_ok);
    		else
    			text += " " + getString(R.string.common_error);
    		
    	
    		
	   		((TextView) findViewById(textResId)).setText(text);
	   		findViewById(textResId).setBackgroundResource( statusOk ? R.color.green_info_background : R.color.dark_red );
    	}
    }
    
    //
    // On Click 
    //
	@Override
	public void onClick(View v) {

	    switch (v.getId()) {
	    case R.id.eci_cancel:
	
	        setResult(RESULT_CANCELED);
	        finish();
	        
	        break;

	    case R.id.eci_help:

	    	Intent intentHelp = new Intent(Intent.ACTION_VIEW);
	       	intentHelp.setData(Uri.parse("http://help.example/connector"));
	       	startActivity(intentHelp);
	       	
	    	break;
	    	
	    case R.id.eci_ok:

	        // The first press starts the chain at ROOT and changes the label; every later press
	        // returns the result and closes the screen, even while steps are still running.
	        if( currentStep == Step.NONE )
	        {
	        	((Button) findViewById(R.id.eci_ok)).setText(R.string.common_ok);
	 	   	 	new InstallerStepTask().execute(Step.ROOT); 
	        }
	        else
	        {
	   	 	    // The result is sent as a URI holding "true" or "false".
	   	 	    setResult(RESULT_OK, new Intent().setData(Uri.parse(Boolean.toString(isLastStepOk)))); // return the status installed or not
	   	 	    finish();
	        }
	        break;

	    default:
	    	break;
		    }
	}
	
	
	
	//
	// static function
	//
	
	 public static boolean isInstalled(Context ctx)
	 {
	 	// Depends on the static package name set by onCreate.
	 	boolean installed = false;
	 	PackageManager pm = ctx.getPackageManager();

	 	try 
	 	{
	 		pm.getPackageInfo(applicationPackageName, 0);
	 		installed = true;
	 	}
	 	
	 	catch (NameNotFoundException e) 
	 	{
	 		installed = false;
	 	}

	 	return installed;
	 }
	 
	 public static Integer getInstalledVersion(Context ctx)
	 {
	 	// -1 means the package is not installed.
	 	Integer versionCode = -1;
	 	PackageManager pm = ctx.getPackageManager();
	 	
	 	try 
	 	{
			PackageInfo packageInfo = pm.getPackageInfo(applicationPackageName, 0);
			versionCode = packageInfo.versionCode;
		} 
	 	catch (NameNotFoundException e) 
	 	{
			versionCode = -1;
		}
	 	
	 	return versionCode;
	 }
	 
	 public static boolean isLastVersionInstalled(Context ctx)
	 {
		 // E.g. installed versionCode 70 against configured "070" parses to 70, so 70 >= 70 gives
		 // true.
		 return( isInstalled(ctx) && getInstalledVersion(ctx) >= Integer.parseInt(applicationApkVersion));
	 }
	 
	 
}
