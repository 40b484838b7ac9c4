/*
 * Runs one card sale against a networked EFTPOS terminal off the UI thread. The constructor raises
 * a static busy flag. doInBackground opens a socket, sends the message EftposPos builds from the
 * order total, and passes the input stream to EftposPos.read for the reply. onPostExecute lowers
 * the flag again.
 */
package com.peldetia.android.cafe.payment.EftposTerminal;

import android.os.AsyncTask;

import com.welnetia.sdk.data.Order;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AsyncEftposTerminal extends AsyncTask<Integer, String, byte[]> {
    static final String TAG = AsyncEftposTerminal.class.getSimpleName();
    static final int TIMEOUT = 10000;
    /**
     * Filled with the exception's class and message when the exchange throws; the task then yields
     * null.
     */
    String errorMsg = null;
    String URL;
    int port;
    EftposPos holder;
    Order order;
    /**
     * Static, so every instance shares it; it is raised at construction, before execute is called.
     */
    static boolean isActive = false;

    public AsyncEftposTerminal(String ip_addr, int port, Order order) {
        this.URL = ip_addr;
        this.port = port;
        this.holder = new EftposPos();
        this.order = order;

        isActive = true;
    }

    public static boolean isActive() {
        return isActive;
    }

    @Override
    protected byte[] doInBackground(Integer... params) {
        Socket socket = null;
        byte[] payload = null;
        try {
            socket = new Socket(URL, port);
            // Read timeout of 10 seconds; a read that blocks longer throws and lands in the catch
            // below.
            socket.setSoTimeout(TIMEOUT);
            InputStream rxStream = socket.getInputStream();
            OutputStream txStream = socket.getOutputStream();
            // The amount sent is the order's total.
            double total = order.getTotalAmount();
            byte[] tx = holder.formatSales(total);
            txStream.write(tx);

            payload = holder.read(rxStream);

        } catch (Exception e) {
            errorMsg = "Has encountered "+e.getClass().toString()+":"+e.getMessage();
            return null;
        } finally {
            // Runs on both paths, including the early return from the catch.
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
            }
        } 
        return payload;
    }

    @Override
    protected void onPostExecute(byte[] res) {
        isActive = false;
    }
}
