/*
 * Shows one inventory item as an Android screen with two views: a summary of past stock, today's
 * in and out, and the balance with the item's transaction list, and a pending view with the item's
 * ingredient recipe and its pending transactions. onCreate reads the item from the launching
 * intent, and every onResume calls refresh, which binds the views once and runs LoadingAsyncTask
 * to fetch either an InventoryTransactionSummary or the pending list off the main thread. Dialogs
 * for adding, editing, stock-taking, preparing and deleting build InventoryTransaction objects and
 * hand them to async save tasks, whose callbacks show a toast and call refresh again. The fields
 * inventory, showDeal and transactionType are shared by all of these and decide what each refresh
 * shows and whether a dialog opens by itself after loading.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.IngredientItemAdapter;
import com.peldetia.android.cafe.adapter.InventoryTransactionAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSaveInventoryTransaction;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSavePendingInventoryTransaction;
import com.peldetia.android.cafe.data.EditStockQuantity;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryList;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own OnCompleteListenerWithValue, so async tasks and the shared edit dialog can
 * trigger refresh, and as the item click listener of the transaction list.
 */
public class BrowseInventoryItem extends Activity implements OnCompleteListenerWithValue, AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys read by load: ITEM_ID carries the item id as a long, VIEW_PENDING opens
	 * the pending view, NEW_TRANSACTION with TRANSACTION_IN opens an add dialog,
	 * TRANSACTION_STOCK_TAKE opens a stock take, and EXIT_UPON_EXIT closes the screen when that
	 * dialog ends.
	 */
	public static final String ITEM_ID = "item";
	public static final String VIEW_PENDING = "pending";
	public static final String NEW_TRANSACTION = "new_transaction";
	public static final String EXIT_UPON_EXIT = "exit_upon_exit";
	public static final String TRANSACTION_IN = "in";
	public static final String TRANSACTION_STOCK_TAKE = "stock_take";

	static final String TAG = "InventoryItemManager";

	DishManager manager = null;
	InventoryDataSource inventoryManager = null;
	Inventory inventory = null;
	/**
	 * Transactions whose id is a key here stay editable in createInventoryDialog even when the
	 * user's rights or the transaction type would otherwise make the dialog read only.
	 */
	Map<Long, InventoryTransaction> saveMap = new HashMap<Long, InventoryTransaction>();

	ToggleButton tbPending, tbDeal;
	LinearLayout layoutDeal, layoutPending;
	ListView lTransaction;
	InventoryTransactionAdapter adapter;
	ProgressBar progressBarBusy = null;
	/**
	 * Dialog to open after the next load: 0 none, 1 stock take, 2 add in, 3 add out, negated when
	 * the screen should close after that dialog; onPostExecute resets it to 0 so the request fires
	 * once.
	 */
	int transactionType = 0;
	/**
	 * Index chosen in the pending status dialog, kept in a field because the choice listener and
	 * the save listener are separate anonymous classes and cannot share a local.
	 */
	int select = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);

		setContentView(R.layout.browse_inventory_general);
		manager = DishManager.getInstance();
		// Without a DishManager instance nothing is loaded here; onResume then sees the null
		// manager and finishes with a restart message.
		if (manager != null) {
			manager.resumeCustomerDisplay(this);
			progressBarBusy = (ProgressBar) this
					.findViewById(R.id.progressBarBusy);
			inventoryManager = manager.getInventoryDataSource();
			// An intent without a positive id, or whose id matches no item, ends the activity
			// before it is shown.
			if (!load(getIntent())) {
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_stock, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_add:
			onClickAdd(null);
			return true;
		case R.id.action_stock_take:
			onClickStockTake(null);
			return true;
		case R.id.action_stock_edit:
			onClickEdit(null);
			return true;
		case R.id.action_stock_delete:
			onClickDelete(null);
			return true;
		case R.id.action_stock_search_from_menu:
			onClickSearchStock(null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the intent extras into inventory, showDeal and transactionType and returns true only
	 * when a positive id resolves to an item. Example: NEW_TRANSACTION true, TRANSACTION_IN false
	 * and EXIT_UPON_EXIT true give transactionType 3, then -3.
	 */
	private boolean load(Intent intent) {
		boolean success = false;
		if (intent != null) {
			long id = intent.getLongExtra(ITEM_ID, -1);
			// VIEW_PENDING is inverted, so an intent without it opens the summary view.
			showDeal = !intent.getBooleanExtra(VIEW_PENDING, false);
			boolean create = intent.getBooleanExtra(NEW_TRANSACTION, false);
			boolean exit = intent.getBooleanExtra(EXIT_UPON_EXIT, false);
			boolean stockTake = intent
					.getBooleanExtra(TRANSACTION_STOCK_TAKE, false);
			boolean in = intent.getBooleanExtra(TRANSACTION_IN, true);
			if (id > 0) {
				inventory = inventoryManager.get(id);
				if (inventory != null) {
					// Auto-open requests are taken only for the summary view; in the pending view
					// transactionType keeps its current value.
					if (showDeal) {
						setTitle(inventory.getNameWithUnit(true));
						// A stock take request wins over NEW_TRANSACTION when both are set.
						if (stockTake) {
							transactionType = 1;
						} else if (create) {
							transactionType = in ? 2 : 3;
						}
						if (exit) {
							transactionType = -transactionType;
						}
					} else {
						setTitle(inventory.getNameWithUnit(false));
					}
					success = true;
				}
			}
		}
		return success;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The result of load is ignored here, so an intent with a bad id leaves the previously
		// loaded item on screen.
		load(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent(TAG);
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (manager != null && !manager.isDestory()) {
			DishManager.eventActivity(getLocalClassName());
			manager.resumeCustomerDisplay(this);
			// refresh runs on every resume, so data changed on other screens is reloaded when the
			// user comes back.
			refresh();
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	/**
	 * Add a pending stock.
	 */
	public void onClickAddPending(View v) {
		// Opens the pending dialog in ingredient mode with no existing transaction.
		updatePending(null, true);
	}

	// addOther
	public void onClickAddOther(View v) {
		// Non-ingredient pending entries need inventory edit permission before the dialog opens.
		if (!manager.isUserEditInventory()) {
			showToast(this, getString(R.string.msg_add_stock_no_permission));
		} else {
			updatePending(null, false);
		}
	}

	/**
	 * Builds the pending-quantity dialog. Ingredient mode hides the unit label and the
	 * display-unit row so only a bare count is entered; the other mode shows both the base
	 * quantity and the display-unit quantity, kept in step by two text watchers. Saving passes the
	 * rounded quantity and the comment to prepareInventory.
	 */
	private void updatePending(final InventoryTransaction transaction,
			final boolean ingredient) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (ingredient) {
			builder.setTitle(R.string.title_pending_prepare);
		} else {
			builder.setTitle(R.string.title_pending_other);
		}
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_update_pending, null);
		builder.setView(dialogView);
		final EditText qty = (EditText) dialogView
				.findViewById(R.id.editTextAmount);
		final TextView unit = (TextView) dialogView
				.findViewById(R.id.textViewAmount);
		final EditText qtyDisplay = (EditText) dialogView
				.findViewById(R.id.editTextAmountDisplay);
		final TextView unitDisplay = (TextView) dialogView
				.findViewById(R.id.textViewAmountDisplay);
		final EditText comment = (EditText) dialogView
				.findViewById(R.id.editTextComment);
		LinearLayout displayLayout = (LinearLayout) dialogView
				.findViewById(R.id.displayLayout);

		displayLayout.setVisibility(TextUtils.isEmpty(inventory
				.getDisplayUnit()) ? View.GONE : View.VISIBLE);
		// An empty unit is shown as a blank label rather than passed through as is.
		unit.setText(TextUtils.isEmpty(inventory.getUnit()) ? "" : inventory
				.getUnit());
		unitDisplay.setText(TextUtils.isEmpty(inventory.getDisplayUnit()) ? ""
				: inventory.getDisplayUnit());
		if (ingredient) {
			displayLayout.setVisibility(View.GONE);
			unit.setVisibility(View.GONE);
		} else {
			displayLayout.setVisibility(View.VISIBLE);
			unit.setVisibility(View.VISIBLE);
		}
		// With an existing transaction its usage and description become hints, so a field left
		// empty keeps the old value on save.
		if (transaction != null) {
			qty.setHint(DishManager.formatQty(transaction.getUsage(),
					PrefManager.getInventoryDecimalPlaces()));
			// The display hint divides by the item's display ratio: with a ratio of 12 and usage
			// 24 the hint reads 2, formatted to the inventory decimal places.
			qtyDisplay.setHint(DishManager.formatQty(transaction.getUsage()
					/ inventory.getDisplayRatio(),
					PrefManager.getInventoryDecimalPlaces()));
			if (!TextUtils.isEmpty(transaction.getDescription())) {
				comment.setHint(transaction.getDescription());
			}
		} else if (!ingredient) {
			qty.setHint(inventory.getUnit());
			qtyDisplay.setHint(inventory.getDisplayUnit());
		}

		// Converts the base quantity to the display quantity as the user types. The other field's
		// watcher is removed around setText so the two watchers do not trigger each other in an
		// endless loop.
		amountTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edt) {
				String total = edt.toString();
				if (!TextUtils.isEmpty(total)) {
					try {
						double qtyInput = manager.parseDouble(total);
						// Zero is written as a formatted zero without dividing by the display
						// ratio.
						if (qtyInput == 0) {
							qtyDisplay.removeTextChangedListener(amountDisplayTextWatcher);
							qtyDisplay.setText(DishManager.formatQty(0,
									PrefManager.getInventoryDecimalPlaces()));
							qtyDisplay.addTextChangedListener(amountDisplayTextWatcher);
						} else {
							qtyDisplay.removeTextChangedListener(amountDisplayTextWatcher);
							qtyDisplay.setText(DishManager.formatQty(qtyInput
									/ inventory.getDisplayRatio(),
									PrefManager.getInventoryDecimalPlaces()));
							qtyDisplay.addTextChangedListener(amountDisplayTextWatcher);
						}
					} catch (Exception e) {
						qty.setError(getString(R.string.err_invalid_number_format)
								+ "!");
					}
				} else {
					qtyDisplay.removeTextChangedListener(amountDisplayTextWatcher);
					qtyDisplay.setText("");
					qtyDisplay.addTextChangedListener(amountDisplayTextWatcher);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		};
		// Mirror watcher: the display quantity times the display ratio fills the base field, e.g.
		// 2 with a ratio of 12 gives 24.
		amountDisplayTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edt) {
				String total = edt.toString();
				if (!TextUtils.isEmpty(total)) {
					try {
						double qtyDisplay = manager.parseDouble(total);
						if (qtyDisplay == 0) {
							qty.removeTextChangedListener(amountTextWatcher);
							qty.setText(DishManager.formatQty(0,
									PrefManager.getInventoryDecimalPlaces()));
							qty.addTextChangedListener(amountTextWatcher);
						} else {
							qty.removeTextChangedListener(amountTextWatcher);
							qty.setText(String.valueOf(DishManager.formatQty(
									qtyDisplay * inventory.getDisplayRatio(),
									PrefManager.getInventoryDecimalPlaces())));
							qty.addTextChangedListener(amountTextWatcher);
						}
					} catch (Exception e) {
						qtyDisplay.setError(getString(R.string.err_invalid_number_format)
								+ "!");
					}
				} else {
					qty.removeTextChangedListener(amountTextWatcher);
					qty.setText("");
					qty.addTextChangedListener(amountTextWatcher);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		};
		// The watchers are attached only after both exist, since each one's body refers to the
		// other's field.
		qty.addTextChangedListener(amountTextWatcher);
		qtyDisplay.addTextChangedListener(amountDisplayTextWatcher);

		builder.setCancelable(true);
		builder.setPositiveButton(R.string.button_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Empty input falls back to the existing transaction's usage, or to 0 for
						// a new entry, which the check below then rejects.
						String total = qty.getText().toString();
						double qtyValue = 0;
						if (transaction != null) {
							qtyValue = transaction.getUsage();
						}
						try {
							if (!TextUtils.isEmpty(total)) {
								if (manager != null) {
									qtyValue = DishManager.roundQty(
											manager.parseDouble(total),
											PrefManager
													.getInventoryDecimalPlaces());
								} else {
									qtyValue = DishManager.roundQty(
											Double.parseDouble(total),
											PrefManager
													.getInventoryDecimalPlaces());
								}
							}
						} catch (Exception e) {
							AlertUtils
									.showToast(
											BrowseInventoryItem.this,
											getString(R.string.msg_error_invalid_decimal_number));
							return;
						}

						// Zero and negative quantities are refused with a toast, and the dialog
						// closes without saving.
						if (qtyValue <= 0) {
							AlertUtils
									.showToast(
											BrowseInventoryItem.this,
											getString(R.string.msg_error_quantity_must_not_be_less_than_0));
						} else {
							prepareInventory(transaction, ingredient,
									qtyValue, comment.getText().toString());
						}
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		Dialog dialog = builder.create();
		if (dialog != null) {
			// Forces the soft keyboard open as soon as the dialog appears.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		}
	}

	/**
	 * Saves a pending entry through AsyncTaskSavePendingInventoryTransaction, giving it the item,
	 * the ingredient flag, the quantity and the comment, with pending as the single task argument
	 * (null for a new entry). The callback receives the list of transactions the task produced.
	 */
	void prepareInventory(InventoryTransaction pending,
			boolean recipeInventory, double qty, String comment) {
		TaskHelper
				.execute(
						getActivity(),
						new AsyncTaskSavePendingInventoryTransaction(
								this, manager,
								new OnCompleteListenerWithValue() {
									@Override
									public void notifySuccess(Object value) {

										StringBuilder msg = new StringBuilder();
										if (value != null) {
											@SuppressWarnings("unchecked")
											List<InventoryTransaction> transactions = (List<InventoryTransaction>) value;

											InventoryDataSource inventoryManager = manager
													.getInventoryDataSource();
											for (InventoryTransaction iTran : transactions) {
												Inventory inventory = inventoryManager
														.get(iTran
																.getInventoryId());
												if (inventory == null) {
													msg.append("Inventory not found:"
															+ iTran.getInventoryId()
															+ "\n");
												} else {
													// A returned transaction with id 0 or less counts as
													// not saved; a positive id means it was stored.
													if (iTran.getId() <= 0) {
														msg.append(inventory
																.getName()
																+ ": "
																+ getString(R.string.msg_error_add_update_transaction_has_failed)
																+ "\n");
														DishManager
																.eventError(
																		TAG,
																		"Add/Update Stock Transaction("
																				+ iTran.getId()
																				+ ") has failed!");
													} else {
														DishManager
																.eventInfo(
																		TAG,
																		"Stock transaction("
																				+ iTran.getId()
																				+ ") has been saved!");
														// The item's cache is cleared before the pending
														// list is read again, so the rebuilt rows reflect
														// the save.
														manager.inventoryClearCache(inventory);
														msg.append(inventory
																.getName()
																+ ": "
																+ getString(R.string.msg_transaction_has_been_saved)
																+ "\n");
														// refresh
														updatePendingList((manager
																.getInventoryDataSource()
																.getTransactionDataSource().getPending(inventory
																.getId())));
													}
												}
											}

										}
										if (!TextUtils
												.isEmpty(msg.toString())) {
											String result = msg.toString();
											// Every message line ends with a newline, so cutting
											// at the last one drops only the trailing break; two
											// results show as two lines with nothing after them.
											int i = result
													.lastIndexOf("\n");
											showToast(result.substring(0,
													i));
										} else {
											showToast(getString(R.string.msg_error_no_transaction_has_been_updated));
										}
										// Reloads whichever view is active once the save reports
										// back.
										refresh();
									}

									@Override
									public void notifyFailure(Object value) {
										if (value instanceof String) {
											showToast((String) value);
										}
										refresh();
									}
								}, inventory, recipeInventory, qty, comment),
						new InventoryTransaction[] { pending });

	}

	/**
	 * Appends one transaction per usage of type 0 to transactions and returns that same list. The
	 * quantity is the usage value multiplied by times, e.g. value 0.5 and times 4 give 2; every
	 * entry gets type 204, the code the out-recipes radio maps to, plus the given time, parent
	 * stock, status, reference, description and user, and this device. Usages of any other type
	 * are skipped.
	 */
	private static List<InventoryTransaction> saveUsageAsTransaction(
			List<InventoryTransaction> transactions, List<Usage> usage,
			String user, int type, int status, long parentStock,
			String ref, String description, double times, long dateTime) {
		for (Usage us : usage) {
			if (us.getType() == Usage.TYPE_INVENTORY) {
				InventoryTransaction iTran = new InventoryTransaction();
				iTran.setInventoryId(us.getId());
				iTran.setUsage(us.getValue() * times);
				iTran.setUsageTime(dateTime);
				iTran.setType(InventoryTransaction.TYPE.OUT_PREPARE);
				iTran.setParentStock(parentStock);
				iTran.setStatus(status);
				iTran.setReference(ref);
				iTran.setDescription(description);
				iTran.setUser(user);
				iTran.setDevice(PrefManager.getDevice());
				transactions.add(iTran);
			}
		}

		return transactions;
	}

	public void onClickIngredientItem(View v) {
		// Show Dialog
		if (PrefManager.isClient()) {
			showToast(this,
					getString(R.string.msg_only_available_on_controller));
			return;
		} else if (!manager.isUserEditInventory()) {
			showToast(this, getString(R.string.msg_add_stock_no_permission));
			return;
		}

		TextView qtyView = (TextView) v.findViewById(R.id.textViewQty);
		TextView name = (TextView) v.findViewById(R.id.textViewName);
		// The Usage comes from the quantity view's tag set by updateRecipes; a row without one is
		// only logged.
		if (qtyView != null && qtyView.getTag() instanceof Usage) {
			final Usage usage = (Usage) qtyView.getTag();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(name.getText().toString());
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(
					R.layout.dialog_update_ingredient, null);
			builder.setView(dialogView);
			TextView title = (TextView) dialogView
					.findViewById(R.id.textViewTitle);
			final EditText qty = (EditText) dialogView
					.findViewById(R.id.editTextAmount);

			title.setText(getString(R.string.title_edit_ingredient,
					inventory.getName()));
			// The current quantity text serves as the hint, so the field starts empty.
			qty.setHint(qtyView.getText().toString());

			builder.setCancelable(true);
			builder.setPositiveButton(R.string.button_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// An empty field closes the dialog with no change.
							if (TextUtils.isEmpty(qty.getText().toString())) {
								return;
							}
							String total = qty.getText().toString();
							double qtyValue = 0;
							try {
								if (!TextUtils.isEmpty(total)) {
									if (manager != null) {
										qtyValue = DishManager.roundQty(
												manager.parseDouble(total),
												PrefManager
														.getInventoryDecimalPlaces());
									} else {
										qtyValue = DishManager.roundQty(
												Double.parseDouble(total),
												PrefManager
														.getInventoryDecimalPlaces());
									}
								}
							} catch (Exception e) {
								AlertUtils
										.showToast(
												BrowseInventoryItem.this,
												getString(R.string.msg_error_invalid_decimal_number));
								return;
							}
							// Only the first usage with the same id is changed; entering 0 removes
							// it, the same as the Remove button.
							List<Usage> usages = inventory.getUsages(false);
							for (int i = 0; i < usages.size(); i++) {
								if (usages.get(i).getId() == usage.getId()) {
									if (qtyValue == 0) {
										usages.remove(i);
									} else {
										usages.get(i).setValue(qtyValue);
									}
									break;
								}
							}
							// The edited list is set on the item and the item is saved before the
							// recipe rows are redrawn from that same list.
							inventory.setUsages(usages);
							// save
							manager.getInventoryDataSource().save(
									getActivity(), inventory, false);
							updateRecipes(usages);
						}
					});
			builder.setNeutralButton(R.string.button_remove,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							List<Usage> usages = inventory.getUsages(false);
							for (int i = 0; i < usages.size(); i++) {
								if (usages.get(i).getId() == usage.getId()) {
									usages.remove(i);
									break;
								}
							}
							inventory.setUsages(usages);
							// save
							manager.getInventoryDataSource().save(
									getActivity(), inventory, false);
							updateRecipes(usages);
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			Dialog dialog = builder.create();
			if (dialog != null) {
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.show();
			}
		} else {
			Log.d(TAG, "onClickIngredientItem - Invalid Ingredient.");
		}
	}

	/**
	 * Lets the user confirm or undo a pending row. The row's total view carries its
	 * InventoryTransaction as its tag, set by updatePendingList.
	 */
	public void onClickPendingItem(View v) {
		// Show Dialog
		if (v != null) {
			TextView total = (TextView) v
					.findViewById(R.id.textViewPendingTotal);
			if (total != null) {
				if (total.getTag() instanceof InventoryTransaction) {
					final InventoryTransaction transaction = (InventoryTransaction) total
							.getTag();
					// Only transactions with type 1000 or above and status -100 or above may
					// change; all others get a refusal toast.
					if (transaction.getType() >= InventoryTransaction.TYPE.PENDING_TYPE
							&& transaction.getStatus() >= -100) {
						final ImageView image = (ImageView) v
								.findViewById(R.id.imageViewStatus);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(R.string.dialog_title_select_pending_status);
						// Reset so the dialog opens with the first choice, confirm, preselected.
						select = 0;
						String[] choice = new String[] {
								getString(R.string.text_confirmed),
								getString(R.string.button_undo_option) };
						builder.setSingleChoiceItems(choice, select,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										select = which;
									}
								});

						builder.setPositiveButton(R.string.button_save,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (select == 0) {
											// Confirming turns type 1101 into 103, the code the
											// in-recipes radio maps to, and any other pending type
											// into 102, the in-purchase code, and stamps the
											// current time.
											if (transaction.getType() == InventoryTransaction.TYPE.PENDING_TRANSFER) {
												transaction
														.setType(InventoryTransaction.TYPE.IN_PREPARE);
											} else {
												transaction
														.setType(InventoryTransaction.TYPE.IN_PURCHASE);
											}
											transaction
													.setUsageTime(System
															.currentTimeMillis());
											// The status image switches to the confirmed icon only
											// after the save succeeds, while the header total
											// below is updated straight away.
											saveInventoryTransaction(
													transaction,
													new OnCompleteListener() {
														@Override
														public void notifySuccess() {
															image.setBackgroundResource(R.drawable.inventory_pending_3);
														}

														@Override
														public void notifyFailure() {
														}
													}, false);
											// Looks up textViewPendingTotal at activity level; its
											// tag holds the Double sum written by
											// updatePendingList. The confirmed usage is
											// subtracted, e.g. 30 minus 10 shows 20, and the
											// result is divided by the display ratio when a
											// display unit is set.
											TextView total = (TextView) BrowseInventoryItem.this
													.findViewById(R.id.textViewPendingTotal);
											if (total.getTag() != null
													&& total.getTag() instanceof Double) {
												Double value = ((Double) total
														.getTag())
														- transaction
																.getUsage();
												if (!TextUtils
														.isEmpty(inventory
																.getDisplayUnit())) {
													total.setText(DishManager
															.formatQty(
																	value
																			/ inventory
																					.getDisplayRatio(),
																	PrefManager
																			.getInventoryDecimalPlaces()));
												} else {
													total.setText(DishManager
															.formatQty(
																	value,
																	PrefManager
																			.getInventoryDecimalPlaces()));
												}
											}

										} else {
											// Undo deletes the transaction together with its
											// children and, on success, marks the row as cancelled
											// and lowers the header total the same way.
											deleteInventoryAllTransaction(
													transaction,
													new OnCompleteListener() {
														@Override
														public void notifySuccess() {
															image.setBackgroundResource(R.drawable.inventory_pending_cancel);

															TextView total = (TextView) BrowseInventoryItem.this
																	.findViewById(R.id.textViewPendingTotal);
															if (total.getTag() != null
																	&& total.getTag() instanceof Double) {
																Double value = ((Double) total
																		.getTag())
																		- transaction
																				.getUsage();
																if (!TextUtils
																		.isEmpty(inventory
																				.getDisplayUnit())) {
																	total.setText(DishManager
																			.formatQty(
																					value
																							/ inventory
																									.getDisplayRatio(),
																					PrefManager
																							.getInventoryDecimalPlaces()));
																} else {
																	total.setText(DishManager
																			.formatQty(
																					value,
																					PrefManager
																							.getInventoryDecimalPlaces()));
																}
															}
														}

														@Override
														public void notifyFailure() {
														}
													});

										}
									}
								});
						builder.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
						Dialog dialog = builder.create();
						dialog.show();

					} else {
						// disallow change
						AlertUtils.showToast(this,
								R.string.msg_select_pending_status_not_allowed);
					}
				}
			}
		}
	}

	public void onClickAddIngredient(View v) {
		createAddIngredient();
	}

	/**
	 * Rebuilds the pending rows from scratch and sums their usage into the header total. Each
	 * row's total view is tagged with its transaction for onClickPendingItem, and the header is
	 * tagged with the sum as a Double so later confirm or undo steps can subtract from it.
	 */
	private void updatePendingList(List<InventoryTransaction> pendingList) {
		LinearLayout layoutPending = (LinearLayout) findViewById(R.id.layout_pending);
		layoutPending.removeAllViews();

		double totalPending = 0;
		for (InventoryTransaction pending : pendingList) {
			totalPending += pending.getUsage();
			View view = addView(R.layout.item_inventory_pending, layoutPending);
			TextView total = (TextView) view
					.findViewById(R.id.textViewPendingTotal);
			TextView title = (TextView) view
					.findViewById(R.id.textViewPendingTitle);
			TextView time = (TextView) view.findViewById(R.id.textViewTime);
			TextView comment = (TextView) view
					.findViewById(R.id.textViewComment);

			String pendingTitle = "";
			// Type 1102 rows get a green total and all others blue; both kinds of title name the
			// user, with the reference appended in brackets when one is set.
			if (pending.getType() == InventoryTransaction.TYPE.PENDING_OTHER) {
				total.setBackgroundColor(getResources().getColor(
						R.color.green_v2));
				pendingTitle = "by " + pending.getUser();
			} else {
				total.setBackgroundColor(getResources().getColor(R.color.blue_v2));
				pendingTitle = "by " + pending.getUser();
			}
			if (!TextUtils.isEmpty(pending.getReference())) {
				pendingTitle += " [" + pending.getReference() + "]";
			}
			title.setText(pendingTitle);
			// With a display unit the amount is shown in that unit, as the base usage divided by
			// the display ratio.
			if (!TextUtils.isEmpty(inventory.getDisplayUnit())) {
				total.setText(DishManager.formatQty(pending.getUsage()
						/ inventory.getDisplayRatio(),
						PrefManager.getInventoryDecimalPlaces()));
			} else {
				total.setText(DishManager.formatQty(pending.getUsage(),
						PrefManager.getInventoryDecimalPlaces()));
			}

			if (!TextUtils.isEmpty(pending.getDescription())) {
				comment.setText(pending.getDescription());
			} else {
				comment.setText("");
			}
			// The usage time is shown as a span relative to now, measured in minutes.
			time.setText(DateUtils.getRelativeTimeSpanString(
					pending.getUsageTime(), System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE));

			total.setTag(pending);
		}
		// update pending total
		TextView total = (TextView) findViewById(R.id.textViewPendingTotal);
		total.setTag(new Double(totalPending));
		if (!TextUtils.isEmpty(inventory.getDisplayUnit())) {
			total.setText(DishManager.formatQty(totalPending
					/ inventory.getDisplayRatio(),
					PrefManager.getInventoryDecimalPlaces()));
		} else {
			total.setText(DishManager.formatQty(totalPending,
					PrefManager.getInventoryDecimalPlaces()));
		}
	}

	/**
	 * Redraws the recipe list from usages, disabling and greying the prepare button when the list
	 * is null or empty. Each row shows the quantity, the ingredient's name and a low-stock marker
	 * when that ingredient's balance today is under its threshold. The marker is tagged with the
	 * ingredient for onClickStockLow, and the quantity view with the Usage for
	 * onClickIngredientItem.
	 */
	private void updateRecipes(List<Usage> usages) {
		LinearLayout recipes = (LinearLayout) findViewById(R.id.layout_recipes);
		recipes.removeAllViews();
		LinearLayout prepareButton = (LinearLayout) findViewById(R.id.button_prepare);
		TextView prepareText = (TextView) findViewById(R.id.textview_prepare);
		if (usages == null || usages.isEmpty()) {
			prepareButton.setEnabled(false);
			prepareText.setTextColor(getResources().getColor(
					R.color.light_grey_v2));
		} else {
			prepareButton.setEnabled(true);
			prepareText.setTextColor(getResources()
					.getColor(R.color.black_v2));
			// Sorted before the rows are inflated, so the displayed order follows Usage.sort.
			Usage.sort(usages);
			for (Usage usage : usages) {
				View view = addView(R.layout.item_inventory_ingredient,
						recipes);
				TextView qty = (TextView) view
						.findViewById(R.id.textViewQty);
				TextView name = (TextView) view
						.findViewById(R.id.textViewName);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.imageViewStatus);

				qty.setText(DishManager.formatQty(usage.getValue(),
						PrefManager.getInventoryDecimalPlaces()));
				if (usage.getType() == Usage.TYPE_INVENTORY) {
					Inventory invent = inventoryManager.get(usage
							.getId());
					if (invent != null) {
						name.setText(invent.getNameWithUnit(false));
						// show the low stock marker when the balance is below
						// the threshold, tagged with the inventory
						InventoryTransactionHelper iTransaction = inventoryManager
								.getTransactionDataSource();
						// The summary starts from today's opening time, the same base
						// LoadingAsyncTask uses for the item itself, so the two balances are
						// measured alike.
						long today = PrefManager
								.getOpeningTimeOfTheDay(this, true);
						InventoryTransactionSummary summary = new InventoryTransactionSummary(
								iTransaction, invent, today, 0);
						// A strict less-than: a balance equal to the threshold shows no marker.
						if (summary.getBalance(false, true) < invent
								.getQtyBelow(false)) {
							imageView.setVisibility(View.VISIBLE);
							imageView.setTag(invent);
						} else {
							imageView.setVisibility(View.GONE);
							imageView.setTag(null);
						}
					} else {
						name.setText("Invalid item with id "
								+ usage.getId());
					}
				} else {
					name.setText("Invalid ingredient with id "
							+ usage.getId());
				}
				qty.setTag(usage);
			}
		}
	}

	/**
	 * Shows the low-stock message only for a view tagged with an Inventory, as updateRecipes does
	 * for its markers.
	 */
	public void onClickStockLow(View v) {
		if (v != null && v.getTag() != null) {
			if (v.getTag() instanceof Inventory) {
				AlertUtils
						.showDialogMsg(
								this,
								R.string.dialog_title_stock_low,
								getString(
										R.string.dialog_msg_stock_low,
										((Inventory) v.getTag())
												.getName()));
			}
		}
	}

	/**
	 * Inflates without a parent, so layout params from the XML root are not applied, then appends
	 * the view to list and returns it for filling.
	 */
	private View addView(int viewId, LinearLayout list) {
		View child = getLayoutInflater().inflate(viewId, null);
		list.addView(child);
		return child;
	}

	/**
	 * Opens a searchable list of all stock items except this one, from which ingredients are
	 * picked with quantities. Saving replaces the item's usages with the adapter's list, saves the
	 * item and redraws the recipes. Returns null when the user is refused.
	 */
	private Dialog createAddIngredient() {
		// Show Dialog
		if (PrefManager.isClient()) {
			showToast(this,
					getString(R.string.msg_only_available_on_controller));
			return null;
		} else if (manager.getLogin() == null
				|| manager.getLogin().isAdmin()
				|| manager.getLogin().canAccessProgressInventory()
				|| manager.getLogin().canAccessCashierInventory()) {
		} else {
			showToast(this, getString(R.string.msg_add_stock_no_permission));
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_edit_ingredient,
				null);
		builder.setView(dialogView);
		ListView listView = (ListView) dialogView
				.findViewById(R.id.listViewIngredient);
		EditText search = (EditText) dialogView
				.findViewById(R.id.editTextSearch);

		final List<Usage> usages = inventory.getUsages(true);
		List<Inventory> inventories = manager.getInventoryDataSource()
				.listStock();
		// remove itself
		for (int i = 0; i < inventories.size(); i++) {
			if (inventories.get(i).getId() == inventory.getId()) {
				inventories.remove(i);
				break;
			}
		}
		final InventoryList cInventory = new InventoryList(inventories, usages);
		final IngredientItemAdapter adapter = new IngredientItemAdapter(this,
				cInventory, usages);
		listView.setAdapter(adapter);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edt) {
				String text = edt.toString();
				cInventory.search(text);
				// Each keystroke filters the shared InventoryList and invalidates the adapter so
				// the list redraws.
				adapter.notifyDataSetInvalidated();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		builder.setCancelable(true);
		builder.setPositiveButton(R.string.button_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						List<Usage> temp = adapter.getInventoryUsage();
						inventory.setUsages(temp);
						// save
						manager.getInventoryDataSource().save(getActivity(),
								inventory, false);
						updateRecipes(temp);
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		final Dialog dialog = builder.create();
		if (dialog != null) {
			// scheduled in a runnable to run on the next frame after this
			// dialog show
			listView.post(new Runnable() {
				@Override
				public void run() {
					dialog.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}
			});

			dialog.show();
		}
		return dialog;
	}

	/**
	 * Used by updatePending's two quantity fields and reassigned each time that dialog opens.
	 */
	TextWatcher amountTextWatcher;
	TextWatcher amountDisplayTextWatcher;
	TextWatcher balanceTextWatcher;
	TextWatcher displayBalanceTextWatcher;

	/**
	 * True for the summary view and false for the pending view; LoadingAsyncTask reads it to
	 * decide what to load.
	 */
	boolean showDeal = true;

	/**
	 * A null view forces the switch, which refresh uses on first bind; tapping the toggle that is
	 * already active only re-checks it, so it cannot be turned off.
	 */
	public void onClickViewDeal(View v) {
		if (v == null || !showDeal) {
			showDeal = true;
			tbDeal.setChecked(true);
			tbPending.setChecked(false);
			layoutPending.setVisibility(View.GONE);
			layoutDeal.setVisibility(View.VISIBLE);
			setTitle(inventory.getNameWithUnit(true));
			refresh();
		} else {
			tbDeal.setChecked(true);
		}
	}

	public void onClickViewPending(View v) {
		if (v == null || showDeal) {
			showDeal = false;

			tbDeal.setChecked(false);
			tbPending.setChecked(true);
			layoutPending.setVisibility(View.VISIBLE);
			layoutDeal.setVisibility(View.GONE);
			setTitle(inventory.getNameWithUnit(true));
			refresh();
		} else {
			tbPending.setChecked(true);
		}
	}

	TextView tvPast = null;
	TextView tvIn = null;
	TextView tvOut = null;
	TextView tvBalance = null;
	TextView tvWarning = null;

	/**
	 * On the first call this binds all views, adds the header row and the adapter to the list, and
	 * applies the current view through onClickViewDeal or onClickViewPending; every call then
	 * starts LoadingAsyncTask when an item is loaded.
	 */
	private void refresh() {
		// tvPast doubles as the bound flag; it is set before the toggle call, so the nested
		// refresh that call makes skips this block.
		if (tvPast == null) {
			tvPast = (TextView) this.findViewById(R.id.textViewPast);
			tvIn = (TextView) this.findViewById(R.id.textViewIn);
			tvOut = (TextView) this.findViewById(R.id.textViewOut);
			tvBalance = (TextView) this.findViewById(R.id.textViewBalance);
			tvWarning = (TextView) this.findViewById(R.id.textViewWarning);
			lTransaction = (ListView) this
					.findViewById(R.id.listViewInventoryDetail);
			tbPending = (ToggleButton) this
					.findViewById(R.id.toggleViewPending);
			tbDeal = (ToggleButton) this.findViewById(R.id.toggleViewDeal);
			layoutDeal = (LinearLayout) this.findViewById(R.id.layoutDeal);
			layoutPending = (LinearLayout) this
					.findViewById(R.id.layoutProgress);
			ViewGroup header = (ViewGroup) getLayoutInflater().inflate(
					R.layout.item_inventory_add, lTransaction, false);
			// The header row is selectable, so tapping it reaches onItemClick without a
			// transaction tag and opens the add dialog.
			lTransaction.addHeaderView(header, null, true);

			// The adapter is created once with the manager and the item; later loads only
			// invalidate it.
			adapter = new InventoryTransactionAdapter(this, manager, inventory);
			lTransaction.setAdapter(adapter);
			lTransaction.setOnItemClickListener(this);

			setTitle(inventory.getNameWithUnit(true));
			if (showDeal) {
				onClickViewDeal(null);
			} else {
				onClickViewPending(null);
			}
		}
		if (inventory != null) {
			TaskHelper.execute(getActivity(), new LoadingAsyncTask(), 0);
		}
	}

	/**
	 * Shows the busy bar, loads data in the background, then fills the screen on the main thread
	 * and carries out any pending auto-open request.
	 */
	class LoadingAsyncTask extends AsyncTask<Integer, Integer, Object> {

		int count = 0;

		@Override
		protected void onPreExecute() {
			progressBarBusy.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				InventoryTransactionHelper iTransaction = inventoryManager
						.getTransactionDataSource();
				// Summary mode builds an InventoryTransactionSummary from today's opening time;
				// pending mode returns the item's pending transactions as a list.
				if (showDeal) {
					long today = PrefManager.getOpeningTimeOfTheDay(
							BrowseInventoryItem.this,
							true);
					InventoryTransactionSummary summary = new InventoryTransactionSummary(
							iTransaction, inventory, today, 0);
					return summary;
				} else {
					return iTransaction.getPending(inventory.getId());
				}
			} catch (Exception e) {
			}
			// Any exception yields null, which leaves the screen as it was apart from hiding the
			// busy bar.
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Object value) {
			if (value != null) {

				if (value instanceof InventoryTransactionSummary) {
					InventoryTransactionSummary summary = (InventoryTransactionSummary) value;
					// set total
					inventory.setTag(value);
					tvPast.setText(inventory.getDualDisplay(
							summary.getPastBalance(false), 1));
					tvIn.setText(inventory.getDualDisplay(
							summary.getTodayIn(false, true), 1));
					tvOut.setText(inventory.getDualDisplay(
							summary.getTodayOut(false, true), 1));
					tvBalance.setText(inventory.getDualDisplay(
							summary.getBalance(false, true), 1));
					setTitle(inventory.getNameWithUnit(true));

					// show below quantity
					if (inventory.getQtyBelow(false) >= 0) {
						// E.g. a balance of 3 under a threshold of 5 colours the balance and shows
						// the warning; a balance of 5 does not.
						if (summary.getBalance(false, true) < inventory
								.getQtyBelow(false)) {
							tvBalance
									.setBackgroundResource(R.color.inventory_balance_warning_bg);
							tvWarning.setVisibility(View.VISIBLE);
							tvWarning
									.setText(getString(
											R.string.text_warning_below,
											inventory
													.getDualDisplay(
															inventory
																	.getQtyBelow(false),
															3)));
						} else {
							tvBalance
									.setBackgroundResource(R.color.inventory_balance_bg);
							tvWarning.setVisibility(View.GONE);
						}
					} else {
						tvWarning.setVisibility(View.GONE);
					}

					adapter.notifyDataSetInvalidated();

				} else if (value instanceof List<?>) {
					// Pending mode redraws both the recipe list and the pending rows.
					updateRecipes(inventory.getUsages(true));
					updatePendingList((List<InventoryTransaction>) value);
				}
				
				// Decodes transactionType once: a negative value means the screen closes after the
				// dialog, e.g. -2 opens the add-in dialog with closeUponExit true. It is reached
				// only when loading returned data.
				if (transactionType != 0) {
					boolean close = false;
					if (transactionType < 0) {
						transactionType = -transactionType;
						close = true;
					}
					switch (transactionType) {
					case 1: {
						// stock take
						stockTake(inventory, close);
						break;
					}
					case 2: {
						// in
						createInventoryDialog(null, close, true);
						break;
					}
					case 3: {
						createInventoryDialog(null, close, false);
						break;
					}
					}
					transactionType = 0;
				}
			}
			// The busy bar is hidden even when loading returned null.
			progressBarBusy.setVisibility(View.GONE);
			super.onPostExecute(value);
		}

	}

	/**
	 * Deletes the whole item after confirmation and closes the screen. Client devices are refused;
	 * with no login or as admin it is allowed, and any other login needs progress access.
	 */
	public void onClickDelete(View v) {

		// Show Dialog
		if (PrefManager.isClient()) {
			showToast(this,
					getString(R.string.msg_only_available_on_controller));
			return;
		}
		boolean canEdit = true;
		if (manager.getLogin() == null || manager.getLogin().isAdmin()) {

		} else {
			canEdit = false;
		}
		// canEdit is false only with a non-null login, so getLogin here is not null.
		if (!canEdit && !manager.getLogin().canAccessProgress()) {
			showToast(getString(R.string.msg_edit_stock_no_permission));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_delete_stock));
		builder.setMessage(getString(R.string.msg_delete_stock,
				inventory.getName()));
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Delete from database
						InventoryDataSource mInventoryManager = manager
								.getInventoryDataSource();
						if (inventory != null && mInventoryManager != null) {
							if (inventory.getName() != null) {
								BrowseInventoryItem.showToast(
										BrowseInventoryItem.this, inventory
												.getName()
												+ " "
												+ getString(R.string.msg_has_been_deleted));
							}
							mInventoryManager.delete(inventory);
							BrowseInventoryItem.this
									.finish(); // Exit Activity
						}
					}
				});
		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}

	public void onClickSearchStock(View v) {
		// Only admins may jump to the dish browser, which opens with this item's name as the
		// search.
		if (manager.getLogin() != null && manager.getLogin().isAdmin()) {
			Intent intent = new Intent(this, BrowseEditDish.class);
			intent.putExtra(Intent.ACTION_SEARCH, inventory.getName());
			this.startActivity(intent);
			return;
		}
		showToast(getString(R.string.msg_access_menu_no_permission));
	}

	public void onClickStockTake(View v) {
		stockTake(inventory, false);
	}

	public void onClickEdit(View v) {
		// Passes this activity, an OnCompleteListenerWithValue whose two callbacks both call
		// refresh.
		BrowseInventory.createInventoryDialog(this, manager, inventory,
				BrowseInventoryItem.this, null);
	}

	public void onClickAdd(View v) {
		createInventoryDialog(null, false, true);
	}

	void showToast(String msg) {
		Toast.makeText(BrowseInventoryItem.this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Static form for callers that hold only an Activity.
	 */
	static void showToast(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Widgets of the most recent createInventoryDialog, kept in fields so its listeners can read
	 * them and replaced each time a new dialog opens.
	 */
	private EditText price;
	private EditStockQuantity quantity;
	private Switch in_out;
	private DatePicker date;
	private TimePicker time;
	private EditText comment;
	private EditText ref;
	private RadioGroup groupOut;
	private RadioGroup groupIn;

	/**
	 * Shows the add or edit dialog for a transaction of this item and returns it, or null when
	 * refused. A null existingEdit means a new transaction, with isIn choosing an in-purchase
	 * (102) or out-sales (201) preset; closeUponExit finishes the screen after save or cancel.
	 */
	public Dialog createInventoryDialog(
			final InventoryTransaction existingEdit, final boolean closeUponExit, boolean isIn) {
		if (!manager.isUserEditInventory()) {
			showToast(this, getString(R.string.msg_add_stock_no_permission));
			return null;
		}
		boolean canEdit = true;
		// Logged-in users who are not admin and lack both progress and cashier access may add
		// transactions but not edit existing ones.
		if (manager.getLogin() != null
				&& !manager.getLogin().isAdmin()
				&& !manager.getLogin().canAccessProgress()
				&& !manager.getLogin().canAccessCashier()) {
			canEdit = false;
		}

		if (!canEdit) {
			if (existingEdit != null) {
				showToast(getString(R.string.msg_edit_stock_no_permission));
				return null;
			}
		}

		boolean editable = true;
		// sales and summary transactions are read only
		if (existingEdit != null) {
			// sale transaction
			switch (existingEdit.getType()) {
			case InventoryTransaction.TYPE.OUT_SALES:
				editable = false;
				break;
			}
			if (existingEdit.isSummary()) {
				editable = false;
			}
		}

		// A read-only case becomes editable again only for an existing transaction whose id is in
		// saveMap; otherwise a refused user or a fixed type keeps the dialog read only.
		if (!canEdit || !editable) {
			if (existingEdit == null || !saveMap.containsKey(existingEdit.getId())) {
				editable = false;
			} else {
				editable = true;
			}
		}
		// Show Dialog

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(
				R.layout.dialog_edit_inventory_item, null);
		builder.setView(dialogView);
		builder.setCancelable(false);
		in_out = (Switch) dialogView.findViewById(R.id.switchTransaction);
		date = (DatePicker) dialogView.findViewById(R.id.datePicker);
		time = (TimePicker) dialogView.findViewById(R.id.timePicker);
		ref = (EditText) dialogView.findViewById(R.id.editTextRef);
		comment = (EditText) dialogView.findViewById(R.id.editTextComment);
		groupOut = (RadioGroup) dialogView.findViewById(R.id.radioGroupOut);
		groupIn = (RadioGroup) dialogView.findViewById(R.id.radioGroupIn);

		in_out.setEnabled(editable);
		// Date and time can change only when the preference allows it; setDateTime below may still
		// disable them for times outside its window.
		if (PrefManager.canEditInventoryTransactionDateTime(BrowseInventoryItem.this)) {
			date.setEnabled(editable);
			time.setEnabled(editable);
		} else {
			date.setEnabled(false);
			time.setEnabled(false);
		}
		ref.setEnabled(editable);
		comment.setEnabled(editable);
		groupOut.setEnabled(editable);
		groupIn.setEnabled(editable);

		// EditStockQuantity handles the quantity inputs and follows the same editable flag.
		quantity = new EditStockQuantity(this, manager, dialogView, editable,
				inventory);
		price = (EditText) dialogView.findViewById(R.id.editTextPrice);
		if (inventory.getShowPrice()) {
			dialogView.findViewById(R.id.layoutPrice).setVisibility(
					View.VISIBLE);
			price.setEnabled(editable);
			price.setHint(PrefManager.getCurrencySymbol(this, "$"));
		} else {
			dialogView.findViewById(R.id.layoutPrice).setVisibility(View.GONE);
		}

		for (int i = 0; i < groupOut.getChildCount(); i++) {
			((RadioButton) groupOut.getChildAt(i)).setEnabled(editable);
		}
		for (int i = 0; i < groupIn.getChildCount(); i++) {
			((RadioButton) groupIn.getChildAt(i)).setEnabled(editable);
		}
		// Flipping the switch swaps which radio group is visible;
		// setDialogInventoryTransactionGroup sets the starting state.
		in_out.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    groupIn.setVisibility(RadioGroup.VISIBLE);
                    groupOut.setVisibility(RadioGroup.GONE);
                } else {
                    groupOut.setVisibility(RadioGroup.VISIBLE);
                    groupIn.setVisibility(RadioGroup.GONE);
                }
            }
        });

		if (existingEdit == null) {
			builder.setTitle(inventory.getName() + " - "
					+ getString(R.string.button_add_new_stock_transaction));
			if (isIn) {
				setDialogInventoryTransactionGroup(dialogView, InventoryTransaction.TYPE.IN_PURCHASE);
			} else {
				setDialogInventoryTransactionGroup(dialogView, InventoryTransaction.TYPE.OUT_SALES);
			}
			
			setDateTime(date, time, System.currentTimeMillis());
			quantity.setTotal(0);
		} else {
			StringBuilder title = new StringBuilder();
			if (existingEdit.isSummary()) {
				// A summary row of type -1 gets no dialog, and the method returns null.
				if(existingEdit.getType() == InventoryTransaction.TYPE.LAST_PAST_BALANCE) {
					return null;
				}
				title.append(getString(R.string.button_stock_take));
				// Stock-take summaries edit the counted actual stock, other rows their usage.
				quantity.setTotal(existingEdit.getStock_ActualStock());
			} else {
				title.append(getString(R.string.title_existing_transaction));
				quantity.setTotal(existingEdit.getUsage());
			}
			
			if (!editable) {
				title.append(" (" + getString(R.string.text_read_only) + ")");
			}
			builder.setTitle(title.toString());

			setDialogInventoryTransactionGroup(dialogView,
					existingEdit.getType());
			ref.setText(existingEdit.getReference());
			comment.setText(existingEdit.getDescription());
			setDateTime(date, time, existingEdit.getUsageTime());
			// A zero total price leaves the price field empty.
			if (existingEdit.getTotalOrderPriceVal() != 0) {
				price.setText(manager.formatPrice(
						existingEdit.getTotalOrderPriceVal(), false));
			}
			// Delete is offered to anyone who can edit, or for a transaction made editable, and
			// asks again before deleting.
			if (canEdit || editable) {
				//can delete
				builder.setNeutralButton(R.string.button_del,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										BrowseInventoryItem.this);
								builder.setTitle(getString(R.string.dialog_title_checkout_exit_confirmation));
								builder.setMessage(getString(R.string.msg_delete_the_transaction_confirmation));
								builder.setCancelable(true);
								builder.setNegativeButton(R.string.button_no,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});
								builder.setPositiveButton(R.string.button_yes,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteInventoryTransaction(existingEdit);
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
			}
		}

		if (editable) {
			builder.setPositiveButton(R.string.button_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A zero quantity is refused, and the dialog closes without saving.
							double total = quantity.getTotal();
							if (total == 0) {
								showToast(getString(R.string.msg_error_quantity_must_not_be_0));
								return;
							}
							double priceValue = 0.0;
							String priceInput = price.getText().toString();
							if (!TextUtils.isEmpty(priceInput)) {
								try {
									priceValue = manager.parseDouble(priceInput);
								} catch (Exception e) {
									showToast(getString(R.string.msg_error_invalid_price_number));
									return;
								}
							}
							// An existing transaction is changed in place and saved again; only a
							// new one gets the item id set.
							InventoryTransaction newTran = existingEdit;
							if (newTran == null) {
								newTran = new InventoryTransaction();
								newTran.setInventoryId(inventory.getId());
							}
							newTran.setTotalPriceVal(priceValue);
							newTran.setUsage(total);
							newTran.setUsageTime(getDateTime(date, time));
							newTran.setReference(ref.getText().toString());
							newTran.setDescription(comment.getText()
									.toString());
							newTran.setUser(PrefManager.getUser(BrowseInventoryItem.this));
							int type = 0;
							// The switch picks the in or out group and the checked radio gives the
							// type code; when no button is checked the default applies, 100 for in
							// and 200 for out.
							if(in_out.isChecked()) {
								switch (groupIn
										.getCheckedRadioButtonId()) {
								case R.id.radioInNotDefined:
								default:
									type = InventoryTransaction.TYPE.IN_NONE;
									break;
								case R.id.radioInTransfer:
									type = InventoryTransaction.TYPE.IN_TRANSFER;
									break;
								case R.id.radioInPurchase:
									type = InventoryTransaction.TYPE.IN_PURCHASE;
									break;
								case R.id.radioInRecipes:
									type = InventoryTransaction.TYPE.IN_PREPARE;
									break;
								case R.id.radioInReturn:
									type = InventoryTransaction.TYPE.IN_RETURN;
									break;
								case R.id.radioInCancel:
									type = InventoryTransaction.TYPE.IN_CANCEL;
									break;
								}
								
							} else {
								switch (groupOut
										.getCheckedRadioButtonId()) {
								case R.id.radioOutNotDefined:
								default:
									type = InventoryTransaction.TYPE.OUT_NONE;
									break;
								case R.id.radioOutSales:
									type = InventoryTransaction.TYPE.OUT_SALES;
									break;
								case R.id.radioOutVoid:
									type = InventoryTransaction.TYPE.OUT_VOID;
									break;
								case R.id.radioOutTransfer:
									type = InventoryTransaction.TYPE.OUT_TRANSFER;
									break;
								case R.id.radioOutRecipes:
									type = InventoryTransaction.TYPE.OUT_PREPARE;
									break;
								case R.id.radioOutSpillage:
									type = InventoryTransaction.TYPE.OUT_SPILLAGE;
									break;
								}
							}
							newTran.setType(type);

							// save to manager
							saveInventoryTransaction(newTran, null, closeUponExit);
						}
					});

		}
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(dialog != null) {
							dialog.dismiss();
						}
						// Cancel closes the whole screen when the dialog was opened with
						// closeUponExit, which the shown code sets only for auto-open requests
						// with EXIT_UPON_EXIT.
						if(closeUponExit) {
							finish();
						}
					}
				});

		Dialog dialog = builder.create();
		if (dialog != null) {
			dialog.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
									| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.show();
		}
		return dialog;

	}

	/**
	 * Presets the direction switch and the radio groups for a type code. Codes under 100, such as
	 * the 1 and 2 written by stockTake, hide the switch and both groups; 100 to 105 check an in
	 * radio and 200 to 205 an out radio. Codes of 100 or more are expected to be one of those
	 * twelve.
	 */
	public static void setDialogInventoryTransactionGroup(View dialogView,
			int type) {
		RadioButton check = null;
		boolean isIn = false;
		Switch in_out = (Switch) dialogView
				.findViewById(R.id.switchTransaction);
		if (type < InventoryTransaction.TYPE.IN_NONE) {
			dialogView.findViewById(R.id.radioGroupIn).setVisibility(View.GONE);
			dialogView.findViewById(R.id.radioGroupOut).setVisibility(
					View.GONE);
			in_out.setVisibility(View.GONE);
		} else {

			switch (type) {
			case InventoryTransaction.TYPE.OUT_NONE: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioOutNotDefined);
				break;
			}
			case InventoryTransaction.TYPE.OUT_SALES: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioOutSales);
				break;
			}
			case InventoryTransaction.TYPE.OUT_VOID: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioOutVoid);
				break;
			}
			case InventoryTransaction.TYPE.OUT_TRANSFER: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioOutTransfer);
				break;
			}
			case InventoryTransaction.TYPE.OUT_PREPARE: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioOutRecipes);
				break;
			}
			case InventoryTransaction.TYPE.OUT_SPILLAGE: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioOutSpillage);
				break;
			}
			case InventoryTransaction.TYPE.IN_TRANSFER: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioInTransfer);
				isIn = true;
				break;
			}
			case InventoryTransaction.TYPE.IN_PURCHASE: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioInPurchase);
				isIn = true;
				break;
			}
			case InventoryTransaction.TYPE.IN_PREPARE: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioInRecipes);
				isIn = true;
				break;
			}
			case InventoryTransaction.TYPE.IN_NONE: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioInNotDefined);
				isIn = true;
				break;
			}
			case InventoryTransaction.TYPE.IN_CANCEL: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioInCancel);
				isIn = true;
				break;
			}
			case InventoryTransaction.TYPE.IN_RETURN: {
				check = (RadioButton) dialogView
						.findViewById(R.id.radioInReturn);
				isIn = true;
				break;
			}
			}

			if (isIn) {
				in_out.setChecked(true);
				dialogView.findViewById(R.id.radioGroupIn)
						.setVisibility(View.VISIBLE);
				dialogView.findViewById(R.id.radioGroupOut).setVisibility(
						View.GONE);
			} else {
				in_out.setChecked(false);
				dialogView.findViewById(R.id.radioGroupOut).setVisibility(
						View.VISIBLE);
				dialogView.findViewById(R.id.radioGroupIn).setVisibility(
						View.GONE);
			}
			check.setChecked(true);
			in_out.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Combines the two pickers into epoch milliseconds in the default time zone; Calendar.set
	 * leaves seconds and milliseconds at the values of the current time.
	 */
	public static long getDateTime(DatePicker date, TimePicker time) {
		int day = date.getDayOfMonth();
		int month = date.getMonth();
		int year = date.getYear();
		int hour = time.getCurrentHour();
		int min = time.getCurrentMinute();
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, min);
		return calendar.getTimeInMillis();
	}

	/**
	 * Shows datetime on both pickers, then limits the date picker to the window from 31 days
	 * before now to 12 hours after it.
	 */
	public static void setDateTime(DatePicker date, TimePicker time,
			long datetime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(datetime);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		
		date.updateDate(year, month, day);
		time.setCurrentHour(hour);
		time.setCurrentMinute(min);

		long now = System.currentTimeMillis();
		// 12 * 3600 * 1000 ms is 12 hours (43,200,000 ms); the long literal keeps the 31-day
		// product, 2,678,400,000 ms, from overflowing int.
		long maxTime = now + 12 * 3600 * 1000l;
		long minTime = now - 31 * 24 * 3600 * 1000l;
		// A time outside the window disables both pickers instead of setting the limits, which
		// could move the shown date; e.g. a transaction 40 days old keeps its date but cannot be
		// changed. This runs after createInventoryDialog enables the pickers, so the disabling
		// wins.
		if (datetime > maxTime || datetime < minTime) {
			date.setEnabled(false);
			time.setEnabled(false);
		} else {
			date.setMaxDate(maxTime);
			date.setMinDate(minTime);
		}
	}

	/**
	 * Rows tagged with an InventoryTransaction open it for editing; anything else, such as the
	 * header row, opens a new in transaction.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object tag = view.getTag();
		if (tag != null && (tag instanceof InventoryTransaction)) {
			// show dialog
			createInventoryDialog((InventoryTransaction) tag, false, true);
		} else {
			onClickAdd(null);
		}
	}

	/**
	 * Callback for tasks and dialogs given this activity as listener; success and failure both
	 * reload the screen.
	 */
	@Override
	public void notifySuccess(Object value) {
		refresh();
	}

	@Override
	public void notifyFailure(Object value) {
		refresh();
	}

	/**
	 * Counts the item and records the difference from the current balance as one transaction, with
	 * the counted figure stored as actual stock. The current balance comes from the summary
	 * LoadingAsyncTask left in the item's tag, or 0 when none is there yet.
	 */
	public void stockTake(final Inventory inventory, final boolean closeUponSave) {
		if (!manager.isUserEditInventory()) {
			showToast(this, getString(R.string.msg_add_stock_no_permission));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_stock_take,
				inventory.getName()));

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_stock_take, null);
		builder.setView(dialogView);

		final EditText comment = (EditText) dialogView
				.findViewById(R.id.editTextComment);
		final TextView existingBalance = (TextView) dialogView
				.findViewById(R.id.textViewExistingBalance);
		final EditStockQuantity quantity = new EditStockQuantity(this,
				manager, dialogView, true, inventory);

		double total = 0;
		if (inventory.getTag() != null
				&& (inventory.getTag() instanceof InventoryTransactionSummary)) {
			total = ((InventoryTransactionSummary) inventory.getTag())
					.getBalance(false, true);
		}

		existingBalance.setText(inventory.getDualDisplay(total, 3));
		// The balance is kept as a Double tag so both button handlers read the same value.
		existingBalance.setTag(total);
		// a negative balance starts the count at 0
		quantity.setTotal(total < 0 ? 0 : total);
		builder.setCancelable(false);
		// Clear stock records an actual stock of 0: a balance of 5 gives usage 5 with type 2, and
		// a balance of -3 gives usage 3 with type 1.
		builder.setNeutralButton(R.string.button_clear_stock,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						double existingBalance2 = (Double) existingBalance
								.getTag();
						InventoryTransaction newTran = new InventoryTransaction();
						newTran.setInventoryId(inventory.getId());
						newTran.setUsageTime(System.currentTimeMillis());
						newTran.setDescription(comment.getText().toString());
						newTran.setUser(PrefManager.getUser(BrowseInventoryItem.this));

						newTran.setStock_ActualStock(0);
						if (existingBalance2 > 0) {
							newTran.setUsage(existingBalance2 - 0);
							newTran.setType(InventoryTransaction.TYPE.SUMMARY_OUT);
						} else {
							newTran.setUsage(0 - existingBalance2);
							newTran.setType(InventoryTransaction.TYPE.SUMMARY_IN);
						}
						saveInventoryTransaction(newTran, null, closeUponSave);
					}
				});
		builder.setPositiveButton(R.string.button_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						double total = quantity.getTotal();
						double existingBalance2 = (Double) existingBalance
								.getTag();
						InventoryTransaction newTran = new InventoryTransaction();
						newTran.setInventoryId(inventory.getId());
						newTran.setUsageTime(System.currentTimeMillis());
						newTran.setDescription(comment.getText().toString());
						newTran.setUser(PrefManager.getUser(BrowseInventoryItem.this));

						newTran.setStock_ActualStock(total);
						// Type 2 when the count is below the balance and type 1 otherwise, with
						// the usage always the non-negative gap: balance 10 and count 7 give usage
						// 3 with type 2, count 12 gives usage 2 with type 1, and an equal count
						// gives usage 0 with type 1.
						if (existingBalance2 > total) {
							newTran.setUsage(existingBalance2 - total);
							newTran.setType(InventoryTransaction.TYPE.SUMMARY_OUT);
						} else {
							newTran.setUsage(total - existingBalance2);
							newTran.setType(InventoryTransaction.TYPE.SUMMARY_IN);
						}
						saveInventoryTransaction(newTran, null, closeUponSave);
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// Cancel goes through dialog.cancel so this listener runs and closes the screen for
		// auto-opened stock takes; back and outside touches are disabled by setCancelable(false).
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				if (closeUponSave) {
					finish();
				}
			}
		});

		Dialog dialog = builder.create();
		if (dialog != null) {
			dialog.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
									| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.show();
		}
	}

	/**
	 * Deletes iTran along with the children the transaction source lists for it, passing the whole
	 * list to AsyncTaskSaveInventoryTransaction with false as its first argument, as
	 * deleteInventoryTransaction also does. completeListener is told only of success.
	 */
	public void deleteInventoryAllTransaction(final InventoryTransaction iTran,
			final OnCompleteListener completeListener) {
		List<InventoryTransaction> iTrans = manager.getInventoryDataSource()
				.getTransactionDataSource().getChild(iTran);
		// The parent is appended after its children in the list handed to the task.
		iTrans.add(iTran);

		TaskHelper
				.execute(
						getActivity(),
						new AsyncTaskSaveInventoryTransaction(
								false,
								this,
								manager,
								new OnCompleteListenerWithValue() {
									@Override
									public void notifySuccess(Object value) {

										if (completeListener != null) {
											completeListener.notifySuccess();
										}
										DishManager.eventInfo(TAG,
												"Stock transaction("
														+ iTran.getId()
														+ ") has been deleted!");
										showToast(getString(R.string.msg_transaction_has_been_deleted));
										refresh();
									}

									@Override
									public void notifyFailure(Object value) {
										if (value instanceof String) {
											showToast((String) value);
										} else {
											showToast(getString(R.string.msg_transaction_deleted_has_failed));
										}
										refresh();
									}
								}), new List[] { iTrans });

	}

	/**
	 * Deletes a single transaction the same way, without children and without a completion
	 * listener.
	 */
	public void deleteInventoryTransaction(final InventoryTransaction iTran) {
		List<InventoryTransaction> iTrans = new ArrayList<InventoryTransaction>();
		iTrans.add(iTran);

		TaskHelper.execute(getActivity(),
				new AsyncTaskSaveInventoryTransaction(false, this, manager,
						new OnCompleteListenerWithValue() {
							@Override
							public void notifySuccess(Object value) {
								DishManager.eventInfo(TAG,
										"Stock transaction(" + iTran.getId()
												+ ") has been deleted!");
								showToast(getString(R.string.msg_transaction_has_been_deleted));
								refresh();
							}

							@Override
							public void notifyFailure(Object value) {
								if (value instanceof String) {
									showToast((String) value);
								} else {
									showToast(getString(R.string.msg_transaction_deleted_has_failed));
								}
								refresh();
							}
						}), new List[] { iTrans });
	}

	/**
	 * Saves one transaction through AsyncTaskSaveInventoryTransaction with true as its first
	 * argument. The success callback walks the returned transactions, treating a positive id as
	 * saved, builds one toast line per item and calls completeListener for each; the screen then
	 * closes when closeUponSave is set, and reloads otherwise.
	 */
	public void saveInventoryTransaction(final InventoryTransaction iTran,
			final OnCompleteListener completeListener,
			final boolean closeUponSave) {
		List<InventoryTransaction> iTrans = new ArrayList<InventoryTransaction>();
		iTrans.add(iTran);
		TaskHelper.execute(getActivity(),
				new AsyncTaskSaveInventoryTransaction(true, this, manager,
						new OnCompleteListenerWithValue() {
							@Override
							public void notifySuccess(Object value) {
								
								StringBuilder msg = new StringBuilder();
								if (value != null) {
									@SuppressWarnings("unchecked")
									List<InventoryTransaction> transactions = (List<InventoryTransaction>) value;

									InventoryDataSource inventoryManager = manager
											.getInventoryDataSource();
									for (InventoryTransaction iTran : transactions) {
										Inventory inventory = inventoryManager
												.get(iTran.getInventoryId());
										if (inventory == null) {
											msg.append("Inventory not found:"
													+ iTran.getInventoryId()
													+ "\n");
											// With several returned transactions completeListener
											// can be called more than once, with mixed success and
											// failure calls.
											if (completeListener != null) {
												completeListener.notifyFailure();
											}
										} else {
											if (iTran.getId() <= 0) {
												msg.append(inventory.getName()
														+ ": "
														+ getString(R.string.msg_error_add_update_transaction_has_failed)
														+ "\n");
												DishManager
														.eventError(
																TAG,
																"Add/Update Stock Transaction("
																		+ iTran.getId()
																		+ ") has failed!");
												if (completeListener != null) {
													completeListener
															.notifyFailure();
												}
											} else {
												DishManager.eventInfo(
														TAG,
														"Stock transaction("
																+ iTran.getId()
																+ ") has been saved!");
												msg.append(inventory.getName()
														+ ": "
														+ getString(R.string.msg_transaction_has_been_saved)
														+ "\n");
												if (completeListener != null) {
													completeListener
															.notifySuccess();
												}
											}

										}
									}

								}
								if (!TextUtils.isEmpty(msg.toString())) {
									String result = msg.toString();
									int i = result.lastIndexOf("\n");
									showToast(result.substring(0, i));
								} else {
									showToast(getString(R.string.msg_error_no_transaction_has_been_updated));
								}

								if (closeUponSave) {
									finish();
								} else {
									refresh();
								}
							}

							@Override
							public void notifyFailure(Object value) {
								refresh();
								if (completeListener != null) {
									completeListener.notifyFailure();
								}
							}
						}), new List[] { iTrans });

	}

	/**
	 * Lets anonymous inner classes pass the activity where a plain Activity is needed.
	 */
	public Activity getActivity() {
		return BrowseInventoryItem.this;
	}
}
