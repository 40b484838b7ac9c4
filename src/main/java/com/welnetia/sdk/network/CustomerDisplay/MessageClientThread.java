package com.welnetia.sdk.network.CustomerDisplay;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reader side of a MessageClient: reads the writeUTF frames (two-byte length, then the text) the
 * other end sends and hands each one to the receiver, until close() or interrupt(), or until the
 * stream ends. A socket read timeout only makes it check again whether to stop.
 */
public class MessageClientThread extends Thread {
	static final String TAG = "MessageClientThread";

	public interface Receiver {
		void handle(String msg);
	}

	private final Socket socket;
	private final Receiver receiver;
	private DataInputStream streamIn = null;
	private volatile boolean running = true;

	public MessageClientThread(Socket socket, Receiver receiver) {
		this.socket = socket;
		this.receiver = receiver;
	}

	@Override
	public void run() {
		try {
			streamIn = new DataInputStream(socket.getInputStream());
		} catch (IOException ioe) {
			Log.e(TAG, "Error getting input stream: " + ioe.getMessage());
			return;
		}
		while (running && !isInterrupted()) {
			try {
				String msg = streamIn.readUTF();
				if (receiver != null) {
					receiver.handle(msg);
				}
			} catch (SocketTimeoutException ste) {
				// no message yet
			} catch (IOException ioe) {
				if (running) {
					Log.e(TAG, "Listening error: " + ioe.getMessage());
				}
				break;
			}
		}
	}

	/**
	 * Stops the reading loop and closes the input stream; the socket itself belongs to the client.
	 */
	public void close() {
		running = false;
		try {
			if (streamIn != null) {
				streamIn.close();
			}
		} catch (IOException ioe) {
			Log.e(TAG, "Error closing input: " + ioe.getMessage());
		}
	}
}
