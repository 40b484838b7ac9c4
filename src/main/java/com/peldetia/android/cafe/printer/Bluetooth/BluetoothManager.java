/*
 * Holds one RFCOMM Bluetooth socket to a device address. The constructor strips a prefix and
 * connects at once, send() writes bytes and read() polls for one reply byte. connect() and
 * disconnect() share mConnected and the socket, so a new socket is built only on first use or
 * after disconnect(). send, read and getDevice depend on that connection having been made.
 */
package com.peldetia.android.cafe.printer.Bluetooth;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.util.UUID;

public class BluetoothManager{
	final static String TAG = "Bluetooth";
	private boolean mConnected = true;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket mBluetoothSocket = null;
	
	private String mAddress = null;
	
	private ProgressDialog mProgressDialog;
	
	public BluetoothManager(String address) throws Exception{
		// Every "bt:" occurrence is removed, so prefixed and bare addresses both work; a null
		// address throws NullPointerException here.
		mAddress = address.replace("bt:", "");
		connect();
	}
	public boolean connect() throws Exception{
		// Returns false without reconnecting when a socket already exists and mConnected is still
		// true; mConnected starts true and disconnect() clears it.
		if (mBluetoothSocket == null || !mConnected)
		{    	
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Upper-cased because getRemoteDevice rejects lower-case hex digits.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mAddress.toUpperCase());
			mBluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			try
			{
				mBluetoothSocket.connect();
			}
			catch (IOException e)
			{
				// The unconnected socket is closed and the original IOException is rethrown; a
				// close error is swallowed so it cannot replace that exception.
				try { mBluetoothSocket.close(); } catch (IOException closeEx) {}
				throw e;
			}
			mConnected = true;
			
			return true;
		}
		return false;
	}
	public void send(byte[] data) throws Exception{
		mBluetoothSocket.getOutputStream().write(data);
	}
	public void send(byte data) throws Exception{
		mBluetoothSocket.getOutputStream().write(data);
	}
	public int read() throws Exception{
		// Up to 5 polls 100 ms apart, about 500 ms in all; with no data it returns 0, the same as
		// a received zero byte.
		int dataIn = 0;
		for(int i=0;i<5;i++){
			// give the printer time to respond
			if(dataAvailable()>0){
				dataIn = mBluetoothSocket.getInputStream().read();
				break;
			}			
			try	{ Thread.sleep(100); } catch(Exception e) {}
		}
		return dataIn;
	}
	private int dataAvailable()
	{
		int available = 0;

		try
		{
			available = mBluetoothSocket.getInputStream().available();
		}

		catch (IOException e)
		{
		}

		return  available;
	}
	public boolean reset()
	{
		if(mBluetoothSocket!=null)
			return true;
		else
			return false;
	}
	public boolean disconnect()
	{
		if(mBluetoothSocket != null){
			// Cleared before close() so a later connect() rebuilds the socket even if close fails.
			mConnected = false;
			try
			{
				mBluetoothSocket.close();

				return true;
			}

			catch (IOException e)
			{
				DishManager.eventError(TAG, "disconnect has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		return false;	
	}
    private static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

		
    public BluetoothDevice getDevice(){
    	return mBluetoothAdapter.getRemoteDevice(mAddress.toUpperCase());
    }	

}
