/*
 * Drives the launcher's Bluetooth path through a Robolectric shadow socket. Each engine call
 * (connect, send, disconnect) runs on a worker thread through engine. Bytes written to device play
 * the remote device, and appSends reads what the launcher wrote from the socket's output sink.
 * What the launcher hands the page is seen as the last javascript: URL loaded into the main
 * browser, which pageGets polls for. The tests cover the PING handshake, the _BTEOF_ framing, a
 * second send held back until READ_READY, and state 0 for a dropped link or a failed connect.
 */
package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothTest extends EngineTestCase {
	/**
	 * The one address the tests connect to; setUp also asks the default adapter for its remote
	 * device to get the socket the launcher is expected to use.
	 */
	static final String DEVICE = "00:11:22:33:44:55";
	ExoWebView main;
	BluetoothSocket socket;
	OutputStream device;
	InputStream app;

	@Before
	public void setUpBluetooth() throws Exception {
		shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		main = browser(mios().get(0));
		engine(() -> { ExoAndroidLauncher.setupBluetooth(); return null; });
		// the link to every device, given by the host
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DEVICE).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The feeder fills the socket's input stream, so writing to device is the device speaking;
		// the sink collects everything the app writes to the socket.
		ShadowBluetoothSocket shadow = shadowOf(socket);
		device = shadow.getInputStreamFeeder();
		app = shadow.getOutputStreamSink();
	}

	/**
	 * String.valueOf turns the null URL of a browser that has loaded nothing yet into "null", so
	 * contains does not throw while the looper is idled.
	 */
	String pageGets(String part) throws Exception {
		idleUntil(() -> String.valueOf(shadowOf(main).getLastLoadedUrl()).contains(part));
		return shadowOf(main).getLastLoadedUrl();
	}

	String appSends(int length) throws Exception {
		// read once all is there: the pipe refuses a read after its last writer has ended
		idleUntil(() -> {
			try {
				return app.available() >= length;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		// readNBytes takes exactly length bytes, so the next appSends starts right after them.
		return new String(app.readNBytes(length));
	}

	@Test
	public void connectsSendsReceivesAndDisconnects() throws Exception {
		engine(() -> { launcher.bluetoothConnectDevice(DEVICE); return null; });
		// "state":1 in the updateDevice call marks the link as up.
		assertTrue(pageGets("updateDevice").contains("\"state\":1"));
		assertEquals("PING", appSends(4));
		// The device answers PING with PING followed by its id, and the page gets "dev42" through
		// onGetDeviceId.
		device.write("PINGdev42".getBytes());
		assertTrue(pageGets("onGetDeviceId").contains("\"deviceid\":\"dev42\""));

		engine(() -> { launcher.bluetoothSendMessage(DEVICE, "one"); return null; });
		engine(() -> { launcher.bluetoothSendMessage(DEVICE, "two"); return null; });
		// Each message is framed by _BTEOF_, so "one" becomes 3 + 7 = 10 bytes.
		assertEquals("one_BTEOF_", appSends(10));
		// After the wait, nothing more is available: "two" is held until the device writes
		// READ_READY.
		Thread.sleep(100);
		assertEquals(0, app.available());
		device.write("READ_READY".getBytes());
		assertEquals("two_BTEOF_", appSends(10));

		device.write("hello_BTEOF_".getBytes());
		assertEquals("javascript:exo_device_bluetooth_onMessageReceive('" + DEVICE + "','hello');",
				pageGets("onMessageReceive"));
		// A received message reaches the page without its _BTEOF_ marker, and the app then answers
		// READ_READY itself.
		assertEquals("READ_READY", appSends(10));

		engine(() -> { launcher.bluetoothDisconnectDevice(DEVICE); return null; });
		assertFalse(socket.isConnected());
	}

	@Test
	public void aStreamClosedByTheDeviceIsADroppedLink() throws Exception {
		engine(() -> { launcher.bluetoothConnectDevice(DEVICE); return null; });
		pageGets("\"state\":1");
		assertEquals("PING", appSends(4));
		// Closing the feeder ends the stream the app reads, which counts as a dropped link.
		device.close();
		assertTrue(pageGets("\"state\":0").contains(DEVICE));
		assertFalse(socket.isConnected());
	}

	@Test
	public void aDroppedLinkAndAFailedConnectReportStateZero() throws Exception {
		engine(() -> { launcher.bluetoothConnectDevice(DEVICE); return null; });
		pageGets("\"state\":1");
		assertEquals("PING", appSends(4));
		// the device's side of the link goes away
		Thread gone = new Thread(() -> {
			try {
				device.write("x".getBytes());
			} catch (IOException e) {
			}
		});
		// The writer thread ends right after writing, so, as in appSends, the pipe refuses the
		// app's next read and the link counts as lost.
		gone.start();
		gone.join();
		assertTrue(pageGets("\"state\":0").contains(DEVICE));

		String other = "00:11:22:33:44:66";
		// the host's one socket, once closed, refuses every connect
		shadowOf(socket).setConnectException(new IOException("unreachable"));
		socket.close();
		engine(() -> { launcher.bluetoothConnectDevice(other); return null; });
		assertTrue(pageGets(other).contains("\"state\":0"));
		// a retry is tried again, and fails again on the closed socket
		main.loadUrl("about:blank#marker");
		engine(() -> { launcher.bluetoothConnectDevice(other); return null; });
		assertTrue(pageGets(other).contains("\"state\":0"));
	}
}
