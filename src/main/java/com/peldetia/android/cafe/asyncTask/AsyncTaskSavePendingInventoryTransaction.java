/*
 * Saves one pending inventory transaction in the background and reports the outcome to a listener.
 * The constructor captures the inventory, the quantity, the comment and an ingredient flag.
 * doInBackground turns these, plus an optional existing transaction, into a list through
 * prepareInventoryTransaction and saveUsageAsTransaction. It then hands that list either to the
 * network Client or to the local transaction store, followed by a two-way sync. The message field
 * carries failure text from the worker thread to onPostExecute, which closes the dialog opened in
 * onPreExecute and calls notifySuccess or notifyFailure.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.util.ArrayList;
import java.util.List;

public class AsyncTaskSavePendingInventoryTransaction extends AsyncTask<InventoryTransaction, String, List<InventoryTransaction>> {
	
	final static String TAG = "Inventory Manager";
	private ProgressDialog dialog;
	
	Activity activity;
	DishManager manager;
	OnCompleteListenerWithValue listener;
	
	/**
	 * Failure text set by doInBackground on each path that leaves the result null, and read by
	 * onPostExecute for notifyFailure.
	 */
	String message;
	
	Inventory inventory;
	/**
	 * True makes a new transaction a PENDING_TRANSFER that carries the inventory's usages; false
	 * makes it PENDING_OTHER with no internal usages.
	 */
	boolean ingredient;
	/**
	 * Quantity written to the head transaction and also used as the multiplier for each child
	 * usage.
	 */
	double val;
	String comment;
	
	public AsyncTaskSavePendingInventoryTransaction(Activity activity, DishManager manager, OnCompleteListenerWithValue listener, Inventory inventory, boolean ingredient, double val, String comment) {
		this.activity = activity;
		this.manager = manager;
		this.listener = listener;
		
		this.inventory = inventory;
		this.ingredient = ingredient;
		this.val = val;
		this.comment = comment;
	}
	
	/**
	 * Returns a list whose first element is the head transaction and whose other elements are the
	 * derived OUT_PREPARE children. A null argument builds a fresh head from the captured
	 * inventory. A non-null argument is reused as is, keeping its type, reference, user and
	 * internal usages; only its usage and description are overwritten.
	 */
	List<InventoryTransaction> prepareInventoryTransaction(InventoryTransaction inventoryTransaction) throws Exception {
		InventoryTransaction newInventoryTransaction;
		
		if (inventoryTransaction == null) {
			newInventoryTransaction = new InventoryTransaction();
			
			newInventoryTransaction.setInventoryId(inventory.getId());
			
			newInventoryTransaction.setUsageTime(System.currentTimeMillis());
			newInventoryTransaction.setUser(PrefManager.getUser(activity));
			
			// A reference number of zero or below aborts preparation; doInBackground catches the
			// exception and reports its message.
			long refNo = manager.getNextOrderNo();
			if (refNo > 0) {
				newInventoryTransaction.setReference(Long.toString(refNo));
			}
			else {
				throw new Exception("Failed to get reference no");
			}
			
			if (ingredient) {
				List<Usage> list = inventory.getUsages(false);
				
				newInventoryTransaction.setType(InventoryTransaction.TYPE.PENDING_TRANSFER);
				newInventoryTransaction.setInternalUsages(list);
			}
			else {
				newInventoryTransaction.setType(InventoryTransaction.TYPE.PENDING_OTHER);
			}
		}
		else {
			newInventoryTransaction = inventoryTransaction;
		}
		
		newInventoryTransaction.setUsage(val);
		newInventoryTransaction.setDescription(comment);
		
		List<InventoryTransaction> list = new ArrayList<InventoryTransaction>();
		list.add(newInventoryTransaction);
		
		// The head's id is passed as the parent stock of every child, and 2 as each child's
		// status.
		return saveUsageAsTransaction(list, newInventoryTransaction.getInternalUsages(false), newInventoryTransaction.getUser(), InventoryTransaction.TYPE.PENDING_TRANSFER, 2, newInventoryTransaction.getId(), newInventoryTransaction.getReference(), newInventoryTransaction.getDescription(), val, newInventoryTransaction.getUsageTime());
	}
	
	/**
	 * Appends one OUT_PREPARE transaction for each usage of TYPE_INVENTORY, copying time,
	 * reference, description and user from the head and scaling the quantity. Other usage types,
	 * and a null usage list, add nothing. Example: a usage value of 0.25 with scale 4 gives a
	 * child usage of 1.0.
	 */
	private List<InventoryTransaction> saveUsageAsTransaction(List<InventoryTransaction> list, List<Usage> internalUsages, String user, int type, int status, long parentStock, String refId, String description, double scale, long usageTime) {

		if (internalUsages != null) {
			for (Usage internalUsage : internalUsages) {
				if (internalUsage.getType() == Usage.TYPE_INVENTORY) {
					
					InventoryTransaction inventoryTransaction = new InventoryTransaction();
					
					inventoryTransaction.setInventoryId(internalUsage.getId());
					inventoryTransaction.setUsage(internalUsage.getValue() * scale);
					
					inventoryTransaction.setUsageTime(usageTime);
					
					inventoryTransaction.setType(InventoryTransaction.TYPE.OUT_PREPARE);
					inventoryTransaction.setParentStock(parentStock);
					inventoryTransaction.setStatus(status);
					inventoryTransaction.setReference(refId);
					inventoryTransaction.setDescription(description);
					inventoryTransaction.setUser(user);
					inventoryTransaction.setDevice(PrefManager.getDevice());
					
					list.add(inventoryTransaction);
				}
			}
		}
		
		return list;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.progress_saving));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		dialog.setMessage(values[0]);
		
		super.onProgressUpdate(values);
	}
	
	@Override
	protected List<InventoryTransaction> doInBackground(InventoryTransaction... params) {
		List<InventoryTransaction> result = null;
		
		try {
			// Calling execute with no argument fails with the invalid-input message; passing a
			// single null argument is how a new transaction is requested.
			if (params.length > 0) {
				InventoryTransactionHelper dataSource = manager.getInventoryDataSource().getTransactionDataSource();
				
				InventoryTransaction inventoryTransaction = params[0];
				List<InventoryTransaction> listInventoryTransaction = null;
				
				try {
					listInventoryTransaction = prepareInventoryTransaction(inventoryTransaction);
				}
				catch (Exception e) {
					message = "Error! Encountered error when preparing the transaction:" + e.getMessage();
					return result;
				}
				
				if (listInventoryTransaction != null) {
					// In client mode the list is sent to the connected handler, and its returned
					// list becomes the result; a null or empty reply counts as failure.
					if(PrefManager.isClient()) {
						Client client = (Client)this.manager.getConnectionManager().getHandler();
						if (client != null) {
							result = client.updateInventoryTransaction(dataSource, listInventoryTransaction);
							if (result == null || result.isEmpty()) {
								result = null;
								message = "Error! Save Inventory Transaction has failed.";
								DishManager.eventWarning(TAG, message);
							}
						}
						else {
							message = "Error! Is not connected to Control Station.";
						}
					}
					else {
						// A failed local save only marks that item with modify -1 and keeps it in
						// the result list, so the listener still gets notifySuccess and must check
						// that flag per item.
						for (InventoryTransaction item : listInventoryTransaction) {
							if (!dataSource.save(item, false)) {
								item.setModify(-1);
							}
						}
						
						this.manager.TwoWaySync();
						
						result = listInventoryTransaction;
					}
				}
				else {
					message = "Error! Encountered unknown error when preparing the transaction.";
				}
			}
			else {
				message = "Error! Invalid Input.";
			}
		}
		catch (Exception e) {
			message = "Save Inventory Transaction has failed:" + e.getMessage();
			DishManager.eventWarning(TAG, message);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(List<InventoryTransaction> result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// Without a listener the outcome is dropped once the dialog closes.
		if (listener!=null) {
			if (result!=null) {
				listener.notifySuccess(result);
			}
			else {
				listener.notifyFailure(message);
			}
		}
	}
}
