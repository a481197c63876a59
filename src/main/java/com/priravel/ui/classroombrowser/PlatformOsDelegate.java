/*
 * Answers OS queries for native callers. Battery level and charging state are read from the sticky
 * ACTION_BATTERY_CHANGED broadcast. Shell commands are started either fire-and-forget or with
 * their combined output captured. Wi-Fi state, toggling and scan results go through a WifiManager
 * that is fetched lazily on first use.
 */
package com.priravel.ui.classroombrowser;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PlatformOsDelegate {

	private ExoAndroidLauncher launcher;
	private WifiManager wifiManager;

	PlatformOsDelegate(ExoAndroidLauncher activity) {
		launcher = activity;
		wifiManager = null;
	}

	public byte jniGetSystemBatteryStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the current sticky battery intent without
		// registering anything.
		Intent batteryStatus = launcher.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Scales the level to a percentage with integer division. For example, level 45 with scale
		// 50 gives 4500 / 50 = 90.
		return (byte) ((level * 100) / scale);
	}

	public byte jniGetSystemPowerStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = launcher.registerReceiver(null, ifilter);

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;
		byte toReturn;
		// Returns 2 when charging or full and 1 otherwise, which includes an unknown status of -1.
		if (isCharging) {
			toReturn = 2;
		} else {
			toReturn = 1;
		}

		return toReturn;
	}

	public int execute(String folder) {
		return launcher.execute(folder);
	}

	/**
	 * Only starts the process and does not wait for it. The result is 1 if the process started and
	 * 0 on IOException.
	 */
	public int doCmd(String sCommand) {
		int result = 1;
		try {
			Runtime.getRuntime().exec(sCommand);
		} catch (IOException e1) {
			e1.printStackTrace();
			result = 0;
		}
		return result;
	}

	public String jniTerminalExec(String command) {

		StringBuilder output = new StringBuilder();
		Process process = null;

		InputStream in = null;
		try {
			// Splits on single spaces with no quoting, so "ls -l /sdcard" becomes three arguments.
			// Stderr is merged into stdout, so one stream is read until the process closes it.
			process = new ProcessBuilder().command(command.split(" "))
					.redirectErrorStream(true).start();
			in = process.getInputStream();
			do {
				int c = in.read();
				if (c == -1) {
					break;
				}
				// Each byte is cast straight to a char, so multi-byte characters come out as
				// several chars.
				output.append((char) c);
			} while (true);
		} catch (IOException e) {
			// The marker is appended after any output already read.
			output.append("IOException");
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			if (process != null)
				process.destroy();
		}

		return output.toString();
	}

	public int jniLoadKeyboardLayout(String lang) {
		return 0;
	}

	// Wifi methods
	private void initWifi() {
		// Every Wi-Fi method calls this first, so the service is looked up once and then reused.
		if (wifiManager == null)
			wifiManager = (WifiManager) launcher
					.getSystemService(Context.WIFI_SERVICE);
	}

	public int jniWifiGetState() {
		initWifi();
		return wifiManager.getWifiState();
	}

	/**
	 * Returns 1 whatever setWifiEnabled reports.
	 */
	public int jniWifiEnable(boolean enable) {
		initWifi();
		wifiManager.setWifiEnabled(enable);

		return 1;
	}

	/**
	 * Formats the results of the last scan without starting a new one. Entries are joined by "^^"
	 * and fields by "~" in the order BSSID~SSID~capabilities~frequency~level. An empty string
	 * means no results.
	 */
	public String jniWifiGetList() {
		initWifi();
		List<ScanResult> scanResults = wifiManager.getScanResults();
		StringBuilder stringBuilder = null;
		for (ScanResult scanResult : scanResults) {
			if (stringBuilder == null) {
				stringBuilder = new StringBuilder();
			} else {
				stringBuilder.append("^^");
			}
			stringBuilder.append(scanResult.BSSID);
			stringBuilder.append("~");
			stringBuilder.append(scanResult.SSID);
			stringBuilder.append("~");
			stringBuilder.append(scanResult.capabilities);
			stringBuilder.append("~");
			stringBuilder.append(scanResult.frequency);
			stringBuilder.append("~");
			stringBuilder.append(scanResult.level);
		}
		// No networks found
		if (stringBuilder == null) {
			return "";
		}
		return stringBuilder.toString();
	}

}
