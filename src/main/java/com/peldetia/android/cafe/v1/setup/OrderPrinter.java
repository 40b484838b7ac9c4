/*
 * Ordering (kitchen) printer setup screen: how many order printers there are, whether they are
 * shared with the client devices, which order changes are printed, and for each printer its
 * address, brand, connection, width, copies, print mode, buzzer, grouping and the prepare
 * stations it prints for. Save and back both check every printer before anything is written.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskScanPrinter;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.peldetia.android.cafe.setup.SetupChildAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.printer.FormatText;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TesterPrinter;

import java.util.ArrayList;
import java.util.List;

public class OrderPrinter extends SetupActivityAbstract {

	static String TAG = "SetupOrderPrinter";

	/**
	 * Highest number of order printers offered when the plan does not set one.
	 */
	static final int MAX_ORDER_PRINTER = 10;

	/**
	 * Stays true until onCreate() reads the real value from DishManager.
	 */
	public boolean admin = true;

	private DishManager manager = null;

	/**
	 * False when the printers may not be changed here: for a non-admin, and on a client that takes
	 * its order printers from the controller.
	 */
	boolean enabled = true;

	Switch mSwitchShare, mSwitchPrintCancel, mSwitchPrintTransfer, mSwitchPrintWaiting;
	Spinner mSpinnerCount;
	LinearLayout mLayoutPrinters;
	/**
	 * One holder per order printer, in printer order; holder i edits printer i + 1.
	 */
	List<PrinterHolder> holders = new ArrayList<PrinterHolder>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}

		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_order_printer);
		manager = DishManager.getInstance();
		if (manager != null) {
			admin = manager.isUserAdmin();
			load();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_setup_billing, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			onClickSaveOnly(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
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
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		manager.resumeCustomerDisplay(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	int getSpinnerLayout() {
		return PrefManager.getEnableDarkMode(this) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout;
	}

	int getSpinnerDropDownViewResource() {
		return PrefManager.getEnableDarkMode(this) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout;
	}

	/**
	 * A plan value above 1 is the number of printers allowed; 1 or -1 means no limit; without the
	 * feature the default two printers stay available. Printers already set up are never hidden.
	 */
	int getMaxPrinter(int count) {
		int plan = MyPlan.getPlanOrderPrinter(this);
		int max;
		if (plan > 1) {
			max = plan;
		} else if (plan == 1 || plan == -1) {
			max = MAX_ORDER_PRINTER;
		} else {
			max = 2;
		}
		return Math.max(max, count);
	}

	void load() {
		boolean isClient = PrefManager.isClient();
		boolean isShared = PrefManager.getOrderPrinterShare(this);
		enabled = isAdmin() && (!isClient || !isShared);

		mSwitchShare = (Switch) findViewById(R.id.switchShareOrderPrinters);
		mSwitchShare.setChecked(isShared);
		// Only the controller decides whether its order printers are shared.
		mSwitchShare.setEnabled(!isClient && isAdmin());

		mSwitchPrintCancel = (Switch) findViewById(R.id.switchPrintCancelOrder);
		mSwitchPrintCancel.setChecked(PrefManager.getPrintCancelOrder(this));
		mSwitchPrintCancel.setEnabled(enabled);
		mSwitchPrintTransfer = (Switch) findViewById(R.id.switchPrintTransferOrder);
		mSwitchPrintTransfer.setChecked(PrefManager.getPrintTransferOrder(this));
		mSwitchPrintTransfer.setEnabled(enabled);
		mSwitchPrintWaiting = (Switch) findViewById(R.id.switchPrintWaitingOrder);
		mSwitchPrintWaiting.setChecked(PrefManager.getPrintWaitingOrder(this));
		mSwitchPrintWaiting.setEnabled(enabled);

		mLayoutPrinters = (LinearLayout) findViewById(R.id.layoutOrderPrinters);

		int count = PrefManager.getOrderPrinterCount(this);
		int max = getMaxPrinter(count);
		List<String> counts = new ArrayList<String>();
		for (int i = 1; i <= max; i++) {
			counts.add(Integer.toString(i));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, getSpinnerLayout(), counts);
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerCount = (Spinner) findViewById(R.id.spinnerOrderPrinterCount);
		mSpinnerCount.setAdapter(adapter);
		mSpinnerCount.setEnabled(enabled);
		mSpinnerCount.setSelection(Math.max(0, Math.min(count, max) - 1));
		mSpinnerCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setPrinterCount(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setPrinterCount(Math.max(1, Math.min(count, max)));
	}

	/**
	 * Adds or removes printer sections at the end. A removed section is rebuilt from the saved
	 * settings if it is added again.
	 */
	void setPrinterCount(int count) {
		while (holders.size() < count) {
			PrinterHolder holder = new PrinterHolder(holders.size() + 1);
			mLayoutPrinters.addView(holder.view);
			holders.add(holder);
			holder.load();
		}
		while (holders.size() > count) {
			PrinterHolder holder = holders.remove(holders.size() - 1);
			mLayoutPrinters.removeView(holder.view);
		}
	}

	public StringBuilder check() {
		StringBuilder builder = new StringBuilder();
		if (enabled) {
			for (PrinterHolder holder : holders) {
				builder.append(holder.check());
			}
		}
		return builder;
	}

	/**
	 * check() must have passed, as it fills the values written here.
	 */
	public void save() {
		if (!PrefManager.isClient() && isAdmin()) {
			PrefManager.setOrderPrinterShare(this, mSwitchShare.isChecked());
		}
		if (!enabled) {
			return;
		}
		PrefManager.setPrintCancelOrder(this, mSwitchPrintCancel.isChecked());
		PrefManager.setPrintTransferOrder(this, mSwitchPrintTransfer.isChecked());
		PrefManager.setPrintWaitingOrder(this, mSwitchPrintWaiting.isChecked());
		PrefManager.setOrderPrinterCount(this, holders.size());
		for (PrinterHolder holder : holders) {
			holder.save();
		}
	}

	public void onClickCancel(View view) {
		finish();
	}

	/**
	 * A non-empty check() result is shown as a toast and nothing is saved. Returns true once the
	 * settings are saved.
	 */
	boolean checkAndSave() {
		StringBuilder builder = check();
		if (builder.length() > 0) {
			showToast(builder.toString());
			return false;
		}
		save();
		showToast(getString(R.string.msg_has_been_saved));
		return true;
	}

	public void onClickSaveOnly(View view) {
		if (manager != null) {
			checkAndSave();
		}
	}

	/**
	 * Same as onClickSaveOnly() but closes the screen after a successful save.
	 */
	public void onClickSave(View view) {
		if (manager == null || checkAndSave()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always tries to save, so the screen closes only if check() passes.
		onClickSave(null);
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	/**
	 * Widgets and parsed values of one order printer, as a page of this screen.
	 */
	class PrinterHolder extends SetupChildAbstract implements View.OnClickListener {
		final int index;
		final View view;
		TextView tvTitle, tvLocation;
		Switch swEnable;
		EditText etAddress, etCol, etCopies, etBuzzer, etSpecial;
		Spinner spBrand, spConfiguration, spMode;
		CheckBox cbEnglishOnly, cbGroupDish, cbCategory;
		/**
		 * Prepare station ids this printer prints for; -1 alone means every station.
		 */
		List<Long> locations = new ArrayList<Long>();

		/**
		 * Base type of the selected brand, used for the column check; -1 before a brand is known.
		 */
		int brandType = -1;

		// filled by check()
		String ip;
		int portNum, delayTimeout, numCol, copies, buzzer;

		PrinterHolder(int index) {
			super(OrderPrinter.this);
			this.index = index;
			view = getLayoutInflater().inflate(R.layout.item_order_printer, mLayoutPrinters, false);
			tvTitle = (TextView) view.findViewById(R.id.textViewOrderPrinterTitle);
			swEnable = (Switch) view.findViewById(R.id.switchOrderPrinterEnable);
			etAddress = (EditText) view.findViewById(R.id.editTextOrderPrinterIP);
			spBrand = (Spinner) view.findViewById(R.id.spinnerOrderPrinterBrand);
			spConfiguration = (Spinner) view.findViewById(R.id.spinnerOrderPrinterConfiguration);
			etCol = (EditText) view.findViewById(R.id.editTextOrderPrinterCol);
			etCopies = (EditText) view.findViewById(R.id.editTextOrderPrinterCopies);
			etBuzzer = (EditText) view.findViewById(R.id.editTextOrderPrinterBuzzer);
			cbEnglishOnly = (CheckBox) view.findViewById(R.id.checkBoxOrderEnglishOnly);
			cbGroupDish = (CheckBox) view.findViewById(R.id.checkBoxOrderGroupDish);
			cbCategory = (CheckBox) view.findViewById(R.id.checkBoxOrderCategory);
			spMode = (Spinner) view.findViewById(R.id.spinnerOrderPrinterMode);
			tvLocation = (TextView) view.findViewById(R.id.textViewOrderPrinterLocation);
			etSpecial = (EditText) view.findViewById(R.id.editTextSpecialOrder);

			view.findViewById(R.id.buttonFindOrderPrinter).setOnClickListener(this);
			view.findViewById(R.id.buttonTestOrderPrinter).setOnClickListener(this);
			tvLocation.setOnClickListener(this);
		}

		@Override
		public void load() {
			PrinterSetting printer = PrefManager.getOrderPrinter(OrderPrinter.this, index);

			tvTitle.setText(getString(R.string.title_order_printer_no, index));
			swEnable.setChecked(printer.getEnableDisable() == 1);

			// The port and delay are shown only when they differ from the defaults, as
			// "<ip>+<port>+<delay>".
			StringBuilder builder = new StringBuilder();
			builder.append(printer.getAddess());
			if (builder.length() != 0 && (printer.getPort() != PrinterSetting.DEFAULT_PORT_INTEGER
					|| printer.getDelay() != PrinterSetting.DEFAULT_DELAY_INTEGER)) {
				builder.append("+");
				builder.append(printer.getPort());
				builder.append("+");
				builder.append(printer.getDelay());
			}
			etAddress.setText(builder.toString());
			etCol.setText(Integer.toString(printer.getCol()));
			etCopies.setText(Integer.toString(printer.getNumCopy()));
			etBuzzer.setText(Integer.toString(printer.getBuzzer(null)));
			cbEnglishOnly.setChecked(printer.getEnglishOnly());
			// 0 or less merges the same items into one line.
			cbGroupDish.setChecked(printer.getGroupDish() <= 0);
			cbCategory.setChecked(printer.getcategory() == 1);
			etSpecial.setText(printer.getSpecial());

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(OrderPrinter.this,
					R.array.printer_brand_names, getSpinnerLayout());
			adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
			spBrand.setAdapter(adapter);
			spBrand.setSelection(PrinterResource.getPrinterBrand(OrderPrinter.this, printer.getType()));
			spBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
					brandType = PrinterResource.getPrinterType(OrderPrinter.this, pos, 0, true);
					if (brandType != 0) {
						checkInRange();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			adapter = ArrayAdapter.createFromResource(OrderPrinter.this, R.array.printer_option_order, getSpinnerLayout());
			adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
			spConfiguration.setAdapter(adapter);
			spConfiguration.setSelection(PrinterResource.getPrinterConfiuration(printer.getType(), true));

			adapter = ArrayAdapter.createFromResource(OrderPrinter.this, R.array.printer_mode_names, getSpinnerLayout());
			adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
			spMode.setAdapter(adapter);
			spMode.setSelection(PrinterResource.getPrinterSelectionByMode(OrderPrinter.this, printer.getOrderMode()));

			locations = printer.getLocationList();
			showLocation();

			View[] fields = {swEnable, etAddress, etCol, etCopies, etBuzzer, cbEnglishOnly, cbGroupDish, cbCategory,
					etSpecial, spBrand, spConfiguration, spMode, tvLocation, view.findViewById(R.id.buttonFindOrderPrinter)};
			for (View field : fields) {
				field.setEnabled(enabled);
			}
		}

		boolean isAllLocation() {
			return locations.isEmpty() || locations.contains(-1L);
		}

		void showLocation() {
			if (isAllLocation()) {
				tvLocation.setText(R.string.text_all_locations);
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (Long id : locations) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(manager.departmentName.getPrintableName(id));
			}
			tvLocation.setText(sb.toString());
		}

		/**
		 * Lets the user tick the prepare stations; "all" or no station means every station.
		 */
		void selectLocation() {
			final List<Name> names = manager.departmentName.get();
			final String[] items = new String[names.size() + 1];
			final boolean[] checked = new boolean[names.size() + 1];
			items[0] = getString(R.string.text_all_locations);
			checked[0] = isAllLocation();
			for (int i = 0; i < names.size(); i++) {
				items[i + 1] = names.get(i).getName();
				checked[i + 1] = !checked[0] && locations.contains(names.get(i).getId());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderPrinter.this);
			builder.setTitle(R.string.title_select_prepare_station);
			builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			});
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<Long> selected = new ArrayList<Long>();
					if (!checked[0]) {
						for (int i = 0; i < names.size(); i++) {
							if (checked[i + 1]) {
								selected.add(names.get(i).getId());
							}
						}
					}
					if (selected.isEmpty()) {
						selected.add(PrinterSetting.DEFAULT_LOCATION_LONG);
					}
					locations = selected;
					showLocation();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.create().show();
		}

		/**
		 * Below 100 the width is characters per line, from 100 on dots per line; the brand must
		 * support that kind of printing.
		 */
		boolean checkInRange() {
			if (brandType <= 0) {
				etCol.setError(null);
				return true;
			}
			int col = parseInt(etCol);
			if (col < 100 && !PrinterSetting.checkSupportText(brandType)) {
				etCol.setError(getString(R.string.error_printer_not_support_text));
				return false;
			} else if (col >= 100 && !PrinterSetting.checkSupportGraphics(brandType)) {
				etCol.setError(getString(R.string.error_printer_not_support_graphic));
				return false;
			}
			etCol.setError(null);
			return true;
		}

		@Override
		public StringBuilder check() {
			StringBuilder builder = new StringBuilder();
			String name = "Order Printer " + index;

			numCol = parseInt(etCol);
			if (numCol < 0) {
				etCol.setError("invalid value");
				builder.append("Error in parsing No of Column for " + name + "!\n");
			} else if (numCol < FormatText.getMinWidth()) {
				etCol.setError("min. no of column is " + FormatText.getMinWidth());
				builder.append("No of Column for " + name + " must be greater than " + FormatText.getMinWidth() + "!\n");
			} else if (!checkInRange()) {
				builder.append("Invalid Chars/Dots per line for " + name + "!\n");
			}

			copies = parseInt(etCopies);
			if (copies < 1) {
				etCopies.setError("invalid value");
				builder.append("Invalid No of Copy for " + name + "!\n");
			}

			buzzer = parseInt(etBuzzer);
			if (buzzer < 0) {
				etBuzzer.setError("invalid value");
				builder.append("Invalid Buzzer for " + name + "!\n");
			}

			String address = etAddress.getText().toString().trim();
			portNum = PrinterSetting.DEFAULT_PORT_INTEGER;
			delayTimeout = PrinterSetting.DEFAULT_DELAY_INTEGER;
			String lower = address.toLowerCase();
			// An empty address leaves the printer unused; non-network addresses are kept as typed.
			if (TextUtils.isEmpty(address)
					|| lower.startsWith("usb")
					|| lower.startsWith("bt")
					|| lower.startsWith("local")
					|| lower.startsWith("share")
					|| lower.startsWith("email")
					|| lower.startsWith("sms")
					|| lower.startsWith("telegram")
					|| lower.startsWith("whatsapp")
					|| lower.contains("@")) {
				ip = address;
			} else {
				// network printer: <ip>+<port>+<delay>
				String[] parts = address.split("[+]");
				ip = parts[0].trim();
				if (!checkValidIP(ip)) {
					etAddress.setError("invalid IP address");
					builder.append("Invalid IP Address for " + name + "!\n");
				} else {
					try {
						if (parts.length >= 2) {
							portNum = Integer.parseInt(parts[1].trim());
						}
					} catch (Exception ex) {
						etAddress.setError("invalid port number");
						builder.append("Invalid Port Number for " + name + "!\n");
					}
					try {
						if (parts.length >= 3) {
							delayTimeout = Integer.parseInt(parts[2].trim());
						}
					} catch (Exception ex) {
						etAddress.setError("invalid timeout");
						builder.append("Invalid timeout for " + name + "!\n");
					}
				}
			}
			return builder;
		}

		int getType() {
			return PrinterResource.getPrinterType(OrderPrinter.this, spBrand.getSelectedItemPosition(),
					spConfiguration.getSelectedItemPosition(), true);
		}

		@Override
		public void save() {
			PrinterSetting printer = PrefManager.getOrderPrinter(OrderPrinter.this, index);
			printer.setEnableDisable(swEnable.isChecked() ? 1 : 0);
			printer.setAddess(ip);
			printer.setPort(portNum);
			printer.setDelay(delayTimeout);
			printer.setCol(numCol);
			printer.setNumCopy(copies);
			printer.setBuzzer(buzzer);
			printer.setEnglishOnly(cbEnglishOnly.isChecked());
			printer.setGroupDish(cbGroupDish.isChecked() ? 0 : 1);
			printer.setCategory(cbCategory.isChecked() ? 1 : 0);
			printer.setOrderMode(PrinterResource.getPrinterModeBySelection(OrderPrinter.this, spMode.getSelectedItemPosition()));
			printer.setLocation(locations);
			printer.setSpecial(etSpecial.getText().toString());
			printer.setType(getType());
		}

		/**
		 * Prints a sample order with the values on screen, without saving them.
		 */
		void test() {
			StringBuilder builder = check();
			if (builder.length() > 0) {
				showToast(builder.toString());
				return;
			}
			if (TextUtils.isEmpty(ip)) {
				showToast(getString(R.string.msg_printer_has_not_been_setup));
				return;
			}
			TesterPrinter printerSetting = new TesterPrinter(OrderPrinter.this);
			printerSetting.setAddess(ip);
			printerSetting.setPort(portNum);
			printerSetting.setDelay(delayTimeout);
			printerSetting.setCol(numCol);
			printerSetting.setEnglishOnly(cbEnglishOnly.isChecked());
			printerSetting.setSpecial(etSpecial.getText().toString());
			printerSetting.setType(getType());

			AsyncTaskPrinter2 task = new AsyncTaskPrinter2(OrderPrinter.this, OrderPrinter.this, new OnCompleteListener() {
				@Override
				public void notifySuccess() {
				}

				@Override
				public void notifyFailure() {
				}
			}, false, AsyncTaskScanPrinter.getDummyOrder(), true, printerSetting);
			task.autoPrint(getString(R.string.msg_printer_has_not_been_setup));
		}

		/**
		 * Network scans for a printer and fills the address, brand and width; USB lists the
		 * attached devices and fills "usb:<vendor>:<product>".
		 */
		void findPrinter() {
			if (spBrand.getSelectedItemPosition() == 0) {
				showToast(getString(R.string.error_msg_select_printer_brand));
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderPrinter.this);
			builder.setTitle(R.string.title_select_connection_type);
			builder.setItems(R.array.order_printer_connection_options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						etAddress.setHint(R.string.hint_ip_address);
						try {
							AsyncTaskScanPrinter.testPrinter(OrderPrinter.this, spBrand, spConfiguration, false, etCol, etAddress);
						} catch (Exception ex) {
							showToast(getString(R.string.msg_error_trying_to_find_printer) + "\n" + ex.getMessage());
						}
					} else {
						findUSB();
					}
				}
			});
			builder.create().show();
		}

		void findUSB() {
			final List<UsbDevice> usbDevices = PrinterSetting.listUSBDevices(OrderPrinter.this);
			if (usbDevices.isEmpty()) {
				showToast(getString(R.string.msg_error_no_usb_printer_is_found));
				return;
			}
			String[] deviceNames = new String[usbDevices.size()];
			for (int i = 0; i < usbDevices.size(); i++) {
				UsbDevice device = usbDevices.get(i);
				String product = device.getProductName();
				deviceNames[i] = TextUtils.isEmpty(product) ? device.getDeviceName() : product + "\n" + device.getDeviceName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderPrinter.this);
			builder.setTitle(R.string.title_select_usb_printer);
			builder.setItems(deviceNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					etAddress.setText(String.format("usb:%d:%d", usbDevices.get(which).getVendorId(),
							usbDevices.get(which).getProductId()));
					etAddress.setError(null);
				}
			});
			builder.create().show();
		}

		@Override
		public void cancel() {
		}

		@Override
		public void expand(boolean expand) {
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.buttonFindOrderPrinter) {
				findPrinter();
			} else if (id == R.id.buttonTestOrderPrinter) {
				test();
			} else if (id == R.id.textViewOrderPrinterLocation) {
				selectLocation();
			}
		}
	}
}
