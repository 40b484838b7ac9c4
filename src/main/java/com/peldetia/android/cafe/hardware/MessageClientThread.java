package com.peldetia.android.cafe.hardware;

import java.net.Socket;

/**
 * The reader thread of the customer display client, under the name MessageClient uses here.
 */
public class MessageClientThread extends com.welnetia.sdk.network.CustomerDisplay.MessageClientThread {

    public MessageClientThread(Socket socket, Receiver receiver) {
        super(socket, receiver);
    }
}
