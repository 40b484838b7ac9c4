/*
 * Drives the receipt-printer section of a setup screen. It fills two printer forms from
 * PrefManager, one for billing and one for paid/report printing, along with shared switches and a
 * cash-box USB field. The user can find printers by network scan, USB, Bluetooth, or share and
 * email targets. check() parses both forms into plain fields (ip, portNum, delayTimeout, numCol
 * and their Paid twins), and both save() and the test-print buttons read those fields, so a form
 * has to be checked before its values are saved or printed. The brand spinners keep the chosen
 * type code in mBillingType and mPaidType, which the column checks and the find dialogs read, and
 * setup dialogs for some types are offered only after each spinner's first callback has passed.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskScanPrinter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.peldetia.android.cafe.setup.SetupChildAbstract;
import com.peldetia.android.cafe.updateApp.util.AppUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.TextWriter;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.printer.FormatText;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TesterPrinter;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Click listeners and dialog callbacks here run on the host activity's UI thread. Widget fields
 * stay null until load() has run, so onClick, check, save and the test buttons all depend on load
 * having been called first.
 */
public class BillingPrinterInfo extends SetupChildAbstract implements View.OnClickListener {

    /**
     * Type codes taken from the brand spinners. They stay -1 until the first onItemSelected call,
     * and checkInRange accepts any negative type without looking at the column value.
     */
    private int mBillingType = -1, mPaidType = -1;
    /**
     * True until each brand spinner's first selection callback, which follows the selection set in
     * load. That first call only clears the flag and opens no setup dialog.
     */
    private boolean mIsBillingSelected = true, mIsPaidSelected = true;
    /**
     * Index chosen in the copies spinner. It is restored into the spinner as a position and read
     * back as one, so the stored copy value must be a valid index into the printing_copies array.
     */
    private int mCopies;

    // billing printer
    private EditText mBillingPrinterIP, mBillingPrinterCol, mBillingPrinterUSB, mBillingPrinterSpecial;
    private Spinner mBillingPrinterType, mBillingPrinterConfiguration;
    private CheckBox mBillingPrinterEnglishOnly;

    // for report printer
    private EditText mPaidPrinterIP, mPaidPrinterCol, mPaidPrinterSpecial;
    private Spinner mPaidPrinterType, mPaidPrinterConfiguration, mSpinCopy;
    private CheckBox mPaidPrinterEnglishOnly, mPaidPrinterPrintPaid, mPaidPrinterQuickPaid;
    private EditText mPricePrinterCode;

    private Switch mSwitchSharePrinters, mSwitchSaveReceipt, mSwitchShowPrintType;
    /**
     * Last download-app dialog shown. It is kept so that a second brand change does not stack
     * another dialog while this one is still open.
     */
    private Dialog mDownloadPrinterDialog;
    /**
     * Billing values parsed by checkBillingPrinter and read by save() and the billing test. Until
     * a check runs they hold Java defaults: null strings and zero ints.
     */
    String ip;
    String port;
    int portNum;
    int numCol;
    int delayTimeout;
    String delay;
    String[] addressA;

    /**
     * Report-printer twins of the fields above. checkPaidPrinter fills them, and save() and the
     * report test read them.
     */
    String ipPaid;
    String portPaid;
    int portNumPaid;
    int numColPaid;
    int delayTimeoutPaid;
    String delayPaid;
    String[] addressAPaid;
    /**
     * Bluetooth device picker, kept as a field so the list's item listener can dismiss the dialog
     * it sits in.
     */
    AlertDialog alertDialog;

    public BillingPrinterInfo(SetupActivityAbstract activity) {
        super(activity);
    }

    @Override
    public void load() {
        // The form is editable only for an admin who is either not a client, or a client whose
        // printers are not shared and whose DishManager user is an admin. Example: admin, client,
        // shared on gives false; admin, client, shared off, user admin gives true; a non-admin
        // always gives false.
        boolean isClient = PrefManager.isClient();
        boolean isAdmin = isAdmin();
        boolean isShared = PrefManager.getReceiptPrintersShare(activity);
        boolean enabled = isAdmin && (!isClient || (isClient && !isShared && DishManager.getInstance().isUserAdmin()));

        // general
        mPricePrinterCode = (EditText) activity.findViewById(R.id.editTextPriceNameCode);
        mPricePrinterCode.setEnabled(enabled);

        mSwitchSharePrinters = (Switch) activity.findViewById(R.id.switchShareReceiptPrinters);
        // The three switches use a simpler rule: never editable on a client, otherwise editable
        // for an admin, whatever the shared state.
        if (isClient) {
            mSwitchSharePrinters.setEnabled(false);
        } else {
            mSwitchSharePrinters.setEnabled(isAdmin);
        }
        mSwitchSharePrinters.setChecked(isShared);

        mSwitchSaveReceipt = (Switch) activity.findViewById(R.id.switchSaveReceipt);
        if (isClient) {
            mSwitchSaveReceipt.setEnabled(false);
        } else {
            mSwitchSaveReceipt.setEnabled(isAdmin);
        }
        mSwitchSaveReceipt.setChecked(PrefManager.getReceiptPrinterSave(activity));

        mSwitchShowPrintType = (Switch) activity.findViewById(R.id.switchReceiptTypeDialog);
        if (isClient) {
            mSwitchShowPrintType.setEnabled(false);
        } else {
            mSwitchShowPrintType.setEnabled(isAdmin);
        }
        mSwitchShowPrintType.setChecked(PrefManager.getReceiptShowPrintType(activity));

        // billing
        mBillingPrinterIP = (EditText) activity.findViewById(R.id.editTextBillingPrinterIP);
        mBillingPrinterIP.setEnabled(enabled);
        mBillingPrinterCol = (EditText) activity.findViewById(R.id.editTextBillingPrinterCol);
        mBillingPrinterCol.setEnabled(enabled);
        mBillingPrinterType = (Spinner) activity.findViewById(R.id.spinnerBillingBrand);
        mBillingPrinterType.setEnabled(enabled);
        mBillingPrinterConfiguration = (Spinner) activity.findViewById(R.id.spinnerBillingConfiguration);
        mBillingPrinterConfiguration.setEnabled(enabled);
        mBillingPrinterEnglishOnly = (CheckBox) activity.findViewById(R.id.checkBoxBillingEnglishOnly);
        mBillingPrinterEnglishOnly.setEnabled(enabled);
        mBillingPrinterUSB = (EditText) activity.findViewById(R.id.editTextUsbCashBox);
        mBillingPrinterUSB.setEnabled(enabled);
        mBillingPrinterSpecial = (EditText) activity.findViewById(R.id.editTextSpecialBilling);
        mBillingPrinterSpecial.setEnabled(enabled);

        // report
        mPaidPrinterIP = (EditText) activity.findViewById(R.id.editTextPaidPrinterIP);
        mPaidPrinterIP.setEnabled(enabled);
        mPaidPrinterCol = (EditText) activity.findViewById(R.id.editTextPaidPrinterCol);
        mPaidPrinterCol.setEnabled(enabled);
        mPaidPrinterType = (Spinner) activity.findViewById(R.id.spinnerPaidPrinterBrand);
        mPaidPrinterType.setEnabled(enabled);
        mPaidPrinterConfiguration = (Spinner) activity.findViewById(R.id.spinnerPaidConfiguration);
        mPaidPrinterConfiguration.setEnabled(enabled);
        mPaidPrinterEnglishOnly = (CheckBox) activity.findViewById(R.id.checkBoxPaidEnglishOnly);
        mPaidPrinterEnglishOnly.setEnabled(enabled);
        mPaidPrinterPrintPaid = (CheckBox) activity.findViewById(R.id.checkBoxPrintPaid);
        mPaidPrinterPrintPaid.setEnabled(enabled);
        mPaidPrinterQuickPaid = (CheckBox) activity.findViewById(R.id.checkBoxQuickPaid);
        mPaidPrinterQuickPaid.setEnabled(enabled);
        mPaidPrinterSpecial = (EditText) activity.findViewById(R.id.editTextSpecialPaid);
        mPaidPrinterSpecial.setEnabled(enabled);

        // loading copies
        mCopies = PrefManager.getPrintingCopy(activity);
        final ArrayAdapter<CharSequence> spinnerCopyadapter = ArrayAdapter.createFromResource(activity, R.array.printing_copies,
                getSpinnerLayout());
        spinnerCopyadapter.setDropDownViewResource(getSpinnerDropDownViewResource());
        mSpinCopy = (Spinner) activity.findViewById(R.id.spinCopy);
        mSpinCopy.setEnabled(enabled);
        mSpinCopy.setAdapter(spinnerCopyadapter);
        // Restores the saved index. The listener set next copies every later selection into
        // mCopies, which save() writes back.
        mSpinCopy.setSelection(mCopies);
        mSpinCopy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mCopies = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // button
        View button = activity.findViewById(R.id.buttonFindBillingPrinter);
        // Each find action has two click targets, a button and its surrounding layout. Both are
        // enabled by the same rule, and onClick routes both to the same call.
        button.setOnClickListener(this);
        button.setEnabled(enabled);
        button = activity.findViewById(R.id.layoutFindBillingPrinter);
        button.setOnClickListener(this);
        button.setEnabled(enabled);

        button = activity.findViewById(R.id.buttonFindReportPrinter);
        button.setOnClickListener(this);
        button.setEnabled(enabled);
        button = activity.findViewById(R.id.layoutFindReportPrinter);
        button.setOnClickListener(this);
        button.setEnabled(enabled);
        button = activity.findViewById(R.id.buttonFindUsbCashBox);
        button.setOnClickListener(this);
        button.setEnabled(enabled);

        mPricePrinterCode.setText(PrefManager.getPricenamePrinter(activity));

        // for paid printer
        PrinterSetting printer = PrefManager.getPaidPrinter(activity);

        StringBuilder builder = new StringBuilder();
        builder.append(printer.getAddess());

        // Port and delay are shown only for a non-empty address, and only when either differs from
        // its default. A default network printer shows the bare address, while port 9101 with
        // delay 300 shows as '<address>+9101+300', the same '+' form the check methods split
        // apart.
        if (builder.length() != 0 && (printer.getPort() != PrinterSetting.DEFAULT_PORT_INTEGER
                || printer.getDelay() != PrinterSetting.DEFAULT_DELAY_INTEGER)) {
            builder.append("+");
            builder.append(printer.getPort());
            builder.append("+");
            builder.append(printer.getDelay());
        }

        mPaidPrinterIP.setText(builder.toString());
        mPaidPrinterCol.setText(Integer.toString(printer.getCol()));
        mPaidPrinterEnglishOnly.setChecked(printer.getEnglishOnly());
        mPaidPrinterPrintPaid.setChecked(PrefManager.getPaidPrinterPrintPaid(activity));
        mPaidPrinterQuickPaid.setChecked(PrefManager.getPaidPrinterQuickPaid(activity));
        mPaidPrinterSpecial.setText(printer.getSpecial());
        ArrayAdapter<CharSequence> adapterBrand = ArrayAdapter.createFromResource(activity, R.array.printer_brand_names,
                getSpinnerLayout());
        adapterBrand.setDropDownViewResource(getSpinnerDropDownViewResource());
        mPaidPrinterType.setAdapter(adapterBrand);
        // Brand position comes from the stored type. The configuration spinner below is set from
        // the same type, and save() joins both positions back into one type code.
        mPaidPrinterType.setSelection(PrinterResource.getPrinterBrand(activity, printer.getType()));
        mPaidPrinterType.setTag(mPaidPrinterCol);
        mPaidPrinterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The type code here comes from the brand position alone, with configuration 0 and
                // false as the last flag, while save() and the tests pass the configuration
                // position and true. A result of 0 skips the column check.
                mPaidType = PrinterResource.getPrinterType(activity, pos, 0, false);
                if (mPaidType != 0) {
                    // Re-checks the current column text against the newly chosen type, so
                    // switching brand can set or clear the column error at once.
                    checkInRange(mPaidType, mPaidPrinterCol);
                }

                // the initial selection made while loading does not trigger the setup
                if (!mIsPaidSelected) {
                    // Types 10, 20, 30 and 40 first overwrite address, columns and language box
                    // through setupCommercialPrinter. Every listed type, 70 included, then offers
                    // to install the companion app named by package when it is missing.
                    if (mPaidType == 70) { // Auco bluetooth printer
                        showDownloadPrinterDialog(activity, "com.peldetia.android.printer.bluetooth", mPaidType);

                    } else if (mPaidType == 10) {
                        setupCommercialPrinter(mPaidPrinterIP, mPaidPrinterCol, mPaidPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "epson.print", mPaidType);

                    } else if (mPaidType == 20) {
                        setupCommercialPrinter(mPaidPrinterIP, mPaidPrinterCol, mPaidPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "com.hp.android.print", mPaidType);

                    } else if (mPaidType == 30) {
                        setupCommercialPrinter(mPaidPrinterIP, mPaidPrinterCol, mPaidPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "com.sec.print.mobileprint", mPaidType);

                    } else if (mPaidType == 40) {
                        setupCommercialPrinter(mPaidPrinterIP, mPaidPrinterCol, mPaidPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "com.brother.mfc.brprint", mPaidType);

                    }
                }

                // Cleared after every call, so only the first callback is skipped and any later
                // selection, even of the same brand, can open the setup.
                mIsPaidSelected = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> adapterConfig = ArrayAdapter.createFromResource(activity, R.array.printer_option_billing,
                getSpinnerLayout());
        adapterConfig.setDropDownViewResource(getSpinnerDropDownViewResource());
        mPaidPrinterConfiguration.setAdapter(adapterConfig);
        // The configuration position uses true as its flag, the same flag save() uses when it
        // turns positions back into a type.
        mPaidPrinterConfiguration.setSelection(PrinterResource.getPrinterConfiuration(printer.getType(), true));

        Button button1 = (Button) activity.findViewById (R.id.buttonTestReport);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report test validates only the report form before printing.
                onClickTestReportButton();
            }
        });

        // for billing printer
        printer = PrefManager.getReceiptPrinter(activity);

        builder = new StringBuilder();
        builder.append(printer.getAddess());

        if (builder.length() != 0 && (printer.getPort() != PrinterSetting.DEFAULT_PORT_INTEGER
                || printer.getDelay() != PrinterSetting.DEFAULT_DELAY_INTEGER)) {
            builder.append("+");
            builder.append(printer.getPort());
            builder.append("+");
            builder.append(printer.getDelay());
        }

        mBillingPrinterIP.setText(builder.toString());
        mBillingPrinterCol.setText(Integer.toString(printer.getCol()));
        mBillingPrinterEnglishOnly.setChecked(printer.getEnglishOnly());

        adapterBrand = ArrayAdapter.createFromResource(activity, R.array.printer_brand_names,
                getSpinnerLayout());
        adapterBrand.setDropDownViewResource(getSpinnerDropDownViewResource());
        mBillingPrinterType.setAdapter(adapterBrand);
        mBillingPrinterType.setSelection(PrinterResource.getPrinterBrand(activity, printer.getType()));

        // Same rules as the report brand listener, applied to the billing widgets and
        // mBillingType.
        mBillingPrinterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mBillingType = PrinterResource.getPrinterType(activity, pos, 0, false);
                if (mBillingType != 0) {
                    checkInRange(mBillingType, mBillingPrinterCol);
                }

                if (!mIsBillingSelected) {
                    if (mBillingType == 70) { // Auco bluetooth printer
                        showDownloadPrinterDialog(activity, "com.peldetia.android.printer.bluetooth", mBillingType);

                    } else if (mBillingType == 10) {
                        setupCommercialPrinter(mBillingPrinterIP, mBillingPrinterCol, mBillingPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "epson.print", mBillingType);

                    } else if (mBillingType == 20) {
                        setupCommercialPrinter(mBillingPrinterIP, mBillingPrinterCol, mBillingPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "com.hp.android.print", mBillingType);

                    } else if (mBillingType == 30) {
                        setupCommercialPrinter(mBillingPrinterIP, mBillingPrinterCol, mBillingPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "com.sec.print.mobileprint", mBillingType);

                    } else if (mBillingType == 40) {
                        setupCommercialPrinter(mBillingPrinterIP, mBillingPrinterCol, mBillingPrinterEnglishOnly);
                        showDownloadPrinterDialog(activity, "com.brother.mfc.brprint", mBillingType);

                    }
                }

                mIsBillingSelected = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        adapterConfig = ArrayAdapter.createFromResource(activity, R.array.printer_option_billing,
                getSpinnerLayout());
        adapterConfig.setDropDownViewResource(getSpinnerDropDownViewResource());
        mBillingPrinterConfiguration.setAdapter(adapterConfig);
        mBillingPrinterConfiguration.setSelection(PrinterResource.getPrinterConfiuration(printer.getType(), true));

        // The cash-box connection text is loaded as stored, separate from the billing printer's
        // own settings.
        mBillingPrinterUSB.setText(PrefManager.getCashBoxUsb(activity));

        mBillingPrinterSpecial.setText(printer.getSpecial());

        button1 = (Button) activity.findViewById (R.id.buttonTestBilling);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTestBillingButton();
            }
        });
    }

    /**
     * Offers the install dialog only when package appName is not installed and no earlier dialog
     * from here is still showing. The new dialog replaces the stored one.
     */
    void showDownloadPrinterDialog(Activity activity, String appName, int printerType) {
        if (!AppUtils.isAppInstalled(activity, appName)) {
            if (mDownloadPrinterDialog == null || !mDownloadPrinterDialog.isShowing()) {
                mDownloadPrinterDialog = AlertUtils.showDownloadPrinterAppDialog(activity, appName, printerType);
            }
        }
    }

    /**
     * Columns below 100 are read as a character width and need text support from the type, while
     * 100 or more are read as a dot width and need graphics support. Example: 48 needs
     * checkSupportText and 576 needs checkSupportGraphics. A negative type, as before the first
     * spinner callback, clears the error and passes.
     */
    boolean checkInRange(int printerType, EditText editText) {
        if (printerType < 0) {
            editText.setError(null);
            return true;
        }

        int col = parseInt(editText);
        if (col < 100 && !PrinterSetting.checkSupportText(printerType)) {
            editText.setError(activity.getString(R.string.error_printer_not_support_text));
            return false;

        } else if (col >= 100 && !PrinterSetting.checkSupportGraphics(printerType)) {
            editText.setError(activity.getString(R.string.error_printer_not_support_graphic));
            return false;
        }

        // The width limit is checked last, only after the text/graphics test has passed. The error
        // is cleared only when every test passes.
        if (!checkMaxWidth(printerType, editText)) return false;

        editText.setError(null);
        return true;
    }

    /**
     * Both spinner layouts switch on the dark-mode preference, which is read again on each call.
     */
    int getSpinnerDropDownViewResource() {
        if (PrefManager.getEnableDarkMode(activity)) {
            return R.layout.spinner_dropdown_layout_darkmode;
        }
        return R.layout.spinner_dropdown_layout;
    }

    int getSpinnerLayout() {
        if (PrefManager.getEnableDarkMode(activity)) {
            return R.layout.spinner_layout_darkmode;
        }
        return R.layout.spinner_layout;
    }

    /**
     * Types 600 to 619 cap the column value at 512: 512 passes and 513 fails. Other types pass
     * with no limit, and a pass here leaves any existing error for checkInRange to clear.
     */
    boolean checkMaxWidth(int printerType, EditText editText) {
        int col = parseInt(editText);
        if (printerType >= 600 && printerType < 620) {
            if (col > 512) {
                editText.setError("max column value is 512");
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a short command to a USB serial cash box identified by vendor and product id. A custom
     * probe table maps only that id pair to one driver class, so the prober matches only that
     * device. Each failed step logs through DishManager and returns, and any exception not caught
     * inside lands in the outer catch.
     */
    void testSerial(int deviceVendorId, int deviceId) {
        try {
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(deviceVendorId, deviceId, ProlificSerialDriver.class);

            // Find the ports this device offers
            UsbSerialProber prober = new UsbSerialProber(customTable);

            UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

            if (drivers.isEmpty()) { // this shouldn't happen, but might if USB device is disconnected
                DishManager.eventError("SERIAL USB", "No driver is found!");
                Log.d("SERIAL USB", "No driver is found!");
                return;
            }

            // Only the first matching driver is used.
            UsbSerialDriver driver = drivers.get(0);
            UsbDevice device = driver.getDevice();
            // Without USB permission the device is not opened. The warning asks the user to
            // reconnect.
            if (!usbManager.hasPermission(device)) {
                DishManager.eventWarning("SERIAL USB", "No permission to access, please reconnect.");
                Log.d("SERIAL USB", "No permission to access.");
                return;
            }

            // openDevice can return null, which is logged and ends the attempt before any port is
            // touched.
            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
            if (connection == null) {
                DishManager.eventError("SERIAL USB", "UsbDeviceConnection is null :-(");

                return;
            }

            DishManager.eventInfo("SERIAL USB", "UsbDeviceConnection is connected");

            UsbSerialPort port = driver.getPorts().get(0); // Most devices have just one port (port 0)
            try {
                // The port is opened and set to 9600 baud, 8 data bits, 1 stop bit and no parity,
                // then the two-byte command is written with a 500 ms timeout.
                port.open(connection);
                port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                port.write(new byte[]{72, 13}, 500);

            } catch (IOException ex) {
                DishManager.eventError("SERIAL USB", "Failed to send data to cash box.");

            } finally {
                // Close runs whether or not the write failed, and a failure to close is logged as
                // its own event.
                try {
                    port.close();

                } catch (Exception ex) {
                    DishManager.eventError("SERIAL USB", "Failed to close cash box.");
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the port block, such as an empty port list from
            // getPorts().get(0), and logs the exception message.
            DishManager.eventError("SERIAL USB", "Failed to open cash box:" + ex.getMessage());

        }
    }

    /**
     * Lists every interface of the device, labelled by the interface's toString. Picking index n
     * replaces the field text with 'usb:<vendor>:<product>:<n>', for example 'usb:1234:5678:1'.
     */
    private void selectUSBSelectInterface(UsbDevice usbDevice, EditText editText, Spinner spinner, EditText editTextCol, CheckBox checkBox) {
        String[] interfaceNames = new String[usbDevice.getInterfaceCount()];
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            interfaceNames[i] = usbDevice.getInterface(i).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.title_select_usb_sub_interface))
                .setItems(interfaceNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setHint("usb");

                        editText.setText(String.format("usb:%d:%d:%d", usbDevice.getVendorId(), usbDevice.getProductId(), which));
                    }
                });

        builder.create().show();
    }

    /**
     * With no USB device found, the field is set to plain 'usb' with a hint showing the expected
     * pattern. Otherwise each device is labelled, and picking one writes 'usb:<vendor>:<product>'
     * in decimal. A device with more than one interface then opens a second dialog that adds an
     * interface index.
     */
    private void findUSB(final EditText editText, final Spinner spinner, final EditText editTextCol, final CheckBox checkBox) {
        final List<UsbDevice> usbDevices = PrinterSetting.listUSBDevices(activity);
        if (usbDevices.isEmpty()) {
            editText.setText("usb");
            editText.setHint("usb:<Vendor Code>:<Product ID>");
            showToast(activity.getString(R.string.msg_error_no_usb_printer_is_found));
            return;
        }

        final String[] deviceNames = new String[usbDevices.size()];
        for (int i = 0; i < usbDevices.size(); i++) {
            StringBuilder builder = new StringBuilder();
            // Manufacturer and product names are read only on API 21 or later. Either may be
            // empty, and the slash is added only when both are present. Example: maker 'A' and
            // product 'B' give 'A/B', a newline, then the device name; with neither, the label is
            // the device name alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(usbDevices.get(i).getManufacturerName())) {
                    builder.append(usbDevices.get(i).getManufacturerName());
                }
                if (!TextUtils.isEmpty(usbDevices.get(i).getProductName())) {
                    if (builder.length() != 0) {
                        builder.append("/");
                    }
                    builder.append(usbDevices.get(i).getProductName());
                }
            }

            if (builder.length() != 0) {
                builder.append("\n");
            }

            builder.append(usbDevices.get(i).getDeviceName());

            deviceNames[i] = builder.toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.title_select_usb_printer))
                .setItems(deviceNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setHint("usb");

                        editText.setText(String.format("usb:%d:%d", usbDevices.get(which).getVendorId(),
                                usbDevices.get(which).getProductId()));

                        // A single-interface device keeps the two-part text. Only devices with
                        // several interfaces get the extra choice.
                        if (usbDevices.get(which).getInterfaceCount() > 1) {
                            selectUSBSelectInterface(usbDevices.get(which), editText, spinner, editTextCol, checkBox);
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Uses the same device list and labels as findUSB, with two differences. When no device is
     * found, only the hint and a toast change. Picking a device writes 'usb:<vendor>:<product>'
     * and then sends a test command through testSerial right away.
     */
    private void findUSBCashBox(final EditText editText) {
        final List<UsbDevice> usbDevices = PrinterSetting.listUSBDevices(activity);
        if (usbDevices.isEmpty()) {
            editText.setHint(activity.getString(R.string.msg_error_no_usb_printer_is_found));
            showToast(activity.getString(R.string.msg_error_no_usb_printer_is_found));
            return;
        }

        final String[] deviceNames = new String[usbDevices.size()];
        for (int i = 0; i < usbDevices.size(); i++) {
            StringBuilder builder = new StringBuilder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(usbDevices.get(i).getManufacturerName())) {
                    builder.append(usbDevices.get(i).getManufacturerName());
                }
                if (!TextUtils.isEmpty(usbDevices.get(i).getProductName())) {
                    if (builder.length() != 0) {
                        builder.append("/");
                    }
                    builder.append(usbDevices.get(i).getProductName());
                }
            }

            if (builder.length() != 0) {
                builder.append("\n");
            }

            builder.append(usbDevices.get(i).getDeviceName());

            deviceNames[i] = builder.toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.title_select_usb_printer))
                .setItems(deviceNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setHint(activity.getString(R.string.hint_cashbox_connection));
                        editText.setText(String.format("usb:%d:%d", usbDevices.get(which).getVendorId(),
                                usbDevices.get(which).getProductId()));

                        // The test write follows straight after the pick, so the device must
                        // already have USB permission or testSerial only logs a warning.
                        testSerial(usbDevices.get(which).getVendorId(), usbDevices.get(which).getProductId());
                    }
                });

        // The clear button only restores the hint.
        builder.setNegativeButton(R.string.button_clear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editText.setHint(activity.getString(R.string.hint_cashbox_connection));
            }
        });

        builder.create().show();
    }

    /**
     * Fills a form for one of the share-to-app types: a share address with PDF output, 1500
     * columns, and the language box unchecked. Clearing the column error stops an earlier width
     * error from staying visible against the new value.
     */
    private void setupCommercialPrinter(EditText editText, EditText editTextCol, CheckBox checkBox) {
        editText.setText("share:Receipt:pdf");
        editTextCol.setText("1500");
        editTextCol.setError(null);
        checkBox.setChecked(false);
        editText.setHint("share:<receipt header>:pdf");
    }

    /**
     * printerType is the value of mBillingType or mPaidType at the moment of the click. Brand
     * position 0 stops here with a toast. Otherwise the chosen index in receipt_printer_options
     * selects the action: 0 scans the network, 1 lists USB devices, 2 shares as PDF, 3 shares
     * plainly, 4 sends email, 5 lists Bluetooth devices.
     */
    private void findPrinter(final int printerType, final EditText editText, final Spinner spinner, final Spinner configuration,
                             final EditText editTextCol, final CheckBox checkBox) {
        if (spinner.getSelectedItemPosition() == 0) {
            AlertUtils.showToast(activity, R.string.error_msg_select_printer_brand);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.title_select_connection_type))
                .setItems(R.array.receipt_printer_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                editText.setHint(activity.getString(R.string.hint_ip_address));

                                // The network scan is handed to AsyncTaskScanPrinter with this
                                // form's widgets. An exception thrown while starting it becomes a
                                // toast with its message.
                                try {
                                    AsyncTaskScanPrinter.testPrinter(activity, spinner, configuration, false, editTextCol, editText);

                                } catch (Exception ex) {
                                    showToast(activity.getString(R.string.msg_error_trying_to_find_printer)
                                            + "\n" + ex.getMessage());
                                }
                                break;

                            case 1:
                                findUSB(editText, spinner, editTextCol, checkBox);
                                break;

                            case 2:
                                // Share and email targets set 576 columns, unlike the 1500 set by
                                // setupCommercialPrinter.
                                editText.setText("share:Receipt:pdf");
                                editTextCol.setText("576");
                                editTextCol.setError(null);
                                // For types other than 10, 20, 30 and 40, the brand spinner moves
                                // to the virtual printer position when that position is above 0. A
                                // changed selection can fire the brand listener again, which
                                // updates the type field.
                                if (printerType != 10
                                        && printerType != 20
                                        && printerType != 30
                                        && printerType != 40) {
                                    if (PrinterResource.getVirtualPrinterPosition(activity) > 0) {
                                        spinner.setSelection(PrinterResource.getVirtualPrinterPosition(activity));
                                    }
                                }
                                checkBox.setChecked(false);
                                editText.setHint(String.format("share:<receipt header>:%s", "pdf"));
                                showToast(String.format("share:<receipt header>:%s", "pdf"));
                                break;

                            case 3:
                                editText.setText("share");
                                editTextCol.setText("576");
                                editTextCol.setError(null);
                                if (printerType != 10
                                        && printerType != 20
                                        && printerType != 30
                                        && printerType != 40) {
                                    if (PrinterResource.getVirtualPrinterPosition(activity) > 0) {
                                        spinner.setSelection(PrinterResource.getVirtualPrinterPosition(activity));
                                    }
                                }
                                checkBox.setChecked(false);
                                editText.setHint("share:<receipt header>");
                                showToast("share:<receipt header>");
                                break;

                            case 4:
                                editText.setText("email");
                                editTextCol.setText("576");
                                editTextCol.setError(null);
                                // Email moves to the virtual printer position whenever there is
                                // one, whatever the current type.
                                if (PrinterResource.getVirtualPrinterPosition(activity) > 0) {
                                    spinner.setSelection(PrinterResource.getVirtualPrinterPosition(activity));
                                }
                                checkBox.setChecked(false);
                                editText.setHint("email:<email subject>:<email address>");
                                showToast("email:<email subject>:<email address>");
                                break;

                            case 5:
                                findBluetoothDevice(editText);
                                break;
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * With no adapter, a toast ends the call. With Bluetooth off, the system enable request starts
     * with request code 1 and no list is shown. With Bluetooth on, bonded devices are listed as
     * 'name', a newline, then 'address'.
     */
    private void findBluetoothDevice(final EditText editText){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null){
            Toast.makeText(activity, "Bluetooth Device Not Available", Toast.LENGTH_LONG).show();
            return;
        }
        else {
            // check bluetooth on or off
            if(bluetoothAdapter.isEnabled()){
                // Bluetooth is on
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view1 = inflater.inflate(R.layout.device_list, null, false);
                builder.setView(view1);
                ListView pairedListView = (ListView) view1.findViewById(R.id.paired_devices);
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                ArrayList list = new ArrayList();

                // An empty bonded set still shows the dialog, with an empty list, after the toast.
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice bt : pairedDevices) {
                        list.add(bt.getName() + "\n" + bt.getAddress());
                    }
                } else {
                    Toast.makeText(activity, "No Paired Bluetooth Devices Found.", Toast.LENGTH_LONG).show();
                }

                final ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, list);
                pairedListView.setAdapter(adapter);
                pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long
                            id) {
                        TextView clickedView = (TextView) view;
                        String itemValue = clickedView.getText().toString();
                        // The address is taken as the last 17 characters, the length of a
                        // colon-separated Bluetooth MAC. 'Printer' plus '00:11:22:33:44:55' yields
                        // '00:11:22:33:44:55', and the field becomes 'bt:00:11:22:33:44:55'.
                        itemValue = itemValue.substring(itemValue.length() - 17); // take mac address from the result string
                        editText.setText("bt:" + itemValue);
                        editText.setError(null);
                        editText.setHint(String.format("bt:<bluetooth address>"));
                        showToast("Please do a test print!");
                        alertDialog.dismiss();
                    }});
                // Assigned before show() and so before any item can be clicked, which lets the
                // listener's dismiss call reach this dialog.
                alertDialog = builder.create();
                alertDialog.show();
            }
            else {
                // Bluetooth is off
                // Ask the user to turn on bluetooth
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(intent, 1);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Find actions receive the current type field by value. A brand change made inside the
        // dialog afterwards does not update the printerType already passed in.
        switch (view.getId()) {
            case R.id.layoutFindBillingPrinter:
            case R.id.buttonFindBillingPrinter:
                findPrinter(mBillingType, mBillingPrinterIP, mBillingPrinterType, mBillingPrinterConfiguration,
                        mBillingPrinterCol, mBillingPrinterEnglishOnly);
                break;

            case R.id.layoutFindReportPrinter:
            case R.id.buttonFindReportPrinter:
                findPrinter(mPaidType, mPaidPrinterIP, mPaidPrinterType, mPaidPrinterConfiguration,
                        mPaidPrinterCol, mPaidPrinterEnglishOnly);
                break;

            case R.id.buttonFindUsbCashBox:
                findUSBCashBox(mBillingPrinterUSB);
                break;
        }
    }

    @Override
    public StringBuilder check() {
        StringBuilder builder = new StringBuilder();

        // Check remote printer address
        checkBillingPrinter(builder);
        checkPaidPrinter(builder);

        return builder;
    }

    /**
     * Validates only the billing form, which refreshes ip, portNum, delayTimeout and numCol. Any
     * message stops the test with a toast. The TesterPrinter is built from these parsed values and
     * the current widgets rather than the saved settings, so unsaved edits can be test printed.
     */
    void onClickTestBillingButton() {
        StringBuilder builder = new StringBuilder();

        // Check remote printer address
        checkBillingPrinter(builder);

        if (builder.length() > 0) {
            AlertUtils.showToast(activity, builder.toString());
            return;
        }

        TesterPrinter printerSetting = new TesterPrinter(activity);
        printerSetting.setAddess(ip);
        printerSetting.setPort(portNum);
        printerSetting.setDelay(delayTimeout);
        printerSetting.setCol(numCol);
        printerSetting.setEnglishOnly(mBillingPrinterEnglishOnly.isChecked());
        printerSetting.setSpecial(mBillingPrinterSpecial.getText().toString());
        printerSetting.setType(PrinterResource.getPrinterType(activity,
                mBillingPrinterType.getSelectedItemPosition(),
                mBillingPrinterConfiguration.getSelectedItemPosition(), true));

        // Prints a dummy order. The completion listener does nothing on success or failure.
        Order o = AsyncTaskScanPrinter.getDummyOrder();
        AsyncTaskPrinter2 task = new AsyncTaskPrinter2(activity,
                activity, new OnCompleteListener() {

            @Override
            public void notifySuccess() {

            }

            @Override
            public void notifyFailure() {

            }
        }, false, o, true, printerSetting);

        task.autoPrint(activity.getString(R.string.msg_printer_has_not_been_setup));
    }

    /**
     * Same steps as the billing test, applied to the report form and printing a dummy order.
     * Unlike onClickTestReportButton, it sets neither the special field nor the TextWriter width.
     */
    void onClickTestPaidButton() {
        final StringBuilder builder = checkPaidPrinter(new StringBuilder());

        if (builder.length() > 0) {
            AlertUtils.showToast(activity, builder.toString());
            return;
        }

        TesterPrinter printerSetting = new TesterPrinter(activity);
        printerSetting.setAddess(ipPaid);
        printerSetting.setPort(portNumPaid);
        printerSetting.setDelay(delayTimeoutPaid);
        printerSetting.setCol(numColPaid);
        printerSetting.setEnglishOnly(mPaidPrinterEnglishOnly.isChecked());
        printerSetting.setType(PrinterResource.getPrinterType(activity,
                mPaidPrinterType.getSelectedItemPosition(),
                mPaidPrinterConfiguration.getSelectedItemPosition(), true));

        Order o = AsyncTaskScanPrinter.getDummyOrder();
        AsyncTaskPrinter2 task = new AsyncTaskPrinter2(activity,
                activity, new OnCompleteListener() {

            @Override
            public void notifySuccess() {

            }

            @Override
            public void notifyFailure() {

            }
        }, false, o, true, printerSetting);

        task.autoPrint(activity.getString(R.string.msg_printer_has_not_been_setup));
    }

    /**
     * The report test button calls this in load. It validates only the report form, then prints a
     * dummy report string rather than an order, using the constructor that takes text.
     */
    void onClickTestReportButton() {
        final StringBuilder builder = checkPaidPrinter(new StringBuilder());

        if (builder.length() > 0) {
            AlertUtils.showToast(activity, builder.toString());
            return;
        }

        TesterPrinter printerSetting = new TesterPrinter(activity);
        printerSetting.setAddess(ipPaid);
        printerSetting.setPort(portNumPaid);
        printerSetting.setDelay(delayTimeoutPaid);
        printerSetting.setCol(numColPaid);
        printerSetting.setEnglishOnly(mPaidPrinterEnglishOnly.isChecked());
        printerSetting.setType(PrinterResource.getPrinterType(activity,
                mPaidPrinterType.getSelectedItemPosition(),
                mPaidPrinterConfiguration.getSelectedItemPosition(), true));
        printerSetting.setSpecial(mPaidPrinterSpecial.getText().toString());

        // The column width reaches TextWriter through a static setter, called before
        // getDummyReport builds the text.
        TextWriter.setNumCol(printerSetting.getCol());

        String o = AsyncTaskScanPrinter.getDummyReport(activity);
        AsyncTaskPrinter2 task = new AsyncTaskPrinter2(activity,
                activity, new OnCompleteListener() {

            @Override
            public void notifySuccess() {

            }

            @Override
            public void notifyFailure() {

            }
        }, false, o, printerSetting);

        task.autoPrint(activity.getString(R.string.msg_printer_has_not_been_setup));
    }

    /**
     * Checks the column field, then parses the address field. It appends one message line per
     * problem and sets field errors. ip, port, portNum, delay and delayTimeout are reassigned on
     * every call, so they never keep values from an earlier address.
     */
    StringBuilder checkBillingPrinter(StringBuilder builder) {

        // Number of Columns for Receipt
        numCol = parseInt(mBillingPrinterCol);
        // A negative result from parseInt is reported as a parse failure, and a value under
        // FormatText.getMinWidth() as too small. Only an acceptable number goes on to
        // checkInRange. Example: if the minimum were 10, '8' would fail and '48' would go on.
        if (numCol < 0) {
            mBillingPrinterCol.setError("invalid value");
            builder.append("Error in parsing No of Column for Billing Printer!\n");

        } else if (numCol < FormatText.getMinWidth()) {
            mBillingPrinterCol.setError("min. no of column is " + FormatText.getMinWidth());
            builder.append(
                    "No of Column for Billing Printer must be greater than " +
                            FormatText.getMinWidth() + "!\n");

        } else {
            if (!checkInRange(mBillingType, mBillingPrinterCol)) {
                builder.append("Invalid Chars/Dots per line for Billing Printer!\n");
            }
        }

        // Printer IP
        String address = mBillingPrinterIP.getText().toString().trim().toLowerCase();

        // Non-network addresses keep the whole text as ip and use the default port and delay.
        // These are the usb, local, email, sms, telegram, whatsapp and share prefixes, any text
        // containing '@', and the bt prefix.
        if (!TextUtils.isEmpty(address) &&
                (address.startsWith("usb") // USB printer
                        || address.contains("@")   // Email
                        || address.startsWith("local")
                        || address.startsWith("email")
                        || address.startsWith("sms")
                        || address.startsWith("telegram")
                        || address.startsWith("whatsapp")
                        || address.startsWith("share"))
                || address.startsWith("bt")) {
            ip = address;
            port = PrinterSetting.DEFAULT_PORT;
            portNum = PrinterSetting.DEFAULT_PORT_INTEGER;
            delay = PrinterSetting.DEFAULT_DELAY;
            delayTimeout = PrinterSetting.DEFAULT_DELAY_INTEGER;

        } else {
            // network printer: <ip>+<port>+<delay>
            addressA = address.split("[+]");

            ip = "";
            port = PrinterSetting.DEFAULT_PORT;
            portNum = PrinterSetting.DEFAULT_PORT_INTEGER;
            delay = PrinterSetting.DEFAULT_DELAY;
            delayTimeout = PrinterSetting.DEFAULT_DELAY_INTEGER;

            if (addressA != null) {
                ip = addressA[0];
                if (addressA.length >= 2) {
                    port = addressA[1];
                }
                if (addressA.length >= 3) {
                    delay = addressA[2];
                }
            }

            // Port and delay are parsed only after the IP passes. A non-numeric port or delay adds
            // a message and leaves the default in portNum or delayTimeout.
            if (!checkValidIP(ip)) {
                mBillingPrinterIP.setError("invalid IP address");
                builder.append("Invalid IP Address for Billing Printer!\n");

            } else {
                try {
                    portNum = Integer.parseInt(port);

                } catch (Exception ex) {
                    mBillingPrinterIP.setError("invalid port number");
                    builder.append("Invalid Port Number for Billing Printer!\n");
                }

                try {
                    delayTimeout = Integer.parseInt(delay);

                } catch (Exception ex) {
                    mBillingPrinterIP.setError("invalid timeout");
                    builder.append("Invalid timeout for Billing Printer!\n");
                }
            }
        }

        return builder;
    }

    /**
     * Same steps as checkBillingPrinter, applied to the report form and filling the Paid fields.
     */
    StringBuilder checkPaidPrinter(StringBuilder builder) {
        // Number of Columns for Receipt
        numColPaid = parseInt(mPaidPrinterCol);
        if (numColPaid < 0) {
            mPaidPrinterCol.setError("invalid value");
            builder.append("Error in parsing No of Column for Report Printer!\n");

        } else if (numColPaid < FormatText.getMinWidth()) {
            mPaidPrinterCol.setError("min. no of column is " + FormatText.getMinWidth());
            builder.append(
                    "No of Column for Report Printer must be greater than " +
                            FormatText.getMinWidth() + "!\n");

        } else {
            if (!checkInRange(mPaidType, mPaidPrinterCol)) {
                builder.append("Invalid Chars/Dots per line for Report Printer!\n");
            }
        }

        // Printer IP
        String address = mPaidPrinterIP.getText().toString().trim();

        // This address keeps its case. Its prefix list is usb, email, local, telegram, whatsapp,
        // bt and share, plus any text containing '@'.
        if (!TextUtils.isEmpty(address) &&
                (address.startsWith("usb") // USB printer
                        || address.contains("@")   // Email
                        || address.startsWith("email")
                        || address.startsWith("local")
                        || address.startsWith("telegram")
                        || address.startsWith("whatsapp")
                        || address.startsWith("bt")
                        || address.startsWith("share"))) {
            ipPaid = address;
            portPaid = PrinterSetting.DEFAULT_PORT;
            portNumPaid = PrinterSetting.DEFAULT_PORT_INTEGER;
            delayPaid = PrinterSetting.DEFAULT_DELAY;
            delayTimeoutPaid = PrinterSetting.DEFAULT_DELAY_INTEGER;

        } else {
            // network printer: <ip>+<port>+<delay>
            addressAPaid = address.split("[+]");

            ipPaid = "";
            portPaid = PrinterSetting.DEFAULT_PORT;
            portNumPaid = PrinterSetting.DEFAULT_PORT_INTEGER;
            delayPaid = PrinterSetting.DEFAULT_DELAY;
            delayTimeoutPaid = PrinterSetting.DEFAULT_DELAY_INTEGER;

            if (addressAPaid != null) {
                ipPaid = addressAPaid[0];
                if (addressAPaid.length >= 2) {
                    portPaid = addressAPaid[1];
                }
                if (addressAPaid.length >= 3) {
                    delayPaid = addressAPaid[2];
                }
            }

            // As in the billing check, a failed IP skips port and delay parsing, so both keep
            // their defaults.
            if (!checkValidIP(ipPaid)) {
                mPaidPrinterIP.setError("invalid IP address");
                builder.append("Invalid IP Address for Report Printer!\n");

            } else {
                try {
                    portNumPaid = Integer.parseInt(portPaid);

                } catch (Exception ex) {
                    mPaidPrinterIP.setError("invalid port number");
                    builder.append("Invalid Port Number for Report Printer!\n");
                }

                try {
                    delayTimeoutPaid = Integer.parseInt(delayPaid);

                } catch (Exception ex) {
                    mPaidPrinterIP.setError("invalid timeout");
                    builder.append("Invalid timeout for Report Printer!\n");
                }
            }
        }

        return builder;
    }

    /**
     * Does nothing; the setting objects are changed only in save().
     */
    @Override
    public void cancel() {

    }

    @Override
    public void save() {
        PrefManager.setPricenamePrinter(activity, mPricePrinterCode.getText().toString());
        PrefManager.setPrintingCopy(activity, mCopies);
        PrefManager.setReceiptPrintersShare(activity, mSwitchSharePrinters.isChecked());
        PrefManager.setReceiptPrinterSave(activity, mSwitchSaveReceipt.isChecked());
        PrefManager.setReceiptShowPrintType(activity, mSwitchShowPrintType.isChecked());

        // for report printer
        PrinterSetting printer = PrefManager.getPaidPrinter(activity);
        printer.setAddess(ipPaid);
        printer.setPort(portNumPaid);
        printer.setDelay(delayTimeoutPaid);
        printer.setCol(numColPaid);
        printer.setEnglishOnly(mPaidPrinterEnglishOnly.isChecked());
        printer.setSpecial(mPaidPrinterSpecial.getText().toString());
        printer.setType(PrinterResource.getPrinterType(activity,
                mPaidPrinterType.getSelectedItemPosition(),
                mPaidPrinterConfiguration.getSelectedItemPosition(), true));

        PrefManager.setPaidPrinterPrintPaid(activity, mPaidPrinterPrintPaid.isChecked());
        PrefManager.setPaidPrinterQuickPaid(activity, mPaidPrinterQuickPaid.isChecked());

        // for billing printer
        PrefManager.setCashBoxUsb(activity, mBillingPrinterUSB.getText().toString());

        printer = PrefManager.getReceiptPrinter(activity);
        printer.setAddess(ip);
        printer.setPort(portNum);
        printer.setDelay(delayTimeout);
        printer.setCol(numCol);
        printer.setEnglishOnly(mBillingPrinterEnglishOnly.isChecked());
        printer.setSpecial(mBillingPrinterSpecial.getText().toString());
        printer.setType(PrinterResource.getPrinterType(activity,
                mBillingPrinterType.getSelectedItemPosition(),
                mBillingPrinterConfiguration.getSelectedItemPosition(), true));
    }

    /**
     * Expanding or collapsing this section needs no work here.
     */
    @Override
    public void expand(boolean expand) {

    }
}
