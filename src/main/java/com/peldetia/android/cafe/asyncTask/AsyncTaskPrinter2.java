/*
 * Runs one print job off the UI thread and reports the outcome. The constructors build a PrintJob
 * (order tickets, price graphics, text slips, QR sheets or receipts) for one or more printer
 * settings, and flag a ghost printer when the first setting's port is 0. autoPrint or execute
 * starts the task: onPreExecute shows a progress dialog unless the task runs in the background,
 * doInBackground calls printNow, and onPostExecute either offers an error dialog or notifies the
 * OnCompleteListener. printNow walks the job's printers through getCurPrinter and getNextPrinter,
 * and can fall back to each printer's retry list. The PrintJob keeps the printer cursor, so the
 * print-again and skip buttons hand it to a new task that resumes where this one stopped.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.elmezo.androidmads.telegrambotlibrary.Utils.TelegramCallback;
import com.elmezo.androidmads.telegrambotlibrary.models.Message;
import com.peldetia.android.R;
import com.peldetia.android.cafe.printer.NetworkPrinter;
import com.peldetia.android.cafe.printer.PrintOrderGeneric;
import com.peldetia.android.cafe.printer.PrintPineapple;
import com.peldetia.android.cafe.printer.PrintPriceGraphics;
import com.peldetia.android.cafe.printer.PrintQRCode;
import com.peldetia.android.cafe.printer.PrintReceiptGeneric;
import com.peldetia.android.cafe.printer.PrinterUsbCashBox;
import com.peldetia.android.cafe.v1.setup.BillingPrinter;
import com.peldetia.android.cafe.v1.setup.OrderPrinter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnProgressObjectListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.printer.BitmapWithID;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.twillio.interfaces.TwillioSMSListner;
import com.welnetia.sdk.twillio.twillio.Twillio;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;

/**
 * The task parameters are ignored. Each progress value is a message string, optionally followed by
 * a preview (text or bitmap). The result is null on success, or an error message that
 * onPostExecute shows or reports.
 */
public class AsyncTaskPrinter2 extends AsyncTask<Object, Object, String> {

	/**
	 * Used for dialogs, USB checks and the settings screens. When it is null, printNow fills it
	 * from the manager's current activity.
	 */
	public Activity activity;
	private static final String TAG = "PrinterManager";

	/**
	 * When true, onPreExecute creates no dialog, so onProgressUpdate has nothing to update and
	 * errors skip the dialog in onPostExecute only if the activity is also null.
	 */
	private boolean isBackground;
	/**
	 * Read by printNow and onPostExecute. When true, the copy loop stops after the current copy,
	 * errors are not logged, and the listener gets notifyFailure instead of an error dialog.
	 */
	private boolean isCancel;

	/**
	 * The preview views and tvProgress are set only when onPreExecute builds the dialog.
	 */
	TextView tvContent;
	ImageView ivContent;
	private TextView tvProgress;
	private Context context;
	/**
	 * The job also holds the cursor over its printers, which is why it is passed on to the
	 * follow-up task created by the error dialog.
	 */
	private PrintJob printJob;
	private OnCompleteListener onCompleteListener;
	private DishManager manager;
	/**
	 * False from the base constructor and true from the three-argument one. Receipt constructors
	 * copy checkOpen into it for real printers. It also sends the settings button to the
	 * billing-printer screen.
	 */
	private Boolean openDrawer;
	final String EMPTY_STR = "";

	public static final boolean GRAY_SCALE = false;

	final boolean SUPPORT_GENERIC_ORDER_PRINTER = true;
    private boolean merge;
	/**
	 * -1 means no explicit count. printNow uses requestCopy if positive, else the job's count,
	 * else the printer's own count. For example, -1 with a job count of 0 and a printer count of 2
	 * prints 2 copies.
	 */
	int requestCopy = -1;
	/**
	 * Set when the first printer's port is 0. printNow then logs or emails the content and sleeps,
	 * instead of opening a NetworkPrinter.
	 */
	private boolean FAKE_PRINTER = false;
	private AlertDialog dialog = null;

	/**
	 * Base constructor that every other constructor chains to. It leaves printJob null, so callers
	 * must use a constructor that builds one, or supply it.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground) {
		super();
		this.context = context;
		this.onCompleteListener = onCompleteListener;
		this.isBackground = isBackground;
		manager = DishManager.getInstance();
		this.activity = activity;
        openDrawer = false;
	}

	/**
	 * Background variant that also allows the cash drawer to open.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener) {
        this(activity, context, onCompleteListener, true);
        openDrawer = true;
	}

	/**
	 * Order ticket for one given printer, or for every configured order printer numbered from 1 up
	 * to the stored count. The ticket time is the order's confirm time when it is nonzero,
	 * otherwise its create time.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, List<OrderDetail> orderDetailList, PrinterSetting setting, Order order) {
		this(activity, context, onCompleteListener, isBackground);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		if (setting != null) {
			printerSettings.add(setting);
		} else {
			int orderPrinters = PrefManager.getOrderPrinterCount(context);
			for (int i = 1; i <= orderPrinters; i++) {
				printerSettings.add(PrefManager.getOrderPrinter(context, i));
			}
		}
		// Copying the details means later changes to the caller's list do not alter what gets
		// printed.
		if (orderDetailList != null) {
			orderDetailList = new ArrayList<OrderDetail>(orderDetailList);
		}

		// With no order printers configured, printJob stays null and FAKE_PRINTER keeps its
		// default of false.
		if (!printerSettings.isEmpty()) {
			printJob = new PrintOrderGeneric(printerSettings, 1, manager, orderDetailList);
			if(order.getConfirmCreateTime() != 0)
				((PrintOrderGeneric) printJob)
						.setOrderFirstCreateTime(order.getConfirmCreateTime());
			else
				((PrintOrderGeneric) printJob)
						.setOrderFirstCreateTime(order.getCreateTime());
			// Only the first printer decides whether the whole job is treated as a ghost printer.
			if (printerSettings.get(0).getPort() == 0) {
				FAKE_PRINTER = true;
			} else {
				FAKE_PRINTER = false;
			}

		}
	}

    /**
     * Same printer selection as the order constructor, but the ticket is flagged for merging and
     * no first-create time is set.
     */
    public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, boolean merge, List<OrderDetail> orderDetailList, PrinterSetting setting) {
        this(activity, context, onCompleteListener, isBackground);
        this.merge = merge;
        List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
        if (setting != null) {
            printerSettings.add(setting);
        } else {
            int orderPrinters = PrefManager.getOrderPrinterCount(context);
            for (int i = 1; i <= orderPrinters; i++) {
                printerSettings.add(PrefManager.getOrderPrinter(context, i));
            }
        }
        if (orderDetailList != null) {
            orderDetailList = new ArrayList<OrderDetail>(orderDetailList);
        }

        if (!printerSettings.isEmpty()) {
            printJob = new PrintOrderGeneric(printerSettings, 1, manager, orderDetailList);
            ((PrintOrderGeneric) printJob).setMerge(merge);
            if (printerSettings.get(0).getPort() == 0) {
                FAKE_PRINTER = true;
            } else {
                FAKE_PRINTER = false;
            }

        }
    }

    /**
     * Merging variant that takes its time from the order when one is given. It falls back to the
     * last-modified time, not the create time, when the confirm time is 0.
     */
    public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, boolean merge, List<OrderDetail> orderDetailList, PrinterSetting setting, Order order) {
        this(activity, context, onCompleteListener, isBackground);
        this.merge = merge;
        List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
        if (setting != null) {
            printerSettings.add(setting);
        } else {
            int orderPrinters = PrefManager.getOrderPrinterCount(context);
            for (int i = 1; i <= orderPrinters; i++) {
                printerSettings.add(PrefManager.getOrderPrinter(context, i));
            }
        }
        if (orderDetailList != null) {
            orderDetailList = new ArrayList<OrderDetail>(orderDetailList);
        }

        if (!printerSettings.isEmpty()) {
            printJob = new PrintOrderGeneric(printerSettings, 1, manager, orderDetailList);
            ((PrintOrderGeneric) printJob).setMerge(merge);

            if (order != null) {

                if (order.getConfirmCreateTime() != 0)
                    ((PrintOrderGeneric) printJob)
                            .setOrderFirstCreateTime(order.getConfirmCreateTime());
                else
                    ((PrintOrderGeneric) printJob)
                            .setOrderFirstCreateTime(order.getLastModifiedTime());
            }
            if (printerSettings.get(0).getPort() == 0) {
                FAKE_PRINTER = true;
            } else {
                FAKE_PRINTER = false;
            }

        }
    }

    /**
     * Prints the given number of copies on every configured order printer; no single printer can
     * be picked here. The confirm time is used when nonzero, otherwise the last-modified time.
     */
    public AsyncTaskPrinter2(
		Activity activity,
		Context context,
		OnCompleteListener onCompleteListener,
		boolean isBackground,
		List<OrderDetail> orderDetailList,
		int copy,
		Order order) {
		this(activity, context, onCompleteListener, isBackground);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		int orderPrinters = PrefManager.getOrderPrinterCount(context);
		for (int i = 1; i <= orderPrinters; i++) {
			printerSettings.add(PrefManager.getOrderPrinter(context, i));
		}
		if (orderDetailList != null) {
			orderDetailList = new ArrayList<OrderDetail>(orderDetailList);
		}

		if (!printerSettings.isEmpty()) {
			printJob = new PrintOrderGeneric(printerSettings, copy, manager, orderDetailList);
			if (order != null) {
				if(order.getConfirmCreateTime() != 0)
					((PrintOrderGeneric) printJob)
							.setOrderFirstCreateTime(order.getConfirmCreateTime());
				else
					((PrintOrderGeneric) printJob)
							.setOrderFirstCreateTime(order.getLastModifiedTime());
			}
			if (printerSettings.get(0).getPort() == 0) {
				FAKE_PRINTER = true;
			} else {
				FAKE_PRINTER = false;
			}

		}
	}

	/**
	 * Price-label graphics for one printer, run in the background. The copy count is stored in
	 * requestCopy so printNow uses it directly.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, List<OrderDetail> orderDetailList, int copy, PrinterSetting setting) {
		this(activity, context, onCompleteListener, true);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		printerSettings.add(setting);

		printJob = new PrintPriceGraphics(printerSettings, copy, manager, orderDetailList);
		if (printerSettings.get(0).getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
		}
		requestCopy = copy;
	}

	/**
	 * Title, content and footer slip, shown with a progress dialog because isBackground is false.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, String title, String content, String footer, int copy, PrinterSetting setting) {
		this(activity, context, onCompleteListener, false);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		printerSettings.add(setting);

		printJob = new PrintPineapple(printerSettings, copy, manager, title, content, footer);
		if (printerSettings.get(0).getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
		}
		requestCopy = copy;
	}

	/**
	 * QR code sheet with sections, printed on one printer in the foreground.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, String title, String header, List<String> sections, List<String> qrCodes, int copy, PrinterSetting setting) {
		this(activity, context, onCompleteListener, false);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		printerSettings.add(setting);

		printJob = new PrintQRCode(printerSettings, copy, manager, title, header, sections, qrCodes);
		if (printerSettings.get(0).getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
		}
		requestCopy = copy;
	}

	/**
	 * Receipt text on one printer. The copy count comes from the setting itself rather than the
	 * job, which is built with 1.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, String content, PrinterSetting setting) {
		this(activity, context, onCompleteListener, isBackground);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		printerSettings.add(setting);

		printJob = new PrintReceiptGeneric(printerSettings, 1, manager, content);
		if (setting.getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
            openDrawer = false;
		}
		requestCopy = setting.getNumCopy();
		setting.getIsLargeFont();
	}

	/**
	 * Like the text receipt constructor, but the caller picks the copy count and can switch the
	 * job to HTML message output.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, String content, PrinterSetting setting, int requestCopy, boolean printHTMLMessage) {
		this(activity, context, onCompleteListener, isBackground);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		printerSettings.add(setting);

		printJob = new PrintReceiptGeneric(printerSettings, 1, manager, content);
		if (setting.getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
			openDrawer = false;
		}
		this.requestCopy = requestCopy;
		if(printHTMLMessage)
			((PrintReceiptGeneric)printJob).setPrintHTMLMsg();
		setting.getIsLargeFont();
	}

	/**
	 * Text receipt on several printers in the foreground. The list must hold at least one setting,
	 * because the first one decides the ghost flag.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, String content, List<PrinterSetting> printerSettingss) {
		this(activity, context, onCompleteListener, false);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
		for(PrinterSetting printerSetting : printerSettingss){
			printerSettings.add(printerSetting);
		}

		printJob = new PrintReceiptGeneric(printerSettings, 1, manager, content);
		if (printerSettings.get(0).getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
            openDrawer = false;
		}
		requestCopy = 1;
	}


	/**
	 * Receipt for an order, saved as it prints. The paid printer is used only when
	 * preferPrePrinter is set, paid printing is enabled and that printer reports itself available;
	 * otherwise the receipt printer is used. The order's cache is reset first so the receipt is
	 * built from fresh values.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, Order order, boolean checkOpen, boolean preferPrePrinter) {
		this(activity, context, onCompleteListener, isBackground);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
        if(order != null)
            order.resetCache();
        PrinterSetting printerSetting = null;
		if(preferPrePrinter
				&& PrefManager.getPaidPrinterPrintPaid(this.context))
			printerSetting = PrefManager.getPaidPrinter(this.context);
		// The empty branch keeps the paid printer. Every other case falls back to the receipt
		// printer.
		if(printerSetting != null && printerSetting.isAvailable()){

		}else
		{
			printerSetting = PrefManager.getReceiptPrinter(context);
		}
		printerSettings.add(printerSetting);

		printJob = new PrintReceiptGeneric(printerSettings, 1, manager, order);
		((PrintReceiptGeneric)printJob).setSaveReceipt();
		if (printerSetting.getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
			openDrawer = checkOpen;
		}
		requestCopy = 1;
	}

	/**
	 * Same printer choice as the order receipt constructor, with a copy count. Email printers get
	 * a single copy, so one send is made regardless of copies.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, Order order, boolean checkOpen, boolean preferPrePrinter, int copies) {
		this(activity, context, onCompleteListener, isBackground);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();
        if(order != null)
            order.resetCache();
        PrinterSetting printerSetting = null;
		if(preferPrePrinter
				&& PrefManager.getPaidPrinterPrintPaid(this.context))
			printerSetting = PrefManager.getPaidPrinter(this.context);
		if(printerSetting != null && printerSetting.isAvailable()){

		}else
		{
			printerSetting = PrefManager.getReceiptPrinter(context);
		}
		printerSettings.add(printerSetting);

		if (printerSetting.isEmail(true)) {
			printJob = new PrintReceiptGeneric(printerSettings, 1, manager, order);
		} else {
			printJob = new PrintReceiptGeneric(printerSettings, copies, manager, order);
		}
		((PrintReceiptGeneric)printJob).setSaveReceipt();
		if (printerSetting.getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
			openDrawer = checkOpen;
		}
		if (printerSetting.isEmail(true)) {
			requestCopy = 1;
		}else {
            requestCopy = copies;
        }
	}

	/**
	 * Receipt for an order on a caller-chosen printer, without the save flag the other order
	 * receipt constructors set.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, Order order, boolean checkOpen, PrinterSetting printerSetting) {
		this(activity, context, onCompleteListener, isBackground);
		List<PrinterSetting> printerSettings = new ArrayList<PrinterSetting>();

		printerSettings.add(printerSetting);

		printJob = new PrintReceiptGeneric(printerSettings, 1, manager, order);
		if (printerSetting.getPort() == 0) {
			FAKE_PRINTER = true;
		} else {
			FAKE_PRINTER = false;
			openDrawer = checkOpen;
		}
		requestCopy = 1;
	}

	/**
	 * Wraps an existing job, as the error dialog does to print again or skip. The null checks and
	 * the NullPointerException guard leave FAKE_PRINTER false when no current printer can be read.
	 */
	public AsyncTaskPrinter2(Activity activity, Context context, OnCompleteListener onCompleteListener, boolean isBackground, PrintJob printJob) {
		this(activity, context, onCompleteListener, isBackground);

		this.printJob = printJob;
		try {
			if (this.printJob != null
					&& this.printJob.getCurPrinter() != null
					&& this.printJob.getCurPrinter().getPort() == 0) {
				FAKE_PRINTER = true;
			} else {
				FAKE_PRINTER = false;
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * True when the current printer's address is anything other than "usb", compared without
	 * regard to case. False when there is no job or no current printer.
	 */
	public boolean hasNetworkPrinterAttached() {
		if (this.printJob != null && this.printJob.getCurPrinter() != null) {
			return !(this.printJob.getCurPrinter().getAddess().compareToIgnoreCase("usb") == 0);
		}
		return false;
	}

	/**
	 * Delegates to the current printer's email check, and reports false when there is no job or
	 * printer.
	 */
	public boolean isEmail(boolean shouldCombine){
		if (this.printJob != null && this.printJob.getCurPrinter() != null) {
			return this.printJob.getCurPrinter().isEmail(shouldCombine);
		}
		return false;
	}

	/**
	 * Starts printing. USB printers receive this task through connectUSB, which needs a foreground
	 * activity; other printers call execute directly. It returns true once started. It returns
	 * false when a USB printer has no activity, or when there is no printer, in which case a
	 * non-null retryMessage opens the settings prompt.
	 */
	public boolean autoPrint(String retryMessage){
		if (this.printJob != null && this.printJob.getCurPrinter() != null) {
			PrinterSetting printer = this.printJob.getCurPrinter();
			if(printer.isUSB()){

				Activity act = activity;
				if (act == null)
					act = manager.getCurrentActivity();
				if (act == null) {
					String message = "Can't support background printing for USB printer";
					Log.e("PrinterManager", message);
					DishManager.eventError("PrinterManager", message);
					return false;
				}
				printer.connectUSB(act, this);
			}else {
				execute("");
			}
			return true;
		}
		if(retryMessage != null){
			showDialogAskSetting(retryMessage);
		}
		return false;
	}

	/**
	 * Publishes progress. The preview is passed along only when notifications are enabled, and
	 * recycled bitmaps become null. Any Throwable is swallowed so that a progress failure cannot
	 * stop printing.
	 */
	void progress(String message, Object value){
		try {
			if (manager.getNoti().getNotificaition()) {
				if(value instanceof Bitmap){
					Bitmap bitmap = (Bitmap)value;
					boolean existingBitmap = bitmap.isRecycled();
					if(existingBitmap)
						value = null;
					else{
						// scale the preview to a fixed width, capping the total pixel count
						final int maxWidth = 256;
						// Worked example: a 384x3000 bitmap gives a height of 2000, which is above
						// the cap of 262144 / 256 = 1024. The preview therefore becomes 131x1024,
						// keeping close to the original aspect ratio.
						int height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
						int width = maxWidth;
						final int maxPixels = 64 * 1024 * 4;
						if( height > maxPixels / maxWidth)
						{
							width = maxPixels / height;
							height = maxPixels / maxWidth;
						}

						Bitmap scaled = Bitmap.createScaledBitmap(bitmap,  width, height, true);
						value = scaled;
					}
				}

				publishProgress(message, value);
			} else {
				publishProgress(message, null);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Handed to NetworkPrinter.autoPrint so it can report progress and previews through
	 * progress().
	 */
	OnProgressObjectListener progressObject = new OnProgressObjectListener() {
		@Override
		public void notifyProgress(String message, Object value) {
			progress(message, value);
		}
	};

	/**
	 * Prints the job on each of its printers in turn and returns the first error message, or null
	 * when every printer finished. Each loop pass handles one printer: it reads that printer's
	 * content, sends it by the matching route, and then moves to the next printer or to a retry
	 * printer.
	 */
	public String printNow() {
		DishManager.eventInfo("PrinterManager", printJob.getString());
		PrinterSetting  currentPrinter = printJob.getCurPrinter();

		// Receipt jobs and order jobs can have different buzzer counts, so the flag is passed to
		// getBuzzer.
		boolean isReceipt = printJob instanceof PrintReceiptGeneric;
		if (activity == null)
			activity = manager.getCurrentActivity();
		// retry list of the failed printer, and the failed printer to resume from once it is used up
		List<PrinterSetting> curPrinters = null;
		// Position of the next untried entry in curPrinters.
		int indexPrinters = 0;
		PrinterSetting curPrinter = null;
		// The loop ends when getNextPrinter returns null. A return inside the loop ends it early,
		// with the finally block still releasing the printer.
		while (currentPrinter != null){
		NetworkPrinter printer = null;
		Object print = null;
		boolean retry = false;
		try {
			// A missing USB device is raised as an ErrorException so it goes through the same
			// retry and error path as network failures.
			if (!FAKE_PRINTER) {
				if (currentPrinter.isUSB()) {
					if (activity == null) {
						DishManager.eventWarning("PrinterManager", "In order to print via USB printer, DineDesk must be running in foreground!");
					}
					if (!currentPrinter.isConnectedUSB(activity)) {
						throw new ErrorException(100,
								context.getString(R.string.error_usb_printer_not_found));
					}
				}
			}
			// The content can be a String, a Bitmap or a List of them. A null result means this
			// printer has nothing to print.
			print = printJob.getPrint(currentPrinter);
			// Ghost and email printers share this path. Each String or Bitmap is either emailed
			// through sendEmail or written to the event log, and bitmaps are recycled once sent.
			if (FAKE_PRINTER || currentPrinter.isEmail(false)) {
				if (print != null) {
				if (print instanceof List
						&& (((List) print).get(0) instanceof String
						|| ((List) print).get(0) instanceof Bitmap)) {
					for (Object object : (List) print) {
						if (currentPrinter.isEmail(false)) {
							sendEmail(this.printJob, currentPrinter, object);
						} else if (object instanceof String) {
							DishManager.eventInfo("PrinterManager",
									"Send Job (Array) to Ghost Printer:");
							DishManager.eventInfo("PrinterManager",
									(String) object);
						} else {

							DishManager.eventInfo("PrinterManager",
									"Send Job (Graphic) to Ghost Printer:");

						}
						if (object instanceof Bitmap)
							((Bitmap) object).recycle();
					}
				} else {
					if (print instanceof String || print instanceof Bitmap) {
						if (currentPrinter.isEmail(false)) {
							sendEmail(this.printJob, currentPrinter, print);
						} else if (print instanceof String) {

							DishManager.eventInfo("PrinterManager",
									"Send Job (String) to Ghost Printer:");
							DishManager.eventInfo("PrinterManager",
									(String) print);
						} else {
							DishManager.eventInfo("PrinterManager",
									"Send Job (Graphic) to Ghost Printer:");
						}
						if (print instanceof Bitmap) {
							((Bitmap) print).recycle();
						}

					} else {
						DishManager.eventInfo("PrinterManager",
								"Send Job (Graphic) to Ghost Printer:");
					}
				}
				}
				// The short pause stands in for the time a real print would take.
				Thread.sleep(500);
			} else if (print == null) {
				// nothing to print on this printer, move on to the next one
			} else if (currentPrinter.isCloud() && print instanceof String) {
				publishProgress("Sending DineDesk Cloud...");
				String[] subs = currentPrinter.getAddess().split("\\|");
				String email = subs[0];
				String name = "Not Defined";
				if (subs.length > 1)
					name = subs[1];
				else{
					long nameId = currentPrinter.getLocation(0);
					Name nameObject = manager.departmentName.findName(nameId);
					if(nameObject != null)
						name = nameObject.getName();
				}
				boolean isSent = Email.postData(email,
						"[DineDesk]" + name,
						(String) print, "printer@dinedesk.example");
				// Throwing here lets the catch block try the printer's retry list.
				if(!isSent){
					String error = "Error in sending print to email:"
							+ currentPrinter.getAddess();
					DishManager.eventError("PrinterManager", error);
					throw new ErrorException(100, error);
				}
			} else if (currentPrinter.isLabel()
					&& print != null
					&& print instanceof List &&
					((List) print).get(0) instanceof String) {
				publishProgress("Printing label...");
				printer = new NetworkPrinter(currentPrinter);

				// Copy count as in the main print path: requestCopy, then the job's count, then
				// the printer's own count.
				int copy = requestCopy > 0?requestCopy:printJob.getNumCopy();
				if(copy < 1){
					copy = currentPrinter.getNumCopy();
				}
				for (int i = 0; i < copy; i++) {
					Log.d("PrinterManager", "Printing Label..... " + Integer.toString(i));
					if (print == null || !(print instanceof List))
						throw new ErrorException(100, "Not supported format for label printer");

					List<String> assemblies = (List<String>)print;
					for(int j = 0; j < assemblies.size(); j++){

						Object assembly = assemblies.get(j);
						publishProgress(String.format("Printing label %d out of %d",j+1,assemblies.size()));
						if(!(assembly instanceof String))
							throw new ErrorException(100, "Not supported format for label printer");

						// On a stable network label printer, a nonzero status from checkTSL ends
						// the whole job with a readable message instead of sending more labels.
						if(!printer.isUSB() && currentPrinter.checkStablePrinter()){
							int err = printer.checkTSL();
							if(err != 0){
								String errMsg = getPrinterLabelError(err);
								return errMsg;
							}

						}
						Thread.sleep(100);
						printer.printTSL((String) assembly);
					}
				}
			} else {

				// General print path. It optionally checks the printer, runs the buzzer or drawer,
				// prints every copy, frees the bitmaps, and finally checks the printer again.
				Log.d("PrinterManager", "Checking printer.....");
				progress(context
						.getString(R.string.progress_printer_checking), print);

				if (!FAKE_PRINTER) {
					printer = new NetworkPrinter(currentPrinter);
				}
				if (printer == null) {

					DishManager.eventInfo("PrinterManager",
							"Send Job to Ghost Printer");
					Thread.sleep(500);
				} else {
					// For non-email printers, checkAfterPrint decides whether the printer is reset
					// and polled before printing. An empty check result means it is ready; any
					// other result is returned as the error.
					if(!currentPrinter.isEmail(true)) {
						if (currentPrinter.checkAfterPrint()) {
						publishProgress(context
								.getString(R.string.progress_printer_checking));
						DishManager.eventInfo("PrinterManager",
								"Send Job to "
										+ currentPrinter.getAddess());
						printer.reset();
						String result = printer.check(context);
						if (TextUtils.isEmpty(result)) {
							printer.initial();
						} else {
							return result;
						}
						} else {
						printer.initial();
                        }
                    }

					// The buzzer takes priority over the drawer and sounds getBuzzer times two
					// pulses; for example, a setting of 3 sends 6. Otherwise the drawer opens only
					// when openDrawer and the cashier-open preference are both set, using the USB
					// cash box if one is configured, else the printer's own drawer kick.
					if(currentPrinter.supportCashierDrawer()){
						if (currentPrinter.getBuzzer(isReceipt) != 0) {
							publishProgress(context
									.getString(R.string.progress_buzzer));
							for (int i = 0; i < currentPrinter.getBuzzer(isReceipt)*2; i++) {
								printer.buzzer();
							}
						} else if (openDrawer && PrefManager.getCashierOpen(context)) {
							publishProgress(context
									.getString(R.string.progress_open_drawer));

							String usb = PrefManager.getCashBoxUsb(activity);
							if (!TextUtils.isEmpty(usb)) {
								PrinterUsbCashBox.openUSB(activity, usb, 1);
							} else {
								printer.openDrawer(1);
							}
						}
					}

				}

				// For example, requestCopy 0 with a job count of 3 prints 3 copies. If both give
				// less than 1, the printer setting's count is used.
				int copy = requestCopy > 0?requestCopy:printJob.getNumCopy();
				if(copy < 1){
					copy = currentPrinter.getNumCopy();
				}
				for (int i = 0; i < copy; i++) {
					Log.d("PrinterManager", "Printing ..... " + Integer.toString(i));
					// Copies after the first get a centered copy-number line, except on email
					// printers, price graphics jobs, and Sunmi, iMin and Adyen devices.
					if (i >= 1) {
						publishProgress(context.getString(R.string.progress_printing_multiple, i+1, copy));
						if (printer == null) {
						//Print GhostPrint for 1 second
							Thread.sleep(1000);
						}else if(!currentPrinter.isEmail(true) && !(this.printJob instanceof PrintPriceGraphics)
								&& !currentPrinter.isSunmi() && !currentPrinter.isIMin() && !currentPrinter.isAdyen()){
							printer.setTextAlign(NetworkPrinter.ALIGN_CENTER_CMD);
							printer.print(context.getString(R.string.msg_order_copy, i+1));
						}
					} else {
						publishProgress(context.getString(R.string.progress_printing));
					}
					// A non-empty message means the send failed. It is returned at once, so later
					// copies and later printers are not attempted.
					String message = NetworkPrinter.autoPrint(context, printer, print, currentPrinter, progressObject);
					if (!TextUtils.isEmpty(message)) {
						return message;
					} else if(isCancel){
						return null;
					}
				}
				// release the printed bitmaps, except on Powa printers
				if (!currentPrinter.isPowa()) {
					if (print != null && print instanceof Bitmap) {
						((Bitmap) print).recycle();
					} else if (print != null && print instanceof List) {
						// BitmapWithID wrappers have their inner bitmap recycled too.
						for (Object object : (List) print) {
							if (object instanceof Bitmap) {
								if (object != null)
									((Bitmap) object).recycle();
								continue;
							}
							if (object instanceof BitmapWithID) {
								BitmapWithID bitmapWithID = (BitmapWithID) object;
								if (bitmapWithID.b != null)
									bitmapWithID.b.recycle();
							}
						}
					}
				}
				Log.d("PrinterManager", "Checking 2 ..... ");
				publishProgress(context.getString(R.string.progress_printer_checking));
				// The closing status check runs only for real, non-email, non-virtual printers
				// with a positive delay and checkAfterPrint set. The wait is 10 ms per line of the
				// job string, so a 200-line job waits 2 seconds.
				if (printer == null) {
					Thread.sleep(3000);
				} else if (!currentPrinter.isEmail(true) && !currentPrinter.isVirtual()
						&& currentPrinter.getDelay() > 0 && currentPrinter.checkAfterPrint()) {
					// give the printer time to finish before checking its status
					Thread.sleep(printJob.getString().split("\n").length * 10);
					String error = printer.check(activity);
					if (!TextUtils.isEmpty(error))
						throw new ErrorException(100, error);
				}
			}
		}  catch (Throwable e) {

			// Failure handling. The first failure loads the printer's retry list and remembers the
			// failed printer in curPrinter. Trace: A fails with retries [B, C], so B is tried and
			// then C. If C also fails, the list is used up, currentPrinter goes back to A and the
			// error is returned. If B succeeds, the retry state is cleared and the job's next
			// printer follows.
			Log.e(TAG, "PrintNow Exception:" + e.getMessage(), e);
			if(!isCancel){
				String message = "Printer:"+currentPrinter.getAddess()+"\nEncounter "+e.getClass().getName() +"\n"+
						"MessageResponse:"+e.getMessage();
				DishManager.eventError("PrinterManager", message);
				if(PrefManager.isDebug()) {
					message = "Stack Trace:\n"+PrefManager.getStackTrace(e);
					DishManager.eventError("PrinterManager", message);
				}
			}
			// The retry list is loaded only once per failed printer, so a failing retry entry does
			// not start a nested list of its own.
			if(curPrinters == null && curPrinter == null){
				curPrinters = currentPrinter.getRetryPrinter(context);
				if(curPrinters != null && curPrinters.size() > 0) {
					curPrinter = currentPrinter;
					indexPrinters = 0;
				}else
					curPrinters = null;
			}
			if(curPrinters != null && curPrinters.size() > indexPrinters){

				retry = true;
			}
			else if(curPrinters != null){
				currentPrinter = curPrinter;
				curPrinter = null;
				curPrinters = null;
			}

			if(!retry)
			{
				// ErrorException messages are shown as they are. Other exceptions get the
				// printer-not-found text plus network debug details and the exception class.
				if(e instanceof ErrorException)
					return e.getMessage();
				else
					return context
							.getString(R.string.error_network_printer_not_found)
							+ "\n\n"
							+ Utils.getNetworkDebugInfo(context)
							+ "\nMessageResponse Details:\n"+e.getClass().getSimpleName()+": "+ e.getMessage();
			}

		} finally {
			// Runs on every pass, including returns, so each NetworkPrinter is destroyed and each
			// USB connection closed before the next printer is used.
			if (printer != null) {
				printer.destroy();
			}
			if (currentPrinter != null) {
				currentPrinter.closeUSB();
			}
		}
			// The retry index is advanced here, after the finally block has closed the failed
			// printer.
			if(retry){
				currentPrinter = curPrinters.get(indexPrinters++);
				String msg = "Printer has failed, retry next in the list!";
				DishManager.eventError("PrinterManager", msg);

			}else {
				currentPrinter = printJob.getNextPrinter();
				curPrinters = null;
				curPrinter = null;
			}
		}
		// Null tells onPostExecute that every printer finished without error.
		return null;
	}

	/**
	 * Builds the label printer message from the status bits, one message per set bit: 1 cover, 2
	 * jam, 4 paper, 0x10 paused, 0x20 busy. For example, 3 gives the cover-open and paper-jam
	 * messages joined. The generic message plus the raw number is added when no mapped bit is set
	 * or bit 0x80 is set; for example, 8 gives only the generic message followed by 8.
	 */
	String getPrinterLabelError(int error){
		StringBuilder sbMsg = new StringBuilder();
		if ((error & 1) != 0){
			sbMsg.append(activity
					.getString(R.string.msg_printer_cover_opened));
		}
		if ((error & 2) != 0) {
			sbMsg.append(activity
					.getString(R.string.msg_printer_paper_jam));
		}
		if ((error & 4) != 0) {
			sbMsg.append(activity
					.getString(R.string.msg_printer_out_of_paper));
		}
		if ((error & 0x10) != 0) {
			sbMsg.append(activity
					.getString(R.string.msg_printer_paused));
		}
		if ((error & 0x20) != 0) {
			sbMsg.append(activity
					.getString(R.string.msg_printer_busy));
		}
		if(sbMsg.length() == 0 || (error & 0x80) != 0){
			sbMsg.append(activity
					.getString(R.string.msg_others_error) + error);
		}
		return sbMsg.toString();
	}

	/**
	 * Returns the text between startToken and the next endToken. The start skips one extra
	 * character after the token, usually the space after a colon. For example, "Name: Ann\n" with
	 * "Name:" gives "Ann". It returns null when the start token is missing or no end token
	 * follows. With encodeUrl, '#' becomes a space before URL encoding, and an encoding failure
	 * leaves the text unencoded.
	 */
	static String extract(String strSource, String startToken, String endToken, boolean encodeUrl){
		String strRet = null;
		int startIndex = strSource.indexOf(startToken);
		if(startIndex >= 0){
			startIndex += startToken.length() + 1;
			int endIndex = strSource.indexOf(endToken, startIndex);
			if(endIndex > 0){
				strRet = strSource.substring(startIndex, endIndex);
				if(encodeUrl && !TextUtils.isEmpty(strRet)){
					try {
						strRet = strRet.replace("#", " ");
						strRet = java.net.URLEncoder.encode(strRet, "utf-8");
					} catch (Exception e1) {
					}
				}
			}
		}

		return strRet;

	}

    /**
     * Turns the Name, Contact and Address lines of an order note into extra message lines. Each
     * comma-separated phone number becomes a URL-encoded contact link, with transmisionId added as
     * the msg parameter when present. The address becomes a map search link. An empty note gives
     * an empty string.
     */
    public static String extractNote(String specialNote, String transmisionId){
        String message = "";
        if(!TextUtils.isEmpty(specialNote) && !TextUtils.isEmpty(specialNote))
        {
            if(specialNote.contains("Name:")){
                String customerName = extract(specialNote,"Name:", "\n", false);
                if(!TextUtils.isEmpty(customerName))
                    message += "\nName: " + customerName;
            }
            if(specialNote.contains("Contact:")){
                String customerPhone = extract(specialNote,"Contact:", "\n", false);
                if(!TextUtils.isEmpty(customerPhone))
                {
                    String[] phones = customerPhone.split(",");
                    if(phones != null){
                        for(String phone : phones){
                            phone = phone.trim();
                            String encodePhone = phone;
                            try {
                                encodePhone = java.net.URLEncoder.encode(phone, "utf-8");
                            } catch (Exception e1) {
                            }

                            if(!TextUtils.isEmpty(transmisionId))
                                message += "\n"+"[--> Contact: "+encodePhone+"](https://www.dinedesk.example/public/contact.php?no="+encodePhone+"&msg="+transmisionId+")";
                            else
                                message += "\n"+"[--> Contact: "+encodePhone+"](https://www.dinedesk.example/public/contact.php?no="+encodePhone+")";
                        }
                    }
                }
            }
            // Without a trailing newline, extract returns null, so the fallback takes the note's
            // tail after "Address:".
            if(specialNote.contains("Address:")){
                // Without a trailing newline, the address runs to the end of the note.
                String address = extract(specialNote,"Address:", "\n", false);
                if(address == null)
                    address = specialNote.substring(specialNote.indexOf("Address:") + "Address:".length()).trim();
                String encodeAddress = address;
                try {
                    encodeAddress = java.net.URLEncoder.encode(address, "utf-8");
                } catch (Exception e1) {
                }
                String useUrlInMap = "http://maps.google.com/?q=";
                message += "\n\n" + "[--> Address: "+address+"]("+useUrlInMap + encodeAddress+")";
            }
        }
        return message;
    }

    /**
     * Shared by every instance: the receipt header is read once, and the counter makes each
     * uploaded file name unique within the process.
     */
    static String description = null;
    static long curCounter = 0;
    static Random rand;
    /**
     * Sends print content to messaging targets parsed from the printer address, which is trimmed
     * and lowercased first. Addresses starting with "share" go to NetworkPrinter.sendEmail.
     * Otherwise '#'-separated parts containing '|' are media entries and any other part becomes
     * the subject; for example, "email|a@x;b@y#kitchen" gives one email media entry with the
     * subject "kitchen". Without '#', "sms|123|bar" gives the media "sms|123" and the subject
     * "bar".
     */
    private void sendEmail(PrintJob printJob,PrinterSetting curPrinter,Object print) throws ErrorException{
		String printer = curPrinter.getAddess().trim().toLowerCase();
		if(printer.startsWith("share")){
			NetworkPrinter.sendEmail(activity, curPrinter, printer, print);
			return;
		}
        List<String> medias = new ArrayList<String>();
        String subj = "[DineDesk] ";
        String[] subs = printer.split("#");
        if(subs.length > 1){
            for(String sub: subs){
                if(sub.contains("|")){
                    medias.add(sub);
                }else {
                    subj = sub;
                }
            }
        }else{
            subs = printer.split("\\|",3);
            if(subs.length >= 2)
                medias.add(subs[0]+"|"+subs[1]);
            if(subs.length >= 3)
                subj = subs[2];
        }
        // An address with no media entry only logs a warning and returns normally, so printNow
        // treats the send as done.
        if(medias.isEmpty()){
            String error = "No media is found for printer : "+printer;
            DishManager.eventWarning("PrinterManager", error);
            return;
        }
        if(description == null)
            description = PrefManager.getReceiptHeader(context);

        String device = PrefManager.getDevice();
        // The first call seeds the counter from the current time in milliseconds times 1000. Each
        // later call adds 100 to 198, because nextInt(99) yields 0 to 98.
        if(curCounter == 0) {
            curCounter = System.currentTimeMillis() * 1000;
            rand = new Random();
        } else{
            curCounter += 100+rand.nextInt(99);
        }
        device += Long.toString(curCounter);

        String title = "powered by DineDesk",link = null, body = null;
        String baseSubj = subj;

        for(String media : medias){
            String[] attrs = media.split("\\|");
            if(attrs.length >= 2){
                boolean isEmail = false;
                boolean isSMS = false;
                boolean useWhatsapp = false;
                boolean useTelegram = false;
                if(attrs[0].compareTo("sms") == 0){
                    isSMS = true;
                }else if(attrs[0].compareTo("email") == 0)
                    isEmail = true;
                else if(attrs[0].compareTo("whatsapp") == 0){
                    useWhatsapp = true;
                } else if(attrs[0].compareTo("telegram") == 0){
                    useTelegram = true;
                }
                // The link is made once, for the first media entry, and reused by the rest. Text
                // is wrapped in an HTML page with newlines turned into <br>. That page is uploaded
                // for non-email media, while an email entry sets the link to empty and mails the
                // body itself. Bitmaps are uploaded as images and leave body null.
                if(link == null) {
                    if(print instanceof String) {
                        String content = (String)print;
                        body = "<!DOCTYPE html><html><head>" +
                                "<link rel=\"shortcut icon\" href=\"https://www.dinedesk.example/public/img/favicon.png\"/>" +
                                "<title>" + title + "</title>" +
                                "<meta name=\"description\" content=\"" + description + "\">" +
                                "<meta name=\"og:title\" content=\"" + title + "\"/>" +
                                "<meta name=\"og:type\" content=\"Restaurant Supply\"/>" +
                                "<meta name=\"og:site_name\" content=\"" + title + "\"/>" +
                                "<meta name=\"og:description\" content=\"" + description + "\"/>" +
                                "<meta charset=\"utf-8\">" +
                                "<style>pre {display: block;font-family: monospace;white-space: pre;margin: 1em 0;}" +
                                "</style>" +
                                "</head><body><pre>" +
                                content.replace("\n", "<br>")
                                + "</pre></body></html>";
                        if (!isEmail) {
                            link = Email.uploadFile(true, device, "html", body);
                        }else
                            link = "";

                    }
                    else {
                        link = Email.uploadFile(true, device, (Bitmap) print);
                    }

                }
                String spec = null;
                // The subject is reset for each media entry so the station name and note links are
                // not appended twice.
                subj = baseSubj;
                // Receipts take their title and note from the order when it has a receipt number.
                // Other jobs use the printer's departments as station name and title, and order
                // tickets use the printer's special note.
                if(printJob instanceof PrintReceiptGeneric) {

                    Order order = ((PrintReceiptGeneric) printJob).getOrder();
                    if (order != null && order.getReceiptNo() > 0) {
                        device += Long.toString(order.getFirstCreateTime())
                                + DishManager.formatOrderNo(order
                                .getReceiptNo());
                        title = "Receipt No: " + DishManager.formatOrderNo(order.getReceiptNo());
                        spec = order.getSpecialNote();
                    }
                }else{
                    curPrinter.getLocation(0);
                    String dep = getPrinterLocation(curPrinter);
                    subj += dep+ " ";
                    title = "Prepare Station: "+dep ;
                    if(printJob instanceof PrintOrderGeneric){
                        spec = ((PrintOrderGeneric)printJob).getSpecialNote(curPrinter);
                    }
                }
                // The uploaded link is passed as the transmission id, so contact links carry it as
                // their msg parameter.
                subj +=  extractNote(spec, link);
                // One media entry can list several targets separated by ';'.
                String[] phones = attrs[1].split(";");
                for (String phone : phones) {
                    // The SMS text is the subject followed by the link. The listener's result is
                    // ignored.
                    if (isSMS) {
                        Twillio.sendSMSTo(phone, subj+link, new TwillioSMSListner() {
                            @Override
                            public boolean onResponse(boolean success) {

                                return false;
                            }
                        });
                    } else if (isEmail) {
                        // Text receipts mail the HTML body, and images mail the link. A failed
                        // send throws ErrorException, which reaches printNow's catch and its retry
                        // handling.
                        if (body != null) {
                            if (!Email.postData(phone, subj, body, "printer@dinedesk.example")) {
                                String error = "Error in sending print to email:"
                                        + curPrinter.getAddess();
                                DishManager.eventError("PrinterManager", error);
                                throw new ErrorException(100, error);
                            }
                        }else {
                            if (!Email.postData(phone, subj, link, "printer@dinedesk.example")) {
                                String error = "Error in sending print to email:"
                                        + curPrinter.getAddess();
                                DishManager.eventError("PrinterManager", error);
                                throw new ErrorException(100, error);
                            }
                        }
                    } else if(useWhatsapp){

                        // Bitmap content sends the subject and the link as separate arguments,
                        // while text content sends them as one message separated by a newline.
                        if(body == null){
                            Twillio.twillioToWhatsapp(phone, subj, link, new TwillioSMSListner() {
                                @Override
                                public boolean onResponse(boolean success) {

                                    return false;
                                }
                            });
                        }else {
                            Twillio.twillioToWhatsapp(phone, subj + "\n" + link, new TwillioSMSListner() {
                                @Override
                                public boolean onResponse(boolean success) {

                                    return false;
                                }
                            });
                        }
                    } else if(useTelegram){

                        // The bot token comes from the stored preferences. Messages are
                        // URL-encoded, sent with Markdown parsing, and the callbacks ignore both
                        // outcomes.
                        Telegram telegram = new Telegram(PrefManager.getTelegramAcessToken(context));

                        if(body == null){
                            // Image content puts the title first, then the link, then the subject.
                            String message = title+"\n"+link+"\n\n"+subj;
                            try {
                                message = java.net.URLEncoder.encode(message, "utf-8");
                            } catch (Exception e1) {
                            }
                            message = message.replace("\n"," %0A");
                            Log.d("===telegram test", message);
                            telegram.sendMessage(phone, message, Telegram.ParseMode.Markdown, new TelegramCallback<Message>() {
                                @Override
                                public void onFailure(Call call, Exception e) {

                                }

                                @Override
                                public void onResponse(Call call, Message message) {

                                }
                            });
                        }else {
                            String message = link+" \n"+subj;

                            try {
                                message = java.net.URLEncoder.encode(message, "utf-8");
                            } catch (Exception e1) {
                            }
                            telegram.sendMessage(phone, message.replace("\n"," %0A"), Telegram.ParseMode.Markdown, new TelegramCallback<Message>() {
                                @Override
                                public void onFailure(Call call, Exception e) {

                                }

                                @Override
                                public void onResponse(Call call, Message message) {

                                }
                            });
                        }
                    }
                }
            }
        }



	}

	/**
	 * Joins the names of the printer's departments with commas, mapping -1, -2 and -3 to the fixed
	 * Common labels. For example, values -1 and an id named Bar give "Common,Bar", in the map's
	 * iteration order.
	 */
	private String getPrinterLocation(PrinterSetting curPrinter){
		StringBuilder sbDepartment = new StringBuilder();
		String department = "";
		Map<Long, Long> dep = curPrinter.getLocation();
		int index = 0;
		for(Map.Entry<Long, Long> entry: dep.entrySet()){
			long nameId = entry.getValue();
			if(nameId == -1L)
				department = "Common";
			else if(nameId == -2L)
                department = "Common (NON NPT)";
			else if(nameId == -3L)
                department = "Common (ONLY NPT)";
			else {
				Name nameObject = manager.departmentName.findName(nameId);
				if (nameObject != null)
					department = nameObject.getName();
			}
			// The index lets the last name go in without a trailing comma.
			index++;
			if(index == dep.entrySet().size()) {
				sbDepartment.append(department);
			}
			else
				sbDepartment.append(department+ ",");
		}
		return sbDepartment.toString();
	}

	/**
	 * The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it. The
	 * previews stay hidden until a progress update supplies one.
	 */
	@Override
	protected void onPreExecute() {
		if (!isBackground && activity != null) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
			builder1.setTitle(R.string.dialog_printer_title);
			LayoutInflater i = activity.getLayoutInflater();
			View view = i.inflate(R.layout.dialog_receipt, null);
			builder1.setView(view);
			tvContent = (TextView) view.findViewById(R.id.textViewContent);
			ivContent = (ImageView) view
					.findViewById(R.id.imageViewContent);
			tvContent.setVisibility(View.GONE);
			ivContent.setVisibility(View.GONE);
			tvProgress = (TextView) view
					.findViewById(R.id.textViewProgress);
			tvProgress.setText(R.string.dialog_printer_msg_preparing);
			tvContent.setText(R.string.dialog_printer_msg_pending);
			ivContent.setTag(null);
			builder1.setCancelable(false);
			dialog = builder1.create();
			dialog.show();

		}
		super.onPreExecute();

	}

	/**
	 * Exceptions thrown by printNow outside its per-printer try block are turned into the fatal
	 * printer error message.
	 */
	@Override
	protected String doInBackground(Object... arg0) {
		try {
			return printNow();
		} catch (Exception e) {
			return context.getString(R.string.error_network_printer_fatal);
		}
		
	}

	/**
	 * Updates the dialog only when one exists. Order jobs get their title from the current
	 * printer's departments, values[0] becomes the status line, and values[1] shows as text or a
	 * bitmap preview.
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		try {
			if (dialog != null && values != null) {
				if (printJob instanceof PrintOrderGeneric) {
					if (printJob.getCurPrinter() != null) {
						dialog.setTitle(getDepartmentName(printJob
								.getCurPrinter().getLocation()));
					}
				}
				if (values.length > 0)
					tvProgress.setText((String) values[0]);
				if (values.length > 1) {
					Object tmp = values[1];
					if (tmp instanceof String) {
						String message = (String) tmp;
						
						
						tvContent.setText(message);
						tvContent.setTag(message);
						tvContent.setVisibility(View.VISIBLE);
						ivContent.setVisibility(View.GONE);
					} else if (tmp instanceof Bitmap) {
						// The bitmap on screen is kept in the view's tag. When a different bitmap
						// replaces it, the old one is recycled here, so the view owns its preview.
						// Recycled bitmaps are skipped, which also skips the super call.
						Bitmap bitmap = (Bitmap) tmp;
						boolean recycledBitmap = bitmap.isRecycled();
						if(recycledBitmap)
							return;
						Bitmap oldbitmap = null;
						if (ivContent.getTag() != null && ivContent.getTag() instanceof Bitmap) {
							
							oldbitmap = (Bitmap) ivContent
									.getTag();
						}
						ivContent.setImageBitmap(bitmap);
						ivContent
								.setTag(bitmap);
						
						if (oldbitmap != null && oldbitmap != bitmap) {
							if (oldbitmap != null) {
								oldbitmap.recycle();
							}
						}
						ivContent.setVisibility(View.VISIBLE);
						tvContent.setVisibility(View.GONE);
					}
				}
			}
		} catch (Throwable e) {
			Log.e(TAG,
					"onProgressUpdate exception:" + e.getLocalizedMessage(), e);
		}
		super.onProgressUpdate(values);
	}

	/**
	 * Positive ids are resolved to printable names. Zero, negative ids or a missing manager give
	 * "Common".
	 */
	private String getDepartmentName(long department) {
		if(department > 0 && manager != null)
			return manager.departmentName.getPrintableName(department);
		else
			return "Common";
	}

	/**
	 * Adds the Common labels when the map contains the keys -1, -2 or -3, then a name for each
	 * non-negative value. Values with no name appear as "Not found(id)". The leading comma is
	 * stripped; for example, key -1 plus a value named Grill gives "Common,Grill". An empty result
	 * becomes "Common".
	 */
	private String getDepartmentName(Map<Long, Long> departments) {
		StringBuilder result = new StringBuilder();
		if(departments.containsKey(-1L)){
			result.append(",Common");
		}
		if(departments.containsKey(-2L)){
			result.append(",Common (NON NPT)");
		}
		if(departments.containsKey(-3L)){
			result.append(",Common (ONLY NPT)");
		}
		for(Map.Entry<Long, Long> entry:departments.entrySet()){
			long nameId = entry.getValue();
			if(nameId >= 0){
				String name = this.manager.departmentName.getPrintableName(nameId);
				if(!TextUtils.isEmpty(name)) {
					result.append("," + name);
				} else {
					result.append(",Not found" + "(" + nameId + ")");
				}
			}
		}
		if(result.length() > 0)
			return result.substring(1);
		else
			return "Common";
	}

	/**
	 * Dismisses the progress dialog; an IllegalArgumentException from dismiss is ignored. When
	 * there is an activity, no cancel and an error, it offers an error dialog. Otherwise the
	 * listener gets notifyFailure for a cancel or error and notifySuccess for a null or empty
	 * result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(String result) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
		if (activity != null && !isCancel && !TextUtils.isEmpty(result)) {

				PrinterSetting cPrinter = this.printJob.getCurPrinter();
				StringBuilder sb = new StringBuilder();
				if(cPrinter != null && this.printJob instanceof PrintOrderGeneric){
					sb.append(getDepartmentName(cPrinter.getLocation())+ " - ");
				}
				sb.append(activity.getString(R.string.dialog_print_error));

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(result);
				builder.setTitle(sb.toString());
				// Print again reuses the same printJob, whose cursor still points at the failed
				// printer, so only that printer and the ones after it are retried.
				builder.setPositiveButton(R.string.button_print_again,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								TaskHelper.execute(activity,
										new AsyncTaskPrinter2(activity, context,
                                            onCompleteListener,
                                            isBackground, printJob), "");

							}
						});
				// Receipt, text, QR or drawer jobs open the billing-printer settings; order
				// tickets open the order-printer settings.
				builder.setNeutralButton(R.string.button_setting,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent;
								if(printJob instanceof PrintReceiptGeneric
										|| printJob instanceof PrintPineapple
										|| printJob instanceof PrintQRCode
										|| openDrawer)
									intent = new Intent(context,
										BillingPrinter.class);
								else
									intent = new Intent(context,
											OrderPrinter.class);
								activity.startActivity(intent);
							}
						});
				// The label is chosen when the dialog is built: Skip when more printers remain,
				// else Cancel. Pressing it advances the job's cursor and either reports failure or
				// starts a new task on the next printer.
				builder.setNegativeButton(
						printJob.hasNextPrinter() ? R.string.button_skip
								: R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(printJob.getNextPrinter() == null){
									if ( AsyncTaskPrinter2.this.onCompleteListener != null) {
										AsyncTaskPrinter2.this.onCompleteListener
												.notifyFailure();
									}
								}else {
									TaskHelper.execute(activity,
											new AsyncTaskPrinter2(activity, context,
                                                    onCompleteListener,
                                                    isBackground, printJob), "");
								}

							}
						});
				// The dialog is shown only while the activity is not finishing, and it is posted
				// to the main looper.
				if (!activity.isFinishing()) {
					Handler handler = new Handler(activity.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
		} else {
			if (onCompleteListener != null) {
				if (isCancel || !TextUtils.isEmpty(result)) {
					onCompleteListener.notifyFailure();
				} else {
					onCompleteListener.notifySuccess();
				}
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * Shown when autoPrint finds no printer. The settings screen is reached through a password
	 * dialog that asks for NORMAL level on clients and ADMIN level otherwise. Cancel reports
	 * failure to the listener.
	 */
	public void showDialogAskSetting(String result) {
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(result);
			builder.setTitle(R.string.dialog_print_error);
			builder.setNeutralButton(R.string.button_setting,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							if(printJob instanceof PrintReceiptGeneric
									|| printJob instanceof PrintPineapple
									|| printJob instanceof PrintQRCode
									|| openDrawer)
								intent = new Intent(context,
										BillingPrinter.class);
							else
								intent = new Intent(context,
										OrderPrinter.class);
							if(PrefManager.isClient())
								manager.getUI().createPasswordDialog(
									activity, intent, true, UserLogin.Level.NORMAL);
							else
								manager.getUI().createPasswordDialog(
										activity, intent, true, UserLogin.Level.ADMIN);
						}
					}).setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (onCompleteListener != null) {
								onCompleteListener.notifyFailure();
							}

						}
					});
			builder.create().show();
		}
	}

}
