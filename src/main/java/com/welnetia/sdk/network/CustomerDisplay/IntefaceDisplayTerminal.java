/*
 * Contract for a customer display terminal: queueing grouped orders or text, sending an order, and
 * start, pause, resume, stop and reset control.
 */
package com.welnetia.sdk.network.CustomerDisplay;

import android.app.Activity;

import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Order;

import java.util.List;

public interface IntefaceDisplayTerminal {
	public void queue(List<GroupOrderDetail> listOrder, int currentDishIndex);
	public void reset();
	public void queue(String msg);
	public void stop();
	public boolean start();
	public boolean resume(Activity context);
	public void pause();
	void send(Order order);
}
