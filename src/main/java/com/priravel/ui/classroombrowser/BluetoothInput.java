/*
 * Pairs the address of the sending device with one complete text message received over Bluetooth.
 */
package com.priravel.ui.classroombrowser;

public final class BluetoothInput
{
	public String address; // address of device
	public String message;
	
	public BluetoothInput(String inputAddress, String inputMessage)  
	{
		address = inputAddress;
		message = inputMessage;
	}
}
