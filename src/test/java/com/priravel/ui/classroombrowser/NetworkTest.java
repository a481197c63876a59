package com.priravel.ui.classroombrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/** Messages for the page reach the main view: the first browser the eXo made */
public class NetworkTest extends EngineTestCase {
	ExoWebView main;
	int port;

	@Before
	public void makeMainView() throws Exception {
		engine(() -> { ExoThreadUtils.loadUrlOnUi("javascript:noBrowserYet()"); return null; });
		main = browser(mios().get(0));
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
	}

	@Test
	public void loadUrlOnUiLoadsInTheFirstBrowser() throws Exception {
		ExoWebView second = browser(mios().get(0));
		engine(() -> { ExoThreadUtils.loadUrlOnUi("javascript:show(1)"); return null; });
		assertEquals("javascript:show(1)", shadowOf(main).getLastLoadedUrl());
		assertNull(shadowOf(second).getLastLoadedUrl());
		// with no launcher, and from the UI thread itself: it returns
		ExoCore.instance = null;
		engine(() -> { ExoThreadUtils.loadUrlOnUi("javascript:show(2)"); return null; });
		ExoCore.instance = launcher;
		ExoThreadUtils.loadUrlOnUi("javascript:show(3)");
		assertEquals("javascript:show(3)", shadowOf(main).getLastLoadedUrl());
	}

	@Test
	public void tcpListenerHandsTheFirstLineOfEachConnectionToThePage() throws Exception {
		TcpListener listener = new TcpListener(port);
		Socket silent = null;
		for (int i = 0; silent == null; i++) {
			try {
				silent = new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				assertTrue(i < 200);
				Thread.sleep(10);
			}
		}
		// a client that sends nothing does not keep the next one waiting for good
		Socket socket = new Socket("127.0.0.1", port);
		socket.getOutputStream().write("it's first\nsecond\n".getBytes());
		idleUntil(() -> shadowOf(main).getLastLoadedUrl() != null);
		assertEquals("javascript:if(typeof tcpReceived != 'undefined')tcpReceived('" + port
				+ "', 'it\\'s first', '127.0.0.1');", shadowOf(main).getLastLoadedUrl());
		// the listener closes each connection it has read
		socket.setSoTimeout(5000);
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		silent.close();
		listener.stopListening();
		// stopped before it could open its socket: it ends, and the port is free again
		engine(() -> { new TcpListener(port).stopListening(); return null; });
		new ServerSocket(port).close();
	}

	@Test
	public void udpListenerHandsEachDatagramToThePage() throws Exception {
		UdpListener listener = new UdpListener(port);
		byte[] text = "50% done \u2713".getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			// sent until the listener is up to take it
			idleUntil(() -> {
				try {
					socket.send(new DatagramPacket(text, text.length, InetAddress.getByName("127.0.0.1"), port));
					Thread.sleep(20);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return shadowOf(main).getLastLoadedUrl() != null;
			});
		}
		assertEquals("javascript:if(typeof udpReceived != 'undefined')udpReceived('" + port
				+ "', '50%25 done \u2713', '127.0.0.1');", shadowOf(main).getLastLoadedUrl());
		listener.stopListening();
		engine(() -> { new UdpListener(port).stopListening(); return null; });
		new DatagramSocket(port).close();
	}
}
