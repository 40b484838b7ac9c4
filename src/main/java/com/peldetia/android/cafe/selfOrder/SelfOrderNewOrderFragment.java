/*
 * Shows the table's self-order list and lets the customer confirm new dishes. onCreateView
 * inflates the layout once and runs init, which wires the buttons and the adapter and then calls
 * requestData. requestData starts a TaskGetOrderList, whose result returns through
 * onOrderListAlready into the adapter. A local broadcast received between onStart and onStop
 * triggers the same reload. Confirming runs AsyncTaskCheckOut on the shared
 * SelfOrderHelper.mOrder; on success that order is replaced by a fresh one for the same table, and
 * the customer is sent to billing or the menu through selfOrderNew, which setMainActivity must
 * supply beforehand.
 */
package com.peldetia.android.cafe.selfOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.selfOrder.adapter.SOOrderListAdapter;
import com.peldetia.android.cafe.selfOrder.model.OrderListItemData;
import com.peldetia.android.cafe.selfOrder.task.TaskGetOrderList;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.ArrayList;
import java.util.List;

public class SelfOrderNewOrderFragment extends Fragment
		implements View.OnClickListener, TaskGetOrderList.TaskGetOrderListListener, SOOrderListAdapter.SOOrderListAdapterListener {

	/**
	 * Keys under which newInstance stores its two strings and onCreate reads them back into
	 * mParam1 and mParam2.
	 */
	private static final String		ARG_PARAM1					= "param1";
	private static final String		ARG_PARAM2					= "param2";

	public static final String		TAG							= SelfOrderNewOrderFragment.class.getSimpleName();

	/**
	 * Assigned in onAttach; every dialog, task, preference read and broadcast registration below
	 * goes through it, so none of them may run before the fragment is attached.
	 */
	private Activity				mContext					= null;

	private String					mParam1;
	private String					mParam2;

	private View					mRootView					= null;
	private ListView				mListView					= null;
	private View					mTouchableRefresh			= null;
	private View					mTouchableConfirm			= null;

	/**
	 * Created only for a refresh the user starts, and dismissed when the list result arrives.
	 */
	private ProgressDialog			mProgressDialog				= null;

	private SOOrderListAdapter		mAdapter					= null;

	private DishManager				mDishManager				= null;

    /**
     * Set through setMainActivity; the success path of confirmOrder calls billing or viewMenuList
     * on it when bill printing is enabled.
     */
    SelfOrderNew selfOrderNew;
    public void setMainActivity(SelfOrderNew mainActivity) {
        this.selfOrderNew = mainActivity;
    }
	private OnFragmentInteractionListener	mListener			= null;

	/**
	 * Reloads the list quietly, without a progress dialog, whenever the order count changes
	 * elsewhere.
	 */
	private BroadcastReceiver		mRefreshReceiver			= new BroadcastReceiver() {
																	@Override
																	public void onReceive(Context context, Intent intent) {
																		if (intent.getAction().equals("com.peldetia.android.action.REFRESH_ORDER_COUNT")) {
																			// refresh order count
																			requestData(false);
																		}
																	}
																};

	@Override
	public void onStart() {
		super.onStart();
		// Registration is paired with onStop, so broadcasts sent while the fragment is stopped are
		// not received and the list is not reloaded until another refresh.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mRefreshReceiver, new IntentFilter("com.peldetia.android.action.REFRESH_ORDER_COUNT"));
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRefreshReceiver);
	}
	
	public static SelfOrderNewOrderFragment newInstance(String param1, String param2) {
		SelfOrderNewOrderFragment fragment = new SelfOrderNewOrderFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public SelfOrderNewOrderFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is cached on the fragment, so init and the first data request run once per
		// instance, and a recreated view keeps its adapter and its loaded rows.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_self_order_new_order, container, false);

			// the views below must use mRootView to find
			mTouchableRefresh = mRootView.findViewById(R.id.touchable_refresh);
			mTouchableConfirm = mRootView.findViewById(R.id.touchable_confirm);
			mListView = (ListView) mRootView.findViewById(R.id.list_view);

			// init must follow the findViewById calls because initBehavior dereferences both
			// buttons without null checks.
			init();
		}

		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	private void init() {
		// The adapter is created before requestData, so a fast result already has a target to
		// fill.
		mDishManager = DishManager.getInstance();

		initView();
		initBehavior();
		initComponent();

		requestData(false);
	}

	private void initView() {
		if (mTouchableRefresh != null) {
			// While the reset-order-list preference is set, the refresh button starts disabled.
			if (PrefManagerSO.getResetOrderList(mContext)) {
				mTouchableRefresh.setEnabled(false);
			} else {
				mTouchableRefresh.setEnabled(true);
			}
		}
	}

	private void initBehavior() {
		mTouchableRefresh.setOnClickListener(this);
		mTouchableConfirm.setOnClickListener(this);
	}

	private void initComponent() {
		mAdapter = new SOOrderListAdapter(mContext);
		mAdapter.addSOOrderListAdapterListener(this);

		mListView.setAdapter(mAdapter);
	}

	/**
	 * refreshFlag is true only for the refresh button; init and the broadcast pass false and load
	 * without a dialog.
	 */
	private void requestData(boolean refreshFlag) {
		if (refreshFlag) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			ActivityHelper.showDialog(mContext, mProgressDialog);
		}
		// A new task is built for every request, with this fragment as its listener, so results
		// arrive in onOrderListAlready.
		TaskGetOrderList mTaskGetOrderList = new TaskGetOrderList(mContext);
		mTaskGetOrderList.addTaskGetOrderListListener(this);
		mTaskGetOrderList.start();
	}

	private void confirmOrder(final boolean isPrint) {
		// isPrint is false only in final-confirm mode (see onClick), and the same flag also picks
		// the -1 or 0 argument passed to the checkout task.
		TaskHelper.execute(mContext, new AsyncTaskCheckOut(mContext, mDishManager, SelfOrderHelper.mOrder, isPrint, isPrint ? -1 : 0, new OnCompleteListener() {
			@Override
			public void notifySuccess() {
				// Keep the checked-out order before resetCurOrder replaces it; its table, label
				// and pax count are copied onto the new current order, which becomes the shared
				// order and is added to the existing-orders list.
				Order mCheckoutOrder = SelfOrderHelper.mOrder;
				mDishManager.resetCurOrder(true);

				SelfOrderHelper.mOrder = mDishManager.getCurOrder();
				SelfOrderHelper.mOrder.getTable().set(mCheckoutOrder.getTable());
				SelfOrderHelper.mOrder.setLabel(mCheckoutOrder.getLabel());
				SelfOrderHelper.mOrder.setNoPax(mCheckoutOrder.getNoPax());
				SelfOrderHelper.lExistingOrders.add(SelfOrderHelper.mOrder);

				// Only the final-confirm path raises the pending-confirmation notification for the
				// table.
				if (!isPrint) {
					mDishManager.getNoti().autoShowNotificationTable("Table " + mCheckoutOrder.getTable().getTableNo(), "Waiting Confirmation", "Table " + mCheckoutOrder.getTable().getTableNo() + " has made new orders and pending confirmation!");
					
				}

				// refresh order count
				SelfOrderHelper.refreshOrderCount(mContext);

				// With bill printing off, only a toast follows. With it on, auto-print is tried: a
				// failure goes to billing; a success goes to billing when preview is enabled,
				// otherwise to the menu list.
				if (!PrefManagerSO.getPrintBill(mContext)) {
					SelfOrderHelper.showToast(mContext, getString(R.string.msg_order_has_been_processed));
				} else {
					boolean isPreview = PrefManagerSO.getPreviewBill(mContext);
					AsyncTaskPrinter2 mAsyncTaskPrinter = new AsyncTaskPrinter2(mContext, mContext, null, isPreview, mCheckoutOrder, false, false);
					boolean isCanPrint = mAsyncTaskPrinter.autoPrint(mContext.getString(R.string.msg_printer_billing_not_setup));
					if (isCanPrint) {
						// The printing toast is skipped when isEmail(true) reports email delivery.
						if (!mAsyncTaskPrinter.isEmail(true)) {
							Toast.makeText(mContext, getString(R.string.self_order_bill_printing), Toast.LENGTH_LONG).show();
						}
						if(isPreview){
							selfOrderNew.billing(mCheckoutOrder);
						}else{
							selfOrderNew.viewMenuList();
						}

					} else {
						selfOrderNew.billing(mCheckoutOrder);
					}
				}
			}

			@Override
			public void notifyFailure() {
				// The shared order is left untouched on failure, so the customer can confirm
				// again.
				SelfOrderHelper.showToast(mContext, getString(R.string.msg_failed_checkout_order));
			}
		}), new Integer[] { 0 });
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.touchable_refresh: {
				requestData(true);
				break;
			}
			case R.id.touchable_confirm: {
				// remove carts which has no dish included
				if (SelfOrderHelper.mOrder != null) SelfOrderHelper.mOrder.removeEmptyOrder();

				// A missing order or zero new dishes stops here with a toast; the return leaves
				// the switch just as break would.
				if (SelfOrderHelper.mOrder == null || SelfOrderHelper.mOrder.getNewDishCount(true) <= 0 ) {
					SelfOrderHelper.showToast(mContext, getString(R.string.msg_no_new_order_to_be_processed));
					return;
				}

				// In final-confirm mode no dialog is shown and checkout runs with isPrint false.
				if(PrefManagerSO.getFinalConfirm(mContext))
				{
					confirmOrder(false);
					break;
				}

				// The yes/no dialog appears only when bill printing is off; with printing on,
				// checkout starts at once with isPrint true.
				if(!PrefManagerSO.getPrintBill(mContext))
				{
					// ask client
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
					mBuilder.setTitle(getString(R.string.title_confirm_order));
					mBuilder.setMessage(getString(R.string.msg_order_is_confirmed));
					mBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// checkout confirmed order
							confirmOrder(true);
						}
					});
					mBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// do nothing
						}
					});
					mBuilder.create().show();
				}
				else
				{
					confirmOrder(true);
				}
				break;
			}
		}
	}

	@Override
	public void onOrderListAlready(ArrayList<List<OrderDetail>> lDetails, ArrayList<OrderListItemData> lItemData) {
		// Dismissed for every result, including quiet loads where no dialog was shown for this
		// request.
		ActivityHelper.dismissDialog(mProgressDialog);

		// The confirm button is activated only when the first detail group is empty; a null or
		// empty list, or a null first group, leaves its state unchanged.
		if (lDetails != null && !lDetails.isEmpty()) {
			if (lDetails.get(0) != null) {
				if (lDetails.get(0).size() <= 0) {
					mTouchableConfirm.setActivated(true);
				} else {
					mTouchableConfirm.setActivated(false);
				}
			}
		}

		if (mAdapter != null) {
			mAdapter.setData(lDetails, lItemData);
		}
	}

	@Override
	public void onCancelOrderClick(OrderListItemData mData) {
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
