package com.priravel.ui.classroombrowser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts its own thread from the constructor. Only the first line of each accepted connection is
 * used; it is passed to the page function tcpReceived along with the port and the sender address.
 */
public final class TcpListener extends Thread {
    public TcpListener(int port) {
        this.port = port;
        start();
    }

    public final void run() {
        try {
            ss = new ServerSocket(port);
        }
        catch(IOException e) {
            e.printStackTrace();
            return;
        }

        while(!mustExit) {
            // Blocks until a client connects. Closing ss in stopListening makes accept throw,
            // so the loop gets to check mustExit again. Each connection is closed once read.
            try(Socket s = ss.accept()) {
                // a client that sends no line is let go, so the next one is served
                s.setSoTimeout(5000);
                BufferedReader sockIn =
                        new BufferedReader(new InputStreamReader(
                                                s.getInputStream()));
                String incomingMsg = sockIn.readLine();

                String script = "javascript:if(typeof tcpReceived != 'undefined')tcpReceived('" +
                        port + "', '" + escapeForScript(incomingMsg) + "', '" +
                        s.getInetAddress().getHostAddress() +
                        "');";
                // Double quotes become %22 because the script is sent on as a javascript: URL.
                ExoThreadUtils.postUrlOnUi(script.replace("\"", "%22"));
            }
            catch(IOException e) {
            }
        }
        // stopListening may have come before ss was open, so it is closed here too
        try {
            ss.close();
        }
        catch(IOException e) {
        }
    }

    // keeps received text inside the single-quoted script argument
    private static String escapeForScript(String value) {
        if(value == null) return null;
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. Percent signs are escaped because the script travels as a URL.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    public final void stopListening() {
        mustExit = true;
        if(ss != null) {
            try {
                ss.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        //wait for the thread to finish
        boolean joined = false;
        while(!joined) {
            try {
                // Retries join until it completes, so this never returns while run is still going.
                join();
                joined = true;
            }
            catch(InterruptedException ie) {
            }
        }
    }

    private volatile boolean mustExit = false;
    private volatile ServerSocket ss = null;
    private int port;
}
