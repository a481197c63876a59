package com.priravel.ui.classroombrowser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public final class UdpListener extends Thread {
    public UdpListener(int port) {
        this.port = port;
        start();
    }

    public final void run() {
        // The buffer is reused for every packet. A datagram longer than 16384 bytes is cut to this
        // size.
        byte[] buffer = new byte[16384];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            listeningSocket = new DatagramSocket(port);
            listeningSocket.setReceiveBufferSize(16384);
        }
        catch(SocketException e) {
            return;
        }

        while(!mustExit) {
            try {
                listeningSocket.receive(packet);
                // Decodes only packet.getLength() bytes, as UTF-8, so leftover bytes from an
                // earlier, longer packet are ignored.
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);

                String script = "javascript:if(typeof udpReceived != 'undefined')udpReceived('" +
                        port + "', '" + escapeForScript(text) + "', '" +
                        packet.getAddress().toString().substring(1) + "');";
                ExoThreadUtils.postUrlOnUi(script.replace("\"", "%22"));
            }
            catch(IOException e) {
            }
        }
        // stopListening may have come before the socket was open, so it is closed here too
        listeningSocket.close();
    }

    // keeps received text inside the single-quoted script argument
    private static String escapeForScript(String value) {
        if(value == null) return null;
        // Backslashes are doubled first so the escapes added for quotes and line breaks stay
        // intact. Percent is escaped because the script is sent as a URL.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    public final void stopListening() {
        mustExit = true;
        // Closing the socket makes a blocked receive throw, so the loop can check mustExit and the
        // join below can finish.
        if(listeningSocket != null) listeningSocket.close();

        //wait for the thread to finish
        boolean joined = false;
        while(!joined) {
            try {
                join();
                joined = true;
            }
            catch(InterruptedException ie) {
            }
        }
    }

    private volatile boolean mustExit = false;
    private volatile DatagramSocket listeningSocket = null;
    private int port;
}
