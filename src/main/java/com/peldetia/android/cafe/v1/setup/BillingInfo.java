/*
 * Lets an admin edit how receipts are laid out and printed: what is shown, in what order, the
 * header, footer and label texts, the logo, and the queue-number display. load() finds each widget
 * in the host activity's layout, fills it from stored preferences and enables it only when
 * isAdmin() is true. save() writes every widget back through PrefManager, so load() must have run
 * first because it assigns every field save() reads. Clicks on the logo area and the reset button
 * come back through onClick(). Spinner choices are stored as raw item positions, so their meaning
 * depends on the order of the string arrays.
 */
package com.peldetia.android.cafe.v1.setup;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.peldetia.android.R;
import com.peldetia.android.cafe.image.SelectImageActivity;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.peldetia.android.cafe.setup.SetupChildAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;

/**
 * Setup section bound to views that already exist in the host activity's layout; it creates no
 * views of its own.
 */
public class BillingInfo extends SetupChildAbstract implements View.OnClickListener{

	private Spinner mSpinnerPrice;
	private Spinner mSpinnerPromo;
	private Spinner mSpinnerShowOrderWithZeroValue;
	private Spinner mSpinnerArrangement;
	private Spinner mSpinnerItemTaxName;
	private Switch  mSwitchPrintNote;
	private Switch  mSwitchPrintPax;
	private Switch  mSwitchPrintDelivered;
	private Switch	mSwitchShowOrderNoTop;
	private Switch	mSwitchShowModifier;
	private Spinner mSpinnerQueue;
	private ImageView mRestaurantLogo;
	private EditText mRestaurantName;
	private EditText mReceiptFooter;
	private Spinner mSpinnerPrintBillDiscountPosition;
	private EditText mTotalDiscount;
	private EditText mWaiter;
	private EditText mCashier;
	private EditText mClosedBill;
	private EditText mPendingBill;
	private EditText mTableTitle;
	private EditText mTablePaxFontSize;
	private EditText mCustomizeString;
	private EditText mEtQueueNo;
	private Button  btnReset;
	private EditText mSetmealPrefix;
	
	public BillingInfo(SetupActivityAbstract activity){
		super(activity);
	}

	public void loadBackground(){

	}

	/**
	 * Every findViewById here targets the activity's content view, so this must be called after
	 * the activity has set its layout, or the lookups return null and the next setEnabled call
	 * throws.
	 */
	public void load(){

		mSwitchShowOrderNoTop = (Switch)activity.findViewById(R.id.switch_show_order_no_top);	
		mSwitchShowOrderNoTop.setEnabled(isAdmin());
		mSwitchShowOrderNoTop.setChecked(PrefManager.isShowReceiptOrderNoTop(activity));
		
		mSwitchShowModifier = (Switch)activity.findViewById(R.id.switch_show_modifier);	
		mSwitchShowModifier.setEnabled(isAdmin());
		mSwitchShowModifier.setChecked(PrefManager.isShowReceiptModifier(activity));
		
		mSpinnerQueue = (Spinner) activity.findViewById(R.id.spinnerQueueNo);
		mSpinnerQueue.setEnabled(isAdmin());

		// Both the closed and the drop-down row layouts switch on the dark-mode preference; the
		// same pattern is repeated for every spinner below.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
				R.array.no_of_digits_options, (!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_layout:R.layout.spinner_layout_darkmode);

		adapter.setDropDownViewResource((!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_dropdown_layout:R.layout.spinner_dropdown_layout_darkmode);

		mSpinnerQueue.setAdapter(adapter);
		
		// The digit count is stored 1-based and the spinner is 0-based: a stored count of 3
		// selects position 2, and save() adds 1 back to the position.
		mSpinnerQueue.setSelection(PrefManager.getQueueDigitNo(activity)-1);
		
		// Toggling this switch later enables or disables the queue-digit spinner whether or not
		// the user is admin; it does not fire for the initial setChecked above, so the starting
		// state comes from isAdmin() alone.
		mSwitchShowOrderNoTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSpinnerQueue.setEnabled(isChecked);
			}
		});
		
		mSpinnerShowOrderWithZeroValue = (Spinner) activity.findViewById(R.id.spinnerPrintItemZero);	
		mSpinnerShowOrderWithZeroValue.setEnabled(isAdmin());
		
		ArrayAdapter<CharSequence> adapterZero = ArrayAdapter.createFromResource(activity,
				R.array.print_item_zero, (!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_layout:R.layout.spinner_layout_darkmode);
		adapterZero.setDropDownViewResource((!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_dropdown_layout:R.layout.spinner_dropdown_layout_darkmode);
		mSpinnerShowOrderWithZeroValue.setAdapter(adapterZero);
		mSpinnerShowOrderWithZeroValue.setEnabled(isAdmin());
		
		// Position 0 of print_item_zero means zero-value items are shown and position 1 means they
		// are hidden; save() maps the positions back the same way.
		if(PrefManager.isShowReceiptOrderWithZeroValue(activity))
		{
			mSpinnerShowOrderWithZeroValue.setSelection(0);	
		}
		else
		{
			mSpinnerShowOrderWithZeroValue.setSelection(1);	
		}

		mSpinnerArrangement =  (Spinner) activity.findViewById(R.id.spinnerArrangement);	
		mSpinnerArrangement.setEnabled(isAdmin());
		
		ArrayAdapter<CharSequence> adapterArrangement = ArrayAdapter.createFromResource(activity,
				R.array.print_sequence,(!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_layout:R.layout.spinner_layout_darkmode);
		adapterArrangement.setDropDownViewResource((!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_dropdown_layout:R.layout.spinner_dropdown_layout_darkmode);
		mSpinnerArrangement.setAdapter(adapterArrangement);
		mSpinnerArrangement.setEnabled(isAdmin());
		// Sequence, item tax name, price, promotion and bill discount spinners all store and
		// restore the raw selected index, so reordering their string arrays changes what existing
		// stored values mean.
		mSpinnerArrangement.setSelection(PrefManager.getReceiptSequence(activity));

		mSpinnerItemTaxName = (Spinner) activity.findViewById(R.id.spinnerPrintItemTax);
		mSpinnerItemTaxName.setEnabled(isAdmin());
		
		ArrayAdapter<CharSequence> adapterItemTax = ArrayAdapter.createFromResource(activity,
				R.array.print_item_tax_name,(!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_layout:R.layout.spinner_layout_darkmode);
		adapterItemTax.setDropDownViewResource((!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_dropdown_layout:R.layout.spinner_dropdown_layout_darkmode);
		mSpinnerItemTaxName.setAdapter(adapterItemTax);
		mSpinnerItemTaxName.setEnabled(isAdmin());
		mSpinnerItemTaxName.setSelection(PrefManager.getPrintItemTaxNameOnReceipt(activity));
		
		mSwitchPrintNote = (Switch) activity.findViewById(R.id.switchPrintNote);
		mSwitchPrintNote.setChecked(PrefManager.getPrinteTableNoteOnReceipt(activity));
		mSwitchPrintNote.setEnabled(isAdmin());

		mSwitchPrintPax = (Switch) activity.findViewById(R.id.switchPrintPax);
		mSwitchPrintPax.setChecked(PrefManager.getPrintePaxOnReceipt(activity));
		mSwitchPrintPax.setEnabled(isAdmin());

		mSwitchPrintDelivered = (Switch) activity.findViewById(R.id.switchPrintDelivered);
		mSwitchPrintDelivered.setChecked(PrefManager.getPrintDeliveredOnReceipt(activity));
		mSwitchPrintDelivered.setEnabled(isAdmin());

		mSpinnerPrice = (Spinner) activity.findViewById(R.id.spinnerPrintPrice);	
		mSpinnerPrice.setEnabled(isAdmin());
		
		ArrayAdapter<CharSequence> adapterPrice = ArrayAdapter.createFromResource(activity,
				R.array.option_print_receipt_price, (!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_layout:R.layout.spinner_layout_darkmode);

		adapterPrice.setDropDownViewResource((!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_dropdown_layout:R.layout.spinner_dropdown_layout_darkmode);

		mSpinnerPrice.setAdapter(adapterPrice);
		mSpinnerPrice.setEnabled(isAdmin());
		mSpinnerPrice.setSelection(PrefManager.getPrintPriceNameOnReceipt2(activity));
		
		mSpinnerPromo = (Spinner) activity.findViewById(R.id.spinnerPrintPromotion);	
		mSpinnerPromo.setEnabled(isAdmin());
		
		ArrayAdapter<CharSequence> adapterPromo = ArrayAdapter.createFromResource(activity,
				R.array.option_print_receipt_promotion, (!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_layout:R.layout.spinner_layout_darkmode);
		adapterPromo.setDropDownViewResource((!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_dropdown_layout:R.layout.spinner_dropdown_layout_darkmode);

		mSpinnerPromo.setAdapter(adapterPromo);
		mSpinnerPromo.setEnabled(isAdmin());
		mSpinnerPromo.setSelection(PrefManager.getPrintPomoNameOnReceipt(activity));
		
		// Only the text fields are disabled for non-admins; the logo picker is wired through the
		// layout click listener further down.
		mRestaurantLogo = (ImageView)activity.findViewById(R.id.imageLogo);
		mRestaurantName = (EditText)activity.findViewById(R.id.editTextRestaurantName);	
		mRestaurantName.setEnabled(isAdmin());
		mReceiptFooter = (EditText)activity.findViewById(R.id.editTextReceiptFooter);	
		mReceiptFooter.setEnabled(isAdmin());
		mWaiter = (EditText)activity.findViewById(R.id.editTextWaiter);		
		mWaiter.setEnabled(isAdmin());
		mCashier = (EditText)activity.findViewById(R.id.editTextCashier);		
		mCashier.setEnabled(isAdmin());
		mTotalDiscount = (EditText)activity.findViewById(R.id.editTextTotalDiscount);		
		mTotalDiscount.setEnabled(isAdmin());
		mClosedBill = (EditText)activity.findViewById(R.id.editTextDevice);		
		mClosedBill.setEnabled(isAdmin());		
		mPendingBill = (EditText)activity.findViewById(R.id.editTextPending);		
		mPendingBill.setEnabled(isAdmin());
		mCustomizeString = (EditText)activity.findViewById(R.id.editTextCustomize);		
		mCustomizeString.setEnabled(isAdmin());
		mTableTitle = (EditText)activity.findViewById(R.id.editTextTableTitle);		
		mTableTitle.setEnabled(isAdmin());
		mTablePaxFontSize = (EditText)activity.findViewById(R.id.editTextTablePaxFontSize);		
		mTablePaxFontSize.setEnabled(isAdmin());
		// Texts are filled only after every field has been looked up, so a missing view fails
		// before any text is set.
		mRestaurantName.setText(PrefManager.getReceiptHeader(activity));
		mReceiptFooter.setText(PrefManager.getReceiptFooter(activity));
		mTotalDiscount.setText(PrefManager.getReceiptTotalDiscount(activity));
		mWaiter.setText(PrefManager.getReceiptWaiter(activity));
		mCashier.setText(PrefManager.getReceiptCashier(activity));
		mTableTitle.setText(PrefManager.getReceiptTable(activity));	
		mTablePaxFontSize.setText(PrefManager.getReceiptTablePaxFontSize(activity));	
		mClosedBill.setText(PrefManager.getReceiptClosedBill(activity));	
		mPendingBill.setText(PrefManager.getReceiptPendingBill(activity));	
		mCustomizeString.setText(PrefManager.getReceiptCustomizeString(activity));	
		

		mSpinnerPrintBillDiscountPosition = (Spinner) activity.findViewById(R.id.spinnerPrintBillDiscount);
		mSpinnerPrintBillDiscountPosition.setEnabled(isAdmin());
		
		ArrayAdapter<CharSequence> adapterDiscount = ArrayAdapter.createFromResource(activity,
				R.array.print_bill_discount, (!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_layout:R.layout.spinner_layout_darkmode);
		adapterDiscount.setDropDownViewResource((!PrefManager.getEnableDarkMode(activity))?R.layout.spinner_dropdown_layout:R.layout.spinner_dropdown_layout_darkmode);

		mSpinnerPrintBillDiscountPosition.setAdapter(adapterDiscount);
		mSpinnerPrintBillDiscountPosition.setEnabled(isAdmin());
		
		mSpinnerPrintBillDiscountPosition.setSelection(PrefManager.getPrintBillDiscountPosition(activity));

		// The logo is shown only when the stored string parses to a URI whose path names an
		// existing regular file; otherwise the view keeps its layout image, its tag is not set,
		// and the next save() stores an empty logo.
		String logo = PrefManager.getReceiptLogo(activity);

		if(!TextUtils.isEmpty(logo)){

			Uri logoUri = Uri.parse(logo);
			File file = new File(logoUri.getPath());

			if(file.exists() && file.isFile()){

				setRestaurantLogo(logoUri);
			}


		}
		

		// The whole logo layout acts as the button, dispatched by id in onClick().
		RelativeLayout buttonLogo = (RelativeLayout) activity.findViewById(R.id.layoutLogo);

		buttonLogo.setOnClickListener(this);
		
		// The queue field is only displayed and refreshed here; save() reads it solely to check
		// whether it is empty.
		mEtQueueNo = (EditText)activity.findViewById(R.id.etQueueNoOffset);
		
		btnReset = (Button)activity.findViewById(R.id.btnreset);
		btnReset.setOnClickListener(this);
		btnReset.setEnabled(isAdmin());
		// Must follow the mEtQueueNo and btnReset lookups, because it writes the field and may
		// disable the button.
		showCurrentQueueNo();
		
		
		mSetmealPrefix = (EditText)activity.findViewById(R.id.editTextSetMealPrefix);	
		mSetmealPrefix.setEnabled(isAdmin());
		mSetmealPrefix.setText(PrefManager.getReceiptSetmealPrefix(activity));	

	}

	/**
	 * Added to the current order number to show the next one, e.g. a current order number of 41 is
	 * displayed as the formatted 42.
	 */
	final static public int QUEUE_OFFSET = 1;
	
	/**
	 * On a client device no local order counter is read: the field shows a fixed text, its tag is
	 * cleared and reset is disabled, overriding the admin setting from load(). Otherwise it shows
	 * the next number as formatted by DishManager.
	 */
	void showCurrentQueueNo()
	{
		DishManager manager = DishManager.getInstance();
		if(PrefManager.isClient())
		{
			mEtQueueNo.setText("Not Available");
			mEtQueueNo.setTag(null);
			activity.findViewById(R.id.btnreset).setEnabled(false);
			return ;
		}	
		
		long nextOrder = manager.getCurrentOrderNo() + QUEUE_OFFSET;
		
		mEtQueueNo.setText(manager.formatQueueNo(nextOrder));
	}
		
	
	/**
	 * Stores the current order number (without QUEUE_OFFSET) as the queue number, then redisplays
	 * it; the view argument is not read, and onClick() passes null.
	 */
	public void onClickResetQueueNo(View view)
	{
		DishManager manager = DishManager.getInstance();
		
		long nextOrder = manager.getCurrentOrderNo() ;

		PrefManager.setQueueNo(activity, nextOrder );
		showCurrentQueueNo();
	}
	
	/**
	 * Always returns an empty builder, so callers that treat a non-empty result as a validation
	 * failure always go on to save.
	 */
	public StringBuilder check() {
		
		StringBuilder builder = new StringBuilder();
		
		return builder;
	}
	
	/**
	 * Persists every control loaded by load(); each field is dereferenced, so calling this before
	 * load() throws.
	 */
	public void save(){
		
		PrefManager.setPrinteTableNoteOnReceipt(activity, mSwitchPrintNote.isChecked());
		PrefManager.setPrintePaxOnReceipt(activity, mSwitchPrintPax.isChecked());
		PrefManager.setPrintDeliveredOnReceipt(activity, mSwitchPrintDelivered.isChecked());
		PrefManager.setPrintPriceNameOnReceipt2(activity, mSpinnerPrice.getSelectedItemPosition());
		PrefManager.setPrintPromoNameOnReceipt(activity, mSpinnerPromo.getSelectedItemPosition());
		PrefManager.setPrintBillDiscountPosition(activity, mSpinnerPrintBillDiscountPosition.getSelectedItemPosition());
		PrefManager.setShowReceiptOrderNoTop(activity, mSwitchShowOrderNoTop.isChecked());
		PrefManager.setShowReceiptModifier(activity, mSwitchShowModifier.isChecked());
		// Reverses the 0-based spinner mapping from load(): position 2 is stored as 3 digits.
		PrefManager.setQueueDigitNo(activity, mSpinnerQueue.getSelectedItemPosition()+1);
		
		// Unlike the read in load(), this value is written through PrefManagerSO.
		if (mSpinnerShowOrderWithZeroValue.getSelectedItemPosition() == 0)
			PrefManagerSO.setShowReceiptOrderWithZeroValue(activity, true);
		else
			PrefManagerSO.setShowReceiptOrderWithZeroValue(activity, false);
		
		PrefManager.setReceiptSequence(activity, mSpinnerArrangement.getSelectedItemPosition());
		
		PrefManager.setPrintItemTaxNameOnReceipt(activity, mSpinnerItemTaxName.getSelectedItemPosition());
		
		PrefManager.setReceiptHeader(activity,mRestaurantName.getText().toString());
		PrefManager.setReceiptFooter(activity,mReceiptFooter.getText().toString());
		PrefManager.setReceiptTotalDiscount(activity,mTotalDiscount.getText().toString());
		PrefManager.setReceiptWaiter(activity,mWaiter.getText().toString());
		PrefManager.setReceiptCashier(activity,mCashier.getText().toString());
		PrefManager.setReceiptClosedBill(activity,mClosedBill.getText().toString());
		PrefManager.setReceiptPendingBill(activity,mPendingBill.getText().toString());
		PrefManager.setReceiptCustomizeString(activity,mCustomizeString.getText().toString());
		PrefManager.setReceiptTable(activity,mTableTitle.getText().toString());
		PrefManager.setReceiptTablePaxFontSize(activity,mTablePaxFontSize.getText().toString());
		
		// Only a Uri tag, set by setRestaurantLogo(), causes the image to be copied into private
		// storage and its new URI stored. If the copy returns null the previously stored logo
		// stays unchanged, and with no Uri tag the stored logo is cleared to an empty string.
		if(mRestaurantLogo.getTag()!=null && mRestaurantLogo.getTag() instanceof Uri){

			Uri imagePath = (Uri)mRestaurantLogo.getTag();
			Uri logo = Picture.copyLogoToPrivate(activity,imagePath);

			if(logo !=null){

				PrefManager.setReceiptLogo(activity, logo.toString());
			}

		}else{
			PrefManager.setReceiptLogo(activity, "");
		}
		
		// The queue number is reset to 0 only when the field is empty; text typed into it is never
		// stored, so the number otherwise changes only through the reset button.
		if(TextUtils.isEmpty(mEtQueueNo.getText()))
		{
			PrefManager.setQueueNo(activity,0L);
		}
				
		PrefManager.setReceiptSetmealPrefix(activity,mSetmealPrefix.getText().toString());
		
	}
	
	/**
	 * The tag carries the chosen Uri for save(): a null path shows the placeholder and clears the
	 * tag, which makes the next save() clear the stored logo.
	 */
	public void setRestaurantLogo(Uri path){
		
		if(path==null){
			mRestaurantLogo.setImageResource(R.drawable.no_image);
			mRestaurantLogo.setTag(null);
			return ;
		}
		
		mRestaurantLogo.setImageURI(path);
		mRestaurantLogo.setTag(path);
	}

	public void cancel() {

	}

	public void expand(boolean expanded) {

	}

	/**
	 * The "capture.logo" action is passed to SelectImageActivity, and REQUEST_IMAGE identifies
	 * this request when Android delivers the activity result.
	 */
	private void onClickSelectImage(){

		Intent intent = new Intent(activity,SelectImageActivity.class);
		intent.setAction("capture.logo");	
		activity.startActivityForResult(intent, REQUEST_IMAGE);
	}

	public static final int REQUEST_IMAGE = 1231;
	
	/**
	 * Dispatches by view id; clicks from any other view are ignored.
	 */
	@Override
	public void onClick(View view) {

		if(view.getId() == R.id.layoutLogo){

			onClickSelectImage();
		}
		else if(view.getId() == R.id.btnreset){
			onClickResetQueueNo(null);
		}
	}
}
