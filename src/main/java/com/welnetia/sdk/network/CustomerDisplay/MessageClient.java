/*
 * Wraps one TCP connection to a display server, sending strings in DataOutputStream UTF framing
 * and reporting connection, errors and received text to a MessageListener. connect opens a fresh
 * socket, prepares the output stream through start and then calls onConnected; failures become
 * Error codes instead of exceptions. stop interrupts and closes what it holds and nulls the fields
 * so connect can run again.
 */
package com.welnetia.sdk.network.CustomerDisplay;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MessageClient {
	static String TAG = "DisplayManager";

	public String serverName;
	public int serverPort;

	private Thread mThread;
    private Socket mSocket = null;
    private MessageClientThread mClient = null;
    private DataInputStream mConsole = null;
    private DataOutputStream mStreamOut = null;
    public MessageListener mListener;
	
	public interface MessageListener {
		void onError(int code, String msg);
		void onReviceMessage(String msg);
		void onConnected();
	}

	/**
	 * Codes passed to onError: HOST_UNKNOWN when the name does not resolve, SEND_MESSAGE when a
	 * write fails, UNEXPECTED for other connect or close I/O failures.
	 */
	public interface Error {
		static final int HOST_UNKNOWN = 1;
		static final int SEND_MESSAGE = 2;
		static final int UNEXPECTED = 3;
	}

	public MessageClient() {
	}

	/**
	 * Connects at once, so the listener receives onConnected or onError during construction.
	 */
	public MessageClient(String zServerName, int zServerPort, MessageListener listener) {
		this.serverName = zServerName;
		this.serverPort = zServerPort;
		mListener = listener;
		connect();
	}

	public boolean connect() {
		Log.i(TAG, "Establishing connection. Please wait ...");
		try {
			if (mSocket == null) {
				mSocket = new Socket(serverName, serverPort);
			} else {
				// Reconnect with a new socket, as a used socket cannot connect again
				mSocket.close();
				mSocket = new Socket(serverName, serverPort);
			}
			// Only reads are bounded by this 500 ms timeout; the connect inside new Socket has no
			// timeout set here.
			mSocket.setSoTimeout(500);// Timeout to avoid blocking reads
			mSocket.setReuseAddress(true);
			if (PrefManager.isDebug()) {
				DishManager.eventInfo(TAG, "Connected: " + mSocket);
			}
			Log.d(TAG, "Connected: " + mSocket);

			// Runs before onConnected, so a listener that calls send from that callback finds the
			// output stream ready.
			start();
			if (mListener != null) {
				mListener.onConnected();
			}
			return true;
		} catch (UnknownHostException uhe) {
			DishManager.eventInfo(TAG, "Host unknown: " + uhe.getMessage());
			notifyErrorMessage(Error.HOST_UNKNOWN, uhe.getMessage());
		} catch (IOException ioe) {
			DishManager.eventInfo(TAG, "Unexpected exception: " + ioe.getMessage());
			notifyErrorMessage(Error.UNEXPECTED, ioe.getMessage());
		}
		return false;
	}

	private void notifyErrorMessage(final int code, final String message) {
		if (mListener != null) {
			mListener.onError(code, message);
		}
	}

	public boolean isClosed() {
		if (mSocket != null) {
			return mSocket.isClosed();
		}
		return true;
	}

	public boolean isKeepAlive() {
		try {
			if (mSocket != null) {
				return mSocket.getKeepAlive();
			}
		} catch (SocketException e) {
		}
		return false;
	}

	public boolean isConnected() {
		if (mSocket != null) {
			// Socket.isConnected stays true after close once a connection was made, so check
			// isClosed to know if it is still usable.
			return mSocket.isConnected();
		}
		return false;
	}

	public void setListener(MessageListener listener) {
		mListener = listener;
	}

	public void send(String msg) throws IOException {
		try {
			// writeUTF prefixes a two-byte length, so strings above 65535 encoded bytes fail with
			// an IOException that is reported and rethrown.
			mStreamOut.writeUTF(msg);
			mStreamOut.flush();
		} catch (IOException ioe) {
			DishManager.eventError(TAG, "Sending error: " + ioe.getMessage());
			notifyErrorMessage(Error.SEND_MESSAGE, ioe.getMessage());
			throw ioe;
		}
	}

	public void handle(String msg) {
        if(mListener != null && !TextUtils.isEmpty(msg)) {
            mListener.onReviceMessage(msg);
        }
	}

	public void start() throws IOException {
		mConsole = new DataInputStream(System.in);
		mStreamOut = new DataOutputStream(mSocket.getOutputStream());
	}

	public void stop() {
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}

		// Streams close before the socket; a failure skips the remaining closes in this block and
		// is reported as UNEXPECTED.
		try {
			if (mConsole != null) {
				mConsole.close();
				mConsole = null;
			}
			if (mStreamOut != null) {
				mStreamOut.close();
				mStreamOut = null;
			}
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		} catch (IOException ioe) {
			DishManager.eventError(TAG, "Error closing ...");
			notifyErrorMessage(Error.UNEXPECTED, ioe.getMessage());
		}

		if (mClient != null) {
			mClient.close();
			mClient.interrupt();
			mClient = null;
		}
	}
}
