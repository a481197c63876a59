package com.priravel.ui.classroombrowser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public final class BluetoothService
{
	public final class BluetoothConnexionIntent
	{
		// Name and address (eg. "00:00:00:00:00:00")
		public String name = "";
    	public String address;
    	public ConnectThread connectThread;
    	
    	public BluetoothConnexionIntent(ConnectThread iniConnectThread, String iniAddress, String iniName)
    	{
    		connectThread = iniConnectThread;
    		address = iniAddress;
    		name = iniName;
    	}
	}
	
	public final class BluetoothConnexion
	{
		// Name and address (eg. "00:00:00:00:00:00")
    	public String name = "";
    	public String address;
    	
    	/* states:
    	 * 0 = message sent, waiting for READ_READY
    	 * 1 = waiting for message to send / read
    	 */
        public int state = 1;
        
        // message queue
        public Queue<byte[]> messageQueue = new LinkedList<byte[]>();
        
        // device id obtained from device
        public String deviceid = "";
        
        public ConnectedThread connectedThread;
    	
    	public BluetoothConnexion(ConnectedThread iniConnectedThread, String iniAddress, String iniName)
    	{
    		connectedThread = iniConnectedThread;
    		address = iniAddress;
    		name = iniName;
    	}
	}

    // UUID of the RFCOMM service record
    private static final UUID MY_UUID = UUID.fromString("ce56a052-bfbf-21ff-6b62-4435234f2b55");

    // Member fields
    private BluetoothAdapter mAdapter; // Adapter
    private Handler bluetoothMessageHandler; // Handler receiving connection events
    private HashMap<String, BluetoothConnexionIntent> mConnectAttempts; // Connection attempts, by address
    private HashMap<String, BluetoothConnexion> mConnections; // Established connections, by address
    private int mCanAcceptConnexion;

    public BluetoothService(BluetoothAdapter adapter, Handler handler)
    {
        mAdapter = adapter;
        bluetoothMessageHandler = handler;
        mConnectAttempts = new HashMap<String, BluetoothConnexionIntent>();
        mConnections = new HashMap<String, BluetoothConnexion>();
        // a dropped link is removed, so the device can connect again
        mCanAcceptConnexion = 1;
    }
     
    private final class ConnectThread extends Thread 
    {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) 
        {
            mmDevice = device;
            BluetoothSocket tmp = null;

            try 
            {
            	tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } 
            catch (IOException e) 
            {
            }
            
            mmSocket = tmp;
        }

        public void run() 
        {
            // Cancel discovery before connecting
            mAdapter.cancelDiscovery();

            try 
            {
                // Connect to the remote device through the socket; with none made, the attempt fails.
                if (mmSocket == null) throw new IOException("no socket");
                mmSocket.connect();
            } 
            catch (IOException e) 
            {
                String address = mmDevice.getAddress();

                // Remove the failed connection attempt, so the device can be tried again
                synchronized (BluetoothService.this)
                {
                    BluetoothService.this.mConnectAttempts.remove(address);
                }

                // Notify that the device can't be reached
                Message msg = BluetoothService.this.bluetoothMessageHandler.obtainMessage(8);
                Bundle bundle = new Bundle();
                bundle.putString("device_address", address);
                bundle.putString("device_name", mmDevice.getName());
                msg.setData(bundle);
                BluetoothService.this.bluetoothMessageHandler.sendMessage(msg);
                
                try 
	            {
	                if (mmSocket != null) mmSocket.close();
	            } 
	            catch (IOException e2) 
	            {
	            }
                return;
            }

            // Remove the finished connection attempt
            synchronized (BluetoothService.this)
            {
                for (Map.Entry<String, BluetoothConnexionIntent> entry : BluetoothService.this.mConnectAttempts.entrySet())
                {
                    if ( entry.getKey().contentEquals(mmDevice.getAddress()) )
                    {
                        entry.getValue().connectThread = null;
                        BluetoothService.this.mConnectAttempts.remove(entry.getKey());
                        break;
                    }
                }
            }

            // Start the connected thread            	
            BluetoothService.this.connected(mmSocket, mmDevice);
        }

    }
    
    // CONNECTED THREAD
    private final class ConnectedThread extends Thread 
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final String mmAddress;

        public ConnectedThread(BluetoothSocket socket, String address) 
        {
            mmSocket = socket;
            mmAddress = address;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try 
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } 
            catch (IOException e) {}

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() 
        {
        	byte[] buffer = new byte[1024];
        	int bytes;
            String readMessage, msgbuffer;
            
            BluetoothConnexion deviceConnexion = BluetoothService.this.mConnections.get(mmAddress);
            
            // Send device ID (device querying)
        	this.write(("PING" + ExoAndroidLauncher.DEVICE_ID).getBytes());
            
            // Keep listening to the InputStream while connected
            msgbuffer = "";
            while (true) 
            {
                try 
                {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // the remote device closed the stream: the link is dropped
                    if (bytes < 0) break;
                    readMessage = new String(buffer, 0, bytes);
                    
                    if (readMessage.startsWith("PING")) // PING
                    {
                        deviceConnexion.deviceid = readMessage.substring(4);
                    	
                    	Message msg = BluetoothService.this.bluetoothMessageHandler.obtainMessage(4);
                        Bundle bundle = new Bundle();
                        bundle.putString("device_address", deviceConnexion.address);
                        bundle.putString("device_name", deviceConnexion.name);
                        bundle.putString("device_id", deviceConnexion.deviceid);
                        msg.setData(bundle);
                        BluetoothService.this.bluetoothMessageHandler.sendMessage(msg);
                    }
                    else if (readMessage.startsWith("READ_READY")) // READ READY
                    {
                    	// Sending next message if whaiting on queue, under the lock sendMessage takes
                        synchronized (BluetoothService.this)
                        {
                            if(deviceConnexion.state == 0)
                            {
                            	byte[] nextMessage = deviceConnexion.messageQueue.poll();
                            	if (nextMessage != null) 
                            		this.write(nextMessage);
                            	else
                            		deviceConnexion.state = 1;
                            }
                        }
                    }
                    else // FOR ALL ELSE
                    {                    
	                    msgbuffer = msgbuffer + readMessage;
	                    // Send the obtained bytes to the UI Activity if message complete (ending with "_BTEOF_")
	                    if(msgbuffer.endsWith("_BTEOF_")) 
	                    {
	                    	// Remove EOF tag and prepare message
	                    	msgbuffer = msgbuffer.substring(0,msgbuffer.length()-7);
	                    	BluetoothInput externalMessage = new BluetoothInput(mmAddress, msgbuffer);
	                    	BluetoothService.this.bluetoothMessageHandler.obtainMessage(2, bytes, -1, externalMessage).sendToTarget();
	                    	
	                    	// Sending READ READY acknowledge
                	        this.write("READ_READY".getBytes());
	
	                    	msgbuffer = "";
	                    }
                    }
                } 
                catch (IOException e) 
                {
                    break;
                }
            }
            // The link is over: its socket is closed
            cancel();
            
            // Getting device connexion info (return a null if device was deleted via disconnect)
            deviceConnexion = BluetoothService.this.mConnections.get(mmAddress);
            if (deviceConnexion == null)
                return;
            
            Message msg = BluetoothService.this.bluetoothMessageHandler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("device_address", deviceConnexion.address);
            bundle.putString("device_name", deviceConnexion.name);
            msg.setData(bundle);
            BluetoothService.this.bluetoothMessageHandler.sendMessage(msg);
            
            // Cleanup
            synchronized (BluetoothService.this)
            {
                if (mCanAcceptConnexion == 1)
                	BluetoothService.this.mConnections.remove(deviceConnexion.address);
            }
        }

        public void write(byte[] buffer) 
        {
            try 
            {
                mmOutStream.write(buffer);
            } 
            catch (IOException e)
            {
                // a broken link: closing it ends the reader, which reports the drop
                cancel();
            }
        }

        public void cancel() 
        {
            try 
            {
                mmSocket.close();
            } 
            catch (IOException e) {}
        }
    }

    public synchronized void connect(BluetoothDevice device) 
    {
    	// Start a connection attempt unless the device is already connected or connecting
    	String deviceAddress = device.getAddress();
    	boolean hasMatch = false;
    	
    	// Searching in connected device
    	for (Map.Entry<String, BluetoothConnexion> entry : mConnections.entrySet())
    	{
    	    if ( entry.getKey().contentEquals(deviceAddress) )
    	    {
    	    	hasMatch = true;
    	    	break;
    	    }
    	}
    	if ( !hasMatch )
    	{
    		for (Map.Entry<String, BluetoothConnexionIntent> entry : mConnectAttempts.entrySet())
        	{
        	    if ( entry.getKey().contentEquals(deviceAddress) )
        	    {
        	    	hasMatch = true;
        	    	break;
        	    }
        	}
    		if ( !hasMatch )
    		{
    			// Start connect thread
    			ConnectThread newConnectThread = new ConnectThread(device);
    			// Create bluetooth connexion intent
    			BluetoothConnexionIntent newBluetoothConnexionIntent = new BluetoothConnexionIntent( newConnectThread, deviceAddress, device.getName() );
	    		// Add connexion to connection attempt array
    			mConnectAttempts.put(deviceAddress, newBluetoothConnexionIntent);	
	    		// Start thead
	            newConnectThread.start();
    		}
    	}
    }

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) 
    {
    	// Start the thread to manage the connection and perform transmissions
		String remotedeviceaddress = device.getAddress();
		ConnectedThread deviceConnectedThread = new ConnectedThread(socket, remotedeviceaddress);
		// Create bluetooth connexion
		BluetoothConnexion newBluetoothConnexion = new BluetoothConnexion( deviceConnectedThread, remotedeviceaddress, device.getName() );
		// Add connexion to connected device thread array
		mConnections.put(remotedeviceaddress, newBluetoothConnexion);	
		// Start thead
		deviceConnectedThread.start();
        
        // Send the name and identifier of the connected device back to the UI Activity
        Message msg = BluetoothService.this.bluetoothMessageHandler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("device_address", newBluetoothConnexion.address);
        bundle.putString("device_name", newBluetoothConnexion.name);
        msg.setData(bundle);
        BluetoothService.this.bluetoothMessageHandler.sendMessage(msg);
    }
    
    public synchronized void disconnect(String address)
    {
    	for (Map.Entry<String, BluetoothConnexion> entry : mConnections.entrySet())
    	{
    	    if ( address.contentEquals(entry.getKey()) )
    	    {
    	    	BluetoothConnexion deviceConnexion = entry.getValue();
    	    	// Termine le thread de connection
    	    	deviceConnexion.connectedThread.cancel(); 
    	    	deviceConnexion.connectedThread = null;
    	    	// Supprime de l'array
    	    	mConnections.remove(entry.getKey());
    	    	
    	    	break;
    	    }
    	}
    }
    
    public synchronized void sendMessage(byte[] messageBytes, String deviceaddress) 
    {
    	// Recherche du périphérique avec l'adresse passé en paramètre
    	for (Map.Entry<String, BluetoothConnexion> entry : mConnections.entrySet())
    	{
    	    if ( deviceaddress.contentEquals(entry.getKey()) )
    	    {
    	    	// Dans le cas où le périphérique est dispo pour recevoir
		        BluetoothConnexion deviceConnexion = entry.getValue();
		        if(deviceConnexion.state == 1)
		        {
		        	// Sending lock state and message
			        deviceConnexion.state = 0;
			        synchronized (this) 
			        {
			        	deviceConnexion.connectedThread.write(messageBytes);
			        }
		        }
		        else // Device is locked, we queue the mesage
		        {
		        	deviceConnexion.messageQueue.add(messageBytes);
		        }
    	    	break;
    	    }
    	}
    }


}
