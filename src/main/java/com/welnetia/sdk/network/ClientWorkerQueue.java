/*
 * Feeds order details modified after a stored sync time to the controller one batch at a time:
 * getNext loads and remembers the batch, moveNext advances the stored time past it once it is
 * sent, and reset drops it so it is offered again.
 */
package com.welnetia.sdk.network;

import android.content.Context;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

import org.json.JSONObject;

public class ClientWorkerQueue implements WorkerQueueInterface {

	Context mContext;
	DishManager manager;
	List<OrderDetail> mListCurOrderDetail;
	
	public ClientWorkerQueue(Context context, DishManager manager) {
		mContext = context;
		this.manager = manager;
		// A sync time later than the device clock is pulled back to now, so details modified from
		// now on are still picked up.
		long ver = PrefManager.getClientLastSyncTime(mContext);
		if (ver > System.currentTimeMillis())
			PrefManager.setClientLastSyncTime(mContext, System.currentTimeMillis());
	}
	
	@Override
	public JSONObject getNext() throws Exception {
		JSONObject jobj = null;
		mListCurOrderDetail = null;
		long ver = PrefManager.getClientLastSyncTime(mContext);

		List<OrderDetail> list = manager.getOrderDataSource().getNextSendToController(ver);
		if (list != null && !list.isEmpty()) {
			mListCurOrderDetail = list;
			jobj = Utils.getListOrderDetailAsObject(list);
		}
		return jobj;
	}

	@Override
	public void moveNext() {
		if (mListCurOrderDetail != null) {
			// The last element's modified time becomes the new mark; without a pending batch from
			// getNext this does nothing.
			long ver = mListCurOrderDetail.get((mListCurOrderDetail.size() - 1)).getModifiedTime();
			PrefManager.setClientLastSyncTime(mContext, ver);
			mListCurOrderDetail = null;
		}
	}

	@Override
	public void reset(long menuUpdateTime, long orderUpdateTime, long orderDetailUpdateTime, long inventoryUsageTime) {
		mListCurOrderDetail = null;
	}
}
