/*
 * Builds the online-ordering and website-menu settings screen: it binds the layout's widgets,
 * fills them from PrefManager, and writes them back when the user saves. load binds the views
 * once, including setupPlus for the extended section, and then refreshes values on every call;
 * save writes the main fields and then calls savePlus. checkContentChange stores a snapshot of
 * widget values keyed by view id, so later calls can tell whether anything changed. Button clicks
 * share the menu link, preview it, publish the menu in the background, or build per-table QR codes
 * that printQRCode sends to a printer or a downloaded image. AsyncTaskUpdateQRCode renders the
 * menu URL as a QR bitmap off the UI thread.
 */
package com.peldetia.android.cafe.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPublishQRMenu;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.image.SelectImageActivity;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.MyFirebaseInstanceIDService;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.peldetia.android.cafe.printer.Sunmi.PrintBarcode;
import com.peldetia.android.cafe.v1.setup.Billing;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TempNetworkPrinter;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings page hosted by a SetupActivityAbstract; it handles clicks for the buttons registered in
 * load, and every field it binds is read again by save or savePlus, so load must run before either
 * of them.
 */
public class SetupOrderOnline extends SetupChildAbstract implements OnClickListener {
	private static final String TAG = "SetupOrderOnline";
	/**
	 * Request code that onClickSelectKioskMainImage passes to startActivityForResult; an activity
	 * result carrying this code comes from the kiosk image picker.
	 */
	public static final int REQUEST_IMAGE = 1231;
	
	private Spinner mSpinnerAutoAccept, mSpinnerBookmark;
	private Switch mSwitchOnlineOrder, mSwitchPrintAll , mSwitchRejectPendingOrderNotInTablelist;
	private Switch mSwitchSMSVerification;
	private Switch mSwitchPrintReceipt,mSwitchPrintReceiptPending, mSwitchPrintMessage;

	private Switch mSwitchCallWaiter, mSwitchCallCashier;
    private Spinner mSpinnerSocial, mSpinnerTheme;
	private EditText eQRCodeHeader, mEditTextSMSBlock, mEditTextSMSAcceptNumer, mEditTextSMSURLMenu, mEditTextSMSMobileNumber, mEditTextSMSForward, mEditTextEmailForward;
	private EditText mEditTextOnlineEndPointURL, mEditTextOnlineEndPointPort, mEditTextOnlineParameters, mEditTextAcceptMessage;
	private EditText mEditTextFooter, mEditTextHeader;
    private EditText mEditTextContactUrl, mEditTextAddressUrl;
	private Spinner mSpinnerPublishPrice, mSpinnerCategoryNav;
	Spinner mSpinnerOutOfStock, mSpinnerRemarks, mSpinnerTakeaway, mSpinnerMenu, mSpinnerLanguage;
	Spinner mSpinnerVerificationCode;
	EditText mEditVerificationCode;
	private Button mButtonClearVerification;

    private Switch mSwitchPublishDescription, mSwitchPublishTransferTable, mSwitchPublishCheckOrder, mSwitchPublishCheckBill;
    private Spinner mSpinnerPublishDisableItem;
    private Switch mSwitchPublishModifier, mSwitchAutoModifier, mSwitchPublishAnimation;

	/**
	 * Root layout (layoutTabs) whose whole widget tree checkContentChange walks to record or
	 * compare values.
	 */
	View contentView;
	ImageView mRestaurantLogo;
	ImageView mKioskMainImage;
	private EditText editTextURLMenuBoard;
	Switch mSwitchOffline = null;
	Switch mSwitchGrabFood = null, mSwitchGrabFoodPushMenu = null;
	Switch mSwitchFoodPandaPushMenu = null;
	EditText mEditTextOffline = null;
	View mLayoutPlus;
	LinearLayout mLayoutOffline = null;
	private boolean isDarkMode = false;

	TextView mTextOperatingInfo1, mTextOperatingInfo2, mTextOperatingInfo3;
	EditText mEditOperatingOpen1, mEditOperatingEnd1;
	EditText mEditOperatingOpen2, mEditOperatingEnd2;
	EditText mEditOperatingOpen3, mEditOperatingEnd3;
	Spinner mSpinnerDefaultPayment;
	Spinner mSpinnerOrderExpiredTime;
	Spinner mSpinnerTagExpiredTime;
     /**
      * Expiry choices in milliseconds, in ascending order, where the index matches the position in
      * the expiry spinners; index 0 is 5*60*1000 = 300000 ms (5 minutes) and the last is 14 days =
      * 1209600000 ms, which still fits in an int before widening to long.
      */
     static final long[] selectionTime = {5* 60 * 1000, 10* 60 * 1000,
             15* 60 * 1000, 20 * 60 * 1000, 30 * 60 * 1000, 1 * 60 * 60 * 1000, 2 * 60 * 60 * 1000, 4*60*60*1000, 8*60*60*1000, 16*60*60*1000, 24*60*60*1000, 2*24*60*60*1000, 7*24*60*60*1000, 14*24*60*60*1000
     };

	Switch mSwitchOfflineGrabFood = null, mSwitchNotificationGrabFood = null, mSwitchNotificationFoodPanda= null, mSwitchOfflineGPay = null, mSwitchOfflineQR = null, mSwitchOfflineFoodPanda = null, mSwitchOAutoFoodPanda = null;
	EditText mEditTextPreProcess = null;
	boolean edit = false;
	/**
	 * Snapshot of widget values keyed by view id, each stored as a string (text, spinner position,
	 * checked flag, progress); checkView fills it on first sight and compares against it
	 * afterwards.
	 */
	HashMap<Integer, String> viewContentMap = null;
	/**
	 * Payment type names, cached on first use so that savePaymentType indexes the same array the
	 * spinner adapter displays.
	 */
	String[] listPayment = null;

	/**
	 * Same object as the inherited activity, kept typed as Activity for MyPlan, NetworkUtils and
	 * string lookups.
	 */
	private Activity mActivity;


	/**
	 * Dark mode is read once here, so getSpinnerLayout and the button recolouring in load follow
	 * the setting at construction time, not later changes.
	 */
	public SetupOrderOnline(SetupActivityAbstract activity) {
		super(activity);
		this.mActivity = activity;
		isDarkMode = PrefManager.getEnableDarkMode(mActivity);
	}

	/**
	 * Classifies one view and compares it with the snapshot: returns -1 for a container the caller
	 * must recurse into, 1 when a tracked value differs from the stored one, and 0 otherwise,
	 * including the first time an id is seen, when its value is only recorded. The instanceof
	 * order matters because Switch and ToggleButton are Buttons and so TextViews, EditText is a
	 * TextView, and Spinner and RadioGroup are ViewGroups; testing the broader types first would
	 * treat these as labels or containers. Example: a spinner at position 2 is stored as "2", and
	 * if it later sits at 3 the result is 1.
	 */
	int checkView(View view) {
		String textVal = null;
		Integer id = null;

		if (view instanceof EditText) {
			id = view.getId();
			textVal = ((EditText) view).getText().toString();
		} else if (view instanceof Spinner) {
			id = view.getId();
			textVal = Integer.toString(((Spinner)view).getSelectedItemPosition());
		} else if (view instanceof Switch) {
			id = view.getId();
			textVal = Boolean.toString(((Switch)view).isChecked());
		} else if (view instanceof SeekBar) {
			id = view.getId();
			textVal = Integer.toString(((SeekBar)view).getProgress());
		} else if (view instanceof ToggleButton) {
			id = view.getId();
			textVal = Boolean.toString(((ToggleButton)view).isChecked());
		} else if (view instanceof RadioGroup) {
			id = view.getId();
			textVal = Integer.toString(((RadioGroup)view).getCheckedRadioButtonId());
		} else if (view instanceof RadioButton) {
			id = view.getId();
			textVal = Boolean.toString(((RadioButton)view).isChecked());
		} else if (view instanceof ImageView) {
			// Only an ImageView whose tag is a String is tracked; one tagged with a Uri or with no
			// tag leaves id null and ends up returning 0.
			if (view.getTag() != null && view.getTag() instanceof String) {
				id = view.getId();
				textVal = (String)view.getTag();
			}
		} else if (view instanceof TextView || view instanceof Button || view instanceof ImageView) {
			return 0;
		} else 	if (view instanceof ViewGroup) {
			return -1;
		} else {
			Log.d(TAG, "Unknown View:" + view.getClass().toString());
			return 0;
		}

		if (id != null) {
			Log.d(TAG, "View:" + view.getClass().toString() + "; Value:"+textVal);
			// The stored value is written only when the id is absent and is never overwritten
			// here, so later calls always compare against the first value seen for that id.
			if (viewContentMap.containsKey(id)) {
				if (viewContentMap.get(id).compareTo(textVal) != 0) {
					return 1;
				}
			} else {
				viewContentMap.put(id, textVal);
			}
		}
		return 0;
	}

	/**
	 * With first set to true it records the baseline and never reports a change; with first set to
	 * false it returns true as soon as one tracked widget differs from that baseline. It returns
	 * false when load has not yet bound contentView.
	 */
	public boolean checkContentChange(boolean first) {
		if (contentView != null) {
			return checkChange(contentView, first);
		}
		return false;
	}
	/**
	 * Walks the tree depth first and reads the website-menu plan value on each call. In record
	 * mode (first) it visits every child, and when the plan value is 0 it disables every leaf that
	 * returned 0, which includes widgets that were just recorded, so the page becomes read-only.
	 * Containers are never disabled themselves; their children are handled by the recursion. In
	 * compare mode the walk stops at the first difference.
	 */
	boolean checkChange(View view, boolean first) {
		int renew = MyPlan.getPlanWebsiteMenu(mActivity);
		int ret;
		// The map is created lazily, so the first checkChange call, normally the one at the end of
		// load, defines the baseline.
		if (viewContentMap == null) {
			viewContentMap = new HashMap<Integer, String>();
		}
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				ret = checkView(v);
				if (ret == -1)  {
					// In record mode the recursive result is ignored so the whole subtree is
					// recorded; in compare mode a change found deep inside a child group ends the
					// walk.
					if (checkChange(v, first) && !first) {
						return true;
					}
				} else if (!first && ret == 1) {
					return true;
				} else if (ret == 0) {
					if (first && renew == 0) {
						v.setEnabled(false);
					}
				}
			}
		} else {
			// Reached only when the root itself is not a ViewGroup; that single view is treated
			// the same way as a leaf child.
			Log.d(TAG, "GroupClass: " + view.getClass().getSimpleName());
			ret = checkView(view);
			if (ret == 1 && !first) {
				return true;
			} else if (ret == 0) {
				if (first && renew == 0) {
					view.setEnabled(false);
				}
			}
		}
		return false;
	}

	/**
	 * Fills the default payment spinner and selects the stored type by exact string comparison. An
	 * empty stored type leaves the adapter's initial position 0. A stored name that is not in the
	 * list also leaves position 0 and shows a toast; for example, a stored "Voucher" that is
	 * missing from the list reports a reset to listPayment[0], and the next save stores that first
	 * name.
	 */
	public void loadPaymentTypeSpinner() {
		mSpinnerDefaultPayment = (Spinner) activity.findViewById(R.id.spinnerDefaultPaymentType);
		String type = PrefManager.getOnlinePaymentType(activity);

           if (listPayment == null) {
             listPayment = PaymentSetting.listName(false, false);
           }
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, PrefManager.getEnableDarkMode(activity) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, listPayment);
		adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(activity) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
		mSpinnerDefaultPayment.setAdapter(adapter);
		if (!TextUtils.isEmpty(type)) {
			for (int i = 0; i < listPayment.length; i++) {
				if (listPayment[i].compareTo(type) == 0) {
					mSpinnerDefaultPayment.setSelection(i);
					return;
				}
			}
			showToast("Payment type (" + type + ") is not found, reset to the default " + listPayment[0]);
		}
	}

	/**
	 * Maps the selected position back to its name and stores it. It needs loadPaymentTypeSpinner
	 * to have filled listPayment and mSpinnerDefaultPayment first.
	 */
	public void savePaymentType() {
		String type = listPayment[mSpinnerDefaultPayment.getSelectedItemPosition()];
		PrefManager.setOnlinePaymentType(activity, type);
	}

	/**
	 * Opens the image picker with a fixed action; the picked image comes back through the host
	 * activity's result handling under REQUEST_IMAGE and is shown with setKioskMainImageLogo.
	 */
	private void onClickSelectKioskMainImage() {
		Intent intent = new Intent(activity, SelectImageActivity.class);
		intent.setAction("capture.kiosk.image");
		activity.startActivityForResult(intent, REQUEST_IMAGE);
	}


	@Override
	public void load() {
		if (mSwitchSMSVerification == null) {
			contentView = activity.findViewById(R.id.layoutTabs);
			// setupPlus both binds and fills the extended section, and because it sits inside the
			// first-call block, that section is read from PrefManager only once per instance.
			setupPlus();
			mEditTextOnlineEndPointURL = (EditText) activity.findViewById(R.id.editTextOnlineEndpoint);
			mEditTextOnlineEndPointPort = (EditText) activity.findViewById(R.id.editTextOnlineEndpointPort);
			mEditTextOnlineParameters = (EditText) activity.findViewById(R.id.editTextOnlineParamters);
			mSwitchOnlineOrder = (Switch) activity.findViewById(R.id.switchOnlineOrdering);
			// The listener reaches mEditTextSMSMobileNumber, which is bound a few lines below;
			// this works because the listener first fires at the setChecked call after the guarded
			// block, when every field has been bound.
			mSwitchOnlineOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					if (checked) {
						mEditTextOnlineEndPointURL.setEnabled(true);
						mEditTextOnlineEndPointPort.setEnabled(true);
						mEditTextSMSMobileNumber.setEnabled(true);
					} else {
						mEditTextOnlineEndPointURL.setEnabled(false);
						mEditTextOnlineEndPointPort.setEnabled(false);
						mEditTextSMSMobileNumber.setEnabled(false);
					}
				}

			});

			mSwitchSMSVerification = (Switch) activity.findViewById(R.id.switchEnableSMS);
			mEditTextSMSBlock = (EditText) activity.findViewById(R.id.editTextSMSBlock);
			mEditTextSMSAcceptNumer = (EditText) activity.findViewById(R.id.editTextSMSAcceptNumer);
			mEditTextSMSMobileNumber = (EditText) activity.findViewById(R.id.editTextSMSMobileNumer);
			mEditTextSMSURLMenu = (EditText) activity.findViewById(R.id.editTextSMSURLMenu);
			editTextURLMenuBoard = (EditText) activity.findViewById(R.id.editTextURLMenuBoard);
			mEditTextAcceptMessage = (EditText) activity.findViewById(R.id.editTextAcceptMessage);
			mEditTextSMSForward = (EditText) activity.findViewById(R.id.editTextFowardSMS);
			mEditTextEmailForward = (EditText) activity.findViewById(R.id.editTextFowardEmail);
			mSwitchPrintAll = (Switch) activity.findViewById(R.id.switchEnablePrintAll);
			mSwitchRejectPendingOrderNotInTablelist = (Switch) activity.findViewById(R.id.switchEnableRejectNotInTablelist);
			mSwitchPrintReceipt = (Switch) activity.findViewById(R.id.switchEnablePrintReceipt);
			mSwitchPrintReceiptPending = (Switch) activity.findViewById(R.id.switchEnablePrintReceiptPending);
			mSwitchPrintMessage = (Switch) activity.findViewById(R.id.switchEnablePrintMessage);
			// Enabling SMS verification enables the accept-number and block-list fields, and
			// disabling it greys them out; see onClickSwitchSMSVerification.
			mSwitchSMSVerification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					onClickSwitchSMSVerification();
				}			
			});
			((Button) activity.findViewById(R.id.buttonSMSCreateMenu)).setOnClickListener(this);
			((Button) activity.findViewById(R.id.buttonEditRestaurantName)).setOnClickListener(this);
			((Button) activity.findViewById(R.id.buttonShareLink)).setOnClickListener(this);
			((Button) activity.findViewById(R.id.buttonPreviewLink)).setOnClickListener(this);
			((Button) activity.findViewById(R.id.buttonPrintQrCode)).setOnClickListener(this);
			((Button) activity.findViewById(R.id.buttonPrintQrWithoutCode)).setOnClickListener(this);
			((Button) activity.findViewById(R.id.buttonShareLinkTVMenu)).setOnClickListener(this);
			((Button) activity.findViewById(R.id.buttonPreviewLinkTVMenu)).setOnClickListener(this);

			// The logo view is filled by loadImage, which only reload calls.
			mRestaurantLogo = (ImageView) activity.findViewById(R.id.imageRestaurantLogo);
			mKioskMainImage = (ImageView) activity.findViewById(R.id.kioskImage);
            // Tapping the kiosk image starts the picker instead of editing anything in place.
            mKioskMainImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
                    onClickSelectKioskMainImage();
				}
            });
			// Must run before savePlus can be called, because savePaymentType indexes listPayment
			// and mSpinnerDefaultPayment.
			loadPaymentTypeSpinner();

			mSpinnerAutoAccept = ((Spinner) activity.findViewById(R.id.spinnerAutoAcceptOrder));
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.online_auto_accept, getSpinnerLayout());
			adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
			mSpinnerAutoAccept.setAdapter(adapter);

			mSpinnerBookmark = ((Spinner) activity.findViewById(R.id.spinnerOnlineBookmark));
			adapter = ArrayAdapter.createFromResource(activity, R.array.option_online_bookmark, getSpinnerLayout());
			adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
			mSpinnerBookmark.setAdapter(adapter);

			mSpinnerSocial = ((Spinner) activity.findViewById(R.id.spinnerSocialLogin));
			adapter = ArrayAdapter.createFromResource(activity, R.array.online_social_login, getSpinnerLayout());
			adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
			mSpinnerSocial.setAdapter(adapter);

			mSpinnerTheme = ((Spinner) activity.findViewById(R.id.spinnerTheme));
			adapter = ArrayAdapter.createFromResource(activity, R.array.website_menu_theme, getSpinnerLayout());
			adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
			mSpinnerTheme.setAdapter(adapter);
			// Shows a preview drawable for the chosen theme; every position from 0 to 11 also
			// calls setupAdvance(false, true), which hides the advanced layouts, shows the
			// extended section, and may change the SMS mobile number text. Positions outside 0 to
			// 11 change nothing. The callback also runs for the selection made from the stored
			// theme at load time.
			mSpinnerTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long arg3) {
					ImageView imageViewTheme = (ImageView) activity.findViewById(R.id.imageViewTheme);
					switch (position)
					{
						case 0:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid);
							setupAdvance(false, true);
							break;
						case 1:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid);
							setupAdvance(false, true);
							break;
						case 2:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid);
							setupAdvance(false, true);
							break;
						case 3:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid);
							setupAdvance(false, true);
							break;
						case 4:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid);
							setupAdvance(false, true);
							break;
						case 5:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid);
							setupAdvance(false, true);
							break;
						case 6:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid);
							setupAdvance(false, true);
							break;
						case 7:
							imageViewTheme.setImageResource(R.drawable.theme_v2_list);
							setupAdvance(false, true);
							break;
						case 8:
							imageViewTheme.setImageResource(R.drawable.theme_v2_grid_circle);
							setupAdvance(false, true);
							break;
						case 9:
							imageViewTheme.setImageResource(R.drawable.theme_v2_list_no_image);
							setupAdvance(false, true);
							break;
						case 10:
							imageViewTheme.setImageResource(R.drawable.theme_v2_list_2);
							setupAdvance(false, true);
							break;
						case 11:
							imageViewTheme.setImageResource(R.drawable.theme_coco_list);
							setupAdvance(false, true);
							break;
						default:
							break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});

			mEditTextContactUrl = (EditText) activity.findViewById(R.id.editTextContact);
			mEditTextAddressUrl = (EditText) activity.findViewById(R.id.editTextAddress);

			mEditTextHeader = (EditText) activity.findViewById(R.id.editTextHeader);
			mEditTextFooter = (EditText) activity.findViewById(R.id.editTextFooter);

			// Renders a live preview of the header: newlines become <br/> before HTML parsing, so
			// "Open\nDaily" shows as two lines. The watcher is added before the stored header is
			// set, so the preview is filled on load as well.
			mEditTextHeader.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					((TextView)activity.findViewById(R.id.textViewHeader)).setText(Html.fromHtml(arg0.toString().replace("\n", "<br/>")));
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

			});
			// Same preview logic as the header, applied to the footer text and its preview view.
			mEditTextFooter.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					((TextView)activity.findViewById(R.id.textViewFooter)).setText(Html.fromHtml(arg0.toString().replace("\n", "<br/>")));
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

			});
			// A caller may pass a view id in the GOTO_VIEW extra, where 0 means none; the page
			// then asks that view's parent to treat it as the focused child. A missing view is
			// ignored.
			Intent intent = activity.getIntent();
			if (intent != null) {
				if (intent.getIntExtra("GOTO_VIEW", 0) != 0) {
					View view = activity.findViewById(intent.getIntExtra("GOTO_VIEW", 0));
					if (view != null) {
						view.getParent().requestChildFocus(view, view);
					}
				}
			}
			// In dark mode these buttons and titles get white text; the theme is not applied to
			// them through their layouts here.
			if (isDarkMode) {
                ((Button) activity.findViewById(R.id.buttonPrintQrWithoutCode)).setTextColor(activity.getResources().getColor(R.color.white));
                ((Button) activity.findViewById(R.id.buttonShareLink)).setTextColor(activity.getResources().getColor(R.color.white));
                ((Button) activity.findViewById(R.id.buttonPreviewLink)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.buttonPrintQrCode)).setTextColor(activity.getResources().getColor(R.color.white));
                ((Button) activity.findViewById(R.id.buttonPrintQrWithoutCode)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.buttonPreviewLinkTVMenu)).setTextColor(activity.getResources().getColor(R.color.white));
                ((Button) activity.findViewById(R.id.buttonEditRestaurantName)).setTextColor(activity.getResources().getColor(R.color.white));
                ((Button) activity.findViewById(R.id.buttonResetVerificationCode)).setTextColor(activity.getResources().getColor(R.color.white));
                ((TextView) activity.findViewById(R.id.tv_title_website_layout)).setTextColor(activity.getResources().getColor(R.color.white));
                ((TextView) activity.findViewById(R.id.tv_title_qrcode)).setTextColor(activity.getResources().getColor(R.color.white));
                ((Button)activity.findViewById(R.id.buttonGoogePay)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.buttonShareLinkTVMenu)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.btnSettingTvMenu)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.btn_advance_seting)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.btn_grabfod_check_menu_status)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.btn_grabfood_notify)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.btn_foodpanda_check_menu_status)).setTextColor(activity.getResources().getColor(R.color.white));
				((Button) activity.findViewById(R.id.btn_foodpanda_notify)).setTextColor(activity.getResources().getColor(R.color.white));
				((TextView) activity.findViewById(R.id.tv_title_online_token)).setTextColor(activity.getResources().getColor(R.color.white));
            }
		}

		// Bound on every load rather than inside the first-call block; printQRCode later reads the
		// saved header from PrefManager, not from this field.
		eQRCodeHeader = (EditText) activity.findViewById(R.id.editTextQRHeader);
		eQRCodeHeader.setText(PrefManager.getQRCodeHeader(activity));

		mEditTextOnlineParameters.setText(PrefManager.getOnlineOrderingOptions(activity));
		String url = PrefManager.getOnlineOrderingHttpEndPoint(activity);
		if (!TextUtils.isEmpty(url)) {
			int colon = url.lastIndexOf(':');
			if (colon >= 0) {
				mEditTextOnlineEndPointURL.setText(url.substring(0, colon));
				mEditTextOnlineEndPointPort.setText(url.substring(colon + 1));
			} else {
				mEditTextOnlineEndPointURL.setText(url);
			}
		}

		// Setting the switch runs the listener attached above, which enables or disables the
		// endpoint and mobile-number fields to match.
		mSwitchOnlineOrder.setChecked(PrefManager.isOnlineOrdering(activity));
		mSpinnerAutoAccept.setSelection(PrefManager.getOnlineAutoAccept2(activity));
		mSpinnerBookmark.setSelection(PrefManager.getOnlineBookmark(activity));
		mSpinnerSocial.setSelection(PrefManager.getOnlineSocial(activity));
		mEditTextAcceptMessage.setText(PrefManager.getOnlineAutoReplyMsg(activity));

		String urlMenu = PrefManager.getOnlineMenuUrl(activity);

		mEditTextSMSURLMenu.setText(urlMenu);
		// The board URL is derived from the menu URL by replacing every "amenu" with "aboard"; for
		// example ".../amenu/x" becomes ".../aboard/x". reload, onClick and the publish callback
		// repeat the same derivation.
		editTextURLMenuBoard.setText(urlMenu.replace("amenu", "aboard"));
		mSwitchSMSVerification.setChecked(PrefManager.isSMSVerifyEnable(activity));
		mEditTextSMSMobileNumber.setText(PrefManager.getSMSMobileNumber(activity));
		mEditTextSMSAcceptNumer.setText(PrefManager.getSMSAcceptNumber(activity));
		mEditTextSMSBlock.setText(PrefManager.getSMSBlock(activity));
		mEditTextSMSForward.setText(PrefManager.getSMSForward(activity));
		mSwitchPrintAll.setChecked(PrefManager.isSMSPrintAll(activity));
		mEditTextEmailForward.setText(PrefManager.getEmailForward(activity));
		mSwitchPrintReceipt.setChecked(PrefManager.getOnlinePrintReceipt(activity));
		mSwitchRejectPendingOrderNotInTablelist.setChecked(PrefManager.getOnlineRejectOrderNotInTablelist(activity));
		mSwitchPrintReceiptPending.setChecked(PrefManager.getOnlinePrintReceiptPending(activity));
		mSwitchPrintMessage.setChecked(PrefManager.getOnlinePrintMessage(activity));
		
		// A null online footer falls back to the receipt footer; an empty string is kept as it is,
		// so a footer the user cleared stays empty.
		String footer = PrefManager.getOnlineMenuFooter(activity);
		if (footer == null) {
			footer = PrefManager.getReceiptFooter(activity);
		}
		mEditTextFooter.setText(footer);
		
		// Same fallback as the footer: null uses the receipt header, while an empty string is
		// kept.
		String header = PrefManager.getOnlineMenuHeader(activity);
		if (header == null) {
			header = PrefManager.getReceiptHeader(activity);
		}
		mEditTextHeader.setText(header);

		mSpinnerTheme.setSelection(PrefManager.getWebsiteTheme(activity));

		mEditTextContactUrl.setText(PrefManager.getOnlineMenuContactUrl(activity));
		mEditTextAddressUrl.setText(PrefManager.getOnlineMenuAddressUrl(activity));

		EditText editTextOnlineToken = (EditText) activity.findViewById(R.id.editTextOnlineToken);

		// The cached token is preferred; only when it is empty is one fetched from the messaging
		// service, and a non-empty result is cached for later loads. An empty token leaves the
		// field untouched.
		String s = PrefManager.getFirebaseMessageToken(activity);
		if (TextUtils.isEmpty(s)) {
			s = MyFirebaseInstanceIDService.getToken(activity);
			if (!TextUtils.isEmpty(s)) {
				PrefManager.setFirebaseMessageToken(activity, s);
			}
		}
		if (!TextUtils.isEmpty(s)) {
			editTextOnlineToken.setText(s);
		}
		// On a non-client device with network auto start, online ordering is forced on and locked,
		// so the next save always stores true.
		if (!PrefManager.isClient() && PrefManager.isNetworkAutoStart(activity)) {
			mSwitchOnlineOrder.setChecked(true);
			mSwitchOnlineOrder.setEnabled(false);
		}
		// The stored kiosk image is shown only if its file still exists; otherwise the view keeps
		// a null tag and the next savePlus clears the stored image to "".
		String image = PrefManager.getKioskMainImage(activity);
		if (!TextUtils.isEmpty(image)) {
			Uri u = Uri.parse(image);
			File file = new File(u.getPath());
			if (file.exists() && file.isFile()) {
				setKioskMainImageLogo(u);
			}
		}
		checkContentChange(true);
	}

	/**
	 * Drop-down row layout matching the dark mode flag read in the constructor.
	 */
	int getSpinnerDropDownViewResource() {
		if (isDarkMode) {
			return R.layout.spinner_dropdown_layout_darkmode;
		}
		return R.layout.spinner_dropdown_layout;
	}
	/**
	 * Closed-spinner layout matching the same flag.
	 */
	int getSpinnerLayout() {
		if (isDarkMode) {
			return R.layout.spinner_layout_darkmode;
		}
		return R.layout.spinner_layout;
	}


	/**
	 * Shows the receipt logo when its file exists and stores the Uri as the tag; a missing file
	 * shows a placeholder with an empty-string tag, which checkView then tracks. An empty stored
	 * path leaves the view unchanged.
	 */
	void loadImage() {
		String imgPath = PrefManager.getReceiptLogo(activity);
		if (!TextUtils.isEmpty(imgPath)) {
			Uri uri = Uri.parse(imgPath);
			File file = new File(uri.getPath());
			if (file.exists() && file.isFile()) {
				mRestaurantLogo.setImageURI(uri);
				mRestaurantLogo.setTag(uri);
			} else {
				mRestaurantLogo.setImageResource(R.drawable.no_image);
				mRestaurantLogo.setTag("");
			}
		}
	}

	/**
	 * The tag is what savePlus reads: a Uri tag means an image to keep, and a null tag means the
	 * stored kiosk image is cleared on save.
	 */
	public void setKioskMainImageLogo(Uri uri) {
		if (uri == null) {
			mKioskMainImage.setImageResource(R.drawable.no_image);
			mKioskMainImage.setTag(null);
		} else {
			mKioskMainImage.setImageURI(uri);
			mKioskMainImage.setTag(uri);
		}
	}

	/**
	 * Returns the field's text, or null when the field is null or empty, so callers can treat a
	 * missing and a blank time the same way.
	 */
	String getTime(EditText editTextOpen) {
		if (editTextOpen != null) {
			String openTime = editTextOpen.getText().toString();
			if (!TextUtils.isEmpty(openTime)) {
				return openTime;
			}
		}
		return null;
	}

	/**
	 * Builds "open-end" only when both times are present and differ; "0900" and "1700" give
	 * "0900-1700", while "0900" and "0900" or a missing end give null, which drops the slot.
	 */
	String getTime(EditText editTextOpen, EditText editTextEnd) {
		String openTime = getTime(editTextOpen);
		String endTime = getTime(editTextEnd);
		if (openTime != null && endTime != null && openTime.compareTo(endTime) != 0) {
			return String.format("%s-%s", openTime, endTime);
		}
		return null;
	}

	/**
	 * Joins up to three slots with commas, skipping empty ones; slots 1 and 3 set to 0900-1200 and
	 * 1800-2200 give "0900-1200,1800-2200", and no valid slot gives "". operationTimeSet parses
	 * the same format back.
	 */
	String getOperatingTime() {
		StringBuilder operatingTime = new StringBuilder();

		String s = getTime(mEditOperatingOpen1, mEditOperatingEnd1);
		if (!TextUtils.isEmpty(s)) {
			operatingTime.append(s);
		}
		s = getTime(mEditOperatingOpen2, mEditOperatingEnd2);
		if (!TextUtils.isEmpty(s)) {
			if (operatingTime.length() != 0) {
				operatingTime.append(",");
			}
			operatingTime.append(s);
		}

		s = getTime(mEditOperatingOpen3, mEditOperatingEnd3);
		if (!TextUtils.isEmpty(s)) {
			if (operatingTime.length() != 0) {
				operatingTime.append(",");
			}
			operatingTime.append(s);
		}
		return operatingTime.toString();
	}
	/**
	 * Persists every widget bound by setupPlus; on/off switches are stored as 1 or 0. It always
	 * returns true, and save calls it last so the main fields are written first.
	 */
	boolean savePlus() {
		PrefManager.setOfflineMsg(activity, mEditTextOffline.getText().toString());
		
		if (mSwitchOffline.isChecked()) {
			PrefManager.setOfflineStatus(activity, 1);
		} else {
			PrefManager.setOfflineStatus(activity, 0);
		}

		if (mSwitchGrabFood.isChecked()) {
			PrefManager.setGrabFoodStatus(activity, 1);
		} else {
			PrefManager.setGrabFoodStatus(activity, 0);
		}

		if (mSwitchGrabFoodPushMenu.isChecked()) {
			PrefManager.setGrabFoodAutoPushMenu(activity, 1);
		} else {
			PrefManager.setGrabFoodAutoPushMenu(activity, 0);
		}

		if (mSwitchFoodPandaPushMenu.isChecked()) {
			PrefManager.setFoodPandaAutoPushMenu(activity, 1);
		} else {
			PrefManager.setFoodPandaAutoPushMenu(activity, 0);
		}

		if (mSwitchOfflineGrabFood.isChecked()) {
			PrefManager.setGrabFoodOffline(activity, 1);
		} else {
			PrefManager.setGrabFoodOffline(activity, 0);
		}

		if (mSwitchNotificationGrabFood.isChecked()) {
			PrefManager.setGrabFoodNotification(activity, 1);
		} else {
			PrefManager.setGrabFoodNotification(activity, 0);
		}

		if (mSwitchNotificationFoodPanda.isChecked()) {
			PrefManager.setFoodPandaNotification(activity, 1);
		} else {
			PrefManager.setFoodPandaNotification(activity, 0);
		}

		if (mSwitchOfflineGPay.isChecked()) {
			PrefManager.setGPayOffline(activity, 1);
		} else {
			PrefManager.setGPayOffline(activity, 0);
		}

		if (mSwitchOfflineQR.isChecked()) {
			PrefManager.setQROffline(activity, 1);
		} else {
			PrefManager.setQROffline(activity, 0);
		}

		if (mSwitchOfflineFoodPanda.isChecked()) {
			PrefManager.setFoodPandaOffline(activity, 1);
		} else {
			PrefManager.setFoodPandaOffline(activity, 0);
		}

		if (mSwitchOAutoFoodPanda.isChecked()) {
			PrefManager.setFoodPandaStatus(activity, 1);
		} else {
			PrefManager.setFoodPandaStatus(activity, 0);
		}
		// Free text copied as typed; setupPlus loads it back with getOnlinePreProcess.
		PrefManager.setOnlinePreProces(activity, mEditTextPreProcess.getText().toString());

		PrefManager.setOnlinePublishDisableItem(activity, mSpinnerPublishDisableItem.getSelectedItemPosition());
		PrefManager.setOnlineLanguage(activity, mSpinnerLanguage.getSelectedItemPosition());
		PrefManager.setOnlineMenu(activity, mSpinnerMenu.getSelectedItemPosition());
		PrefManager.setOnlineOutOfStock(activity, mSpinnerOutOfStock.getSelectedItemPosition());
		PrefManager.setOnlineTakeaway(activity, mSpinnerTakeaway.getSelectedItemPosition());
		PrefManager.setOnlineRemarks(activity, mSpinnerRemarks.getSelectedItemPosition());
		// The selected payment name is stored, not its position, so reordering the list does not
		// change a saved choice.
		savePaymentType();
		PrefManager.setOnlinePublishPriceMode(activity, mSpinnerPublishPrice.getSelectedItemPosition());

		if (mSwitchPublishDescription.isChecked()) {
			PrefManager.setOnlinePublishDescription(activity, 1);
		} else {
			PrefManager.setOnlinePublishDescription(activity, 0);
		}

		// Auto modifier is stored as 1 only while publish modifier is on; turning publish modifier
		// off also forces auto modifier to 0.
		if (mSwitchPublishModifier.isChecked()) {
			PrefManager.setOnlinePublishModifier(activity, 1);
			if (mSwitchAutoModifier.isChecked()) {
				PrefManager.setOnlineAutoModifier(activity, 1);
			} else {
				PrefManager.setOnlineAutoModifier(activity, 0);
			}
		} else {
			PrefManager.setOnlinePublishModifier(activity, 0);
			PrefManager.setOnlineAutoModifier(activity, 0);
		}

		if (mSwitchPublishAnimation.isChecked()) {
			PrefManager.setOnlinePublishAnimation(activity, 1);
		} else {
			PrefManager.setOnlinePublishAnimation(activity, 0);
		}
		if (mSwitchPublishTransferTable.isChecked()) {
			PrefManager.setOnlineTransferTable(activity, 1);
		} else {
			PrefManager.setOnlineTransferTable(activity, 0);
		}
		if (mSwitchPublishCheckOrder.isChecked()) {
			PrefManager.setOnlineCheckOrder(activity, 1);
		} else {
			PrefManager.setOnlineCheckOrder(activity, 0);
		}
		if (mSwitchPublishCheckBill.isChecked()) {
			PrefManager.setOnlineCheckBill(activity, 1);
		} else {
			PrefManager.setOnlineCheckBill(activity, 0);
		}
		PrefManager.setOnlineSideMenu(activity, mSpinnerCategoryNav.getSelectedItemPosition());
		// Call for bill and call for waiter are stored as message text rather than a flag: a
		// checked switch stores a fixed message containing the literal #TAG# placeholder, and an
		// unchecked one stores "". setupPlus treats any non-empty message as on.
		if (mSwitchCallCashier.isChecked()) {
			PrefManager.setOnlineCashierMsg(activity, "Table #TAG# Call for Bill");
		} else {
			PrefManager.setOnlineCashierMsg(activity, "");
		}
		if (mSwitchCallWaiter.isChecked()) {
			PrefManager.setOnlineWaiterMsg(activity, "Table #TAG# Call for Waiter");
		} else {
			PrefManager.setOnlineWaiterMsg(activity, "");
		}
		// A Uri tag is copied into private storage and the returned Uri is stored; if the copy
		// returns null the previous stored value stays. No Uri tag clears the stored image to "".
		if (mKioskMainImage.getTag() != null && mKioskMainImage.getTag() instanceof Uri) {
			Uri uri = (Uri) mKioskMainImage.getTag();
			uri = Picture.copyLogoToPrivate(activity, uri);
			if (uri != null) {
				PrefManager.setKioskMainImage(activity, uri.toString());
			}
		} else {
			PrefManager.setKioskMainImage(activity, "");
		}
		PrefManager.setOnlineOperatingTime(activity, getOperatingTime());
		// Both expiry spinners are saved as milliseconds looked up in selectionTime, not as
		// positions.
		PrefManager.setOnlineExpiredTime(activity, getSpinnerTime(mSpinnerOrderExpiredTime));
		PrefManager.setOnlineTagExpiredTime(activity, getSpinnerTime(mSpinnerTagExpiredTime));

		// Verification mode 0 deletes all stored codes. Mode 1 replaces them with the typed list,
		// where commas and semicolons both separate codes, spaces are trimmed and empty entries
		// skipped: "A1; B2,,C3" stores A1, B2 and C3. Any other mode keeps the stored codes, which
		// printQRCode generates.
		int idx = mSpinnerVerificationCode.getSelectedItemPosition();

		PrefManager.setOnlineVerification(activity, idx);
		if (idx == 0) {
			PrefManager.onlineVerificationCodeRemove(activity, null);
		} else if (idx == 1) {
			PrefManager.onlineVerificationCodeRemove(activity, null);
			String[] codes = mEditVerificationCode.getText().toString().replace(";", ",").split(",");
			for (String code : codes) {
				code = code.trim();
				if (!TextUtils.isEmpty(code)) {
					PrefManager.onlineVerificationCodeAdd(activity, code, 0L);
				}
			}
		}
		return true;
	}

	/**
	 * Converts the selected position to milliseconds; a position past the table end falls back to
	 * the last entry, 14 days.
	 */
	long getSpinnerTime(Spinner spinnerTimes) {
		int idx = spinnerTimes.getSelectedItemPosition();
		if (idx >= selectionTime.length) {
			return selectionTime[selectionTime.length - 1];
		}
		return selectionTime[idx];
	}
	/**
	 * Picks the first entry not smaller than the stored value, rounding up to the next choice: 12
	 * minutes (720000 ms) selects index 2, 15 minutes. A value above 14 days matches nothing (-1),
	 * and that or an index past the adapter size selects the adapter's last item.
	 */
	void setSpinnerTime(Spinner spinnerTimes, long value) {
		int idx = -1;
		for (int i = 0; i < selectionTime.length; i++) {
			if (value <= selectionTime[i]) {
				idx = i;
				break;
            }
        }
		if (idx >= spinnerTimes.getAdapter().getCount() || idx == -1) {
			idx = spinnerTimes.getAdapter().getCount() - 1;
		}
		spinnerTimes.setSelection(idx);
    }

	/**
	 * Mode 0 empties and disables both the code field and the clear button. Mode 1 shows the
	 * stored codes for editing. Any other mode shows them read-only, with clearing still allowed.
	 * The text shown is what savePlus parses in mode 1.
	 */
	void setVerificationCode(int idx) {
		if (idx == 0) {
			mEditVerificationCode.setText("");
			mEditVerificationCode.setEnabled(false);
			mButtonClearVerification.setEnabled(false);
		} else if (idx == 1) {
			mEditVerificationCode.setText(PrefManager.onlineVerificationCodeGet(activity));
			mEditVerificationCode.setEnabled(true);
			mButtonClearVerification.setEnabled(true);
		} else {
			mEditVerificationCode.setText(PrefManager.onlineVerificationCodeGet(activity));
			mEditVerificationCode.setEnabled(false);
			mButtonClearVerification.setEnabled(true);
		}
	}


	/**
	 * Opens a 24-hour time picker seeded from the field's "HHMM" text, where the last two
	 * characters are minutes: "930" gives 9:30 and "1745" gives 17:45. Text shorter than three
	 * characters starts at 0:00. On a parse error the minute falls back to 0 while any hour
	 * already parsed is kept.
	 */
	public void onClickTime(View editText, String title) {
		if (editText instanceof EditText) {
			final EditText eText = (EditText) editText;
			int hour = 0;
			int minute = 0;
			String time = eText.getText().toString();
			if (!TextUtils.isEmpty(time) && time.length() >= 3) {
				String min = time.substring(time.length() - 2, time.length());
				String hr = time.substring(0, time.length() - 2);

				try {
					hour = Integer.parseInt(hr);
					minute = Integer.parseInt(min);
				} catch (Exception e) {
					minute = 0;
				}
			}
			TimePickerDialog timePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker arg0, int hour, int minute) {
					// Writes back zero-padded "HHMM" (9:05 becomes "0905"), the format
					// getTime(String) parses, and then re-validates all three slots, since any one
					// field may complete or break a pair.
					eText.setText(String.format("%02d%02d", hour, minute));
					eText.setError(null);
					checkTime(mEditOperatingOpen1, mEditOperatingEnd1, mTextOperatingInfo1);
					checkTime(mEditOperatingOpen2, mEditOperatingEnd2, mTextOperatingInfo2 );
					checkTime(mEditOperatingOpen3, mEditOperatingEnd3, mTextOperatingInfo3 );
				}

			}, hour, minute, true);
			timePicker.setTitle(title);
			timePicker.show();
		}
	}

	/**
	 * Accepts whole numbers from 0 to 24 inclusive; anything unparsable is rejected instead of
	 * thrown.
	 */
	public boolean isHour(String sTime) {
		try {
			int i = Integer.parseInt(sTime);
			if (i < 0 || i > 24) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Accepts whole numbers from 0 to 60 inclusive; anything unparsable is rejected.
	 */
	public boolean isMin(String sTime) {
		try {
			int i = Integer.parseInt(sTime);
			if (i < 0 || i > 60) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Converts "HHMM" to minutes since midnight: "0930" gives 9*60+30 = 570 and "1745" gives 1065.
	 * Out-of-range parts, unparsable text, or text too short to split (for example "30", whose
	 * hour part is empty) give -1; the exception from substring is swallowed.
	 */
	public int getTime(String sTime) {
		try {
			String min = sTime.substring(sTime.length() - 2, sTime.length());
			String hr = sTime.substring(0, sTime.length() - 2);
			if (isHour(hr) && isMin(min)) {
				return Integer.parseInt(hr) * 60 + Integer.parseInt(min) ;
			}
		} catch (Exception e) { }
		return -1;
	}

	/**
	 * Clears old errors and resets the label to "today" before checking. Both fields empty is
	 * valid (an unused slot), and exactly one empty field gets an error. An end at or before the
	 * open time means the slot runs past midnight: open "2200" and end "0200" compare 1320 with
	 * 120, so the label switches to "next day".
	 */
	public void checkTime(EditText mEditOperatingOpen, EditText mEditOperatingEnd, TextView mTextOperatingInfo) {
		String sTimeOpen = mEditOperatingOpen.getText().toString();
		String sTimeEnd = mEditOperatingEnd.getText().toString();
		mEditOperatingOpen.setError(null);
		mEditOperatingEnd.setError(null);
		mTextOperatingInfo.setText(activity.getString(R.string.text_time_today));
		if (TextUtils.isEmpty(sTimeOpen) && TextUtils.isEmpty(sTimeEnd)) {
			return;
		}
		if (TextUtils.isEmpty(sTimeOpen)) {
			mEditOperatingOpen.setError("must not be empty!");
			return;
		}
		if (TextUtils.isEmpty(sTimeEnd)) {
			mEditOperatingEnd.setError("must not be empty!");
			return;
		}
		int openTime = getTime(sTimeOpen);
		int endTime = getTime(sTimeEnd);
		if (endTime <= openTime) {
			mTextOperatingInfo.setText(activity.getString(R.string.text_time_next_day));
		}
	}
	/**
	 * Loads one "open-end" slot into its pair of fields after clearing them. For example
	 * "2200-0200" fills both fields and shows "next day" because 120 is not greater than 1320. An
	 * invalid half shows an error and leaves that field empty, and text without a dash leaves the
	 * slot blank.
	 */
	public void setTime(EditText mEditOperatingOpen, EditText mEditOperatingEnd, TextView mTextOperatingInfo, String sTime) {
		mEditOperatingOpen.setText("");
		mEditOperatingEnd.setText("");
		mTextOperatingInfo.setText(activity.getString(R.string.text_time_today));
		if (TextUtils.isEmpty(sTime)) {
			return;
		}
		String[] times = sTime.split("-");
		if (times == null || times.length < 2) {
			return;
		}
		int openTime = getTime(times[0]);
		if (openTime >= 0) {
			mEditOperatingOpen.setText(times[0]);
		} else {
			mEditOperatingOpen.setError("Invalid Time (" + times[0] + ")");
		}
		int endTime = getTime(times[1]);
		if (endTime >= 0) {
			if (endTime > openTime) {
				mEditOperatingEnd.setText(times[1]);
			} else {
				mEditOperatingEnd.setText(times[1]);
				mTextOperatingInfo.setText(activity.getString(R.string.text_time_next_day));
			}
		} else {
			mEditOperatingEnd.setError("Invalid Time (" + times[1] + ")");
		}
	}

	/**
	 * Splits the stored list on commas and fills at most three slots in order; extra entries are
	 * ignored. Slots past the list's length are not touched, so they keep whatever text they
	 * already had.
	 */
	public void operationTimeSet(String operationTime) {
		String[] times = operationTime.split(",");

		if (times != null & times.length >= 1) {
			String sTime = times[0];
			setTime(mEditOperatingOpen1, mEditOperatingEnd1, mTextOperatingInfo1, sTime);

			if (times.length >= 2) {
				sTime = times[1];
				setTime(mEditOperatingOpen2, mEditOperatingEnd2, mTextOperatingInfo2, sTime);
			}
			if (times.length >= 3) {
				sTime = times[2];
				setTime(mEditOperatingOpen3, mEditOperatingEnd3, mTextOperatingInfo3, sTime);
			}
		}
	}


	/**
	 * Binds the extended section: spinners get adapters from their string arrays, the
	 * operating-time fields open time pickers, and every widget is then filled from PrefManager.
	 * load calls it once, before the rest of the page is bound.
	 */
	void setupPlus() {
		mLayoutPlus = activity.findViewById(R.id.layoutPlus);
		mSpinnerPublishDisableItem = (Spinner) activity.findViewById(R.id.spinnerShowOutOfStock);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.selection_publish_out_of_stock, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerPublishDisableItem.setAdapter(adapter);

		mSpinnerMenu = (Spinner) activity.findViewById(R.id.spinnerShowPromotion);
		adapter = ArrayAdapter.createFromResource(activity, R.array.option_menu, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerMenu.setAdapter(adapter);

		mSpinnerLanguage = (Spinner) activity.findViewById(R.id.spinnerLanguage);
		adapter = ArrayAdapter.createFromResource(activity, R.array.online_multi_language, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerLanguage.setAdapter(adapter);

		mSpinnerTakeaway = (Spinner) activity.findViewById(R.id.spinnerTakeawayOption);
		adapter = ArrayAdapter.createFromResource(activity, R.array.option_take_away, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerTakeaway.setAdapter(adapter);

		mSpinnerRemarks = (Spinner) activity.findViewById(R.id.spinnerRemarksOption);
		adapter = ArrayAdapter.createFromResource(activity, R.array.option_remarks, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerRemarks.setAdapter(adapter);

		mSpinnerCategoryNav = (Spinner) activity.findViewById(R.id.spinnerCategoryNavigation);
		adapter = ArrayAdapter.createFromResource(activity, R.array.option_sms_mobile_category_navigation, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerCategoryNav.setAdapter(adapter);

		mSpinnerOutOfStock = (Spinner) activity.findViewById(R.id.spinnerOutOfStock);
		adapter = ArrayAdapter.createFromResource(activity, R.array.selection_out_of_stock, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerOutOfStock.setAdapter(adapter);
		mSpinnerPublishPrice = (Spinner) activity.findViewById(R.id.spinnerPublishPrice);
		adapter = ArrayAdapter.createFromResource(activity, R.array.option_online_price_display, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerPublishPrice.setAdapter(adapter);

		mSwitchPublishDescription = (Switch) activity.findViewById(R.id.switchEnablePublishDescription);
		mSwitchPublishModifier = (Switch) activity.findViewById(R.id.switchEnablePublishModifier);
		mSwitchAutoModifier = (Switch) activity.findViewById(R.id.switchEnableAutoModifier);
		mSwitchPublishAnimation = (Switch) activity.findViewById(R.id.switchEnableAnimation);
		mSwitchCallCashier = (Switch) activity.findViewById(R.id.switchEnableCallForBill);
		mSwitchCallWaiter = (Switch) activity.findViewById(R.id.switchEnableCallForWaiter);
		mSwitchPublishTransferTable = (Switch) activity.findViewById(R.id.switchEnableTransferTable);
		mSwitchPublishCheckOrder = (Switch) activity.findViewById(R.id.switchEnableCheckOrderStatus);
		mSwitchPublishCheckBill = (Switch) activity.findViewById(R.id.switchEnableCheckBillStatus);

		mTextOperatingInfo1 = (TextView) activity.findViewById(R.id.textViewOperatingInfo1);
		mTextOperatingInfo2 = (TextView) activity.findViewById(R.id.textViewOperatingInfo2);
		mTextOperatingInfo3 = (TextView) activity.findViewById(R.id.textViewOperatingInfo3);

		mEditOperatingOpen1 = (EditText) activity.findViewById(R.id.editOperatingStart1);
		// Input type TYPE_NULL keeps the soft keyboard away, so the time picker is the only way to
		// enter a time and the text always keeps the "HHMM" format.
		mEditOperatingOpen1.setInputType(InputType.TYPE_NULL);
		mEditOperatingOpen1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTime(arg0, "Open Time 1");
			}
		});
		mEditOperatingOpen2 = (EditText) activity.findViewById(R.id.editOperatingStart2);
		mEditOperatingOpen2.setInputType(InputType.TYPE_NULL);
		mEditOperatingOpen2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTime(arg0, "Open Time 2");
			}
		});
		mEditOperatingOpen3 = (EditText) activity.findViewById(R.id.editOperatingStart3);
		mEditOperatingOpen3.setInputType(InputType.TYPE_NULL);
		mEditOperatingOpen3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTime(arg0, "Open Time 3");
			}
		});

		mEditOperatingEnd1 = (EditText) activity.findViewById(R.id.editOperatingEnd1);
		mEditOperatingEnd1.setInputType(InputType.TYPE_NULL);
		mEditOperatingEnd1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTime(arg0, "Close Time 1");
			}
		});
		mEditOperatingEnd2 = (EditText) activity.findViewById(R.id.editOperatingEnd2);
		mEditOperatingEnd2.setInputType(InputType.TYPE_NULL);
		mEditOperatingEnd2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTime(arg0, "Close Time 2");
			}
		});
		mEditOperatingEnd3 = (EditText) activity.findViewById(R.id.editOperatingEnd3);
		mEditOperatingEnd3.setInputType(InputType.TYPE_NULL);
		mEditOperatingEnd3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTime(arg0, "Close Time 3");
			}
		});

		// Positions in these spinners must line up with selectionTime; getSpinnerTime and
		// setSpinnerTime map between the two.
		mSpinnerOrderExpiredTime = (Spinner) activity.findViewById(R.id.spinnerOrderExpiredTime);
		adapter = ArrayAdapter.createFromResource(activity, R.array.selection_time_order, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerOrderExpiredTime.setAdapter(adapter);

		mSpinnerTagExpiredTime = (Spinner) activity.findViewById(R.id.spinnerTagExpiredTime);
		adapter = ArrayAdapter.createFromResource(activity, R.array.selection_time_tag, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerTagExpiredTime.setAdapter(adapter);

		mEditVerificationCode = (EditText) activity.findViewById(R.id.editVerificationCode);

		mButtonClearVerification = (Button) activity.findViewById(R.id.buttonResetVerificationCode);

		// Clearing asks for confirmation and then deletes every stored code straight away, without
		// waiting for save, and also empties the field.
		mButtonClearVerification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(activity);
				messageDialogBuilder.setMessageTitle(R.string.title_clear_verificaton)
						.setMessageMessage2(activity.getString(R.string.msg_clear_verification))
						.setPositiveText(activity.getString(R.string.button_yes))
						.setNegativeText(activity.getString(R.string.button_no))
						.setNeutralText(null)
						.setMessageCancelable(true)
						.addMessageDialogListener(messageDialogBuilder.new MessageDialogListener() {
							@Override
							public void onPositiveClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								PrefManager.onlineVerificationCodeRemove(activity, null);
								mEditVerificationCode.setText("");
							}
						});
				if (activity != null && !activity.isFinishing()) {
					messageDialogBuilder.create().show();
				}
			}
		});

		mSpinnerVerificationCode = (Spinner) activity.findViewById(R.id.spinnerVerificationCode);
		adapter = ArrayAdapter.createFromResource(activity, R.array.online_verification_code, getSpinnerLayout());
		adapter.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerVerificationCode.setAdapter(adapter);
		// Changing the verification mode re-runs setVerificationCode so the code field and clear
		// button follow the mode.
		mSpinnerVerificationCode.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				setVerificationCode(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				int idx = mSpinnerVerificationCode.getSelectedItemPosition();
				setVerificationCode(idx);
			}

		});
		mLayoutOffline = (LinearLayout) activity.findViewById(R.id.layoutOffline);
		mSwitchOffline = (Switch) activity.findViewById(R.id.switchOffline);
		mEditTextOffline = (EditText) activity.findViewById(R.id.editTextOfflineMessage);

		mSwitchOfflineGrabFood = (Switch) activity.findViewById(R.id.switchOfflineGrabFood);
		mSwitchNotificationGrabFood = (Switch) activity.findViewById(R.id.switchGrabFoodNotification);
		mSwitchNotificationFoodPanda = (Switch) activity.findViewById(R.id.switchFoodPandaNotification);
		mSwitchOfflineGPay = (Switch) activity.findViewById(R.id.switchOfflineGPay);
		mSwitchOfflineQR = (Switch) activity.findViewById(R.id.switchOfflineQR);
		mSwitchOfflineFoodPanda = (Switch) activity.findViewById(R.id.switchOfflineFoodPanda);
		mSwitchOAutoFoodPanda = (Switch) activity.findViewById(R.id.switchFoodPandaEnableAccept);
		mEditTextPreProcess = (EditText) activity.findViewById(R.id.editTextPreProcessOrder);


		mSpinnerPublishDisableItem.setSelection(PrefManager.getOnlinePublishDisableItem(activity));
		mSpinnerLanguage.setSelection(PrefManager.getOnlineLanguage(activity));
		mSpinnerOutOfStock.setSelection(PrefManager.getOnlineOutOfStock(activity));
		mSpinnerTakeaway.setSelection(PrefManager.getOnlineTakeaway(activity));
		mSpinnerRemarks.setSelection(PrefManager.getOnlineRemarks(activity));
		mSpinnerMenu.setSelection(PrefManager.getOnlineMenu(activity));
		// Each stored 1/0 flag maps to a switch state; any value other than 1 is treated as off.
		if (PrefManager.getGPayOffline(activity) == 1) {
			mSwitchOfflineGPay.setChecked(true);
		} else {
			mSwitchOfflineGPay.setChecked(false);
		}
		if (PrefManager.getFoodPandaOffline(activity) == 1) {
			mSwitchOfflineFoodPanda.setChecked(true);
		} else {
			mSwitchOfflineFoodPanda.setChecked(false);
		}
		if (PrefManager.getFoodPandaStatus(activity) == 1) {
			mSwitchOAutoFoodPanda.setChecked(true);
		} else {
			mSwitchOAutoFoodPanda.setChecked(false);
		}

		if (PrefManager.getQROffline(activity) == 1) {
			mSwitchOfflineQR.setChecked(true);
		} else {
			mSwitchOfflineQR.setChecked(false);
		}
		if (PrefManager.getGrabFoodOffline(activity) == 1) {
			mSwitchOfflineGrabFood.setChecked(true);
		} else {
			mSwitchOfflineGrabFood.setChecked(false);
		}
		if (PrefManager.getGrabFoodNotification(activity) == 1) {
			mSwitchNotificationGrabFood.setChecked(true);
		} else {
			mSwitchNotificationGrabFood.setChecked(false);
		}
		if (PrefManager.getFoodPandaNotification(activity) == 1) {
			mSwitchNotificationFoodPanda.setChecked(true);
		} else {
			mSwitchNotificationFoodPanda.setChecked(false);
		}
		mEditTextPreProcess.setText(PrefManager.getOnlinePreProcess(activity));
		if (!TextUtils.isEmpty(PrefManager.getOnlineCashierMsg(activity))) {
			mSwitchCallCashier.setChecked(true);
		} else {
			mSwitchCallCashier.setChecked(false);
		}

		if (!TextUtils.isEmpty(PrefManager.getOnlineWaiterMsg(activity))) {
			mSwitchCallWaiter.setChecked(true);
		} else {
			mSwitchCallWaiter.setChecked(false);
		}
		
		// Restores the three operating-time slots from the comma list written by savePlus.
		operationTimeSet(PrefManager.getOnlineOperatingTime(activity));
		setSpinnerTime(mSpinnerOrderExpiredTime, PrefManager.getOnlineExpiredTime(activity));
		setSpinnerTime(mSpinnerTagExpiredTime, PrefManager.getOnlineTagExpiredTime(activity));

		int idx;
		idx = PrefManager.getOnlineVerification(activity);
		// setVerificationCode is called directly as well, so the code field shows the right state
		// at once instead of waiting for the selection callback.
		mSpinnerVerificationCode.setSelection(idx);
		setVerificationCode(idx);
		
		mSpinnerPublishPrice.setSelection(PrefManager.getOnlinePublishPriceMode(activity));
		
		if (PrefManager.getOnlinePublishDescription(activity) == 1) {
			mSwitchPublishDescription.setChecked(true);
		} else {
			mSwitchPublishDescription.setChecked(false);
		}
		if (PrefManager.getOnlineTransferTable(activity) == 1) {
			mSwitchPublishTransferTable.setChecked(true);
		} else {
			mSwitchPublishTransferTable.setChecked(false);
		}
		if (PrefManager.getOnlineCheckOrder(activity) == 1) {
			mSwitchPublishCheckOrder.setChecked(true);
		} else {
			mSwitchPublishCheckOrder.setChecked(false);
		}

		if (PrefManager.getOnlineCheckBill(activity) == 1) {
			mSwitchPublishCheckBill.setChecked(true);
		} else {
			mSwitchPublishCheckBill.setChecked(false);
		}
		if (PrefManager.getOnlinePublishModifier(activity) == 1) {
			mSwitchPublishModifier.setChecked(true);
			if (PrefManager.getOnlineAutoModifier(activity) == 1) {
				mSwitchAutoModifier.setChecked(true);
			} else {
				mSwitchAutoModifier.setChecked(false);
			}
		} else {
			mSwitchPublishModifier.setChecked(false);
			mSwitchAutoModifier.setChecked(false);
		}
		// The listener is attached after the initial setChecked calls, so loading stored values
		// does not fire it; afterwards auto modifier can be enabled only while publish modifier is
		// checked and itself enabled.
		mSwitchPublishModifier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					mSwitchAutoModifier.setEnabled(mSwitchPublishModifier.isEnabled());
				} else {
					mSwitchAutoModifier.setEnabled(false);
				}
			}		
		});

		if (PrefManager.getOnlineAnimation(activity) == 1) {
			mSwitchPublishAnimation.setChecked(true);
		} else {
			mSwitchPublishAnimation.setChecked(false);
		}
		mSpinnerCategoryNav.setSelection(PrefManager.getOnlineSideMenu(activity));
		// When offline status is stored as off and offline mode is not allowed, the switch is also
		// disabled, so the user cannot turn it on here.
		if (PrefManager.getOfflineStatus(activity) == 1) {
			mSwitchOffline.setChecked(true);
		} else {
			mSwitchOffline.setChecked(false);
			if (!PrefManager.isOfflineStatusEnable(activity)) {
				mSwitchOffline.setEnabled(false);
			}
		}
		mEditTextOffline.setText(PrefManager.getOfflineMsg(activity));
		// These delivery-channel switches are bound here rather than with the others, but still
		// before savePlus can run, which dereferences them.
		mSwitchGrabFood = (Switch) activity.findViewById(R.id.switchGrabFoodEnableAccept);
		if (PrefManager.getGrabFoodStatus(activity) == 1) {
			mSwitchGrabFood.setChecked(true);
		} else {
			mSwitchGrabFood.setChecked(false);
		}
		mSwitchGrabFoodPushMenu = (Switch) activity.findViewById(R.id.switchGrabFoodAutoSync);
		if (PrefManager.getGrabFoodAutoPushMenu(activity) == 1) {
			mSwitchGrabFoodPushMenu.setChecked(true);
		} else {
			mSwitchGrabFoodPushMenu.setChecked(false);
		}

		mSwitchFoodPandaPushMenu = (Switch) activity.findViewById(R.id.switchFoodPandaAutoSync);
		if (PrefManager.getFoodPandaAutoPushMenu(activity) == 1) {
			mSwitchFoodPandaPushMenu.setChecked(true);
		} else {
			mSwitchFoodPandaPushMenu.setChecked(false);
		}

	}
	/**
	 * 62 characters: digits plus upper and lower case letters, used for generated verification
	 * codes.
	 */
	static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	static SecureRandom rnd = new SecureRandom();
	
	/**
	 * Builds a code of len characters, each chosen uniformly from ALPHABET with SecureRandom; a
	 * 4-character code has 62^4 = 14776336 possible values.
	 */
	static String randomString( int len )
	{
	   StringBuilder sb = new StringBuilder( len );
	   for( int i = 0; i < len; i++ )
	      sb.append( ALPHABET.charAt( rnd.nextInt(ALPHABET.length()) ) );
	   return sb.toString();
	}

	@Override
	public void expand(boolean expand) {
	}
	
	/**
	 * Refreshes the logo and the board URL from the current menu URL text, and regenerates the QR
	 * image in the background only when that URL is not empty.
	 */
	public void reload() {
		loadImage();
		String url = mEditTextSMSURLMenu.getText().toString();
		editTextURLMenuBoard.setText(url.replace("amenu", "aboard"));
		if (!TextUtils.isEmpty(url)) {
			new AsyncTaskUpdateQRCode(activity, url, (ImageView) activity.findViewById(R.id.imageQRCode)).execute("");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Publishing the menu needs the website-menu plan value 1; otherwise a plan dialog is
		// shown. Both outcomes are tracked.
		case R.id.buttonSMSCreateMenu:
			if (MyPlan.getPlanWebsiteMenu(activity) == 1) {
				onClickSMSCreateMenu(false);
				AnalyticsManager.trackEvent("Paid Features",
						"Create Menu Click",
						"Website Menu - Active");
			} else {
				AlertUtils.showPlanFeatureNotAvailableDialog(activity,
						activity.getString(R.string.text_plan_website_menu));
				AnalyticsManager.trackEvent("Paid Features",
						"Create Menu Click",
						"Website Menu - Expired");
			}
			trackingEvent("Create Menu");
			break;
		// The variant without a code is refused while verification mode is 0. Both variants need a
		// menu URL and a QR header, and save runs before askTables because printQRCode reads the
		// URL, header and verification mode from PrefManager rather than from the widgets.
		case R.id.buttonPrintQrCode:
		case R.id.buttonPrintQrWithoutCode:
			if (view.getId() == R.id.buttonPrintQrWithoutCode) {
				if ( mSpinnerVerificationCode.getSelectedItemPosition() == 0 ) {
					AlertUtils.showToast(activity, R.string.error_verification_code_not_enable);
					return;
				}
			}
			String url = mEditTextSMSURLMenu.getText().toString();
			editTextURLMenuBoard.setText(url.replace("amenu", "aboard"));

			if (TextUtils.isEmpty(url)) {
				AlertUtils.showToast(activity, R.string.error_preview_empty_link);
				mEditTextSMSURLMenu.setError(activity.getString(R.string.error_not_be_empty));
				return;
			}
			if (TextUtils.isEmpty(eQRCodeHeader.getText().toString())) {
				AlertUtils.showToast(activity, R.string.error_header_must_not_be_empty);
				eQRCodeHeader.setError(activity.getString(R.string.error_not_be_empty));
				return;
			}
			save();
			askTables(view.getId() == R.id.buttonPrintQrCode);
			break;

		// Saves first, regenerates the on-screen QR code, then offers the menu URL to any app that
		// accepts plain text; a failure to start the share is caught and shown as a toast.
		case R.id.buttonShareLink:
			save();
			url = mEditTextSMSURLMenu.getText().toString();
			if (url.isEmpty()) {
				AlertUtils.showToast(activity, R.string.error_share_empty_link);
			} else {
				new AsyncTaskUpdateQRCode(activity, url, (ImageView) activity.findViewById(R.id.imageQRCode)).execute("");
				try {
					Intent sharingIntent = new Intent();
					sharingIntent.setAction(android.content.Intent.ACTION_SEND);
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
					sharingIntent.setType("text/plain");
					activity.startActivity(sharingIntent);
				} catch (Exception e) {
					AlertUtils.showToast(activity, R.string.error_share_link);
				}
			}
			break;

		// Shares the derived board URL as it appears in its field; unlike the menu share, nothing
		// is saved first.
		case R.id.buttonShareLinkTVMenu:
			url = editTextURLMenuBoard.getText().toString();
			if (url.isEmpty()) {
				AlertUtils.showToast(activity, R.string.error_share_empty_link);
			} else {
				try {
					Intent sharingIntent = new Intent();
					sharingIntent.setAction(android.content.Intent.ACTION_SEND);
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
					sharingIntent.setType("text/plain");
					activity.startActivity(sharingIntent);
				} catch (Exception e) {
					AlertUtils.showToast(activity, R.string.error_share_link);
				}
			}
			break;

		case R.id.buttonPreviewLinkTVMenu:
			url = editTextURLMenuBoard.getText().toString();
			if (url.isEmpty()) {
				AlertUtils.showToast(activity, R.string.error_preview_empty_link);
			} else {
				launchBrowser(url);
			}
			break;

		// Saves before opening, so the previewed page matches the settings just entered.
		case R.id.buttonPreviewLink:
			save();
			url = mEditTextSMSURLMenu.getText().toString();
			if (url.isEmpty()) {
				AlertUtils.showToast(activity, R.string.error_preview_empty_link);
			} else {
				launchBrowser(url);
			}
			break;
		// Saves first so edits on this page are not lost when the Billing screen opens.
		case R.id.buttonEditRestaurantName:
			save();
			Intent intent = new Intent(activity, Billing.class);
			activity.startActivity(intent);
			break;
		}
	}

	/**
	 * Remembers the last tag list entered, so reopening the print dialog within this page starts
	 * with it.
	 */
	String askTags = "";

	/**
	 * Asks for the table tags to encode. Print sends the result to the receipt printer and
	 * Download renders it to a file; both remember the text and pass the live verification-code
	 * field, so codes generated in mode 2 appear in it. printCode decides whether codes are added
	 * to the URLs.
	 */
	private void askTables(final boolean printCode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();

		final View dialogView = inflater.inflate(R.layout.dialog_edit, null);
		builder.setView(dialogView);

		final EditText edt = (EditText) dialogView.findViewById(R.id.editTextName);
		edt.setHint(R.string.hint_qr_code_tag);
		if (!TextUtils.isEmpty(askTags)) {
			edt.setText(askTags);
		}
		builder.setTitle(R.string.title_print_qr_code);
		builder.setMessage(R.string.title_qr_code_tag);
		builder.setPositiveButton(R.string.button_print, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				askTags = edt.getText().toString();
				printQRCode(activity, mEditVerificationCode, askTags, printCode, false);
			}
		});

		builder.setNeutralButton(R.string.button_download, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				askTags = edt.getText().toString();
				printQRCode(activity, mEditVerificationCode, askTags, printCode, true);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * normal controls the footer, SMS and other advanced layouts (shown only when true); plus
	 * shows the offline and extended layouts. With plus, unless MyPlan.checkFZCode passes or the
	 * number already contains a fixed marker word, that word is added to the SMS mobile number
	 * text: an empty field becomes the word alone and "12345" becomes "12345#" followed by the
	 * word. save later stores this text.
	 */
	public void setupAdvance(boolean normal, boolean plus) {
		int vis;
		if (!normal) {
            vis = View.GONE;
        } else {
            vis = View.VISIBLE;
        }
		activity.findViewById(R.id.layoutTextFooter).setVisibility(vis);
		activity.findViewById(R.id.layoutConfigSMS).setVisibility(vis);
		activity.findViewById(R.id.layoutOtherAdv).setVisibility(vis);
		activity.findViewById(R.id.textViewFooter).setVisibility(vis);
		if (plus) {
			mLayoutOffline.setVisibility(View.VISIBLE);
			mLayoutPlus.setVisibility(View.VISIBLE);
			final String mobileNumber = mEditTextSMSMobileNumber.getText().toString();
			if (!MyPlan.checkFZCode(mActivity, "solutiondetails") && !mobileNumber.contains("welnetia")) {
				if (TextUtils.isEmpty(mobileNumber)) {
					mEditTextSMSMobileNumber.setText("welnetia");
				} else {
					mEditTextSMSMobileNumber.setText(mobileNumber + "#welnetia");
				}
			}
		} else {
			mLayoutPlus.setVisibility(View.GONE);
		}
	}

	/**
	 * The event category carries the plan code and an expiry prefix: an expired plan with code 3
	 * logs under "PlanE_3", an active one under "Plan_3".
	 */
	private void trackingEvent(String action) {
		if (MyPlan.isPlanExpired(activity, 0)) {
			AnalyticsManager.trackEvent("PlanE_" + String.valueOf(MyPlan.getPlanCode(activity)),
					"2Action", action);
		} else {
			AnalyticsManager.trackEvent("Plan_" + String.valueOf(MyPlan.getPlanCode(activity)),
					"2Action", action);
		}
	}

	/**
	 * Refuses when the plan lacks the website menu and offers a retry dialog when offline; retry
	 * calls this method again with the same overwrite flag. Otherwise it saves, runs
	 * checkContentChange in record mode, and publishes in the background; on success the returned
	 * menu URL and its derived board URL are put back into the fields.
	 */
	public void onClickSMSCreateMenu(final boolean overwrite) {
		if (MyPlan.getPlanWebsiteMenu(mActivity) == 0) {
			showToast(mActivity.getString(R.string.noti_text_online_channels, MyPlan.getPlanName(mActivity)));
		} else if (!NetworkUtils.isOnline(mActivity)){
			AlertUtils.showNoNetworkDialog(mActivity,
					new NoNetworkBuilder.AbsClickListener() {
						@Override
						public void onRetryClick(DialogInterface dialog, int which) {
							onClickSMSCreateMenu(overwrite);
						}

						@Override
						public void onCancelClick(DialogInterface dialog, int which) {
						}
					});
		} else {
			save();
			checkContentChange(true);
			TaskHelper.execute(activity, new AsyncTaskPublishQRMenu(activity, true, overwrite, new OnCompleteListener() {
				@Override
				public void notifySuccess() {
					mEditTextSMSURLMenu.setText(PrefManager.getOnlineMenuUrl(activity));
					editTextURLMenuBoard.setText(mEditTextSMSURLMenu.getText().toString().replace("amenu", "aboard"));
					checkView(mEditTextSMSURLMenu);
				}
				@Override
				public void notifyFailure() {

				}
			}), new String[0]);
		}
	}

	/**
	 * No validation is done: an empty message is returned, so save is never blocked by this page.
	 */
	@Override
	public StringBuilder check() {
		StringBuilder message = new StringBuilder();
		return message;
	}
	/**
	 * Writes the main page's widgets and then savePlus for the extended section; all fields from
	 * load and setupPlus must already be bound.
	 */
	@Override
	public void save() {
		PrefManager.setOnlineAutoAccept2(activity, mSpinnerAutoAccept.getSelectedItemPosition());
		PrefManager.setOnlineSocial(activity, mSpinnerSocial.getSelectedItemPosition());
		PrefManager.setOnlineAutoReplyMsg(activity, mEditTextAcceptMessage.getText().toString());

		PrefManager.setSMSVerifyEnable(activity, mSwitchSMSVerification.isChecked());
		PrefManager.setSMSMobileNumber(activity, mEditTextSMSMobileNumber.getText().toString());
		PrefManager.setSMSAcceptNumber(activity, mEditTextSMSAcceptNumer.getText().toString());
		PrefManager.setSMSBlock(activity, mEditTextSMSBlock.getText().toString());
		PrefManager.setSMSForward(activity, mEditTextSMSForward.getText().toString());
		PrefManager.setEmailForward(activity, mEditTextEmailForward.getText().toString());
		PrefManager.setSMSPrintAll(activity, mSwitchPrintAll.isChecked());

		PrefManager.setOnlinePrintReceipt(activity, mSwitchPrintReceipt.isChecked());
		PrefManager.setOnlinePrintReceiptPending(activity, mSwitchPrintReceiptPending.isChecked());
		PrefManager.setOnlinePrintMessage(activity, mSwitchPrintMessage.isChecked());
		PrefManager.setOnlineRejectOrderNotInTablelist(activity, mSwitchRejectPendingOrderNotInTablelist.isChecked());

		PrefManager.setOnlineBookmark(activity, mSpinnerBookmark.getSelectedItemPosition());

		PrefManager.setOnlineMenuUrl(activity, mEditTextSMSURLMenu.getText().toString());
		
		PrefManager.setOnlineMenuFooter(activity, mEditTextFooter.getText().toString());
		PrefManager.setOnlineMenuHeader(activity, mEditTextHeader.getText().toString());

		PrefManager.setWebsiteTheme(activity, mSpinnerTheme.getSelectedItemPosition());

		PrefManager.setOnlineMenuContactUrl(activity, mEditTextContactUrl.getText().toString());
		PrefManager.setOnlineMenuAddressUrl(activity, mEditTextAddressUrl.getText().toString());

		PrefManager.setOnlineOrdering(activity, mSwitchOnlineOrder.isChecked());
		PrefManager.setOnlineOrderingOptions(activity, mEditTextOnlineParameters.getText().toString());
		PrefManager.setQRCodeHeader(activity, eQRCodeHeader.getText().toString());

		String port = mEditTextOnlineEndPointPort.getText().toString();
		String url = mEditTextOnlineEndPointURL.getText().toString();

		if (url.isEmpty()) {
			url = "127.0.0.1";
		}
		if (TextUtils.isEmpty(port)) {
			port = "8080";
		}
		PrefManager.setOnlineOrderingHttpEndPoint(activity, url + ":" + port);

		savePlus();
	}

	/**
	 * Enables or disables the accept-number and block-list fields according to the switch.
	 */
	private void onClickSwitchSMSVerification() {
		boolean flag = mSwitchSMSVerification.isChecked();
		mEditTextSMSAcceptNumer.setEnabled(flag);
		mEditTextSMSBlock.setEnabled(flag);
	}

	/**
	 * Opens the URL with any app that handles ACTION_VIEW; a failure to parse or start is shown as
	 * an invalid-URL toast.
	 */
	private void launchBrowser(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		} catch (Exception e){
			AlertUtils.showToast(activity, R.string.error_invalid_url);
		}
	}

	/**
	 * Position in the code list, shared by all calls because it is static: in mode 1 successive
	 * prints carry on the rotation where the last one stopped, while mode 2 resets it to 0 before
	 * generating new codes.
	 */
	static int codeNum = 0;
	/**
	 * Builds one tagged menu URL per table tag, optionally with a verification code, and prints
	 * them, or renders them to a file when download is set. It is refused on client devices. It
	 * reads the menu URL, header and mode from PrefManager, so callers save first.
	 * editTextVericode may be null, in which case the stored codes are used.
	 */
	public static void printQRCode(final Activity activity, EditText editTextVericode, String tags, boolean loadCode, final boolean download) {
		if (PrefManager.isClient()) {
			AlertUtils.showDialogMsg(activity, R.string.title_service_available,
					R.string.msg_only_available_on_controller);
			return;
		}
		// Commas, semicolons and newlines all separate tags: "T1,T2\nT3" gives T1, T2 and T3.
		String[] splitTags = tags.replace(",", ";").replace("\n", ";").split(";");
		String[] codes = null;
		List<String> tagsList = new ArrayList<String>();
		List<String> urlsList = new ArrayList<String>();
		String url = PrefManager.getOnlineMenuUrl(activity);
		String header = PrefManager.getQRCodeHeader(activity);

		int idx = PrefManager.getOnlineVerification(activity);
		String sVeriCodes;
		if (editTextVericode != null) {
			sVeriCodes = editTextVericode.getText().toString();
		} else {
			sVeriCodes = PrefManager.onlineVerificationCodeGet(activity);
		}
		// Without loadCode no code is added. Mode 1 uses the listed codes; an empty list means
		// none. Mode 2 generates one new 4-character code per tag.
		if (loadCode) {
			if (idx == 1) {
				String sTmp = sVeriCodes.replace(";", ",");
				if (!TextUtils.isEmpty(sTmp)) {
					codes = sTmp.split(",");
				}
			} else if (idx == 2) {
				// Each generated code is retried while it appears anywhere in the existing code
				// text, is stored at once, and is appended to that text, so codes made later in
				// the same loop also avoid it. Example: 3 tags give 3 new codes, and the field
				// (when given) shows the old codes followed by ",c1,c2,c3".
				codes = new String[splitTags.length];
				codeNum = 0;
				for (int i = 0; i < splitTags.length; i++) {
					String code;
					do {
						code = randomString(4);
					} while (sVeriCodes.contains(code));
					codes[i] = code;
					PrefManager.onlineVerificationCodeAdd(activity, code, 0L);
					sVeriCodes = sVeriCodes + "," + code;
				}
				if (editTextVericode != null) {
					editTextVericode.setText(sVeriCodes);
				}
			}
			if (codes != null) {
				for (int i = 0; i < codes.length; i++) {
					codes[i] = codes[i].trim();
				}
			}
		}
		// Each URL has the form url?tag=T&tmatch=T, plus &code=C when codes exist; for example
		// "U", "T1" and "AB12" give "U?tag=T1&tmatch=T1&code=AB12". Codes rotate through codeNum,
		// so 2 codes over 3 tags give code 0, code 1, code 0.
		for (String s : splitTags) {
			s = s.trim();
			String tagUrl = url + "?tag=" + s + "&tmatch=" + s;
			if (codes != null) {
				if (codeNum >= codes.length) {
					codeNum = 0;
				}
				tagUrl = tagUrl + "&code=" + codes[codeNum];
				codeNum++;
			}

			tagsList.add(s);
			urlsList.add(tagUrl);
		}

		PrinterSetting printer;
		// Download uses a temporary printer definition (width 576, brand "internal", address
		// "share") instead of the configured one, while printing uses the receipt printer.
		if (download) {
			printer = new TempNetworkPrinter(activity);
			printer.setCol(576);
			printer.setBrand("internal");
			printer.setAddess("share");
			printer.setType(PrinterResource.getPrinterType(activity, 1, 0, false));
		} else {
			printer =  PrefManager.getReceiptPrinter(activity);
		}
		// On success, a download tells the user where the public Downloads folder is; failure has
		// no extra handling here.
		AsyncTaskPrinter2 asyncTaskPrinter = new AsyncTaskPrinter2(activity,activity,new OnCompleteListener() {

			@Override
			public void notifySuccess() {
				if (download) {
					File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					if (path != null) {
						AlertUtils.showToast(activity, "Refer to the folder for the generated QR Code: " + path.getPath());
					}
				}
			}

			@Override
			public void notifyFailure() {
				
			}
		},	header, PrefManager.getReceiptHeader(activity),
				tagsList, urlsList, 1, printer);
  		// The message passed to autoPrint differs by mode: a printer-not-set-up text for printing,
  		// a generic error for downloads.
  		if (!download) {
			asyncTaskPrinter.autoPrint( activity.getString(R.string.msg_printer_billing_not_setup));
		} else {
  			asyncTaskPrinter.autoPrint("Encountered unexpected error, please refer to the log.");
		}
	}

	@Override
	public void cancel() {
	}

	/**
	 * Renders a URL as a QR bitmap in the background behind a non-cancelable progress dialog and
	 * puts it into the given ImageView. Its own activity field shadows the outer one, and it is
	 * started with execute from reload and the share button.
	 */
	class AsyncTaskUpdateQRCode extends AsyncTask<String, String, Bitmap> {
		
		Dialog dialog;
		String url;
		ImageView imageView;
		Activity activity;
		
		
		public AsyncTaskUpdateQRCode(Activity activity, String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
			this.activity = activity;
		}
		
		
		@Override
		protected void onPreExecute() {
			// ProgressDialog.show already displays the dialog; the later show call is made on a
			// dialog that is already showing.
			dialog = ProgressDialog.show(activity, null, activity.getString(R.string.dialog_progress_generate_qr), false, false);
			dialog.show();
		    super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap bit = null;
			try {
				if (!TextUtils.isEmpty(url)) {
					bit = PrintBarcode.generate(activity, url);
				}
			} catch (Exception e) {
				DishManager.eventError(TAG, "Generate QR Code has encountered " + e.getClass().toString() + ":" + e.getMessage());
 			}
			return bit;
		}

		@Override
		protected void onPostExecute(Bitmap bit) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (bit != null) {
				if (imageView != null) {
					imageView.setImageBitmap(bit);
				}
			}
		}
	}
}
