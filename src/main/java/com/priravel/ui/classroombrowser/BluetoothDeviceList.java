/*
 * Names the intent extra key for a device address, with the same value as the "device_address" key
 * in BluetoothService's message bundles.
 */
package com.priravel.ui.classroombrowser;

public final class BluetoothDeviceList 
{

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

}
