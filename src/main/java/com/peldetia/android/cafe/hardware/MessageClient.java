/*
 * A TCP client that connects in its constructor, sends strings as writeUTF frames and passes text
 * received by a MessageClientThread to a listener. The constructor blocks on the socket connect
 * and then calls start() to open the output stream and the reader thread. Connect and send
 * failures are reported to the listener's onError rather than thrown.
 */
package com.peldetia.android.cafe.hardware;

import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class MessageClient  implements Runnable {
    static final String TAG = "MessageClient";

    private Socket mSocket = null;
    private Thread mThread = null;
    private DataInputStream mConsole = null;
    private DataOutputStream mStreamOut = null;
    private MessageClientThread mClient = null;
    private MessageListener mListener;

    public interface MessageListener{
        void onConnected();
        void onError(String errorInfo);
        void onReviceMessage(String msg);
    }

    /**
     * Because connecting happens here, only the listener given to the constructor can see
     * onConnected or a connect error; a listener set later with setListener sees only later
     * events.
     */
    public MessageClient(String serverName, int serverPort, MessageListener listener) {
        Log.i(TAG, "Establishing connection. Please wait ...");

        mListener = listener;
        try {
            mSocket = new Socket(serverName, serverPort);
            Log.i(TAG, "Connected: " + mSocket);
            start();
            if( mListener != null){
                mListener.onConnected();
            }
        } catch (UnknownHostException uhe) {
            Log.e(TAG, "Host unknown: " + uhe.getMessage());
            notifyErrorMessage(uhe.getMessage());
        } catch (IOException ioe) {
            Log.e(TAG, "Unexpected exception: " + ioe.getMessage());
            notifyErrorMessage(ioe.getMessage());
        }
    }

    private void notifyErrorMessage(String error){
        if( mListener != null){
            mListener.onError(error);
        }
    }

    public void setListener( MessageListener listener ){
        mListener = listener;
    };

    @Override
    public void run() {
    }

    /**
     * writeUTF sends a two-byte length followed by modified UTF-8, so a message longer than 65535
     * encoded bytes fails with an IOException, which is passed to onError.
     */
    public void send(String message){
        if (mStreamOut == null) {
            Log.e(TAG, "Sending error: not connected");
            notifyErrorMessage("Not connected");
            return;
        }
        try {
            // Requires start() to have succeeded; otherwise mStreamOut is null and nothing is sent.
            mStreamOut.writeUTF(message);
            mStreamOut.flush();
        } catch (IOException ioe) {
            Log.e(TAG, "Sending error: " + ioe.getMessage());
            notifyErrorMessage(ioe.getMessage());
        }
    }

    /**
     * Callback for the reader thread; null or empty messages are dropped.
     */
    public void handle( String msg){
        if( mListener != null && !TextUtils.isEmpty(msg)) {
            mListener.onReviceMessage(msg);
        }
    }

    /**
     * Called from the constructor once the socket is open; the reader thread gets handle as its
     * callback.
     */
    public void start() throws IOException {
        mConsole = new DataInputStream(System.in);
        mStreamOut = new DataOutputStream(mSocket.getOutputStream());
        mClient = new MessageClientThread(mSocket, this::handle);
        mClient.start();
    }

    /**
     * Closes the console and output streams, then the socket, then the reader thread; an
     * IOException from an earlier close skips the later closes in the try block and is reported to
     * the listener.
     */
    public void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        try {
            if (mConsole != null) {
                mConsole.close();
            }

            if (mStreamOut != null) {
                mStreamOut.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error closing ...");
            notifyErrorMessage(ioe.getMessage());
        }

        if( mClient != null) {
            mClient.close();
            mClient.interrupt();
        }
    }

}
