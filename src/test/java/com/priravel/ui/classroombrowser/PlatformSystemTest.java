/*
 * Calls the files, OS and system delegates as the engine would, and checks their answers against
 * Robolectric shadows. It covers directories and disks, battery and power, shell commands, Wi-Fi,
 * a message box that blocks its caller until OK, the camera's result handed to the page, and key
 * events sent through the app's InputService.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Files, OS and system delegates */
public class PlatformSystemTest extends EngineTestCase {

	@Test
	public void directoriesAndDisks() throws Exception {
		PlatformFilesysDelegate files = launcher.jniGetPlatformFilesysDelegate();
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Desktop is the external storage root and personal is the parent of EXOapps, both ending
		// with a slash.
		assertEquals(external + "/", files.jniGetDirectory("desktop"));
		assertEquals(new File(launcher.EXOappPath).getParent() + "/", files.jniGetDirectory("personal"));
		assertEquals("/system/app/", files.jniGetDirectory("programfiles"));
		// The disks are "/" and the external storage root, joined by "^^".
		assertEquals("/^^" + external, files.jniListDisks());
	}

	@Test
	public void batteryLevelAndPowerStatus() throws Exception {
		PlatformOsDelegate os = launcher.jniGetPlatformOsDelegate();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 60)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		launcher.sendStickyBroadcast(battery);
		// A level of 30 on a scale of 60 gives 50 percent.
		assertEquals(50, os.jniGetSystemBatteryStatus());
		// Discharging reports power status 1; charging and full both report 2.
		assertEquals(1, os.jniGetSystemPowerStatus());
		for (int status : new int[] { BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL }) {
			launcher.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, status));
			assertEquals(2, os.jniGetSystemPowerStatus());
		}
	}

	@Test
	public void commandsRunAndTerminalAnswers() throws Exception {
		PlatformOsDelegate os = launcher.jniGetPlatformOsDelegate();
		File made = new File(launcher.getFilesDir(), "made");
		// doCmd returns 1 once the command is started without waiting for it, so the loop below
		// waits for the file to appear.
		assertEquals(1, os.doCmd("touch " + made.getPath()));
		for (int i = 0; i < 200 && !made.exists(); i++) {
			Thread.sleep(10);
		}
		assertTrue(made.exists());
		// A command that cannot start gives 0 from doCmd.
		assertEquals(0, os.doCmd("/no/such/command"));
		// jniTerminalExec returns the command's output as is, and "IOException" when the command
		// cannot run.
		assertEquals("hi\n", os.jniTerminalExec("echo hi"));
		assertEquals("IOException", os.jniTerminalExec("/no/such/command"));
	}

	@Test
	public void wifiStateEnableAndNetworks() throws Exception {
		PlatformOsDelegate os = launcher.jniGetPlatformOsDelegate();
		WifiManager wifi = (WifiManager) launcher.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		// With no scan results, the list is empty.
		assertEquals("", os.jniWifiGetList());
		os.jniWifiEnable(false);
		assertEquals(WifiManager.WIFI_STATE_DISABLED, os.jniWifiGetState());
		os.jniWifiEnable(true);
		assertEquals(WifiManager.WIFI_STATE_ENABLED, os.jniWifiGetState());
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String name : new String[] { "school", "hall" }) {
			ScanResult result = new ScanResult();
			result.BSSID = "00:11:22:33:44:" + name.length();
			result.SSID = name;
			result.capabilities = "[WPA2]";
			result.frequency = 2412;
			result.level = -50;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
		// Each network is BSSID~SSID~capabilities~frequency~level, and networks are joined by
		// "^^". The BSSID ends in the name's length, so "school" gets :6.
		assertEquals("00:11:22:33:44:6~school~[WPA2]~2412~-50^^00:11:22:33:44:4~hall~[WPA2]~2412~-50",
				os.jniWifiGetList());
	}

	@Test
	public void messageBoxWaitsForOkAndMinimizeMovesTheTaskBack() throws Exception {
		// The dialog already shown at start is kept, so a new one can be told apart from it.
		AlertDialog copying = ShadowAlertDialog.getLatestAlertDialog();
		// jniMessageBox blocks its caller until OK, so it gets a thread of its own.
		FutureTask<Integer> box = new FutureTask<Integer>(() -> launcher.jniGetPlatformSystemDelegate().jniMessageBox("Saved"));
		new Thread(box).start();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != copying);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		Thread.sleep(100);
		assertFalse(box.isDone());
		// another engine thread's call meanwhile gets its own answer and leaves the box waiting
		assertEquals(-1, (int) engine(() -> launcher.jniGetPlatformWindowDelegate().jniWindowFromPoint(mios().get(0), -9, -9)));
		assertFalse(box.isDone());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(box::isDone);
		// OK makes the box return 1.
		assertEquals(1, (int) box.get());
		// Minimize returns 1 and moves the task to the back.
		assertEquals(1, launcher.jniGetPlatformSystemDelegate().jniApplicationMinimize());
		assertTrue(shadowOf(launcher).isTaskMovedToBack());
	}

	@Test
	public void cameraPictureMovesToItsDestinationAndCallsThePage() throws Exception {
		ExoWebView view = browser(mios().get(0));
		PlatformSystemDelegate system = launcher.jniGetPlatformSystemDelegate();
		// The camera feature is declared so the capture intent is started.
		shadowOf(launcher.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		String destination = launcher.getFilesDir() + "/photos/";
		system.jniCameraTakePicture(view.getBrowserID(), "shot", destination);
		IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
		// The capture uses request code 1001 and asks for the picture in a temp folder under the
		// public Pictures directory.
		assertEquals(1001, started.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// the camera app writes the picture where it was asked to
		File taken = new File(((android.net.Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp"),
				taken.getParentFile());
		taken.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(taken)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// On RESULT_OK the picture is moved into the destination under the same name, and
		// camera_cb is loaded with the tag and the new path in the browser whose id was given.
		shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_OK, null);
		File moved = new File(destination, taken.getName());
		assertEquals(3, moved.length());
		assertFalse(taken.exists());
		assertEquals("javascript:camera_cb('shot','" + moved.getPath() + "');", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void keysAreSentThroughTheAppsInputMethod() throws Exception {
		PlatformSystemDelegate system = launcher.jniGetPlatformSystemDelegate();
		// With no input method bound yet, the call still returns 1.
		assertEquals(1, system.jniSendKeyEvent('a', true, false, false));
		InputService service = Robolectric.setupService(InputService.class);
		List<String> sent = new ArrayList<String>();
		BaseInputConnection connection = new BaseInputConnection(new View(launcher), false) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				sent.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
				return true;
			}
		};
		((InputMethod) service.onCreateInputMethodInterface()).bindInput(new InputBinding(connection, null, 0, 0));
		assertEquals(1, system.jniSendKeyEvent('a', true, false, false));
		int shift = KeyEvent.KEYCODE_SHIFT_LEFT, a = KeyEvent.KEYCODE_A;
		// With the second argument true, 'a' is sent inside Shift: Shift down, A down, A up, Shift
		// up.
		assertEquals(Arrays.asList("down " + shift, "down " + a, "up " + a, "up " + shift), sent);
		service.onDestroy();
		assertEquals(1, system.jniSendKeyEvent('b', false, true, true));
		// After the service is destroyed the call still returns 1, but no event reaches the old
		// connection.
		assertEquals(4, sent.size());
	}
}
