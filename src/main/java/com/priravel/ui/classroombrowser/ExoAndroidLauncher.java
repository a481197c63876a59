/*
 * Hosts the native eXo engine inside an Android activity. onCreate loads its settings from shared
 * preferences, prepares the storage folders and creates the platform delegate objects, which
 * native code fetches through the jniGet getters. It then either runs the default .exo app at once
 * or first copies the bundled assets on a background thread. Each execute call gets a native mio
 * handle and runs it on its own thread, and the activity finishes once the last mio is removed.
 * Screen changes reach running eXos as queued events, Bluetooth events reach the page as
 * JavaScript URLs, and setHash/getHash pass return values keyed by timestamp.
 */
package com.priravel.ui.classroombrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoAndroidLauncher extends Activity{
	/*** Global Variables ***/
	public static boolean activityStateEnabled = false;
	/**
	 * Counter behind getUniqueID; post-increment, so the first id handed out is 0.
	 */
	public static int currentID = 0;
	/**
	 * Reset to 0 in onCreate; only while it is 0 do onConfigurationChanged and
	 * onWindowFocusChanged recompute sizes and notify the eXos.
	 */
	public static int isClosing = 0;
	public static String DEVICE_ID = "";
	public static String DEVICE_BLUETOOTH_ADDRESS  = "";
	
	static {
		// Loads the native library when the class is first initialised, before any of the native
		// methods declared below can be called.
		System.loadLibrary("exoengine");
	}
	
	public RelativeLayout mainScreen;
	public PlatformWebDelegate platformWebDelegate;
	
	private boolean useExternalStorage;
	/**
	 * File name under EXOappPath that is run at start, either directly or after the asset copy
	 * ends.
	 */
	private final String defaultEXO = "CLASSROOMBROWSER.exo";
	private String EXOfilesPath = "";
	public String EXOappPath = "";
	/**
	 * Static, so it is shared by every instance of the activity; onCreate creates it only while it
	 * is still null.
	 */
	private static Hashtable<String, String> hashtable = null;
	
	/**
	 * Guards onCreate so a second call on the same instance only restores the layout; onDestroy
	 * sets it back to false.
	 */
	private boolean exoStarted = false;
	/**
	 * Each of these 0/1 or numeric settings is overwritten in onCreate from the "classroombrowser"
	 * preferences.
	 */
	public int use_hardware_acceleration = 1;
	public int use_fullscreen_mode = 1;
	public int use_browser_drawing_cache = 0;
	public int browser_layer_type = 0;
	public int browser_render_quality = 0;
	
	public static boolean hasFinishLoaded=false;
	
	/*** Window Size/Position Handling ***/
    int availableWidth = 1;
    /**
     * Starts at 1, which getScreenWidth treats as "not measured yet" and answers with the raw
     * display size instead.
     */
    int availableHeight = 1;
    private int fullscreenWidth = 1;
    private int fullscreenHeight = 1;
    /**
     * Display size minus measured layout size, set on focus change; onConfigurationChanged
     * subtracts it to get the usable area after rotation.
     */
    private int windowOffsetX = 0;
    private int windowOffsetY = 0;	
	/*** Layout Handling ***/
 	public int touchPolling;
 	
    private Bundle bundle;

    /*** Bluetooth Handling ***/
    private String bluetoothConnectedDeviceName = null;
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothDeviceList bluetoothDeviceList = null;
	public BluetoothService bluetoothService = null;
	/*** FileChooser Handling ***/
	public ValueCallback<Uri> uploadMessage;
	
	/**
	 * Handle of each running eXo; jniRemoveMioObject finishes the activity when this becomes
	 * empty.
	 */
	private List<Integer> mioObjects;
	/**
	 * Filled by getScreenLayoutValue; holds 0,0 until that first runs.
	 */
	private Point screenSize;
	
	/*** Plugin Objects ***/
	private PlatformDrawDelegate platformDrawDelegate;
	private PlatformFilesysDelegate platformFilesysDelegate;
	private PlatformOsDelegate platformOsDelegate;
	private PlatformSystemDelegate platformSystemDelegate;
    private PlatformWindowDelegate platformWindowDelegate;
    
	/**
     * Function to run the UI thread. This method should be called if the delegate
     * wants to setup any UI in the delegate.
     * 
     * @param 	runnable the implementation of the Runnable interface
     */
    public final void postToUi(final Runnable runnable) {
    	// runOnUiThread runs the runnable at once when called on the UI thread, otherwise it posts
    	// it to the UI thread.
    	runOnUiThread(runnable);
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set first so that static callers such as setupBluetooth can reach this activity;
    	// onDestroy clears it.
    	ExoCore.instance = this;
    	hasFinishLoaded=false;
        super.onCreate(savedInstanceState);
        
        /*** Copy the incoming intent bundle ***/
        bundle = getIntent().getExtras();
        
        isClosing = 0;
        if(exoStarted == false){
        	
        	// Each setting is stored as a string; when it is missing, the default is written back
        	// so the next start reads it. Example: on first launch "fullscreen" is absent, "1" is
        	// stored and use_fullscreen_mode becomes 1. A non-numeric stored value makes
        	// Integer.parseInt throw.
        	String value = readSharedPref("classroombrowser", "fullscreen", "");
        	if(value == "") {
        		value = "1";
        		writeSharedPref("classroombrowser", "fullscreen", "1");
        	}
        	use_fullscreen_mode = Integer.parseInt(value);
        	
        	value = readSharedPref("classroombrowser", "GPU", "");
        	if(value == "") {
        		value = "1";
        		writeSharedPref("classroombrowser", "GPU", "1");
        	}
        	use_hardware_acceleration = Integer.parseInt(value);
        	
        	value = readSharedPref("classroombrowser", "browser_layer_type", "");
        	if(value == "") {
        		value = "0";
        		writeSharedPref("classroombrowser", "browser_layer_type", "0");
        	}
        	browser_layer_type = Integer.parseInt(value);
        	
        	value = readSharedPref("classroombrowser", "browser_drawing_cache", "");
        	if(value == "") {
        		value = "0";
        		writeSharedPref("classroombrowser", "browser_drawing_cache", "0");
        	}
        	use_browser_drawing_cache = Integer.parseInt(value);
        	
        	value = readSharedPref("classroombrowser", "browser_render_quality", "");
        	if(value == "") {
        		value = "0";
        		writeSharedPref("classroombrowser", "browser_render_quality", "0");
        	}
        	browser_render_quality = Integer.parseInt(value);
	         
        	useExternalStorage = true;
        	if (useExternalStorage) {
    	        // Builds <external storage>/Android/data/<package>/files/EXOapps/; mkdir makes one
    	        // level only, so each parent is created in turn.
    	        String packageName = getApplicationContext().getPackageName();
    	        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	        File externalAppDirectory = new File(externalPath+"/Android/data/"+packageName+"/");
    	        if(!externalAppDirectory.exists()){
    	        	externalAppDirectory.mkdir();
    	        }
    	        
    	        externalAppDirectory = new File(externalPath+"/Android/data/"+packageName+"/files/");
    	        EXOfilesPath = externalAppDirectory.getAbsolutePath()+"/";
    	        if(!externalAppDirectory.exists()){
    	        	externalAppDirectory.mkdir();
    	        }  
    	        
    	        EXOappPath = externalAppDirectory.getAbsolutePath()+"/EXOapps/";
    	        File EXOappDir = new File(EXOappPath);
    	        if(!EXOappDir.exists()){
    	        	EXOappDir.mkdir();
    	        }
        	} else {
        		// Internal variant: the same layout under getFilesDir(), with EXOapps made only
        		// when the parent exists.
        		File internalAppDirectory = this.getApplicationContext().getFilesDir();
        		EXOfilesPath = internalAppDirectory.getAbsolutePath()+"/";
        		
        		EXOappPath = internalAppDirectory.getAbsolutePath()+"/EXOapps/";
        		File EXOappDir = new File(EXOappPath);
        		if(internalAppDirectory.exists() && EXOappDir.exists() != true){
        			EXOappDir.mkdir();
        		}
        		
        	}
	        // The window flags and pixel format are applied before setContentView attaches the
	        // layout.
	        Window window = getWindow();
	        if(use_fullscreen_mode == 1){
	        	//fullscreen
	        	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        }
	        
	        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	        
	        window.setFormat(PixelFormat.RGBA_8888);
	
	        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
	        
	        // The hardware acceleration flag is added only when the preference is 1 and the API
	        // level is at least HONEYCOMB, where the flag exists.
	        if(use_hardware_acceleration == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        	window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	        }
	                	
	
	        setContentView(R.layout.main);
	        
	        // Set background color for the window.
	        window.getDecorView().setBackgroundColor(Color.parseColor("#1F3D5D"));
	        
			/*** Create the plugin objects ***/
			// the eXo threads remove their mio while the UI thread walks the list
			mioObjects = new CopyOnWriteArrayList<Integer>();
			
			screenSize = new Point();			
			mainScreen = findViewById(R.id.main_layout);
			
			/*** Plugin Objects ***/
			platformDrawDelegate = new PlatformDrawDelegate(this, mainScreen);
			platformFilesysDelegate = new PlatformFilesysDelegate(EXOfilesPath);
			platformOsDelegate = new PlatformOsDelegate(this);
			
			platformSystemDelegate = new PlatformSystemDelegate(this);
			
			platformWebDelegate = new PlatformWebDelegate(this, mainScreen);
			platformWindowDelegate = new PlatformWindowDelegate(this, mainScreen);
					
			String filesDir = this.getFilesDir().getAbsolutePath();
			
			// Native setup receives the internal files directory, not EXOfilesPath.
			exosetup(filesDir);
					
			exoStarted = true;
			touchPolling = 0;
			
			// Posts to the UI thread, where the keep-screen-on, dismiss-keyguard and
			// turn-screen-on flags are added.
			keepAwake(1);
			// Hashtable of pending return values; an entry is removed once it has been read.
			if (hashtable == null) {
				hashtable = new Hashtable<String, String>();
			}
			
			// Compares the stored installDate with the classes.dex timestamp of the installed APK.
			// If they match, the default app runs at once. If they differ or nothing is stored,
			// the assets are copied and finishCopy runs the app afterwards. A new build carries a
			// new timestamp and so triggers a fresh copy.
			String storedInstallDate = readSharedPref("classroombrowser", "installDate", "");
			String buildTime = Long.toString(getBuildTime());
			String eLockPath = EXOappPath+"ui/install.lock";
			File eLock = new File(eLockPath);
			
			if(storedInstallDate != ""){
				if(buildTime.equals(storedInstallDate)){
					//already installed, skip install and run eXo
					execute(EXOappPath + defaultEXO);
				}else{
					//do app install		
					copyEXOapps(buildTime);
					// The lock file is written right after the copy thread starts, and installDate
					// once the copy has ended. createNewFile throws IOException if ui/ does not
					// exist yet, and that is ignored.
					try {
						eLock.createNewFile();
					} catch (IOException e) {}
				}
			}else{
				//do app  install
				copyEXOapps(buildTime);
				try {
					eLock.createNewFile();
				} catch (IOException e) {}
			}
        } else {
	        // Re-entry path for an instance already started: only the layout and background are
	        // restored.
	        setContentView(R.layout.main);
	        this.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#1F3D5D"));
        }
    }
    
    /**
     * Lets callers on any thread change the awake state: the value is captured in a runnable so
     * that windowAwake runs on the UI thread.
     */
    public final void keepAwake( int iEnable ) 
    {
        class MyRunnable implements Runnable
        {
            private int enable = 0;

            MyRunnable( int i ) 
            {
                this.enable = i;
            }

            public final void run()
            {
                windowAwake( this.enable );
            }
        };

        MyRunnable runnable = new MyRunnable( iEnable );
        runOnUiThread( runnable );
    }

    public final void windowAwake( int iEnable )
    {
        Window window = getWindow();
        // 0 clears all three flags; any other value adds them.
        if( iEnable == 0 ) 
        {
            window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            window.clearFlags( android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
            window.clearFlags( android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
        }
        else
        {
            window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ); 
            window.addFlags( android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD ); 
            window.addFlags( android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
        }
    }

    @Override 
    public void onResume() 
    {
        super.onResume(); 
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
     public void onDestroy()
     {
     	// The web delegate is cleaned first, then native code clears the browsers of each mio,
     	// then the static instance is cleared so later static callers see null.
     	if( platformWebDelegate != null ) 
     	{
     		platformWebDelegate.clean();
     	} 

     	// clear the browsers of each mio
         for( Integer iMio : mioObjects )
         {       
     		jniClearBrowsers( iMio ); 

         }

         ExoCore.instance = null;
         exoStarted = false;

     	super.onDestroy(); 
     } 

     @Override
     public void onLowMemory() 
     {
     }

     public static void setupBluetooth()
    {
    	// Requires onCreate to have set ExoCore.instance; the service reports back through
    	// bluetoothHandler, whose messages are handled on the thread that built the activity.
    	ExoAndroidLauncher launcher = ExoCore.instance;
    	launcher.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	launcher.bluetoothService = new BluetoothService(launcher.bluetoothAdapter, launcher.bluetoothHandler);
    }
    
    /*** Runs the default EXO app once the copy to storage has finished ***/
    final Handler copyHandler = new Handler();
    /**
     * Posted from the copy thread through copyHandler, so execute and the dialog dismissal both
     * run on the thread that created the handler.
     */
    final Runnable finishCopy = new Runnable() {
    	public void run() {		 
    		execute(EXOappPath + defaultEXO);
    		copyProgress.dismiss();
    	}
    };
    private ProgressDialog copyProgress;

    /*****************/
    /*** Bluetooth ***/
    /*****************/
    public final void bluetoothSendMessage(String sDeviceID, String message) 
    {
    	// Check that there's actually something to send
    	if (message.length() > 0) {
    		// Get the message bytes and tell the BluetoothService to write
    		byte[] send = (message+"_BTEOF_").getBytes();
    		// The message text gets the _BTEOF_ marker appended and is encoded with the platform
    		// default charset; empty messages are not sent.
    		bluetoothService.sendMessage(send, sDeviceID);
    	}

    }

    public final void bluetoothConnectDevice(String data) 
    {
    	// data must be a hardware address string; getRemoteDevice throws IllegalArgumentException
    	// for a malformed one.
    	BluetoothDevice device = bluetoothAdapter.getRemoteDevice(data);
    	bluetoothService.connect(device);
    }

    public final void bluetoothDisconnectDevice(String data)
    {
    	BluetoothDevice device = bluetoothAdapter.getRemoteDevice(data);
    	// The service disconnects by address string, not by device object.
    	bluetoothService.disconnect(data);
    } 
    
    /**
     * Reads the modification time of the classes.dex entry in the installed APK. Any failure,
     * including a missing entry where ze is null, is caught and gives 0, which is then stored as
     * "0".
     */
    private long getBuildTime(){
    	 long l = 0;
    	    try {
    	    	ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), 0);
    	        String sZipFile = appInfo.sourceDir;
				try (ZipFile zipFile = new ZipFile(sZipFile)) {
    	        	ZipEntry ze = zipFile.getEntry("classes.dex");
    	        	l = ze.getTime();
    	        }
    	    }catch(java.lang.Exception e) {}
    	    
    	    return l;
    }
    
    public void loadUrlInMainView(String url) {
    	// The main view is the first browser the eXo made; with none yet, nothing is loaded.
    	if (!platformWebDelegate.activeBrowsers.isEmpty()) {
    		platformWebDelegate.activeBrowsers.get(0).loadUrl(url);
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the result is capturing Image
        switch (requestCode) {
		//Camera
		case 1001:
			{
			// Copies the captured picture from the temp folder to cameraDestination through a
			// channel transfer; the temp file is deleted only when the copy succeeded.
			if (resultCode == Activity.RESULT_OK) {
				String sourceFile = platformSystemDelegate.cameraFilename;
				String source = platformSystemDelegate.EXOtempPicturesPath;
				String destination = platformSystemDelegate.cameraDestination;
				
				boolean success = false;
		        FileChannel src = null;
		        FileChannel dst = null;
		        FileInputStream fileInputStream = null;
		        FileOutputStream fileOutputStream = null;
		        File sdCardWorking = null;
		        File destDataFile;
		        try {
		        	sdCardWorking = new File(source, sourceFile);

		            destDataFile = new File(destination, sourceFile);
		            destDataFile.createNewFile();
		            
		            fileInputStream = new FileInputStream(sdCardWorking);
		            fileOutputStream = new FileOutputStream(destDataFile);

		            src = fileInputStream.getChannel();
		            dst = fileOutputStream.getChannel();
		            src.transferTo(0, src.size(), dst);

		            success = true;
		        } catch (Throwable t) {
		            t.printStackTrace();
		            success = false;
		        }
		        finally {
		            if (fileInputStream != null) try {
		                fileInputStream.close();
		            } catch (Throwable t) {
		            }
		            if (fileOutputStream != null) try {
		                fileOutputStream.close();
		            } catch (Throwable t) {
		            }
		            if (src != null && src.isOpen()) try {
		                src.close();
		            } catch (Throwable t) {
		            }
		            if (dst != null && dst.isOpen()) try {
		                dst.close();
		            } catch (Throwable t) {
		            }
		            if (success && sdCardWorking != null) {
		                sdCardWorking.delete();
		            }
		        }
				
				//execute camera_callback
				platformWebDelegate.onCallback(platformSystemDelegate.cameraBrowserID, "javascript:camera_cb('"+platformSystemDelegate.cameraCallback+"','"+platformSystemDelegate.cameraDestination+platformSystemDelegate.cameraFilename+"');");
			} 
		break;
		}
        //File Chooser
        case 3001:
        {
	        // With no pending callback there is nothing to answer. A cancelled result or missing
	        // data passes null, which still releases the waiting chooser, and the field is cleared
	        // so a later result is not delivered twice.
	        if (null == uploadMessage) return;
	        Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
	        uploadMessage.onReceiveValue(result);
	        uploadMessage = null;
	        
	        break;
        }
        }
	}	     

	@Override
	public void onBackPressed() {
		// Back presses go only to the web delegate; super is not called, so the key does not
		// finish the activity by itself.
		platformWebDelegate.onBackPressed();
	}

	
	private void copyEXOapps(final String installDate) {
		// The path is captured into a final local for the worker thread. The progress dialog is
		// shown before thread.start(), so copyProgress is already set when the thread hands it to
		// FileUtil. installDate is written only after both copies return.
		final String copy_EXOfilesPath = EXOfilesPath;
		Thread thread = new Thread()
		{
			public void run(){
				AssetManager manager = ExoAndroidLauncher.this.getAssets();
				Vector<String> res = FileUtil.readFileList("ExoFileList.txt", manager);
				// EXOapps and EXOusers assets are copied using the file lists read from
				// ExoFileList.txt and ExoUserList.txt.
				FileUtil.copyFileOrDir("EXOapps", copy_EXOfilesPath, manager, res, copyProgress);
				res = FileUtil.readFileList("ExoUserList.txt", manager);
				FileUtil.copyFileOrDir("EXOusers", copy_EXOfilesPath, manager, res, copyProgress);	
				// stored only now, so a copy cut short is made again on the next start
				writeSharedPref("classroombrowser", "installDate", installDate);
				copyHandler.post(finishCopy);
		    }
		 };	 
		 copyProgress = ProgressDialog.show(ExoAndroidLauncher.this, "", "Copying EXOapps to storage...");
		 thread.start();		
		
	}
	
	/**
	 * Native entry points; the int mio is the handle that createMio returns, and it identifies one
	 * running eXo.
	 */
	public native void androidLauncher(String origString, int par);
	public native void exosetup(String filesDir);	
	public native int createMio();
	public native void cleanMio(int iMio);
	public native boolean jniGetWebStatus(int iBrowserId, int iMio);
	public native int jniSetWebStatus(int iId, int iMio, String sStatus);
	public native int jniSetBrowserURL(int iId, int iMio, String sUrl);
	public native int jniSetCallback(int iId, int iMio, String callbackFunc);
	public native int jniSetCopyToID(int iId, int iMio, String sCopyToId);
	
	
	public native void queueKEvent(int iParent, String iEvent, boolean bTransBool, int iTransInt, boolean bRaw);
	public native void jniSetupAndroidJNI(int iMio);
	public native void jniClearBrowsers(int iMio);
	
	
	
	public final int execute( final String fileName )
	 {
	     // The mio is created on the calling thread. The worker sets up JNI for it, blocks in
	     // androidLauncher until the eXo ends, and then removes it. The method always returns 1.
	     final int mioObj = createMio();

	     Thread thread = new Thread(new Runnable()
	     {
	         public void run()
	         {
	         	jniSetupAndroidJNI(mioObj);
	             androidLauncher(fileName, mioObj);//runs the exo
	             jniRemoveMioObject(mioObj);//removes the exo
	         }
	     });

	     // listed before its thread starts, so an eXo that ends at once is removed after it was added
	     mioObjects.add( mioObj );
	     thread.start();
	     return 1;
	 }
	
	
	public final int jniRemoveMioObject( int iMio ) 
    {
    	// The cast selects remove(Object) over remove(int index). Example: with list [3],
    	// remove(3) by index would throw, while removing the Integer 3 empties the list.
    	mioObjects.remove( (Integer)iMio );
    	cleanMio(iMio); 

    	// Once the last eXo has been removed, the activity is finished.
    	if( mioObjects.size() <= 0 )
    	{
        	this.finish();
    	} 
    	return 1; 
    }
	
	/**
     * Captures the orientation change.
     */
    public void onConfigurationChanged( Configuration newConfig ) 
    {
		super.onConfigurationChanged( newConfig ); 

		if( ExoAndroidLauncher.isClosing == 0 )
		{ 
	        Boolean landscape;
	
	        // Usable size comes from the display size minus the saved offsets, swapping x and y
	        // when the display has not yet turned. Example: landscape, display 800x1280, offsets
	        // 0,48 gives 1280 wide and 752 high.
	        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) 
	        {
	            landscape = true;
	        } 
	        else 
	        {
	            landscape = false;
	        }
	
	        getScreenLayoutValue();
	    	
	        if( landscape ) 
	        {
	            if( screenSize.x > screenSize.y ) 
	            {
	                availableWidth = screenSize.x - windowOffsetX;
	                availableHeight = screenSize.y - windowOffsetY;
	            } 
	            else 
	            {
	                availableWidth = screenSize.y - windowOffsetX;
	                availableHeight = screenSize.x - windowOffsetY;
	            }
	        } 
	        else 
	        {
	            if( screenSize.x < screenSize.y ) 
	            {
	                availableWidth = screenSize.x - windowOffsetX;
	                availableHeight = screenSize.y - windowOffsetY;
	            } 
	            else 
	            {
	                availableWidth = screenSize.y - windowOffsetX;
	                availableHeight = screenSize.x - windowOffsetY;
	            }
	        }
	        
	        if( mainScreen != null ) 
	        {
	        	mainScreen.refreshDrawableState(); 
	        }
	
	        // Every running eXo gets a screen_changed event so that it can re-query the size.
	        for( Integer iMio : mioObjects )
	        {
            	queueKEvent( iMio, "android:screen_changed", true, 0, false );
	        }
		}
    }

    /**
     * Captures the window focus change and recomputes the available size
     * and window offsets once the layout is done.
     */
    public void onWindowFocusChanged( boolean hasFocus ) 
    { 
    	if( ExoAndroidLauncher.isClosing == 0 )
    	{ 
	    	// Measured sizes may still be 0 before the first layout. The offsets are the display
	    	// size minus the layout size. Example: display 1280x800 and layout 1280x752 give
	    	// offsets 0,48.
	    	availableWidth = mainScreen.getMeasuredWidth();
	    	availableHeight = mainScreen.getMeasuredHeight();
	    	
	    	getScreenLayoutValue();
	    	
	        fullscreenWidth = screenSize.x;
	        fullscreenHeight = screenSize.y;
	        
	        windowOffsetX = fullscreenWidth - availableWidth;
	        windowOffsetY = fullscreenHeight - availableHeight;
	        
	        ViewTreeObserver viewTreeObserver = mainScreen.getViewTreeObserver();
	
	    	if( viewTreeObserver.isAlive() )
	    	{
	    	    // One-shot listener: after the next layout pass it recomputes sizes and offsets,
	    	    // notifies the eXos, and removes itself. The removal method was renamed at
	    	    // JELLY_BEAN, so the old name is used below it. Each focus change adds a new
	    	    // listener.
	    	    viewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() 
	    	    {
	    	        @SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
					@Override
	    	        public void onGlobalLayout()
	    	        {
	    		        availableWidth = mainScreen.getMeasuredWidth();
	    		        availableHeight = mainScreen.getMeasuredHeight();
	    		    	
	    		    	getScreenLayoutValue();
	    		    	
	    		        fullscreenWidth = screenSize.x;
	    		        fullscreenHeight = screenSize.y;
	    		        
	    		        windowOffsetX = fullscreenWidth - availableWidth;
	    		        windowOffsetY = fullscreenHeight - availableHeight;
	    		        
	    		        for( Integer iMio : mioObjects )
	    		        {
	                    	queueKEvent( iMio, "android:screen_changed", true, 0, false );
	    		        }
	    		        if( mainScreen != null ) 
	    		        {
	    		        	mainScreen.refreshDrawableState();
	    		        }
	
	    	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
	    	            {
	    	            	mainScreen.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	    	            }
	    	            else
	    	            {
	    	            	mainScreen.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    	            }
	    	        }
	    	    });
	    	}
    	}
    }

    @SuppressLint("NewApi")
	public final void getScreenLayoutValue() 
    {
		// Display.getSize is used from HONEYCOMB_MR2; older levels use the deprecated
		// getWidth/getHeight. With no display, screenSize keeps its previous values.
		Display mDisplay = getWindowManager().getDefaultDisplay(); 
		if( mDisplay != null ) 
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				mDisplay.getSize( this.screenSize ); 
			}else{
				this.screenSize.x = mDisplay.getWidth();
				this.screenSize.y = mDisplay.getHeight();
			}
		} 
    }

    public final int getScreenWidth() 
    {
        // While availableWidth still holds its initial 1, the full display width is returned.
        return availableWidth == 1 ? this.screenSize.x : this.availableWidth;
    }

    public final int getScreenHeight() 
    {
        return availableWidth == 1 ? this.screenSize.y : this.availableHeight;
    }

    
    public final String readSharedPref( String sFile, String key, String sDefValue ) 
    {
    	String sRet = sDefValue;
        // The file name is lower-cased, so different capitalisations reach the same preferences
        // file; the default is returned only when the key is absent.
        SharedPreferences sharedPref = getSharedPreferences( sFile.toLowerCase(), Context.MODE_PRIVATE );
        if( sharedPref.contains( key ) == true )
        {
        	sRet = sharedPref.getString( key, "" );
        }

        return sRet;
    }

    public final int writeSharedPref( String sFile, String key, String sValue )
    {
    	int iRet = 0;
        SharedPreferences sharedPref = getSharedPreferences( sFile.toLowerCase(), Context.MODE_PRIVATE );
        Editor editor = sharedPref.edit();
        editor.putString( key, sValue );
        // commit writes synchronously and reports success: the method returns 1 on success and 0
        // otherwise. It is also called from the copy thread.
        if( editor.commit() == true ) 
        {
        	iRet = 1;
        }

        return iRet;
    } 

    /**
     * Gets the next unique id
     */
    static int getUniqueID() {
    	// Returns the current value, then increments it: 0, 1, 2, and so on.
    	return currentID++;
    }
    
    /**
     * Fetched by native code; each getter returns null until onCreate has created the delegates.
     */
    public PlatformDrawDelegate  jniGetPlatformDrawDelegate()    { return platformDrawDelegate;    };
   	public PlatformFilesysDelegate jniGetPlatformFilesysDelegate() { return platformFilesysDelegate; };
   	public PlatformOsDelegate    jniGetPlatformOsDelegate()      { return platformOsDelegate;      };
   	public PlatformSystemDelegate jniGetPlatformSystemDelegate() { return platformSystemDelegate; };
   	public PlatformWebDelegate   jniGetPlatformWebDelegate()     { return platformWebDelegate;     };
   	public PlatformWindowDelegate jniGetPlatformWindowDelegate()  { return platformWindowDelegate;  };
   	
	public static synchronized void setHash(String timestamp, String returnValue) {
		// Overwrites any earlier value stored under the same timestamp.
		hashtable.put(timestamp, returnValue);
	}
	public static synchronized String getHash(String timestamp) {
		// Returns "" when the key is absent and removes the entry once read, so a second read
		// gives "". Both methods lock the class, so a put cannot interleave with a
		// read-and-remove.
		String returnValue = "";
		if(hashtable.containsKey(timestamp)) {
			returnValue = hashtable.get(timestamp);			
			hashtable.remove(timestamp);
		}
		return returnValue;
	}
   	
    /**
     * Holds one result from a worker thread; either setter marks it set, and nothing clears the
     * mark.
     */
    public class ThreadReturn {
    	
    	private Integer returnValue = 0;
    	private String returnString = null;
    	private boolean isSet = false;
    	
    	ThreadReturn() {
    		
    	}
    	
    	public final void setReturnInteger(Integer returnValue) {
    		this.returnValue = returnValue;
        	isSet = true;
    	}
    	
    	public final Integer getReturnInteger() {
    		return returnValue;
    	}
    	
    	public final void setReturnString(String returnString) {
    		this.returnString = returnString;
        	isSet = true;
    	}
    	
    	public final String getReturnString() {
    		return returnString;
    	}
    	
    	public final boolean isSet() {
    		return isSet;
    	}
    	
    }

    // Escapes text for use inside a single-quoted JavaScript string literal.
    static String escapeForJs(String text) {
    	if (text == null) {
    		return null;
    	}
    	// Backslashes are doubled first so that the backslashes added by the later replacements
    	// are not doubled again. Example: it's becomes it\'s and a\b becomes a\\b.
    	return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private final Handler bluetoothHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// msg.what codes come from BluetoothService. The JSON text is built by concatenation,
			// parsed and then serialised again; if parsing fails, for example when a name contains
			// a double quote, the fields are sent joined with ^^ instead.
			switch(msg.what) {
				// device id received
				case 4: 
					String address = msg.getData().getString("device_address");
					String name = msg.getData().getString("device_name");
					String deviceid = msg.getData().getString("device_id");
					
					String jsonString = "{\"address\":\""+address+"\", \"name\":\""+name+"\", \"deviceid\":\""+deviceid+"\"}";
					try {
						JSONObject obj = new JSONObject(jsonString);
						ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_onGetDeviceId('" + escapeForJs(obj.toString()) + "');");
					} catch (JSONException e) {
						ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_onGetDeviceId('"+escapeForJs(address + "^^"+ 
							  																				name + "^^"+ 
							  																				deviceid)+"');");
					}
					break;
				// message received
				case 2:
					// msg.obj carries the sender address and the received text, each escaped for
					// the single-quoted JS call.
					BluetoothInput input = (BluetoothInput)msg.obj;
				    ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_onMessageReceive('" + escapeForJs(input.address) + "','" + escapeForJs(input.message) + "');");
					break;
				// connection created
				case 6:
					address = msg.getData().getString("device_address");
					name = msg.getData().getString("device_name");
					
					// State 1 marks a created connection, while dropped and failed connections
					// both send state 0; type is 0 in every case.
					jsonString = "{\"address\":\""+address+"\", \"name\":\""+name+"\", \"state\":1, \"type\":0}";
					try {
						JSONObject obj = new JSONObject(jsonString);
						ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_updateDevice('" + escapeForJs(obj.toString()) + "');");
					} catch (JSONException e) {
					    ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_updateDevice('"+ escapeForJs(address + "^^"+ 
								  																				  name + "^^1^^0") + "');");
					}
					break;	
				// connection dropped
				case 7:
					address = msg.getData().getString("device_address");
					name = msg.getData().getString("device_name");
					
					jsonString = "{\"address\":\""+address+"\", \"name\":\""+name+"\", \"state\":0, \"type\":0}";
					try {
						JSONObject obj = new JSONObject(jsonString);
						ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_updateDevice('" + escapeForJs(obj.toString()) + "');");
					} catch (JSONException e) {
					    ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_updateDevice('"+ escapeForJs(address + "^^"+ 
								  																				  name + "^^0^^0") + "');");
					}
					
					break;
				// connection failed
				case 8:
				
					address = msg.getData().getString("device_address");
					name = msg.getData().getString("device_name");
					
					jsonString = "{\"address\":\""+address+"\", \"name\":\""+name+"\", \"state\":0, \"type\":0}";
					try {
						JSONObject obj = new JSONObject(jsonString);
						ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_updateDevice('" + escapeForJs(obj.toString()) + "');");
					} catch (JSONException e) {
					    ExoThreadUtils.postUrlOnUi("javascript:exo_device_bluetooth_updateDevice('"+ escapeForJs(address + "^^"+ 
								  																				  name + "^^0^^0") + "');");
					}
					
					
					break;
			}	
			
		}		
	};	

}
